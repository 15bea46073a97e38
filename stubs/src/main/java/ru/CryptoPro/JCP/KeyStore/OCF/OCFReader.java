// Stand-in for JCP (the host program): its OCF reader; unlocking a card does nothing here.
package ru.CryptoPro.JCP.KeyStore.OCF;

import opencard.core.terminal.CardID;

public class OCFReader {
    public static void unlock(CardID card) {
    }
}

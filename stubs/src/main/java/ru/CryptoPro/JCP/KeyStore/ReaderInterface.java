// Stand-in for JCP (the host program): a key-store reader that JCP loads and locks.
package ru.CryptoPro.JCP.KeyStore;

import java.io.IOException;

public interface ReaderInterface {
    void load() throws IOException;

    MediaInterface lock() throws IOException;
}

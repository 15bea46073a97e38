// Stand-in for the OpenCard Framework: the channel to the card, here the token stand-in.
package opencard.core.service;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import pcsc.PCSC;

public class CardChannel {
    public ResponseAPDU sendCommandAPDU(CommandAPDU command) throws CardTerminalException {
        return new ResponseAPDU(PCSC.TOKEN.transmit(command.getBuffer()));
    }
}

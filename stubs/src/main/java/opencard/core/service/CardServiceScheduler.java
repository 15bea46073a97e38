// Stand-in for the OpenCard Framework: it keeps the card's one channel and lends it to one
// service at a time.
package opencard.core.service;

import opencard.core.terminal.CardTerminalException;

public class CardServiceScheduler {
    final CardChannel channel = new CardChannel();
    private boolean allocated = false;

    synchronized void allocateCardChannel() throws CardTerminalException {
        if (allocated) {
            throw new CardTerminalException("channel in use");
        }
        allocated = true;
    }

    synchronized void releaseCardChannel() {
        allocated = false;
    }
}

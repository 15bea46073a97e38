// Stand-in for the OpenCard Framework: a card service is given the card's channel and
// allocates it from its scheduler for each exchange.
package opencard.core.service;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

public abstract class CardService {
    private CardServiceScheduler scheduler;
    private CardChannel channel;
    private CardID card;

    void initialize(CardServiceScheduler scheduler, CardID card) {
        this.scheduler = scheduler;
        this.card = card;
        setCardChannel(scheduler.channel);
    }

    protected void allocateCardChannel() throws CardTerminalException {
        scheduler.allocateCardChannel();
    }

    protected void releaseCardChannel() {
        scheduler.releaseCardChannel();
    }

    public CardChannel getCardChannel() {
        return channel;
    }

    protected void setCardChannel(CardChannel channel) {
        this.channel = channel;
    }

    public CardID getCard() {
        return card;
    }
}

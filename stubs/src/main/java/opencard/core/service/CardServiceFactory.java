// Stand-in for the OpenCard Framework: a factory hands out an instance of the service class it
// offers for the card's type.
package opencard.core.service;

import java.util.Enumeration;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

public abstract class CardServiceFactory {
    protected abstract CardType getCardType(CardID cid, CardServiceScheduler scheduler) throws CardTerminalException;

    protected abstract Enumeration getClasses(CardType type);

    public CardService getCardService(CardID cid, CardServiceScheduler scheduler) throws Exception {
        Class service = (Class) getClasses(getCardType(cid, scheduler)).nextElement();
        CardService instance = (CardService) service.getDeclaredConstructor().newInstance();
        instance.initialize(scheduler, cid);
        return instance;
    }
}

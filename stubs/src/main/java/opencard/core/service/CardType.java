// Stand-in for the OpenCard Framework: the type a factory gives a card.
package opencard.core.service;

public class CardType {
    private final int type;

    public CardType(int type) {
        this.type = type;
    }
}

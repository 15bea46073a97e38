// Stand-in for the OpenCard Framework: the identity of a card in a terminal.
package opencard.core.terminal;

public class CardID {
}

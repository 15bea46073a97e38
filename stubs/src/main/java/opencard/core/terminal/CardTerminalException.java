// Stand-in for the OpenCard Framework: a failure of the card terminal.
package opencard.core.terminal;

public class CardTerminalException extends Exception {
    public CardTerminalException(String message) {
        super(message);
    }
}

// Stand-in for the OpenCard Framework: the card's answer, its data followed by SW1 SW2.
package opencard.core.terminal;

public class ResponseAPDU {
    private final byte[] buffer;

    public ResponseAPDU(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int sw() {
        return ((buffer[buffer.length - 2] & 0xFF) << 8) | (buffer[buffer.length - 1] & 0xFF);
    }
}

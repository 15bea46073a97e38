// Stand-in for PC/SC, the smart-card service: the readers named by the system property
// rtjcard.readers ('|'-separated), the token stand-in in the first one. librtjcard.so passes each
// nornedor.nativeAPI call to the static method of the same name here.
package pcsc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PCSC {
    static final int SUCCESS = 0;
    static final int E_INVALID_HANDLE = 0x80100003;
    static final int E_INVALID_PARAMETER = 0x80100004;
    static final int E_INSUFFICIENT_BUFFER = 0x80100008;
    static final int E_UNKNOWN_READER = 0x80100009;
    static final int E_SHARING_VIOLATION = 0x8010000B;
    static final int E_NO_SMARTCARD = 0x8010000C;
    static final int E_PROTO_MISMATCH = 0x8010000F;
    static final int E_NO_READERS_AVAILABLE = 0x8010002E;
    static final int PROTOCOL_T0 = 1;
    static final int PROTOCOL_T1 = 2;

    public static final Token TOKEN = new Token();

    private static final Set<Long> contexts = new HashSet<>();
    private static final Map<Long, Integer> cards = new HashMap<>(); // card handle -> protocol
    private static long transaction = 0; // the card handle that holds the transaction
    private static long nextHandle = 1;

    static String[] readers() {
        String names = System.getProperty("rtjcard.readers", "Aktiv Co. ruToken 0");
        return names.isEmpty() ? new String[0] : names.split("\\|");
    }

    public static synchronized int SCardEstablishContext(int scope, long reserved1, long reserved2, long[] context) {
        contexts.add(context[0] = nextHandle++);
        return SUCCESS;
    }

    public static synchronized int SCardReleaseContext(long context) {
        return contexts.remove(context) ? SUCCESS : E_INVALID_HANDLE;
    }

    public static synchronized int SCardListReaders(long context, char[] groups, char[] readers, int[] length) {
        // Context 0 fails here. In PC/SC, a null context lists the readers without limiting the
        // search to a context.
        if (!contexts.contains(context)) {
            return E_INVALID_HANDLE;
        }
        String[] names = readers();
        if (names.length == 0) {
            return E_NO_READERS_AVAILABLE;
        }
        String list = String.join("\0", names) + "\0\0";
        int room = readers == null ? 0 : Math.min(length[0], readers.length);
        length[0] = list.length();
        if (readers == null) {
            return SUCCESS;
        }
        if (room < list.length()) {
            return E_INSUFFICIENT_BUFFER;
        }
        list.getChars(0, list.length(), readers, 0);
        return SUCCESS;
    }

    public static synchronized int SCardConnect(long context, char[] reader, int share, int protocols, long[] card, int[] active) {
        if (!contexts.contains(context)) {
            return E_INVALID_HANDLE;
        }
        String name = new String(reader);
        int slot = Arrays.asList(readers()).indexOf(name.indexOf(0) < 0 ? name : name.substring(0, name.indexOf(0)));
        if (slot < 0) {
            return E_UNKNOWN_READER;
        }
        // Every reader after the first is reported empty; only the first holds the token.
        if (slot > 0) {
            return E_NO_SMARTCARD;
        }
        if ((protocols & (PROTOCOL_T0 | PROTOCOL_T1)) == 0) {
            return E_PROTO_MISMATCH;
        }
        // When both protocols are offered, this stub always picks T=0, while PC/SC uses the
        // protocol negotiated with the card.
        active[0] = (protocols & PROTOCOL_T0) != 0 ? PROTOCOL_T0 : PROTOCOL_T1;
        cards.put(card[0] = nextHandle++, active[0]);
        return SUCCESS;
    }

    public static synchronized int SCardDisconnect(long card, int disposition) {
        if (transaction == card) {
            transaction = 0;
        }
        return cards.remove(card) != null ? SUCCESS : E_INVALID_HANDLE;
    }

    public static synchronized int SCardBeginTransaction(long card) {
        if (!cards.containsKey(card)) {
            return E_INVALID_HANDLE;
        }
        if (transaction != 0 && transaction != card) {
            // This stub returns at once. PC/SC's SCardBeginTransaction waits until the other
            // transaction ends.
            return E_SHARING_VIOLATION;
        }
        transaction = card;
        return SUCCESS;
    }

    public static synchronized int SCardEndTransaction(long card, int disposition) {
        if (!cards.containsKey(card)) {
            return E_INVALID_HANDLE;
        }
        if (transaction == card) {
            transaction = 0;
        }
        return SUCCESS;
    }

    /** The request structure of a protocol is named here by the protocol itself. */
    public static synchronized int getSCARDIOREQUEST(int protocol, long[] request) {
        if (protocol != PROTOCOL_T0 && protocol != PROTOCOL_T1) {
            return E_INVALID_PARAMETER;
        }
        request[0] = protocol;
        return SUCCESS;
    }

    public static synchronized int SCardTransmit(long card, long sendRequest, byte[] send, int sendLength,
                                                 long[] receiveRequest, byte[] receive, int[] receiveLength) {
        if (!cards.containsKey(card)) {
            return E_INVALID_HANDLE;
        }
        if (cards.get(card) != sendRequest) {
            return E_PROTO_MISMATCH;
        }
        if (transaction != 0 && transaction != card) {
            return E_SHARING_VIOLATION;
        }
        byte[] answer = TOKEN.transmit(Arrays.copyOf(send, sendLength));
        if (answer.length > Math.min(receiveLength[0], receive.length)) {
            return E_INSUFFICIENT_BUFFER;
        }
        System.arraycopy(answer, 0, receive, 0, answer.length);
        receiveLength[0] = answer.length;
        return SUCCESS;
    }
}

/*
 * Implements the reader interface by calling PC/SC functions through nativeAPI. ConnectPCSC
 * establishes a context and connects to the named reader. SendAPDU transmits over the card handle
 * that connection stored, and DisconnectPCSC releases both handles. m_hContext, m_hCard and
 * m_protocol carry the state between these calls, so SendAPDU and the exclusive-access methods
 * only work after a successful ConnectPCSC. The static list methods keep no handle and return the
 * readers as a multi-string.
 */
package nornedor.readerImpl;

import nornedor.nativeAPI;
import nornedor.reader.APDU;
import nornedor.reader.DATAFORMAT;
import nornedor.reader.IJavaReader;
import nornedor.reader.RESPONSE;

/**
 * IJavaReader over PC/SC, reached through the native library of nornedor.nativeAPI.
 */
public class nativeWinJavaReader implements IJavaReader
{
	/**
	 * Any Throwable from loading the library is swallowed, so this class still initializes when
	 * the library cannot be loaded.
	 */
	static
	{
		try
		{
			nativeAPI.loadLibrary(false);
		}
		catch (Throwable ta)
		{
		}
	}

	/**
	 * Zero means no context or card is held; DisconnectPCSC and getConnectState test for it.
	 */
	private long m_hContext = 0;
	private long m_hCard    = 0;
	/**
	 * The protocol the card accepted at connect; SendAPDU asks nativeAPI for the request structure
	 * of this protocol.
	 */
	private int  m_protocol = 0;

	public nativeWinJavaReader()
	{
	}

	public RESPONSE ConnectPCSC(String groupReaders, String protocol) throws Throwable
	{
		long[] handle = new long[1];
		int[] active = new int[1];
		// Any protocol string other than T=1 (case ignored), null included, asks for T=0.
		int preferred = "T=1".equalsIgnoreCase(protocol) ? nativeAPI.SCARD_PROTOCOL_T1 : nativeAPI.SCARD_PROTOCOL_T0;
		if( nativeAPI.SCardEstablishContext(nativeAPI.SCARD_SCOPE_USER, nativeAPI.NULL, nativeAPI.NULL, handle) != nativeAPI.SCARD_S_SUCCESS )
			return new RESPONSE();
		m_hContext = handle[0];
		// The reader name goes to PC/SC as a null-terminated char string, hence the appended '\0'.
		if( nativeAPI.SCardConnect(m_hContext, (groupReaders + '\0').toCharArray(), nativeAPI.SCARD_SHARE_SHARED, preferred, handle, active) != nativeAPI.SCARD_S_SUCCESS )
		{
			// Releases the context established above, so a failed connect holds no handle.
			DisconnectPCSC();
			return new RESPONSE();
		}
		m_hCard = handle[0];
		m_protocol = active[0];
		return new RESPONSE(RESPONSE.sw_SUCCESS);
	}

	public RESPONSE DisconnectPCSC() throws Throwable
	{
		// The result reflects only the card disconnect: a failed context release is ignored, and
		// with no card connected the call reports success.
		int rc = nativeAPI.SCARD_S_SUCCESS;
		if( m_hCard != 0 )
			rc = nativeAPI.SCardDisconnect(m_hCard, nativeAPI.SCARD_LEAVE_CARD);
		// Handles are zeroed even when the native call failed, so a second call does nothing.
		m_hCard = 0;
		if( m_hContext != 0 )
			nativeAPI.SCardReleaseContext(m_hContext);
		m_hContext = 0;
		return rc == nativeAPI.SCARD_S_SUCCESS ? new RESPONSE(RESPONSE.sw_SUCCESS) : new RESPONSE();
	}

	public boolean beginExclusive() throws Throwable
	{
		return nativeAPI.SCardBeginTransaction(m_hCard) == nativeAPI.SCARD_S_SUCCESS;
	}

	public boolean endExclusive() throws Throwable
	{
		return nativeAPI.SCardEndTransaction(m_hCard, nativeAPI.SCARD_LEAVE_CARD) == nativeAPI.SCARD_S_SUCCESS;
	}

	public void clearBeginExclusive() throws Throwable
	{
		beginExclusive();
	}

	public void clearEndExclusive() throws Throwable
	{
		endExclusive();
	}

	public RESPONSE SendAPDU(APDU apdu, DATAFORMAT type) throws Throwable
	{
		long[] request = new long[1];
		// 258 bytes hold the largest short response: 256 data bytes plus SW1 SW2.
		byte[] answer = new byte[258];
		// On input this is the room in answer; on output it is the number of bytes received.
		int[] length = { answer.length };
		byte[] command = apdu.command();
		// Fails with an empty RESPONSE when the request structure cannot be obtained, when the
		// transmit fails, or when fewer than the two status bytes come back.
		if( nativeAPI.getSCARDIOREQUEST(m_protocol, request) != nativeAPI.SCARD_S_SUCCESS
			|| nativeAPI.SCardTransmit(m_hCard, request[0], command, command.length, null, answer, length) != nativeAPI.SCARD_S_SUCCESS
			|| length[0] < 2 )
			return new RESPONSE();
		RESPONSE response = new RESPONSE();
		// size counts the data bytes before SW1 SW2. For example, a 4-byte answer 01 02 90 00
		// gives size 2 and status word 0x9000.
		int size = length[0] - 2;
		response.setResponse((short)(((answer[size] & 0xFF) << 8) | (answer[size+1] & 0xFF)), answer, size, command, type, true);
		return response;
	}

	public boolean getConnectState()
	{
		return m_hCard != 0;
	}

	/** The readers as a multi-string, listed with no context of its own; null where PC/SC fails. */
	public static char[] getListReadersDefaultContext(char[] last)
	{
		return getListReaders(0, last);
	}

	/** The readers as a multi-string, listed in a context established for it; null where PC/SC fails. */
	public static char[] getListReadersCurrentContext(char[] last)
	{
		try
		{
			long[] context = new long[1];
			if( nativeAPI.SCardEstablishContext(nativeAPI.SCARD_SCOPE_USER, nativeAPI.NULL, nativeAPI.NULL, context) != nativeAPI.SCARD_S_SUCCESS )
				return null;
			char[] readers = getListReaders(context[0], last);
			// Reached on every path after establishment, because getListReaders catches its own
			// failures and returns instead of throwing.
			nativeAPI.SCardReleaseContext(context[0]);
			return readers;
		}
		catch (Throwable ta)
		{
			return null;
		}
	}

	/** last is reused when it has the length that the list needs; no reader gives "\0\0". */
	private static char[] getListReaders(long context, char[] last)
	{
		try
		{
			int[] length = new int[1];
			// The first call passes no buffer and only asks PC/SC for the length the list needs.
			int rc = nativeAPI.SCardListReaders(context, null, null, length);
			if( rc == nativeAPI.SCARD_E_NO_READERS_AVAILABLE )
				return new char[2];
			if( rc != nativeAPI.SCARD_S_SUCCESS )
				return null;
			// Reusing last lets a caller that polls keep one array while the list length stays the
			// same; its contents are overwritten.
			char[] readers = (last != null && last.length == length[0]) ? last : new char[length[0]];
			return nativeAPI.SCardListReaders(context, null, readers, length) == nativeAPI.SCARD_S_SUCCESS ? readers : null;
		}
		catch (Throwable ta)
		{
			return null;
		}
	}
}

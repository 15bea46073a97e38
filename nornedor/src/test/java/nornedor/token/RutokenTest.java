/*
 * Tests Rutoken through a nativeWinJavaReader whose SendAPDU records a copy of each command before
 * sending it. Tests can therefore check both the results and the exact APDU headers. Each test
 * connects first, and all files are created under ROOT.
 */
package nornedor.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import nornedor.reader.APDU;
import nornedor.reader.DATAFORMAT;
import nornedor.reader.OWNER;
import nornedor.reader.RESPONSE;
import nornedor.readerImpl.nativeWinJavaReader;

import org.junit.Before;
import org.junit.Test;

/** Rutoken's rules over the PC/SC reader, with the commands it sends recorded. */
public class RutokenTest
{
	static final String ROOT = "0000/0000/0002/";

	final List<byte[]> sent = new ArrayList<>();
	final Rutoken token = new Rutoken(new nativeWinJavaReader() {
		public RESPONSE SendAPDU(APDU apdu, DATAFORMAT type) throws Throwable
		{
			// Cloned so that later changes to the command array cannot alter the record.
			sent.add(apdu.command().clone());
			return super.SendAPDU(apdu, type);
		}
	});

	@Before
	public void connect() throws Throwable
	{
		assertTrue(token.ConnectPCSC(null, null).isSuccess());
	}

	/** The header bytes CLA INS P1 P2 P3 of the commands sent with instruction ins. */
	List<String> headers(int ins)
	{
		List<String> headers = new ArrayList<>();
		for( byte[] apdu : sent )
			if( (apdu[1] & 0xFF) == ins )
				headers.add(String.format("%02x%02x%02x%02x%02x", apdu[0], apdu[1], apdu[2], apdu[3], apdu.length > 4 ? apdu[4] : 0));
		return headers;
	}

	@Test
	public void writesAndReads600BytesIn255ByteChunks() throws Throwable
	{
		byte[] data = new byte[600];
		// The first byte and the last 90 bytes are set, so the array compare covers the first and
		// the final transfer.
		Arrays.fill(data, 510, 600, (byte)0x5A);
		data[0] = 1;
		String path = ROOT + "0c01";
		assertTrue(token.CreateFile(path, 600, false, null).isSuccess());
		assertTrue(token.WriteFile(path, 0, data, 600).isSuccess());
		byte[] read = new byte[600];
		assertTrue(token.ReadFile(path, 0, read, 600).isSuccess());

		assertArrayEquals(data, read);
		// 600 bytes go as 255, 255 and 90. P1 P2 carry the offsets 0000, 00ff and 01fe (510), and
		// P3 carries the lengths ff, ff and 5a (90).
		assertEquals(Arrays.asList("00d60000ff", "00d600ffff", "00d601fe5a"), headers(0xD6));
		assertEquals(Arrays.asList("00b00000ff", "00b000ffff", "00b001fe5a"), headers(0xB0));
	}

	@Test
	public void selectNestedAddRecListsFoldersDownToTheLevel() throws Throwable
	{
		for( String path : new String[] {"0a00", "0a00/0a10", "0b00"} )
			assertTrue(token.CreateFile(ROOT + path, 0, true, null).isSuccess());
		assertTrue(token.CreateFile(ROOT + "0a01", 4, false, null).isSuccess());

		LinkedList list = new LinkedList();
		// Level 0 lists only the top folders. The file 0a01 is never listed, and level 1 adds 0a10
		// right after its parent 0a00.
		token.SelectNestedAddRec(ROOT, list, true, 0);
		assertEquals(Arrays.asList("0a00", "0b00"), list);
		list.clear();
		token.SelectNestedAddRec(ROOT, list, true, 1);
		assertEquals(Arrays.asList("0a00", "0a10", "0b00"), list);
		list.clear();
		// A missing path fails and adds nothing to the list.
		assertFalse("a missing path", token.SelectNestedAddRec(ROOT + "0f00", list, true, 0).isSuccess());
		assertEquals(Arrays.asList(), list);
	}

	@Test
	public void loginLogsOutAndRetriesOnceWhileTheOtherPinIsVerified() throws Throwable
	{
		// The admin PIN is verified first, so the user login below finds the other PIN already
		// verified.
		assertTrue(token.Login("87654321", OWNER.ADMIN).isSuccess());
		sent.clear();
		assertTrue(token.Login("12345678", OWNER.USER).isSuccess());
		// The headers must show the user VERIFY (INS 20, P2 02, 8 PIN bytes), then the command
		// with CLA 80 INS 40, then VERIFY once more.
		assertEquals(Arrays.asList("0020000208", "8040000000", "0020000208"),
			Arrays.asList(headers(0x20).get(0), headers(0x40).get(0), headers(0x20).get(1)));
	}
}

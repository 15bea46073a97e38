/*
 * Runs the container job that JCP performs, first through RutokenReader.lock and then along error
 * paths, against the same token. NAME_ASCENDING fixes the test order: the first test ends with no
 * container left, and the second expects new names to start again at 0a00.
 */
package nornedor.JCP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.Random;

import nornedor.reader.OWNER;
import nornedor.token.Rutoken;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;

/** The container job as JCP runs it: the page stores the reader, RutokenReader locks it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RutokenReaderTest
{
	static final byte[] PUBLIC = "public part".getBytes();
	/**
	 * 600 bytes need more than one 255-byte transfer, so storing and reading this file spans
	 * several commands.
	 */
	static final byte[] PRIVATE = new byte[600];
	static { new Random(7).nextBytes(PRIVATE); }

	static MediaInterface lock() throws IOException
	{
		// A page is built before locking, as JCP does before it uses the reader.
		new RutokenPage();
		return new RutokenReader().lock();
	}

	/** Creates a container, stores, lists, reads and removes its files, then the container. */
	static void containerJob(MediaInterface media) throws Exception
	{
		// The first free name enumNew offers becomes the new container.
		String name = (String)media.enumNew(null).nextElement();
		ContainerReaderInterface container = media.open(name, true);
		assertTrue(container.login("12345678".toCharArray()));
		// File 0 is stored twice, with PUBLIC second; the read below expects PUBLIC, so the second
		// store must replace the first.
		container.storeFile(0, PRIVATE, false);
		container.storeFile(0, PUBLIC, false);
		container.storeFile(1, PRIVATE, true);
		assertEquals(Collections.singletonList(name), Collections.list(media.enumExisting(null)));
		// Offset 0 with length -1 reads the whole file.
		assertArrayEquals(PUBLIC, container.readFile(0, 0, -1));
		assertArrayEquals(PRIVATE, container.readFile(1, 0, -1));
		assertEquals(600, container.fileSize(1));
		// The media's unique id must be 8 characters long.
		assertEquals(8, media.mediaUnique().length());
		container.removeFile(0);
		try { container.readFile(0, 0, -1); fail(); } catch (IOException e) { }
		container.removeFolder();
		assertFalse(media.enumExisting(null).hasMoreElements());
	}

	@Test
	public void containerJobThroughRutokenReader() throws Exception
	{
		MediaInterface media = lock();
		containerJob(media);
		media.unlock();
	}

	@Test
	public void loginReadAndNamingErrorPaths() throws Throwable
	{
		MediaInterface media = lock();
		// A separate connection straight to the token, used to read the user PIN's remaining tries
		// from outside the media.
		Rutoken probe = new Rutoken("nornedor.readerImpl.nativeWinJavaReader");
		probe.ConnectPCSC(null, null);
		for( String name : new String[] {"0a00", "0b00", "0c00"} )
		{
			assertEquals(name, media.enumNew(null).nextElement());
			ContainerReaderInterface container = media.open(name, true);
			container.login("12345678".toCharArray());
			container.storeFile(1, PRIVATE, true);
			container.close();
		}
		// Three containers use up every name the media offers.
		assertFalse("a fourth container gets no name", media.enumNew(null).hasMoreElements());

		ContainerReaderInterface container = media.open("0a00", false);
		// Opened without create and not logged in, the private file must stay unreadable.
		try { container.readFile(1, 0, -1); fail("private file read before login"); } catch (IOException e) { }

		byte tries = probe.GetFreeTries(OWNER.USER);
		try { container.login("1111".toCharArray()); fail(); } catch (UnrecoverableKeyException e) { }
		// A wrong PIN must cost exactly one try.
		assertEquals(tries - 1, probe.GetFreeTries(OWNER.USER));

		// Without a reader behind the token, asking it would fail otherwise.
		try { new RutokenContainerReader(new Rutoken(), media, "").login(new char[0]); fail(); } catch (UnrecoverableKeyException e) { }

		// A media over another token fails with IOException and leaves this media's readers on this token.
		MediaInterface other = new nativeRutokenMedia(new Rutoken());
		try { other.open("0a00", false); fail(); } catch (IOException e) { }
		try { other.mediaUnique(); fail(); } catch (IOException e) { }
		assertTrue(container.login("12345678".toCharArray()));
	}
}

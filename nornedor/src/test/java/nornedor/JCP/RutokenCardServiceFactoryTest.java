/*
 * Checks that the card service the factory returns works as JCP media. A login with PIN 0000 on
 * container 0a00 must fail with UnrecoverableKeyException, and then RutokenReaderTest's shared
 * container job runs through the same media.
 */
package nornedor.JCP;

import static org.junit.Assert.fail;

import java.security.UnrecoverableKeyException;

import opencard.core.service.CardServiceScheduler;
import opencard.core.terminal.CardID;

import org.junit.Test;

import ru.CryptoPro.JCP.KeyStore.MediaInterface;

/** The container job through the card service that OCF gets from the factory. */
public class RutokenCardServiceFactoryTest
{
	@Test
	public void containerJobThroughTheFactorysService() throws Exception
	{
		MediaInterface media = (MediaInterface)new RutokenCardServiceFactory().getCardService(new CardID(), new CardServiceScheduler());
		try { media.open("0a00", true).login("0000".toCharArray()); fail(); } catch (UnrecoverableKeyException e) { }
		RutokenReaderTest.containerJob(media);
		media.unlock();
	}
}

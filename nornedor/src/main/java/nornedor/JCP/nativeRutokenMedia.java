package nornedor.JCP;

import nornedor.token.Rutoken;

/**
 * The media over a Rutoken reached through PC/SC: RutokenMediaOCF's logic over the token that
 * RutokenReader hands in.
 */
public class nativeRutokenMedia extends RutokenMediaOCF
{
	public nativeRutokenMedia(Rutoken rutoken)
	{
		fs = rutoken;
	}

	/** Ends the PC/SC session, logging out first. */
	public void unlock()
	{
		try
		{
			fs.DisconnectPCSC(true);
		}
		catch (Throwable ta)
		{
		}
	}
}

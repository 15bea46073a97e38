package nornedor.JCP;

import nornedor.Main;

import ru.CryptoPro.JCP.ControlPane.PageInterface;
import ru.CryptoPro.JCP.KeyStore.ReaderInterface;
import ru.CryptoPro.JCP.pref.JCPPref;

/**
 * Records in JCP's configuration that the key-store reader and the control-pane page are
 * installed (-install -rutoken), or removes both (-uninstall).
 */
public class RutokenShellInstaller
{
	/** The name the reader and the page are installed under. */
	public static final String NAME = "Rutoken";

	public static void main(String args[])
	{
		JCPPref readers = new JCPPref(ReaderInterface.class);
		JCPPref pages   = new JCPPref(PageInterface.class);
		if( args.length == 2 && args[0].equalsIgnoreCase("-install") && args[1].equalsIgnoreCase("-rutoken") )
		{
			readers.put(NAME, RutokenReader.class.getName());
			pages.put(NAME, RutokenPage.class.getName());
			System.out.println("Installed reader " + RutokenReader.class.getName() + " and page " + RutokenPage.class.getName());
		}
		else if( args.length == 1 && args[0].equalsIgnoreCase("-uninstall") )
		{
			readers.remove(NAME);
			pages.remove(NAME);
			System.out.println("Uninstalled reader " + RutokenReader.class.getName() + " and page " + RutokenPage.class.getName());
		}
		else
			System.out.print(Main.m_help);
	}
}

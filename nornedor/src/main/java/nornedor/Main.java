/*
 * Command-line entry point. With no arguments, or -h or -help as the first argument, it prints the
 * version from rtUtil.GetVersion and the usage text. Otherwise it passes all arguments to
 * RutokenShellInstaller.main. Both paths then exit with status 0.
 */
package nornedor;

import nornedor.JCP.RutokenShellInstaller;
import nornedor.reader.rtUtil;

// MAIN-CLASS
public class Main 
{	
	public static final int MAJOR = 0x030000;
	public static final int MINOR = 0x0000001;	
	private static final String VERSION_ENTRY = "Release-Version";
  private static final Class CURRENT_class = Main.class;

	public static String GetVersion()
	{
		return rtUtil.GetVersion( CURRENT_class, VERSION_ENTRY);
	}


	public static final String m_help =  "\n\n"+
		"Install:\n" +
		"    java -jar nornedor.jar -install -rutoken\n\n" +
		"Uninstall:\n" +
		"    java -jar nornedor.jar -uninstall\n\n" +
		"Help:\n" +
		"    java -jar nornedor.jar -help\n\n";
	
	/**
	 * With pos -1 the flag may appear anywhere; otherwise only index pos is checked, and an index
	 * past the end gives false; matching ignores case.
	 */
	private static boolean search(String args[], String str, int pos)
	{
		if(pos == -1)
		{
			for(int i=0; i<args.length; i++)
				if(args[i].equalsIgnoreCase(str)) return true;
		}
		else if(pos<args.length)
		{
			if(args[pos].equalsIgnoreCase(str)) return true;			
		}
		return false;
	}
	
	// ENTRY
	public static void main(String args[]) 
	{		
		// RUNINSTALL..              
		if(args.length==0 || search(args,"-h",0) || search(args,"-help",0) )
		{
			// HELP  
			System.out.print("Version: ");
			System.out.print(GetVersion());
			System.out.print(m_help);
			System.exit(0);
		}
		else
		{
			// INSTALL
			RutokenShellInstaller.main(args);
			System.exit(0);
		}
	}
}

package nornedor.JCP;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

public class RutokenCardServiceFactory extends CardServiceFactory 
{
	public RutokenCardServiceFactory() throws Exception 
	{
		super();
	}
	protected CardType getCardType(CardID cid, CardServiceScheduler ch) throws CardTerminalException 
	{
      // The same type is returned for every card id. This method makes no check of the card.
      return new CardType(1);
  }
	protected Enumeration getClasses(CardType cid) 
	{
		Vector vec = new Vector(1);
		// The service class is loaded on first use and cached in mediaOcfClass. Only
		// RutokenMediaOCF is ever offered.
		vec.add( mediaOcfClass==null?(mediaOcfClass=loadClass("nornedor.JCP.RutokenMediaOCF")):mediaOcfClass);
		return vec.elements();
	}    
	public String toString()
	{
		return new String("Aktiv Co. ruToken 0");			
	}
  static Class loadClass(String name) {
  try {
  try {
      return Class.forName(name);
  } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError().initCause(e);
  }
  }
  catch (Throwable ta) {
  throw rethrow(ta);
  }
  }
  private static <T extends Throwable> RuntimeException rethrow(Throwable ta)
      throws T {
  throw (T)ta;
  }

  static Class mediaOcfClass;
}

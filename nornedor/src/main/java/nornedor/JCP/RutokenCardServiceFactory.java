/*
 * OpenCard factory that reports card type 1 for any card without reading the card ID, and offers
 * RutokenMediaOCF as the service class for that type.
 */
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
	protected CardType getCardType(CardID cid, CardServiceScheduler scheduler) throws CardTerminalException 
	{
      // Every card gets the same type, so this factory never turns a card down.
      return new CardType(1);
  }
	protected Enumeration getClasses(CardType type) 
	{
		Vector vec = new Vector(1);
		// Only RutokenMediaOCF is ever offered.
		vec.add( RutokenMediaOCF.class );
		return vec.elements();
	}    
	public String toString()
	{
		return "Aktiv Co. ruToken 0";			
	}
}

/*
 * OpenCard card service that acts as a CryptoPro JCP media for a Rutoken: it lists key folders
 * under a fixed crypto root, proposes a free folder name, and opens RutokenContainerReader objects
 * on folders. It also carries the token's APDUs: setCardChannel hands this object to the Rutoken
 * as its reader, and SendAPDU sends each command over the OCF channel. Folder lists are cached in
 * static fields keyed by the token's free memory and serial number, so a change in either forces a
 * rescan. The PC/SC methods are empty stubs that return null or false.
 */
package nornedor.JCP;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Locale;

import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import nornedor.reader.APDU;
import nornedor.reader.DATAFORMAT;
import nornedor.reader.IJavaReader;
import nornedor.reader.RESPONSE;
import nornedor.reader.rtUtil;
import nornedor.token.Rutoken;

import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;
import ru.CryptoPro.JCP.KeyStore.OCF.OCFReader;

/************************************************************
 * RutokenMediaOCF for JCP
 ************************************************************/
public class RutokenMediaOCF extends CardService 
                          implements MediaInterface, IJavaReader 
{
	private final static String RUTOKEN_NAME   	  = "Rutoken";
	/**
	 * Root path that folder lookups and every reader's file paths start from.
	 */
	private final static String CRYPTO_ROOT_FULL  = "0000/0000/0002/";
	private final static String CRYPTO_ROOT_SHORT = "0002";
	private final static String FOL_SEP           = "\\";
	private final static String EN_INVALID        = "Folder format invalid";

	protected	Rutoken fs = null;
	/**
	 * These fields are static and shared by every instance, but for m_container, which holds
	 * this media's readers. m_currFolder null means the folder cache is stale, and "" means no
	 * folders were found.
	 */
	private static Enumeration   m_en         = null;
	private static String        m_currFolder = null;
	private static String        m_flistReq   = null;
	private static int           m_free       = -1;
	private static int           m_serial     =  0;
	private        LinkedList    m_container  = new LinkedList();
	
	/**
	 * Only these names are listed or handed out as new folders, so at most three containers are
	 * seen on a token.
	 */
	private final static String JCP_NAMES[] = {"0a00","0b00","0c00"};
	
	
	// Constructor
	public RutokenMediaOCF()
	{
		// The token object is created here, but it gets its transport only when setCardChannel
		// runs.
		fs = new Rutoken();
		fs.SetSecurity( new Object() );
	}

	// Interface For PCSC	
	public RESPONSE ConnectPCSC( String groupReaders, String protocol) throws Throwable{ return null;}
	public RESPONSE DisconnectPCSC() throws Throwable{ return null;}
	public boolean getConnectState(){ return false;}
	public boolean beginExclusive() throws Throwable{ return false;}
	public boolean endExclusive() throws Throwable{ return false;}
	public void clearBeginExclusive() throws Throwable{}
	public void clearEndExclusive() throws Throwable{}
	// SendAPDU
	public RESPONSE SendAPDU( APDU apdu, DATAFORMAT format) throws Throwable
	{
		// One command at a time per service; the channel is allocated and released around each
		// exchange.
		synchronized( this )
		{
			CommandAPDU   reqAPDU = null;
			ResponseAPDU respAPDU = null;
			try
			{	
				allocateCardChannel();
				CardChannel channel = getCardChannel();
				RESPONSE resp = new RESPONSE();
				reqAPDU = new CommandAPDU( apdu.command() );
				respAPDU = channel.sendCommandAPDU( reqAPDU );
				// The data length leaves out the two status-word bytes at the end of the reply
				// buffer.
				resp.setResponse((short)respAPDU.sw(), respAPDU.getBuffer(), respAPDU.getBuffer().length-2, reqAPDU.getBuffer(), format, true);
				return resp;
			}
			catch( Throwable ta )
			{	
				throw ta;
			}
			finally
			{
				// Both APDU buffers are zeroed and the channel is released whether or not the
				// exchange succeeded.
				if( respAPDU !=  null) 
					rtUtil.set( respAPDU.getBuffer(), (byte)0);
				if( reqAPDU !=  null) 
					rtUtil.set( reqAPDU.getBuffer(), (byte)0);
				releaseCardChannel();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////
	// Interface For JCP
	///////////////////////////////////////////////////////////////////////
	private boolean checkFolderExisting()
	{
		// Returns true only when a list is cached and free memory and serial are unchanged; a
		// token error returns false.
		try
		{	
			int free = fs.GetFreeMemory();
			int serial = fs.GetSerialNumber();
			if( free == m_free && m_currFolder!=null && serial==m_serial )
				return true;
			// Stores the new values and marks the cache stale, so it is valid again once the list
			// is rebuilt for the same token state.
			m_free = free;
			m_serial = serial;
			m_currFolder = null;
		}
		catch (Throwable ta)
		{	
		}
		return false;
	}

	// Enumeration
	public Enumeration enumExisting( String lookingFolder ) throws IOException
	{
		try
		{
			String str = null;
	
			if( checkFolderExisting() )
			{
				// get enum
				str = m_currFolder.length()==0 ? null : m_currFolder;
				// A cached "" means no folders, so the enumeration is built from null and is
				// empty.
				m_en = new RutokenFolderEnumeration( str );
				return m_en;
			}
				int i, j;
				
				// add enum
				LinkedList dirList = new LinkedList();
				fs.SelectNestedAddRec(CRYPTO_ROOT_FULL, dirList, true, 0);
				// remove unusable name
				i = 0;
				// Keeps only names equal, ignoring case, to a JCP_NAMES entry; i advances only on
				// a kept name, because remove shifts the next one into place.
				while(i<dirList.size())
				{	
					for(j=0; j<JCP_NAMES.length; j++)
					if(((String)dirList.get(i)).equalsIgnoreCase(JCP_NAMES[j]))
						break;
					if(j>=JCP_NAMES.length)
						dirList.remove(i);
					else
					{	
						i++;
					}
				}
				
				// create string
				if( dirList.size() != 0 )
				{	
					// str stays null when no usable name remains.
					str = "";
				}
				for(i=0; i<dirList.size(); i++)
					str += (String)dirList.get(i)+FOL_SEP;
				// Drops the trailing separator: ["0a00","0c00"] gives "0a00\0c00\" and then
				// "0a00\0c00".
				if( str!=null && str.charAt(str.length()-1)==FOL_SEP.charAt(0) )
					str = str.substring(0,str.length()-1);
				
				RutokenFolderEnumeration en = new RutokenFolderEnumeration( str );
				// "" is stored for an empty result so the cache still counts as filled.
				m_currFolder = str==null?"":str;
				m_en = en;
				return en;
		}
		catch (Throwable ta)
		{	
      // Any failure drops the cache, so the next call rescans.
      m_currFolder = null;
			if( !(ta instanceof IOException) )
				ta = new IOException("Unexpected error");
			throw (IOException) ta;
		}
	}

  public Enumeration enumNew( String lookingFolder ) throws IOException
	{
		// Fills the cache if it is stale; an error there propagates from enumExisting.
		if( !checkFolderExisting() )
			enumExisting(lookingFolder);
		
		String str = m_currFolder.toLowerCase(Locale.ENGLISH);
		int    i, j;
		
		// first name not yet present on the token
		for(j=0; j<JCP_NAMES.length; j++)
		if(str.indexOf(JCP_NAMES[j])==-1)
			break;

		String folder = j<JCP_NAMES.length?JCP_NAMES[j]:null;
		m_en = new RutokenFolderEnumeration( folder );
		
		return m_en;
	}	

	public String mediaUnique() throws IOException
	{
		try
		{
			// The token serial number, as a string, identifies this media.
			return rtUtil.Int2String(fs.GetSerialNumber());
		}
		catch (Throwable ta)
		{	
			if( !(ta instanceof IOException) )
				ta = new IOException("Unexpected error");
			throw (IOException) ta;
		}
	}

	public ContainerReaderInterface open(String folder, boolean create) throws IOException 
	{
		try
		{
			RutokenContainerReader reader = null;
			int j;
			// check in list
 			for(j=0; j<m_container.size(); j++)
			{
				reader = (RutokenContainerReader)m_container.get(j);
				if(folder.equalsIgnoreCase(reader.m_folderShort))
					break;
			}

			// add enum
			if(j>=m_container.size())
			{	
				reader = new RutokenContainerReader( fs, this, CRYPTO_ROOT_FULL );// Set Reader
				m_container.addLast(reader);
			}
			synchronized( this )
			{
				// Each open rebinds the reader to this service's current token and media.
				reader.setReader( fs );// Set Reader
				reader.setMedia( this );
			}
		  
			String path = reader.m_folderRoot + folder;
			RESPONSE response = fs.SelectFile( path );
			// A missing folder (0x6a82) is accepted, since a create request can make it later; any
			// other failure rejects the open.
			if( !response.isSuccess() && response.getSW()!=0x6a82)
			{
				reader.m_Opened = false;
				throw new IOException("Unexpected Error");
			}
			reader.m_Opened = true;
			reader.m_folderShort = folder;
			// The create flag only defers folder creation to the reader's first storeFile.
			reader.m_CreateReq = create;
		
			return reader;
		}
		catch (Throwable ta)
		{	
			if( !(ta instanceof IOException) )
				ta = new IOException("Unexpected error");
			throw (IOException) ta;	
		}
	}

	public String toString() 
	{
		return RUTOKEN_NAME;
	}

  public void unlock() {
		OCFReader.unlock(getCard());
  }

  public void setCardChannel(final CardChannel cardChannel) {
		synchronized( this )
		{
			super.setCardChannel(cardChannel);
			// From here on the token sends its commands through this service's SendAPDU.
			fs.SetReader( this );// Set Reader
		}
  }
}

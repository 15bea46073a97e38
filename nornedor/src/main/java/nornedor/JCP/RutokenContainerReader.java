/*
 * Reads, writes and deletes numbered key-container files inside one folder of a Rutoken file
 * system, on behalf of the CryptoPro JCP key store. RutokenMediaOCF.open sets m_folderShort,
 * m_Opened and m_CreateReq on this reader. The folder itself is not created until the first
 * storeFile after that. Each file path is root + folder + "/" + a name derived from the folder and
 * file number. Token failures become IOException, or UnrecoverableKeyException for login. close
 * resets the open state and logs out if a login succeeded.
 */
package nornedor.JCP;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.Date;

import nornedor.reader.OWNER;
import nornedor.reader.RESPONSE;
import nornedor.reader.SECURITY_OPS;
import nornedor.reader.SECURITY_OPS.ACCESSMODE;
import nornedor.reader.SECURITY_OPS.ACCESSRIGHTS;
import nornedor.reader.SECURITY_OPS.SECURITYCOND;
import nornedor.reader.SECURITY_OPS.TOKENOBJECTTYPE;
import nornedor.reader.rtUtil;
import nornedor.token.Rutoken;

import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;

public class RutokenContainerReader implements ContainerReaderInterface 
{
	/**
	 * Per instance, so setReader switches the token of this reader alone.
	 */
	private Rutoken m_fs = null;
	/**
	 * The media that opened this reader, returned by getMedia and replaced through setMedia.
	 */
	private MediaInterface m_media = null;

	/**
	 * Set by RutokenMediaOCF.open; it stays null until the first open, and open matches cached
	 * readers on it.
	 */
	protected String   	m_folderShort = null;
	/**
	 * Path prefix that every folder and file path starts with.
	 */
	protected String    m_folderRoot  = null;
	protected boolean   m_Opened      = false;
	protected boolean   m_CreateReq    = false;//Nested RegenerateCheck
	protected boolean   m_CreateWas    = false;//ReCreateWork
	/**
	 * True only after a successful login; close uses it to decide whether to call Logout.
	 */
	protected boolean   m_login       = false;
	/**
	 * Set to -1 when folder creation fails; close resets it to 0.
	 */
	protected int       m_error       = 0;

  /**
   * A new reader starts closed, with no folder and not logged in.
   */
  public RutokenContainerReader( Rutoken fs, MediaInterface media, String folderRoot ) 
	{
		this.m_media       = media; 
  	this.m_Opened      = false;
  	this.m_CreateReq    = false;
  	this.m_CreateWas    = false;		
		this.m_folderShort = null;
		this.m_folderRoot  = folderRoot; 
		this.m_login       = false;
		this.m_error       = 0;
		
		setReader( fs );
	}

	///////////////////////////////////////////////////////////////
	private void createRequestedFolder() throws IOException, Throwable
	{
		// Does nothing unless the reader is open with a pending create request, so only the first
		// storeFile after open(folder, true) creates the folder.
		RESPONSE response = null;
		if( m_Opened && m_CreateReq )
		{
			try
			{
				// Create Folder
				SECURITY_OPS cAcl = new SECURITY_OPS(TOKENOBJECTTYPE.EF);
				// Deleting the folder and creating objects or files in it all require user
				// verification.
				cAcl.addOp(ACCESSMODE.MFDF_DELETE_DF, SECURITYCOND.VERIFY, ACCESSRIGHTS.User);
				cAcl.addOp(ACCESSMODE.MFDF_CREATE_DO, SECURITYCOND.VERIFY, ACCESSRIGHTS.User);
				cAcl.addOp(ACCESSMODE.MFDF_CREATE_EF, SECURITYCOND.VERIFY, ACCESSRIGHTS.User);
				
				// Create Folder
				String path = m_folderRoot+m_folderShort;
				response = m_fs.CreateFile(path, 0, true, cAcl);
				// The request is cleared before the status is checked, so a failed creation is not
				// tried again by later stores.
				m_CreateReq = false;
		
				// check Response
				if(!response.isSuccess() && response.getSW()!=0x6a89) 
				{
					// Any failure other than 0x6a89 (already exists) marks the reader closed;
					// 0x6982 (security status not satisfied) is reported as an access error.
					m_Opened = false;
					if( response.getSW()==0x6982 )
						throw new IOException("Access deny");
					else throw new IOException("Unexpected Error");
				}
			}
			catch ( Throwable ta )
			{	
				// Records the failure and rethrows the original throwable unchanged.
				m_error = -1;
				throw ta;
			}
			finally
			{
				if( response != null ) 
					response.clear();
			}
		}
	}
	
	/**
	 * The file name is the folder after CheckPath, converted by String2HexShort, plus filenum plus
	 * one, cast to short; if the folder converts to 0x0A00, filenum 2 gives 0x0A03.
	 */
	private short convertFileNum( String folder, int filenum ) throws Throwable
	{
		String folder2 = rtUtil.CheckPath( folder );
		return (short)(rtUtil.String2HexShort( folder2 ) + filenum + 1 );
	}
	
	/**
	 * Rebinds the token object that every later file operation uses; the media calls this each
	 * time it reopens the reader.
	 */
	protected void setReader(Rutoken reader) 
	{
		synchronized( this )
		{
			m_fs = reader;
		}
	}

	protected void setMedia(MediaInterface media) 
	{
		synchronized( this )
		{
			this.m_media = media;
		}
	}
	
	public void close() 
	{
		try
		{
			if( m_error != 0 )
			{
				//can't close
			}
			// State is reset whatever m_error holds.
			m_error = 0;
			m_Opened   = false;
			m_CreateReq = false;
			m_CreateWas = false;
			// The flag is cleared before Logout, and any Logout failure is swallowed, so close
			// never throws.
			if( m_login )
			{	
				m_login = false;
				m_fs.Logout();
			}
		}
		catch ( Throwable ta )
		{
		}
	}

	/**
	 * Selects the file and returns the body size from TLV tag 0x80 of the select response.
	 */
	public int fileSize(int filenum) throws IOException
	{
		RESPONSE response = null;
		try
		{
			String filename = rtUtil.Short2String( convertFileNum(m_folderShort,filenum) );
			String path = m_folderRoot + m_folderShort + "/" + filename;

			response = m_fs.SelectFile( path );
			if( !response.isSuccess() )
				throw new IOException("Error file size");

			// Shifting left then unsigned right reads the short as unsigned: a stored 0xFFFF (-1
			// as a short) becomes 65535, not -1.
			return (response.getTLVShort(RESPONSE.TAG_FILEBODYSIZE_0x80) << 16) >>> 16;
		}
		catch (Throwable ta)
		{
			// Only the exact IOException class passes through; subclasses and all other throwables
			// become a generic IOException.
			if( ta.getClass()!=IOException.class )
				ta = new IOException("Unexpected error");
			throw (IOException)ta;
		}
		finally
		{
			if( response != null ) 
				response.clear();
		}
	}


  public String folder()
	{
		return m_folderShort;
	}

  public Date getCreationDate() throws IOException {
		return null;
	}


	public MediaInterface getMedia()
	{
		return m_media;
	}

	/**
	 * A null or empty password is rejected before the token is contacted.
	 */
	public boolean login(char[] password) throws IOException, UnrecoverableKeyException 
	{
		try
		{
			if( password==null || password.length==0 )
				throw new UnrecoverableKeyException("Invalid password");

			RESPONSE response = m_fs.Login( password, OWNER.USER );
			if( !response.isSuccess() )
			{	
				// Every failed login status, including 0x63xx, ends as UnrecoverableKeyException.
				if( (response.getSW() & (~0xff)) == 0x6300 )
				{
					throw new UnrecoverableKeyException("Invalid password");
				}
				else
				{
					throw new UnrecoverableKeyException("Invalid password");
				}
			}
			// Lets close know that it must log out.
			m_login = true;
			return true;
		}
		catch (UnrecoverableKeyException ta)
		{
			throw ta;
		}
		catch (Throwable ta)
		{
			if( ta.getClass()!=IOException.class )
				ta = new IOException("Unexpected error");
			throw (IOException)ta;
		}
	}

	public byte[] readFile(int filenum, int  offset, int size) throws IOException 
	{
		RESPONSE response = null;
		try
		{
			byte buffer[] = null;
			String filename = rtUtil.Short2String( convertFileNum(m_folderShort,filenum) );
			String path = m_folderRoot+m_folderShort + "/" +filename;

			// A size of -1 means the whole file, sized from the select response as in fileSize.
			if( size == -1 )
			{
				response = m_fs.SelectFile(path);
				if( !response.isSuccess() )
					throw new IOException("Error during get file size");	
				size = (response.getTLVShort(RESPONSE.TAG_FILEBODYSIZE_0x80) << 16) >>> 16;
				// Cleared here because the variable is reassigned next, and finally clears only
				// the last response.
				response.clear();
			}
			buffer = new byte[ size ];
			response = m_fs.ReadFile(path, offset, buffer, size);
			if( !response.isSuccess() )
			{
				// 0x6a82 (file not found) becomes FileNotFoundException, which the catch below
				// passes on unchanged.
				if( response.getSW() == (0x6a82) )
				{	
					throw new FileNotFoundException();
				}	
				throw new IOException("Error during read file");
			}
			return buffer;
		}
		catch (FileNotFoundException ta)
		{
			throw ta;
		}
		catch (IOException ta)
		{
			throw ta;
		}
		catch (Throwable ta)
		{	
			throw new IOException("Unexpected error");
		}
		finally
		{
			if( response != null )
				response.clear();
		}
	}


	/**
	 * A missing file (0x6a82) counts as success, so removing a file twice does not fail.
	 */
	public void removeFile(int filenum) throws IOException 
	{
		try
		{
			String filename = rtUtil.Short2String( convertFileNum(m_folderShort,filenum) );
			
			String path = m_folderRoot+m_folderShort + "/" +filename;
			RESPONSE response = m_fs.DeleteFile(path, false);
			if( (!response.isSuccess()) && response.getSW() != 0x6a82 )
				throw new IOException("Error during deleting file");
		}
		catch (Throwable ta)
		{	
			if( ta.getClass()!=IOException.class )
				ta = new IOException("Unexpected error");
			throw (IOException)ta;
		}
	}
	
	/**
	 * Deletes the whole folder; close always runs afterwards, resetting state and logging out even
	 * when the delete fails.
	 */
	public void removeFolder() throws IOException 
	{
		try
		{
			String path = m_folderRoot+m_folderShort;
			RESPONSE response = m_fs.DeleteFile(path, false);
			if( (!response.isSuccess()) && response.getSW() != 0x6a82 )
				throw new IOException("Error during deleting folder");
		}
		catch (Throwable ta)
		{	
			if( ta.getClass()!=IOException.class )
				ta = new IOException("Unexpected error");
			throw (IOException)ta;
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Creates the folder if open asked for it, then creates the file at data's length and writes
	 * it from offset 0; a null data ends as "Unexpected error".
	 */
	public void storeFile(int filenum, byte[] data, boolean priv) throws IOException 
	{
		RESPONSE response = null;
		try
		{
			// CreateFolder
			createRequestedFolder();
			
			// CreateFile
			int  length    = data.length;
			String filename = rtUtil.Short2String( convertFileNum(m_folderShort,filenum) );
			String path = m_folderRoot + m_folderShort + "/"  + filename;
			
			SECURITY_OPS cAcl = new SECURITY_OPS(TOKENOBJECTTYPE.EF);
			cAcl.addOp(ACCESSMODE.EF_WRITE_FILE, SECURITYCOND.VERIFY, ACCESSRIGHTS.User);
			cAcl.addOp(ACCESSMODE.EF_DELETE_FILE, SECURITYCOND.VERIFY, ACCESSRIGHTS.User);
			// Only with priv does reading need user verification; otherwise the ACL holds no read
			// rule.
			if( priv )
				cAcl.addOp(ACCESSMODE.EF_READ_FILE, SECURITYCOND.VERIFY, ACCESSRIGHTS.User);
			// create file
			response = m_fs.CreateFile(path, length, false, cAcl);
			// An existing file (0x6a89) is deleted and created again, so it takes the new
			// length and rules.
			if( response.getSW() == 0x6a89 && (response = m_fs.DeleteFile(path, false)).isSuccess() )
				response = m_fs.CreateFile(path, length, false, cAcl);
			// If deleting an existing file failed, response holds the delete result, so the error
			// is reported as a create failure.
			if( !response.isSuccess() )
				throw new IOException("Error during create file");
			
			// write file data
			response = m_fs.WriteFile(path, 0, data, length);
			if( !response.isSuccess() )
				throw new IOException("Error during writing to file");
		}
		catch (IOException ta)
		{
			throw ta;	
		}
		catch (Throwable ta)
		{	
			throw new IOException("Unexpected error");
		}
		finally
		{
			if( response != null )
				response.clear();
		}
	}
}

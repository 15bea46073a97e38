/*
 * Adapts a token to the key-store reader interface. lock reads the reader name saved by
 * RutokenPage and opens a PC/SC connection on the shared token object. On success it returns the
 * single media wrapper built in the constructor.
 */
package nornedor.JCP;

import java.io.IOException;

import nornedor.reader.IJavaReader;
import nornedor.readerImpl.nativeWinJavaReader;
import nornedor.token.Rutoken;

import ru.CryptoPro.JCP.KeyStore.MediaInterface;
import ru.CryptoPro.JCP.KeyStore.ReaderInterface;

public class RutokenReader implements ReaderInterface
{
	public RutokenReader()
	{
		m_reader = new nativeWinJavaReader();		
		m_fs = new Rutoken();
		// The reader must be attached before the media wrapper is built around m_fs.
		m_fs.SetReader(m_reader);
		m_media = new nativeRutokenMedia( m_fs );		
	}

	public void load() throws IOException
	{
	}
	
	public MediaInterface lock() throws IOException
	{
	    try {
				String 		 readerName = RutokenPage.getReaderName();
				if( m_fs.ConnectPCSC( readerName, null ).isSuccess() )
					return( m_media );
				else {
					throw new IOException("Can't get access");
				}
	    }
	    catch (Throwable ex) {
	        // anything other than an IOException is reported as a generic failure
	        Throwable cause = ex;
	        // Only an exception whose class is exactly IOException passes through unchanged;
	        // IOException subclasses are replaced too.
	        if (ex.getClass() != IOException.class) {
	            cause = new IOException("Unexpected error");
	        }
	        throw (IOException)cause;
	    }
	}

	private IJavaReader				m_reader = null;
	private Rutoken	  				m_fs 	 = null;
	private nativeRutokenMedia		m_media  = null;

}

/*
 * Enumerates folder names from a backslash-separated string, taking one name from the front per
 * call; a null string is empty. For example, "0a00\0b00" yields "0a00", then "0b00", then has no
 * more elements.
 */
package nornedor.JCP;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class RutokenFolderEnumeration implements Enumeration
{
	public static final String FOL_SEP  = "\\";
	private String m_folders = null;
	
	public RutokenFolderEnumeration( String folders )
	{
		m_folders = folders;
	}
	public boolean hasMoreElements()
	{
		return m_folders != null;
	}
	public Object   nextElement()  throws NoSuchElementException
	{
		if( m_folders == null )
			throw new NoSuchElementException();
		
		String result = null;
		String sep = FOL_SEP;
		int end  = 0;
		int cut1 = 0;
		end = m_folders.indexOf(sep);
		if( end == -1 )														
		{
			result = m_folders;
			m_folders = null;
		}
		else
		{
			result = m_folders.substring(0,end);
			cut1 = end + sep.length();
			m_folders = m_folders.substring(cut1,m_folders.length());
		}

		return result;
	}
}

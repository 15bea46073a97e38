package nornedor.reader;

import java.util.LinkedList;

import nornedor.nativeAPI;

/**
 * Static helpers: byte and char arrays, hex strings, byte order and PC/SC reader multi-strings
 * (names each ended by '\0', the list ended by a second '\0').
 */
public class rtUtil
{
	public static String GetVersion(Class cls, String entry)
	{
		return nativeAPI.GetVersion(cls, entry);
	}

	/** A new array with the first size bytes; null gives null. */
	public static byte[] copy(byte[] src, int size)
	{
		if( src == null )
			return null;
		byte[] dst = new byte[size];
		System.arraycopy(src, 0, dst, 0, size);
		return dst;
	}

	public static byte[] copy(byte[] src)
	{
		return src == null ? null : copy(src, src.length);
	}

	public static void set(byte[] buf, byte val)
	{
		if( buf != null )
			java.util.Arrays.fill(buf, val);
	}

	public static void set(char[] buf, char val)
	{
		if( buf != null )
			java.util.Arrays.fill(buf, val);
	}

	public static String replace(String s, String what, String with)
	{
		return s.replace(what, with);
	}

	/** The path without '/' and '\'. */
	public static String CheckPath(String path)
	{
		return replace(replace(path, "\\", ""), "/", "");
	}

	/** Hex pairs of hex into out, e.g. "3f00" gives 3f 00. */
	public static void String2HexByte(String hex, byte[] out)
	{
		for( int i = 0; i < out.length; i++ )
			out[i] = (byte)Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
	}

	/** Four hex digits as a short, e.g. "0a00" gives 0x0a00. */
	public static short String2HexShort(String hex)
	{
		return (short)Integer.parseInt(hex, 16);
	}

	/** Swaps the two bytes of every word in place: 3f 00 becomes 00 3f. */
	public static void ByteArray2WordLittleEndian(byte[] buf)
	{
		for( int i = 0; i + 1 < buf.length; i += 2 )
		{
			byte b = buf[i];
			buf[i] = buf[i+1];
			buf[i+1] = b;
		}
	}

	/** The byte of the 16-bit v that the token reads first: LE the low one, BE the high one. */
	public static byte Byte0(int v, DATAFORMAT format)
	{
		return (byte)(format == DATAFORMAT.LE ? v : v >> 8);
	}

	/** The byte of the 16-bit v that the token reads second. */
	public static byte Byte1(int v, DATAFORMAT format)
	{
		return (byte)(format == DATAFORMAT.LE ? v >> 8 : v);
	}

	public static String Short2String(short v)
	{
		return String.format("%04x", v & 0xFFFF);
	}

	public static String Int2String(int v)
	{
		return String.format("%08x", v);
	}

	/** The length of a multi-string up to and with its closing '\0'; 0 for null. */
	private static int lengthMultiString(char[] ms)
	{
		if( ms == null )
			return 0;
		int i = 0;
		while( i < ms.length && ms[i] != 0 )
			while( ms[i++] != 0 );
		return Math.min(i + 1, ms.length);
	}

	public static boolean cmpMultiString(char[] ms1, char[] ms2)
	{
		int len = lengthMultiString(ms1);
		if( ms1 == null || ms2 == null || len != lengthMultiString(ms2) )
			return ms1 == ms2;
		for( int i = 0; i < len; i++ )
			if( ms1[i] != ms2[i] )
				return false;
		return true;
	}

	/** A copy of src, written into dst when it has the same length; null for null. */
	public static char[] copyMultiString(char[] src, char[] dst)
	{
		if( src == null )
			return null;
		int len = lengthMultiString(src);
		if( dst == null || dst.length != len )
			dst = new char[len];
		System.arraycopy(src, 0, dst, 0, len);
		return dst;
	}

	/** out[0] becomes the list of the names in ms, only those containing filter when it is not null. */
	public static void MultiString2ListString(char[] ms, LinkedList[] out, String filter)
	{
		if( out[0] == null )
			out[0] = new LinkedList();
		out[0].clear();
		int len = lengthMultiString(ms);
		for( int start = 0, end; start < len && ms[start] != 0; start = end + 1 )
		{
			for( end = start; ms[end] != 0; end++ );
			String name = new String(ms, start, end - start);
			if( filter == null || name.indexOf(filter) != -1 )
				out[0].addLast(name);
		}
	}

	/** The parts of s between the separators; null for a null s. */
	public static String[] splitString(String s, String sep)
	{
		return s == null ? null : s.split(java.util.regex.Pattern.quote(sep), -1);
	}
}

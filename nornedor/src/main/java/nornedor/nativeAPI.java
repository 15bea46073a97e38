/*
 * Declares Java bindings to a native smart-card library, plus helpers that load that library and
 * read a release version from the manifest of the jar holding this class. The native methods have
 * no Java bodies, so a caller has to load the library with loadLibrary before calling any of them.
 * GetVersion finds the jar that holds this class and opens it through a jar URL connection. It
 * then reads one main manifest attribute, or falls back to a fixed message.
 */
package nornedor;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class nativeAPI {
	public static final int MAJOR              = 0x00030000;
	public static final int MINOR              = 1;
	public static final long NULL               = 0;
	public static final Object JAVA_NULL         = null;
	public static final int SCARD_S_SUCCESS     = 0x00000000;
	public static final int SCARD_E_NO_READERS_AVAILABLE = 0x8010002E;
	public static final int SCARD_E_INSUFFICIENT_BUFFER  = 0x80100008;
	public static final int SCARD_AUTOALLOCATE  = -1;
	public static final int SCARD_SHARE_EXCLUSIVE  = 1;
	public static final int SCARD_SHARE_SHARED     = 2;
	public static final int SCARD_SHARE_DIRECT     = 3;
	public static final int SCARD_SCOPE_USER     = 0;
	public static final int SCARD_SCOPE_TERMINAL = 1;
	public static final int SCARD_SCOPE_SYSTEM   = 2;
	public static final int SCARD_LEAVE_CARD     = 0;
	public static final int SCARD_RESET_CARD     = 1;
	public static final int SCARD_UNPOWER_CARD   = 2;
	public static final int SCARD_EJECT_CARD     = 3;
	public static final int SCARD_PROTOCOL_T0  = 0x00000001;
	public static final int SCARD_PROTOCOL_T1  = 0x00000002;
	private static final String VERSION_ENTRY = "Release-Version";
	/**
	 * Gives the parameterless GetVersion the class whose code-source location points at the jar to
	 * read.
	 */
	private static final Class CURRENT_class = nativeAPI.class;
	/**
	 * Both names go through System.mapLibraryName, which adds the platform prefix and suffix; on
	 * Windows "rtjcard" becomes "rtjcard.dll".
	 */
	public static final String DLL_WIN_NAME     = "rtjcard";
	public static final String DLL_WIN_NAME_AMD64 = "rtjcardx64";
	/**
	 * Java passes primitives by value, so in these native signatures only the array parameters can
	 * carry values back to the caller; every method returns an int status.
	 */
	public static native int SCardEstablishContext(
            int dwScope, long pvReserved1, long pvReserved2, long phContext[])
    throws Throwable;
	public static native int SCardReleaseContext(
            long hContext)
    throws Throwable;
	public static native int SCardConnect(
            long hContext, char szReader [], int dwShareMode,
           int dwPreferredProtocols, long phCard [],
           int pdwActiveProtocol [])
    throws Throwable;
	public static native int SCardDisconnect(
            long hCard, int dwDisposition)
    throws Throwable;
	public static native int SCardReconnect(
            long hCard, int dwShareMode, int dwPreferredProtocols,
           int dwInitialization, int pdwActiveProtocol [])
    throws Throwable;
	public static native int SCardBeginTransaction(
            long hCard)
    throws Throwable;
	public static native int SCardEndTransaction(
            long hCard, int dwDisposition)
    throws Throwable;
	public static native int getSCARDIOREQUEST(
            int    type,
           long   pSCARDIOREQUEST[])
    throws Throwable;
	public static native int SCardTransmit(
            long    hCard,
           long   pSCARDIOREQUEST_send,
           byte   send_buf[],
           int    send_buf_length,
           long   pSCARDIOREQUEST_recv[],
           byte   recv_buf[],
           int    recv_buf_length[])
    throws Throwable;
	public static native int SCardGetStatusChange(
            long hContext, int maxWait,
           SCARD_READERSTATE stateReaders[], int numReaders)
    throws Throwable;
	public static native int SCardListReaders(
            long hContext, char mszGroups[],
           char mszReaders[], int pcchReaders [])
    throws Throwable;
	public static native int SCardListCards(
            long  hContext,
           long pbAtr,
           long   pguidInterfaces,
           int    cguidInterfaceCount,
           char   mszCards[],
           int    pdwcchCards [])
    throws Throwable;
	public static native int SCardFreeMemory(
            long hContext, long pvMem)
    throws Throwable;
	public static native int GetDllVersion (
            char major [],
           int minor [],
           char type  [])
    throws Throwable;
    public static String GetVersion()
    {
        return GetVersion(CURRENT_class, VERSION_ENTRY);
    }
    /**
     * Runs the lookup inside doPrivileged so the jar access is checked against this class's
     * permissions, not its callers'. Any Throwable, such as a security exception, yields null
     * here, while the three-argument overload returns fallback text instead.
     */
    public static String GetVersion(final Class CLASS, final String entry)
    {
        try
        {
            Object res = AccessController.doPrivileged(
                    new PrivilegedExceptionAction(){
                public Object run() throws Exception
                {
                    return GetVersion(CLASS, entry, false);
                }
            });
            return (String) res;
        }
        catch(Throwable t)
        {
            return null;
        }
    }

	/**
	 * Resolves the class's code-source location, opens it as a jar, and reads the named main
	 * attribute from its manifest; every failure is swallowed and ends in the fallback string.
	 */
	public static String GetVersion(Class cls, String entry, boolean utf8IsDefault)
    {
        JarFile jar = null;
        String version = null;
        try{
            URL url = cls.getProtectionDomain().
                    getCodeSource().getLocation();
            // A plain location such as file:/opt/app/lib.jar becomes jar:file:/opt/app/lib.jar!/
            // so openConnection returns a JarURLConnection. A directory location makes the cast or
            // getJarFile fail and leads to the fallback.
            if (!url.getProtocol().equalsIgnoreCase("jar"))
            {
                url = new URL(("jar:" + url.toString() + "!/"));
            }

            JarURLConnection con = (JarURLConnection) url.openConnection();
            // With caching off, the JarFile is not shared through the URL cache, so closing it in
            // the finally block leaves other users of that jar unaffected.
            con.setUseCaches(false);
            jar = con.getJarFile();
            Manifest m = jar.getManifest();
            // A jar without a manifest, or a manifest without the entry, leaves version null.
            if (m != null) version = m.getMainAttributes().getValue(entry);
        }
        catch(Throwable t)
        {
        }
        finally
        {
            try
            {
                if(jar!=null)jar.close();
            }
            catch(Throwable t){
            }
        }
        return (version!=null)?version:"can't read product version";
    }

    /**
     * Prints the version with no trailing newline.
     */
    public static void main(String[] args) {
        System.out.print("Version: ");
        System.out.print(GetVersion());
    }
    /**
     * Holds per-reader state for SCardGetStatusChange; rgbAtr is preallocated at 36 bytes.
     */
    private class SCARD_READERSTATE {
        char szReader[];
        long pvUserData[];
        int  dwCurrentState;
        int  dwEventState;
        int  cbAtr;
        byte rgbAtr[] = new byte[36];
    }
    /**
     * System.load needs an absolute path. A failure is stored in errors[0] when the array is
     * non-empty, and it is rethrown only when errCheckNeeded is set; otherwise the method returns
     * false.
     */
    public static boolean loadLibrary(
            String fileName, boolean errCheckNeeded, Throwable errors[])
    throws Throwable
    {
        try
        {
            System.load(fileName);
            return true;
        }
        catch(Throwable t)
        {
            if(!(errors==null||errors.length==0)) errors[0]=t;
            if(errCheckNeeded) throw t;
        }
        return false;
    }
    /**
     * Tries the candidates in order. On a 64-bit JVM it tries java.home/bin/rtjcardx64, then
     * java.home/bin/rtjcard, then System.loadLibrary("rtjcardx64"), then
     * System.loadLibrary("rtjcard"). Elsewhere it tries only java.home/bin/rtjcard, then
     * System.loadLibrary("rtjcard"). The first success returns true.
     */
    public static boolean loadLibrary(boolean errCheckNeeded)
    throws Throwable
    {
        Throwable t[] = new Throwable[]{null};
        String libName = isAMD64()?DLL_WIN_NAME_AMD64:DLL_WIN_NAME;
        try
        {
            String fileSeparator = File.separator;
			// For java.home /usr/lib/jvm/jre on Linux, the first path is
			// /usr/lib/jvm/jre/bin/librtjcard.so.
			String jdkbin = System.
                    getProperties().getProperty("java.home")+fileSeparator+"bin"+fileSeparator;
            String path = jdkbin+System.mapLibraryName(libName);
            // Passes false so a failure is recorded in t and the next candidate is tried instead
            // of throwing.
            if(loadLibrary(path, false, t)) return true;
            if(libName.equals(DLL_WIN_NAME_AMD64))
            {
                path = jdkbin+System.mapLibraryName(DLL_WIN_NAME);
                if(loadLibrary(path, false, t)) return true;
                try{
                    System.loadLibrary(DLL_WIN_NAME_AMD64);
                    return true;
                }catch(Throwable x){}
            }
            System.loadLibrary(DLL_WIN_NAME);
            return true;
        }
        catch(Throwable th)
        {
            // With errCheckNeeded false, every failure becomes a bare false and the recorded cause
            // is dropped.
            if(errCheckNeeded){
                // Throws the error from the last absolute-path attempt, not th; t[0] is always set
                // by then because the first loadLibrary(path, ...) failed first.
                throw t[0];
            }else return false;
        }
    }
    /**
     * Matches os.arch by substring, because JVMs report this architecture as either "amd64" or
     * "x86_64"; a value like "x86" gives false and selects rtjcard.
     */
    public static boolean isAMD64()
    {
        return System.getProperties().
                getProperty("os.arch").indexOf("amd64")!=-1||
                System.getProperties().
                getProperty("os.arch").indexOf("x86_64")!=-1;
    }
    /**
     * Infers the OS from the path separator alone.
     */
    public static boolean isWindows()
    {
        return File.separatorChar=='\\';
    }
    /**
     * Returns true on any system whose separator is '/', not only Linux.
     */
    public static boolean isLinux()
    {
        return File.separatorChar=='/';
    }
}

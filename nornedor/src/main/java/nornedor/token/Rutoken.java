/*
 * Builds command byte arrays for a smart-card token, sends them through an IJavaReader and returns
 * the reader's RESPONSE objects. It covers file selection and tree walks, file creation and
 * deletion, chunked reads and writes, PIN login and logout, and a few information queries. Paths
 * are hex strings whose slashes are stripped, and each four hex digits give one two-byte id whose
 * byte order follows formatData, which ConnectPCSC sets from the reader name. Multi-step
 * operations wrap their select and their command in m_reader.beginExclusive and endExclusive
 * calls. bLogin records a successful login so DisconnectPCSC can log out first, and a non-null
 * m_Security makes the clean helpers wipe request buffers after use.
 */
package nornedor.token;

import java.util.LinkedList;
import java.util.List;

import nornedor.reader.APDU;
import nornedor.reader.DATAFORMAT;
import nornedor.reader.IJavaReader;
import nornedor.reader.OWNER;
import nornedor.reader.RESPONSE;
import nornedor.reader.SECURITY_OPS;
import nornedor.reader.rtUtil;

/**
 * <p>Rutoken wraps an IJavaReader and builds the token APDUs for file system
 * access, login/logout and token information requests.</p>
 *
 * <p>The data format (LE/BE) is chosen by the reader name on connect.</p>
 *
 * <p>Rutoken also keeps track of the current login state.</p>
 */
public class Rutoken {
    public static final int MAJOR = 0x30000;
    public static final int MINOR = 0x1;

    /**
     * The reader every command goes through. It stays null after the no-argument constructor until
     * SetReader supplies one, and getConnectState is the only method that checks for null.
     */
    private IJavaReader m_reader = null;

    private int m_type;

    /**
     * Byte order used by rtUtil.Byte0/Byte1 and PreparePath for ids and sizes. It starts as LE and
     * is replaced on every ConnectPCSC.
     */
    private DATAFORMAT formatData = DATAFORMAT.LE;
    /**
     * Set only by a successful Login and cleared only by a successful Logout; DisconnectPCSC reads
     * it to decide whether to log out before disconnecting.
     */
    private boolean bLogin = false;
    /**
     * Becomes true only when the reader reports a successful connect, and after a disconnect it is
     * refreshed from the reader's own state.
     */
    private boolean m_bConnected = false;
    /**
     * Only compared with null. Any non-null value makes the clean overloads wipe buffers and makes
     * the read and write loops clear the select response.
     */
    private Object m_Security = null;

    public Rutoken() {
        m_reader = null;
        setDataFormat(DATAFORMAT.LE);
        m_bConnected = false;
        m_Security = null;
    }

    /**
     * Loads the named class through the system class loader and creates it with its no-argument
     * constructor. Any failure, including a class that does not implement IJavaReader, is rethrown
     * unchanged.
     */
    public Rutoken(String _classname) throws Throwable {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        m_reader = null;
        try {
            m_reader = (IJavaReader) (loader.loadClass(_classname).newInstance());
        } catch (Throwable x) {
            throw x;
        }
        setDataFormat(DATAFORMAT.LE);
        m_bConnected = false;
        m_Security = null;
    }

    public Rutoken(IJavaReader reader) {
        m_reader = reader;
        setDataFormat(DATAFORMAT.LE);
        m_bConnected = false;
        m_Security = null;
    }

    /**
     * Swaps the reader while holding this object's lock, the same lock ConnectPCSC and
     * DisconnectPCSC hold, so a swap cannot interleave with them; the connection and login flags
     * keep their values.
     */
    public void SetReader(IJavaReader reader) {
        synchronized (this) {
            if (m_reader != reader) {
                m_reader = reader;
            }
        }
    }

    /**
     * Removes both backslashes and forward slashes, so "3f00/1000" becomes "3f001000", a plain run
     * of hex digits.
     */
    protected String CheckPath(String inPath) throws Throwable {
        return rtUtil.replace(rtUtil.replace(inPath, "\\", ""), "/", "");
    }

    /**
     * Drops the last four hex digits, which are the last id, to get the containing folder:
     * "3f001000" gives "3f00". Expects a slash-free path of at least four characters.
     */
    protected String FilePath2FolderPath(String filePath) throws Throwable {
        return filePath.substring(0, filePath.length() - 4);
    }

    /**
     * Turns the slash-free hex string into bytes at two digits per byte, allocating
     * withoutSlash.length()/2 bytes when outPath is null, so "3f00/1000" gives four bytes. For LE
     * the array is then handed to rtUtil.ByteArray2WordLittleEndian. An empty path yields an empty
     * array, which SelectFile treats as the root.
     */
    protected byte[] PreparePath(String inPath, byte[] outPath, DATAFORMAT format) throws Throwable {
        String withoutSlash = rtUtil.replace(rtUtil.replace(inPath, "\\", ""), "/", "");
        if (outPath == null) {
            outPath = new byte[withoutSlash.length() / 2];
        }
        rtUtil.String2HexByte(withoutSlash, outPath);
        if (format == DATAFORMAT.LE) {
            rtUtil.ByteArray2WordLittleEndian(outPath);
        }
        return outPath;
    }

    /**
     * Parses the last four hex digits as the id of the final path element; "3f001000" gives the id
     * parsed from "1000".
     */
    protected short Path2Id(String inPath) throws Throwable {
        return rtUtil.String2HexShort(inPath.substring(inPath.length() - 4));
    }

    public DATAFORMAT getDataFormat() {
        return formatData;
    }

    private void setDataFormat(DATAFORMAT newFormat) {
        formatData = newFormat;
    }

    /**
     * All three clean overloads act only when full is true or m_Security is non-null. Every caller
     * in this class passes false, so wiping happens only after SetSecurity has been given a
     * non-null value.
     */
    private void clean(byte[] buffer, boolean full) {
        if ((m_Security != null) || full) {
            if (buffer != null) {
                rtUtil.set(buffer, (byte) 0);
            }
        }
    }

    private void clean(APDU apdu, boolean full) {
        if ((m_Security != null) || full) {
            if (apdu != null) {
                apdu.clear();
            }
        }
    }

    private void clean(RESPONSE resp, boolean full) {
        if ((m_Security != null) || full) {
            if (resp != null) {
                resp.clear();
            }
        }
    }

    /**
     * Reads the body size from the tag 0x80 TLV of a select response.
     */
    protected short getFileSizeOwn(RESPONSE ans) throws Throwable {
        return ans.getTLVShort(RESPONSE.TAG_FILEBODYSIZE_0x80);
    }

    public void SetSecurity(Object mode) {
        m_Security = mode;
    }

    /**
     * Builds the same request as SelectFile(String), but the explicit byte order is used both for
     * the path bytes and for SendAPDU, in place of the format chosen at connect.
     */
    public RESPONSE SelectFile(String path, DATAFORMAT theFormat) throws Throwable {
        try {
            boolean bRoot = false;
            byte[] newPath = null;
            newPath = PreparePath(path, null, theFormat);
            if (newPath.length == 0) {
                newPath = PreparePath("3f00", null, theFormat);
                bRoot = true;
            }
            // Bytes 0 to 3 are class, instruction 0xA4, P1 and P2 0x04, and byte 4 is the path
            // length, followed by the path bytes. "3f00/1000" gives a 9-byte request with length
            // 4.
            byte[] buf = new byte[5 + newPath.length];
            buf[0] = 0x00;
            buf[1] = (byte) 0xA4;
            buf[2] = ((bRoot == false) ? (byte) 0x08 : (byte) 0x00); /*only if !root*/
            buf[3] = 0x04;
            buf[4] = (byte) newPath.length;
            for (int i = 0; i < newPath.length; i++) {
                buf[5 + i] = newPath[i];
            }
            APDU request = new APDU(buf);
            RESPONSE answer = m_reader.SendAPDU(request, theFormat);
            // The wiping happens only after the request has been sent, and the response is
            // returned untouched.
            clean(buf, false);
            clean(newPath, false);
            clean(request, false);
            return answer;
        } catch (Throwable x) {
            throw x;
        }
    }

    /**
     * Selects by full path using the data format chosen at connect time. The other file methods
     * call this to make a file or folder current before acting on it. Exceptions are printed and
     * rethrown.
     */
    public RESPONSE SelectFile(String path) throws Throwable {
        try {
            boolean bRoot = false;
            byte[] newPath = null;
            // A path that is empty after slash removal selects "3f00" with P1 0x00; any other path
            // is sent with P1 0x08.
            newPath = PreparePath(path, null, getDataFormat());
            if (newPath.length == 0) {
                newPath = PreparePath("3f00", null, getDataFormat());
                bRoot = true;
            }
            byte[] buf = new byte[5 + newPath.length];
            buf[0] = 0x00;
            buf[1] = (byte) 0xA4;
            buf[2] = ((bRoot == false) ? (byte) 0x08 : (byte) 0x00); /*only if !root*/
            buf[3] = 0x04;
            buf[4] = (byte) newPath.length;
            for (int i = 0; i < newPath.length; i++) {
                buf[5 + i] = newPath[i];
            }
            APDU request = new APDU(buf);
            RESPONSE answer = m_reader.SendAPDU(request, getDataFormat());
            clean(buf, false);
            clean(newPath, false);
            clean(request, false);
            return answer;
        } catch (Throwable x) {
            x.printStackTrace();
            throw x;
        }
    }

    /**
     * Four-byte select with P1 0x00, P2 0x04 and no data. The tree walkers use it to get the first
     * entry under the current folder.
     */
    protected RESPONSE SelectNext() throws Throwable {
        try {
            byte[] buf = {0x00, (byte) 0xA4, 0x00, 0x04};
            APDU request = new APDU(buf);
            RESPONSE answer = m_reader.SendAPDU(request, getDataFormat());
            clean(buf, false);
            clean(request, false);
            return answer;
        } catch (Throwable x) {
            throw x;
        }
    }

    /**
     * Selects with P2 0x06 and sends the two-byte id of the previous entry, ordered by the current
     * data format.
     */
    protected RESPONSE SelectNext(short next) throws Throwable {
        try {
            // Byte0 and Byte1 split the id in the order held by formatData, matching how ids are
            // written in CreateFile and DeleteFile.
            byte[] buf = {0x00, (byte) 0xA4, 0x00, 0x06, 0x02, rtUtil.Byte0(next, getDataFormat()), rtUtil.Byte1(next, getDataFormat())};
            APDU request = new APDU(buf);
            RESPONSE answer = m_reader.SendAPDU(request, getDataFormat());
            clean(buf, false);
            clean(request, false);
            return answer;
        } catch (Throwable x) {
            throw x;
        }
    }

    /**
     * Select with P1 0x03 and no data. The walkers send it to move back up once a folder is
     * finished or skipped.
     */
    protected RESPONSE SelectParent() throws Throwable {
        try {
            byte[] buf = {0x00, (byte) 0xA4, 0x03, 0x04};
            APDU request = new APDU(buf);
            RESPONSE answer = m_reader.SendAPDU(request, getDataFormat());
            clean(buf, false);
            clean(request, false);
            return answer;
        } catch (Throwable x) {
            throw x;
        }
    }

    /**
     * Depth-first walk of the folder the caller selected. Each successful response is an entry
     * whose type (tag 0x82) and id (tag 0x83) are read. Folders of type 0x38 are walked
     * recursively, and SelectNext(id) asks for the next sibling. The loop ends on the first
     * non-success response. On status 0x6a82 the parent is selected, and a failing parent select
     * throws.
     */
    protected RESPONSE SelectRec(String path_pref) throws Throwable {
        try {
            RESPONSE ans = SelectNext();
            short ansId;
            short ansType;
            while (ans.isSuccess()) {
                ansType = ans.getTLVShort(RESPONSE.TAG_DESCRIPTOR_0x82);
                ansId = ans.getTLVShort(RESPONSE.TAG_ID_0x83);
                if (ansType == 0x38) { /*descend into folder*/
                    // path_pref gains "xxxx/" for each folder level, and after the recursive call
                    // five characters are removed again, so "3f00/1000/" goes back to "3f00/" for
                    // the siblings. A prefix of five characters or fewer loses only its last
                    // character.
                    path_pref = path_pref + rtUtil.Short2String(ansId) + '/';
                    SelectRec(path_pref);
                    if (path_pref.length() > 5) {
                        path_pref = path_pref.substring(0, path_pref.length() - 5);
                    } else {
                        path_pref = path_pref.substring(0, path_pref.length() - 1);
                    }
                }
                // Asks for the entry after ansId, both after a plain file and after a folder whose
                // subtree has been handled.
                ans = SelectNext(ansId);
            }
            if (ans.getSW() == 0x6a82) {
                if (!(ans = SelectParent()).isSuccess()) {
                    throw new Exception("[SelectRec] PARENT NOT FOUND!\n");
                }
            }
            return ans;
        } catch (Throwable x) {
            throw x;
        }
    }

    /**
     * Same walk as SelectRec, but it collects entries into list: folders always, and files only
     * when bFoldersOnly is false. With bAbsolutePath true only the bare four-digit id is added;
     * otherwise path_pref plus the id is added. A non-null level limits depth, because each
     * recursion decrements level.level and restores it afterwards; null means no limit.
     */
    protected RESPONSE SelectAddRec(String path_pref, List list, boolean bFoldersOnly, boolean bAbsolutePath, NestedLevel level) throws Throwable {
        try {
            RESPONSE ans = SelectNext();
            short ansId;
            short ansType;
            while (ans.isSuccess()) {
                ansType = ans.getTLVShort(RESPONSE.TAG_DESCRIPTOR_0x82);
                ansId = ans.getTLVShort(RESPONSE.TAG_ID_0x83);
                if (ansType == 0x38) { /*descend into folder*/
                    path_pref = path_pref + rtUtil.Short2String(ansId) + '/';
                    if (bAbsolutePath) {
                        list.add(rtUtil.Short2String(ansId));
                    } else {
                        list.add(path_pref);
                    }
                    // At level 0 the folder is listed but not walked. SelectParent moves back out,
                    // and the five-character suffix is removed only when the prefix is longer than
                    // five.
                    if ((level != null) && (level.level == 0)) {
                        if (!SelectParent().isSuccess()) {
                            throw new Exception("[SelectRec] PARENT NOT FOUND!\n");
                        } else {
                            if (path_pref.length() > 5) {
                                path_pref = path_pref.substring(0, path_pref.length() - 5);
                            }
                        }
                    } else {
                        if (level != null) {
                            level.level--;
                        }
                        SelectAddRec(path_pref, list, bFoldersOnly, bAbsolutePath, level);
                        if (level != null) {
                            level.level++;
                        }
                        if (path_pref.length() > 5) {
                            path_pref = path_pref.substring(0, path_pref.length() - 5);
                        } else {
                            path_pref = path_pref.substring(0, path_pref.length() - 1);
                        }
                    }
                } else if ((bFoldersOnly == false) && (bAbsolutePath == true)) {
                    list.add(rtUtil.Short2String(ansId));
                } else if ((bFoldersOnly == false) && (bAbsolutePath == false)) {
                    list.add(path_pref + rtUtil.Short2String(ansId));
                }
                ans = SelectNext(ansId);
            }
            if (ans.getSW() == 0x6a82) {
                if (!(ans = SelectParent()).isSuccess()) {
                    throw new Exception("[SelectRec] PARENT NOT FOUND!\n");
                }
            }
            return ans;
        } catch (Throwable x) {
            throw x;
        }
    }

    /**
     * Selects path inside an exclusive section and walks its whole subtree. If the first select
     * fails, that response is returned and no walk happens. CheckPath removes all slashes and one
     * '/' is appended to form the walk's prefix; SelectFile strips it again before sending.
     */
    public RESPONSE SelectNestedRec(String path) throws Throwable {
        boolean bExec = false;
        try {
            m_reader.beginExclusive();
            bExec = true;
            path = CheckPath(path) + '/';
            RESPONSE select = SelectFile(path);
            if (!select.isSuccess()) {
                return select;
            }
            return SelectRec(path);
        } catch (Throwable x) {
            throw x;
        } finally {
            // endExclusive runs only when beginExclusive returned normally, so a failed begin is
            // never paired with an end.
            if (bExec) {
                m_reader.endExclusive();
            }
        }
    }

    /**
     * Lists folders only, because bFoldersOnly is passed as true and files under path are never
     * added. level is wrapped in a NestedLevel so every recursive call adjusts one counter. Level
     * 0 lists only the direct child folders, and a negative level never reaches 0 and so walks
     * without limit.
     */
    public RESPONSE SelectNestedAddRec(String path, LinkedList list, boolean bAbsolutePath, int level) throws Throwable {
        boolean bExec = false;
        try {
            m_reader.beginExclusive();
            bExec = true;
            NestedLevel nestedlevel = new NestedLevel(level);
            path = CheckPath(path) + '/';
            RESPONSE select = SelectFile(path);
            if (!select.isSuccess()) {
                return select;
            }
            return SelectAddRec(path, list, true, bAbsolutePath, nestedlevel);
        } catch (Throwable x) {
            throw x;
        } finally {
            if (bExec) {
                m_reader.endExclusive();
            }
        }
    }

    /**
     * Builds a 56-byte body: TLV 0x80 with the size (0 for folders), TLV 0x82 with type 0x01 for a
     * file or 0x38 for a folder, TLV 0x83 with the id from the last four hex digits of path, and
     * tag 0x86 with 40 bytes of access data. The parent folder, found by dropping the last id, is
     * selected first. The create request is sent only if that select succeeds; otherwise the
     * select response is returned.
     */
    public RESPONSE CreateFile(String path, int len, boolean bIsFolder, SECURITY_OPS securityOps) throws Throwable {
        boolean bExec = false;
        try {
            byte[] buf1 = new byte[16 + 40];
            buf1[0] = (byte) 0x62;
            buf1[1] = 0x36;
            buf1[2] = RESPONSE.TAG_FILEBODYSIZE_0x80;
            buf1[3] = 0x02;
            int val = ((bIsFolder == false) ? len : 0);
            buf1[4] = rtUtil.Byte0(val, getDataFormat());
            buf1[5] = rtUtil.Byte1(val, getDataFormat());
            buf1[6] = RESPONSE.TAG_DESCRIPTOR_0x82;
            buf1[7] = 0x02;
            val = ((bIsFolder == false) ? 0x01 : 0x38);
            buf1[8] = rtUtil.Byte0(val, getDataFormat());
            buf1[9] = rtUtil.Byte1(val, getDataFormat());
            buf1[10] = RESPONSE.TAG_ID_0x83;
            buf1[11] = 0x02;
            val = Path2Id(CheckPath(path));
            buf1[12] = rtUtil.Byte0(val, getDataFormat());
            buf1[13] = rtUtil.Byte1(val, getDataFormat());
            buf1[14] = (byte) 0x86;
            buf1[15] = 0x28;
            // A null securityOps takes the default file or folder operations from SECURITY_OPS.
            if (securityOps == null) {
                securityOps = ((bIsFolder == false) ? SECURITY_OPS.getDefaultFileOps() : SECURITY_OPS.getDefaultFolderOps());
            }
            // One access byte, seven condition bytes for ops 0 to 6, then for ops 0 to 7 one owner
            // byte followed by three zero bytes: 1 + 7 + 32 = 40 bytes, matching the 0x28 length
            // at buf1[15].
            byte[] ops = {
                    securityOps.access,
                    securityOps.getOp(0).condition, securityOps.getOp(1).condition, securityOps.getOp(2).condition, securityOps.getOp(3).condition,
                    securityOps.getOp(4).condition, securityOps.getOp(5).condition, securityOps.getOp(6).condition,
                    securityOps.getOp(0).owner, 0x00, 0x00, 0x00,
                    securityOps.getOp(1).owner, 0x00, 0x00, 0x00,
                    securityOps.getOp(2).owner, 0x00, 0x00, 0x00,
                    securityOps.getOp(3).owner, 0x00, 0x00, 0x00,
                    securityOps.getOp(4).owner, 0x00, 0x00, 0x00,
                    securityOps.getOp(5).owner, 0x00, 0x00, 0x00,
                    securityOps.getOp(6).owner, 0x00, 0x00, 0x00,
                    securityOps.getOp(7).owner, 0x00, 0x00, 0x00
            };
            for (int i = 0; i < ops.length; i++) {
                buf1[16 + i] = ops[i];
            }
            // Wraps the body in a header with instruction 0xE0 and a length byte of 56.
            byte[] buf = new byte[5 + buf1.length];
            buf[0] = 0x00;
            buf[1] = (byte) 0xE0;
            buf[2] = 0x00;
            buf[3] = 0x00;
            buf[4] = (byte) buf1.length;
            for (int i = 0; i < buf1.length; i++) {
                buf[5 + i] = buf1[i];
            }
            m_reader.beginExclusive();
            bExec = true;
            RESPONSE select = SelectFile(FilePath2FolderPath(CheckPath(path)));
            RESPONSE ans = null;
            if (select.isSuccess()) {
                APDU apdu = new APDU(buf);
                ans = m_reader.SendAPDU(apdu, getDataFormat());
                clean(apdu, false);
            } else {
                ans = select;
            }
            clean(buf, false);
            clean(buf1, false);
            return ans;
        } catch (Throwable x) {
            throw x;
        } finally {
            if (bExec) {
                m_reader.endExclusive();
            }
        }
    }

    /**
     * Sends instruction 0xE4 with the two-byte id of the last path element. The containing folder
     * is selected first inside an exclusive section, and a failed folder select is returned
     * instead of sending the delete.
     */
    public RESPONSE DeleteFile(String path, boolean bEraseAllBefore) throws Throwable {
        boolean bExec = false;
        try {
            byte[] buf = new byte[7];
            buf[0] = 0x00;
            buf[1] = (byte) 0xE4;
            buf[2] = 0x00;
            buf[3] = 0x00;
            buf[4] = 0x02;
            int val = Path2Id(CheckPath(path));
            buf[5] = rtUtil.Byte0(val, getDataFormat());
            buf[6] = rtUtil.Byte1(val, getDataFormat());
            m_reader.beginExclusive();
            bExec = true;
            RESPONSE select = SelectFile(FilePath2FolderPath(CheckPath(path)));
            RESPONSE ans = null;
            if (select.isSuccess()) {
                APDU apdu = new APDU(buf);
                ans = m_reader.SendAPDU(apdu, getDataFormat());
                clean(apdu, false);
            } else {
                ans = select;
            }
            clean(buf, false);
            return ans;
        } catch (Throwable x) {
            throw x;
        } finally {
            if (bExec) {
                m_reader.endExclusive();
            }
        }
    }

    /**
     * Writes len bytes from data into the file at path, starting at offset, in pieces of at most
     * 255 bytes with one request each. It stops at the first failed piece and returns the last
     * response. It needs 0 < len <= data.length; otherwise it returns status 0x6A80 without
     * contacting the reader.
     */
    public RESPONSE WriteFile(String path, int offset, byte[] data, int len) throws Throwable {
        boolean bExec = false;
        try {
            if ((data.length >= len) && (len > 0)) {
                m_reader.beginExclusive();
                bExec = true;
                RESPONSE select = SelectFile(CheckPath(path));
                RESPONSE ans = null;
                int remainder = len;
                if (select.isSuccess()) {
                    for (int i = 0; remainder > 0; i += 1) {
                        if (m_Security != null) {
                            select.clear();
                        }
                        // For len 600 at offset 0, it sends 255 bytes at offset 0, 255 at 255,
                        // then 90 at 510. After that, remainder is -165 and the loop ends.
                        int fragment = ((remainder > 255) ? 255 : remainder);
                        int dataoffset = offset + i * 255;
                        byte[] buf = new byte[5 + fragment];
                        buf[0] = 0x00;
                        buf[1] = (byte) 0xD6;
                        // Each piece's file offset goes into P1 (high byte masked to seven bits)
                        // and P2 (low byte), so 510 gives P1 0x01 and P2 0xFE.
                        buf[2] = (byte) ((dataoffset >> 8) & 0x7F);
                        buf[3] = (byte) (dataoffset & 0xFF);
                        buf[4] = (byte) fragment;
                        for (int j = 0; j < fragment; j++) {
                            buf[5 + j] = data[255 * i + j];
                        }
                        APDU apdu = new APDU(buf);
                        ans = m_reader.SendAPDU(apdu, getDataFormat());
                        remainder -= 255;
                        clean(buf, false);
                        clean(apdu, false);
                        if (!ans.isSuccess()) {
                            break;
                        }
                    }
                } else {
                    ans = select;
                }
                return ans;
            } else {
                return new RESPONSE((short) 0x6A80);
            }
        } catch (Throwable x) {
            throw x;
        } finally {
            if (bExec) {
                m_reader.endExclusive();
            }
        }
    }

    /**
     * Reads len bytes from offset in pieces of at most 255 bytes, using instruction 0xB0 with the
     * last header byte set to the piece size. Each piece's answer is copied into data at 255*i,
     * and reading stops at the first failed piece. Bad length arguments return status 0x6C00 plus
     * the low byte of len without contacting the reader.
     */
    public RESPONSE ReadFile(String path, int offset, byte[] data, int len) throws Throwable {
        boolean bExec = false;
        try {
            if ((data.length >= len) && (len > 0)) {
                m_reader.beginExclusive();
                bExec = true;
                RESPONSE select = SelectFile(CheckPath(path));
                RESPONSE ans = null;
                int remainder = len;
                if (select.isSuccess()) {
                    for (int i = 0; remainder > 0; i += 1) {
                        if (m_Security != null) {
                            select.clear();
                        }
                        int fragment = ((remainder > 255) ? 255 : remainder);
                        int dataoffset = offset + i * 255;
                        byte[] buf = new byte[5];
                        buf[0] = 0x00;
                        buf[1] = (byte) 0xB0;
                        buf[2] = (byte) ((dataoffset >> 8) & 0x7F);
                        buf[3] = (byte) (dataoffset & 0xFF);
                        buf[4] = (byte) fragment;
                        APDU apdu = new APDU(buf);
                        ans = m_reader.SendAPDU(apdu, getDataFormat());
                        remainder -= 255;
                        clean(buf, false);
                        clean(apdu, false);
                        if (ans.isSuccess()) {
                            // Copies as many bytes as the answer holds, so a short answer leaves
                            // the rest of that piece of data unchanged.
                            for (int j = 0; j < ans.getAnswerSize(); j++) {
                                data[255 * i + j] = ans.getAnswer()[j];
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    ans = select;
                }
                return ans;
            } else {
                return new RESPONSE((short) (0x6C00 + (short) (len & 0xFF)));
            }
        } catch (Throwable x) {
            throw x;
        } finally {
            if (bExec) {
                m_reader.endExclusive();
            }
        }
    }

    /**
     * Selects path and returns the size from the select response, or 0xFFFF (the short -1) when
     * the select fails. No exclusive section is taken here.
     */
    public short GetFileSize(String path) throws Throwable {
        RESPONSE select = SelectFile(CheckPath(path));
        short filesize = (short) 0xFFFF;
        if (select.isSuccess()) {
            filesize = getFileSizeOwn(select);
        }
        return filesize;
    }

    /**
     * Sends an instruction 0xCA request with P1 0x01, P2 0x8A and a four-byte expected length,
     * inside an exclusive section.
     */
    public int GetFreeMemory() throws Throwable {
        boolean bExec = false;
        try {
            byte[] buf = {0x00, (byte) 0xCA, 0x01, (byte) 0x8A, 0x04};
            m_reader.beginExclusive();
            bExec = true;
            APDU apdu = new APDU(buf);
            RESPONSE ans = m_reader.SendAPDU(apdu, getDataFormat());
            // A two-byte answer is widened without sign: shifting left 16 and then unsigned right
            // 16 turns 0xFFFF into 65535 instead of -1. Any other answer size is read with
            // getAnswerInt.
            int returnValue = ((ans.getAnswerSize() == 2) ? (ans.getAnswerShort() << 16) >>> 16 : ans.getAnswerInt());
            clean(buf, false);
            clean(apdu, false);
            clean(ans, false);
            return returnValue;
        } catch (Throwable x) {
            throw x;
        } finally {
            if (bExec) {
                m_reader.endExclusive();
            }
        }
    }

    /**
     * Sends a data-less instruction 0x20 request with P2 1 for ADMIN, or 2 for any other owner
     * including null. It returns the low four bits of SW2, so SW2 0x35 gives 5.
     */
    public byte GetFreeTries(OWNER owner) throws Throwable {
        try {
            int owned = ((owner == OWNER.ADMIN) ? 1 : 2);
            byte[] buf = {0x00, 0x20, 0x00, (byte) owned};
            APDU apdu = new APDU(buf);
            RESPONSE ans = m_reader.SendAPDU(apdu, getDataFormat());
            clean(buf, false);
            clean(apdu, false);
            return ((byte) (ans.getSW2() & 0xF)); /*parse tries*/
        } catch (Throwable x) {
            throw x;
        }
    }

    /**
     * Same request shape as GetFreeMemory but with P2 0x81, returning the four-byte answer as an
     * int.
     */
    public int GetSerialNumber() throws Throwable {
        try {
            byte[] buf = {0x00, (byte) 0xCA, 0x01, (byte) 0x81, 0x04};
            APDU apdu = new APDU(buf);
            RESPONSE ans = m_reader.SendAPDU(apdu, getDataFormat());
            clean(buf, false);
            clean(apdu, false);
            return ans.getAnswerInt();
        } catch (Throwable x) {
            throw x;
        }
    }

    /**
     * Under the object lock, it first disconnects any existing connection (logging out if logged
     * in) and fills in default reader and protocol names. It then picks the byte order: LE when
     * the reader name without its last character, such as a trailing index digit, equals the
     * default name's prefix, and BE otherwise. m_bConnected is set only on a successful connect.
     */
    public RESPONSE ConnectPCSC(String reader, String protocol) throws Throwable {
        try {
            synchronized (this) {
                if (m_bConnected) DisconnectPCSC(true);
                if (reader == null) reader = "Aktiv Co. ruToken 0";
                if (protocol == null) protocol = "T=0";
                if (reader.substring(0, reader.length() - 1).equals("Aktiv Co. ruToken ")) {
                    setDataFormat(DATAFORMAT.LE);
                } else {
                    setDataFormat(DATAFORMAT.BE);
                }
                RESPONSE ans = m_reader.ConnectPCSC(reader, protocol);
                if (ans.isSuccess()) {
                    m_bConnected = true;
                }
                return ans;
            }
        } catch (Throwable x) {
            throw x;
        }
    }

     /**
      * Logs out first only when asked and bLogin is set. The logout response is not checked, and
      * the disconnect is sent either way.
      */
     public RESPONSE DisconnectPCSC(boolean bLogoutNeeded) throws Throwable {
         try {
             synchronized (this) {
                 if ((bLogoutNeeded == true) && (bLogin == true)) {
                     Logout();
                 }
                 RESPONSE ans = m_reader.DisconnectPCSC();
                 m_bConnected = m_reader.getConnectState();
                 return ans;
             }
         } catch (Throwable x) {
             throw x;
         }
     }

    /**
     * Asks the reader directly instead of using m_bConnected, and reports false when no reader is
     * set.
     */
    public boolean getConnectState() {
        return ((m_reader == null) ? false : m_reader.getConnectState());
    }

    /**
     * Sends the PIN, each char cut to its low byte, with instruction 0x20 and P2 1 for ADMIN or 2
     * otherwise; a success sets bLogin. The char copy of the PIN is always zeroed in finally,
     * while buf and apdu follow the m_Security rule.
     */
    public RESPONSE Login(String pinStr, OWNER owner) throws Throwable {
        byte[] buf = null;
        char[] pin = null;
        APDU apdu = null;
        try {
            int owned = ((owner == OWNER.ADMIN) ? 1 : 2);
            pin = pinStr.toCharArray();
            buf = new byte[5 + pin.length];
            buf[0] = 0x00;
            buf[1] = (byte) 0x20;
            buf[2] = 0x00;
            buf[3] = (byte) owned;
            buf[4] = (byte) pin.length;
            for (int i = 0; i < pin.length; i++) {
                buf[5 + i] = (byte) (pin[i] & 0xFF);
            }
            // i counts attempts. If attempt 0 fails with SW1 0x6F and SW2 0x86, Logout is sent and
            // the request is repeated. Any response at i 1 is returned as is, so at most two PIN
            // requests go out.
            for (int i = 0; ; i++) {
                apdu = new APDU(buf);
                RESPONSE ans = m_reader.SendAPDU(apdu, getDataFormat());
                if (ans.isSuccess()) {
                    bLogin = true;
                    return ans;
                } else if ((ans.getSW1() != 0x6F) || (ans.getSW2() != (byte) 0x86) || (i != 0)) {
                    return ans;
                } else if (i == 0) {
                    Logout();
                }
            }
        } catch (Throwable x) {
            throw x;
        } finally {
            clean(buf, false);
            clean(apdu, false);
            rtUtil.set(pin, (char) 0x0);
        }
    }

    /**
     * Same retry rule as the String version, with the bytes copied as given; the caller's array is
     * not cleared here.
     */
    public RESPONSE Login(byte[] pinStr, OWNER owner) throws Throwable {
        byte[] pin = null;
        byte[] buf = null;
        APDU apdu = null;
        try {
            int owned = ((owner == OWNER.ADMIN) ? 1 : 2);
            pin = pinStr;
            buf = new byte[5 + pin.length];
            buf[0] = 0x00;
            buf[1] = (byte) 0x20;
            buf[2] = 0x00;
            buf[3] = (byte) owned;
            buf[4] = (byte) pin.length;
            for (int i = 0; i < pin.length; i++) {
                buf[5 + i] = pin[i];
            }
            for (int i = 0; ; i++) {
                apdu = new APDU(buf);
                RESPONSE ans = m_reader.SendAPDU(apdu, getDataFormat());
                if (ans.isSuccess()) {
                    bLogin = true;
                    return ans;
                } else if ((ans.getSW1() != 0x6F) || (ans.getSW2() != (byte) 0x86) || (i != 0)) {
                    return ans;
                } else if (i == 0) {
                    Logout();
                }
            }
        } catch (Throwable x) {
            throw x;
        } finally {
            clean(buf, false);
            clean(apdu, false);
        }
    }

    /**
     * Cuts each char to its low byte in a temporary array and delegates to Login(byte[]). That
     * array is zeroed afterwards only when m_Security is non-null.
     */
    public RESPONSE Login(char[] pinStr, OWNER owner) throws Throwable {
        byte[] pin = new byte[pinStr.length];
        for (int i = 0; i < pinStr.length; i++) {
            pin[i] = (byte) (pinStr[i] & 0xFF);
        }
        try {
            return Login(pin, owner);
        } finally {
            if (m_Security != null) {
                for (int i = 0; i < pin.length; i++) {
                    pin[i] = 0x0;
                }
            }
        }
    }

    /**
     * Sends class 0x80, instruction 0x40 with no data. bLogin is cleared only on success, so a
     * failed logout leaves it set.
     */
    public RESPONSE Logout() throws Throwable {
        try {
            byte[] buf = {(byte) 0x80, 0x40, 0x00, 0x00};
            APDU apdu = new APDU(buf);
            RESPONSE ans = m_reader.SendAPDU(apdu, getDataFormat());
            if (ans.isSuccess()) {
                bLogin = false;
            }
            clean(buf, false);
            clean(apdu, false);
            return ans;
        } catch (Throwable x) {
            throw x;
        }
    }

    /********************************* INNER CLASSES ********************************/
    class NestedLevel {
        public int level = 0;

        public NestedLevel(int lev) {
            level = lev;
        }
    }
}

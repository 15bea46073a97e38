/*
 * Holds a token's reply to one APDU: the status word, the answer bytes with their length, a saved
 * command and the byte order used to read numbers. Callers fill it through setResponse or setSW,
 * test isSuccess, then read the answer as an int, a short or as tagged fields of a 0x62 template.
 */
package nornedor.reader;

public class RESPONSE {
	
	private short SW; 						// статусные слова
	private byte[] answerAPDU; 				// ответ токена на посланную команду
	private int answerSize; 				// размер ответа
	private byte[] saveAPDU; 				// сохраненный APDU
	private DATAFORMAT formatData;

	public final static byte  TAG_FILEBODYSIZE_0x80        = (byte)0x80;
	public final static byte  TAG_FILEBODYHEADERSIZE_0x81  = (byte)0x81;
	public final static byte  TAG_DESCRIPTOR_0x82          = (byte)0x82;
	public final static byte  TAG_ID_0x83                  = (byte)0x83;
	public final static byte  TAG_LCSInteger_0x8A          = (byte)0x8A;

	public final static short  sw_SUCCESS = (short)0x9000;

	/**
	 * Starts with status 0x6985 and little-endian format, so isSuccess is false until a real
	 * status is set.
	 */
	public RESPONSE(){
		setResponse((short)0x6985, null,0, null, DATAFORMAT.LE, false);
	}

	public RESPONSE(short sw) {
		// Leaves the format null, which the numeric getters treat as big-endian because they only
		// test for LE.
		setResponse(sw, null,0, null);
	}

	public short getSW() { return SW; }
	/** вернуть первый байт от SW*/
	public byte  getSW1(){ return (byte)((SW>>8)&0xFF); }
	/** вернуть второй байт от SW*/
	public byte  getSW2(){ return (byte)(SW&0xFF);}

	public RESPONSE setSW(short SW) {
		setResponse(SW, null,0, null);
		return this;
	}

	public byte[] getAnswer( ) { return answerAPDU; }

	/** длина ответного APDU */
	public int getAnswerSize() { return answerSize; }

	private void setAnswer(byte[] answerAPDU, int Size, boolean copy) {
		// Without copy the caller's array itself is kept, so later changes to it, and clear here,
		// affect both sides.
		this.answerAPDU = copy ? rtUtil.copy(answerAPDU, Size) : answerAPDU;
		answerSize = Size;
	}

	public DATAFORMAT getFormat( )             { return formatData; }
	public void       setFormat(DATAFORMAT DF) { formatData = DF; }

	private void setAPDU(byte[] saveAPDU, boolean copy) {
		this.saveAPDU = copy ? rtUtil.copy(saveAPDU) : saveAPDU;
	}

	private void setResponse(final short SW, final byte[] answerAPDU, final int Size, final byte[] saveAPDU) {
		this.SW =      SW;
		setAnswer(answerAPDU, Size, false);
		setAPDU(saveAPDU, false);
	}

	public void setResponse(final short SW, final byte[] answerAPDU, final int Size, final byte[] saveAPDU, DATAFORMAT DF, boolean copy) {
		this.SW =    SW;
		setAnswer(answerAPDU, Size, copy);
		setAPDU(   saveAPDU, copy);
		this.formatData = DF;
	}

	public  boolean isSuccess ( ) {
		return SW == sw_SUCCESS;
	}//0x9000

	public  void  clear() {
		rtUtil.set(answerAPDU, (byte)0);
		rtUtil.set(saveAPDU,   (byte)0);
	}

	/** читает четыре байта ответного APDU-пакета и возвращает их как значение типа int
	 * с учетом формата данных; -1, если размер ответа не равен 4 */
	public int getAnswerInt( ){
		// Needs exactly four answer bytes, else -1; an answer of four 0xFF bytes also gives -1. In
		// LE, bytes 01 02 03 04 give 0x04030201.
		if(getFormat() == DATAFORMAT.LE)
			return     answerSize!=4?-1:
					((answerAPDU[3]<<24)&0xFF000000) |
					((answerAPDU[2]<<16)&0x00FF0000) |
					((answerAPDU[1]<<8)&0x0000FF00) |
					(answerAPDU[0]&0x000000FF);
		else
			return     answerSize!=4?-1:
					((answerAPDU[0]<<24)&0xFF000000) |
					((answerAPDU[1]<<16)&0x00FF0000) |
					((answerAPDU[2]<<8)&0x0000FF00) |
					(answerAPDU[3]&0x000000FF);
	}

	/** читает два байта ответного APDU-пакета и возвращает их как значение типа short
	 * с учетом формата данных */
	public short getAnswerShort( ){
		// Reads the first two bytes without checking answerSize; bytes 34 12 give 0x1234 in LE and
		// 0x3412 in BE.
		if(getFormat() == DATAFORMAT.LE)
			return     (short)(((short)answerAPDU[1]<<8)&0xFF00 | ((short)answerAPDU[0])&0xFF);
		else
			return     (short)(((short)answerAPDU[0]<<8)&0xFF00 | ((short)answerAPDU[1])&0xFF);
	}

	/** получение данных из TL(S)V структур ответа APDU
	 * токен возвращает значение тега (согласно стандарту ISO7816-4)
	 */
	public short getTLVShort( byte tag) throws Exception{
		byte[] tmp = getAnswer();
		if (getAnswerSize() > 2){
			// The answer must open with tag 0x62 and a length above 2; fields start at index 2,
			// and each step skips one tag byte, one length byte and the value.
			if ((tmp[0] == 0x62) && (tmp[1] > 2)) {
				for (int i = 2; i < getAnswerSize(); i+= tmp[i+1]+2){
					if (tmp[i] == tag){
						if ( tmp[i+1] == 2 ){
							// Only a two-byte value is accepted; for value bytes 10 00, LE yields
							// 16 and BE yields 4096.
							if(getFormat() == DATAFORMAT.LE)
								return  (short)(((short)tmp[i+2]&0x00FF) + ((short)tmp[i+3]<<8));
							else
								return  (short)(((short)tmp[i+3]&0x00FF) + ((short)tmp[i+2]<<8));
						} else return -1;
					}
				}
			}
		}
		return -1;
	}

	public byte getTLVByte( byte tag) throws Exception{
		byte[] tmp = getAnswer();
		if (getAnswerSize() > 2){
			if ((tmp[0] == 0x62) && (tmp[1] > 2)) {
				for (int i = 2; i < getAnswerSize(); i+= tmp[i+1]+2){
					if (tmp[i] == tag){
						// Accepts only a one-byte value, so a stored 0xFF cannot be told apart
						// from the not-found -1.
						if ( tmp[i+1] == 1 )
							return  tmp[i+2];
						else return -1;
					}
				}
			}
		}
		return -1;
	}

	public byte[] getTLVByteArray( byte tag) throws Exception{
		byte[] tmp = getAnswer();
		if (getAnswerSize() > 2){
			if ((tmp[0] == 0x62) && (tmp[1] > 2)){
				for (int i = 2; i < getAnswerSize(); i+= tmp[i+1]+2){
					if (tmp[i] == tag){

						// длина как беззнаковый байт
						int len = (tmp[i+1] << 24) >>> 24;
						byte[] tmp2 = new byte[len];

						for (int k = 0; k < len; k++) {
							tmp2[k] = tmp[i+2+k];
						}
						return  tmp2;
					}
				}
			}
		}
		// Null when the 0x62 header check fails or the tag is not found.
		return null;
	}
}

package nornedor.reader;

/**
 * Wraps one command as a byte array; both constructors fill `command` and later calls change it in
 * place.
 */
public class APDU {

	protected byte[] command;

	/** C-APDU as byte array **/
	public byte[] command() {
		return command;
	}
	
    /**
     * Конструктор, создающий APDU с данным значением
     *@param bytes - байтовый массив который нужно отправить
     */
	public APDU(byte[] bytes){
		// Copies the bytes, so changing the caller's array later does not change this command. A
		// null `bytes` throws.
		command = new byte[bytes.length];
        for(int i = 0; i < bytes.length; i++) {
        	command[i] = bytes[i];
        }
	}
	
	/**
	 * 	C-APDU array
	 * 
	 * --------------------------------------------------------
	 *	Command size |    	5                  | OPTIONAL |
	 * --------------------------------------------------------    
	 * 	              HEADER                          BODY     
	 * 	Bytes: 	CLA | INS | P1 | P2 | Lc | DataBlock | Le 
	 * 	        ____________________________________________
	 *            1     1    1    1    1    Lc bytes      2       
	 * 
	 */
	
	public APDU(byte cla, byte ins, byte p1, byte p2, byte p3, byte[] data){
		
		// Two extra bytes stay zero after the data. Example: 3 data bytes give a 10-byte array.
		// `p3` is stored as given and is not taken from `data.length`.
		command = new byte[5+data.length+2]; 
        command[0] = cla;
        command[1] = ins;
        command[2]= p1;
        command[3] = p2;
        command[4] = p3;
        
        for(int i = 0; i < data.length; i++) {
        	this.command[i + 5] = data[i];
        }
	}
	
	/**
	 * Zeroes in place, so any array already returned by `command()` also reads as zeros.
	 */
	public void clear() {
		if(command != null)
			for(int i = 0; i < command.length; i++){
				command[i] = 0;
			}
	}

}

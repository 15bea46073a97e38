package nornedor.reader;

/**
 * 
 *	 Данный класс необходим для работы с флагами прав доступа к файлам  
 * 
 */
public class SECURITY_OPS {
	
	/**
	 * Slot i belongs to bit i of the access mask. `addOp` only touches slots 0 to 6.
	 */
	public SECURITY_SETS[] op = new SECURITY_SETS[8];
	/** Тип объекта токена **/
	public byte m_type;
	/** маска операций (битовая) **/
	public byte access;
	

	public SECURITY_OPS(byte type)
	{
		m_type = type;
		access = 0;

		for ( int i = 0; i < 8; i++ )
		{
			op[ i ] = new SECURITY_SETS();
		}	
	}

	public boolean addOp ( byte acc, byte cond, byte force )
	{
		// Both masks are 0x43 now, so only bits 0, 1 and 6 are ever recorded.
		int mask = ( m_type == TOKENOBJECTTYPE.MFDF ? ACCESSMODE.MFDF_MASK : ACCESSMODE.EF_MASK_FILE );

		for ( int i = 0; i < 7; i++ ){
			// Example: `acc` 0x40 sets slot 6 access to 0x40. Each call overwrites condition and
			// owner on every slot whose bit is set.
			if( ( ( ( acc & mask ) >> i ) & 1 ) == 1 ){
				op[ i ].access |= ( acc & ( 0x1 << i ) );
				op[ i ].condition = cond;
				op[ i ].owner = force;
			}
		    // Accumulates across calls until `clearOp` resets the slots and this field.
		    access |= op[ i ].access;   
		}
		
		// Always returns true.
		return true;
	}

	public SECURITY_SETS getOp( int num )
	{
		// A negative `num` is not rejected and throws.
		if (num >= 8)
			return null;
		
		return op[ num ];
	}
	
	public void clearOp()
	{
		access = 0;
		for ( int i = 0; i < 8; i++ ){
			op[i].access = 0;
			op[i].condition = 0;
			op[i].owner = 0;
		}
	}
	
	/**установка дефолтных прав на файл**/
	public static SECURITY_OPS getDefaultFileOps (){
		SECURITY_OPS ops;
		
		ops = new SECURITY_OPS( TOKENOBJECTTYPE.EF );
		// After these three calls the summed access is 0x43: read, write and delete for User with
		// no condition.
		ops.addOp( ACCESSMODE.EF_READ_FILE,   SECURITYCOND.UNCOND, ACCESSRIGHTS.User );
		ops.addOp( ACCESSMODE.EF_WRITE_FILE,  SECURITYCOND.UNCOND, ACCESSRIGHTS.User );
		ops.addOp( ACCESSMODE.EF_DELETE_FILE, SECURITYCOND.UNCOND, ACCESSRIGHTS.User );

		return ops;
	} 
	
	/**установка дефолтных прав на папку**/
	public static SECURITY_OPS getDefaultFolderOps (){
		SECURITY_OPS ops;
		
		ops = new SECURITY_OPS( TOKENOBJECTTYPE.MFDF );
		ops.addOp( ACCESSMODE.MFDF_DELETE_DF, SECURITYCOND.UNCOND, ACCESSRIGHTS.User );
		ops.addOp( ACCESSMODE.MFDF_CREATE_DO, SECURITYCOND.UNCOND, ACCESSRIGHTS.User );
		ops.addOp( ACCESSMODE.MFDF_CREATE_EF, SECURITYCOND.UNCOND, ACCESSRIGHTS.User );
		
		return ops;
	} 
	
	/**
	 * This is an inner class, so a new instance needs an enclosing `SECURITY_OPS`.
	 */
	public class SECURITY_SETS{

		public byte access = 0;
		public byte condition = 0;
		public byte owner = 0;
	}
	
	/**
	 * Типы Access Conditions.
	 *
	 */
	public class SECURITYCOND
	{
		public final static byte UNCOND = 0x00; 
		public final static byte VERIFY = 0x01;
		public final static byte UNUSED = (byte)0xFF;  
	}
	
	/**
	 * Доступ к объектам токена
	 */
	public class ACCESSMODE
	{
		public final static byte MFDF_DELETE_DF  = 0x40;   /* allow DF deletion */
		public final static byte MFDF_CREATE_DO 	= (byte)0x02;  /* allow DO creation */
		public final static byte MFDF_CREATE_EF 	= (byte)0x01;  /* allow EF creation */
		public final static byte MFDF_ALL 	= (byte)0x43;

		public final static byte MFDF_MASK 	= (byte)0x43;
		
		public final static byte EF_DELETE_FILE = 0x40;
		public final static byte EF_WRITE_FILE 	= 0x02;  /* allow write EF*/
		public final static byte EF_READ_FILE 	= 0x01;  /* allow read EF */
		public final static byte EF_ALL_FILE 	= (byte)0x43;
		
		public final static byte EF_MASK_FILE 	= (byte)0x43;
	}
	
	public class ACCESSRIGHTS
	{
		public final static byte Admin = 0x01;
		public final static byte User  = 0x02;
	}
	
	public class TOKENOBJECTTYPE
	{
		/** MFDF*/
		public final static byte MFDF = 0x01;
		/** EF*/
		public final static byte EF     = 0x02;
		/** DOGCHV*/
		public final static byte DOGCHV = 0x03; 
		/** DONOTGCHV*/
		public final static byte DONOTGCHV = 0x04;
	}
	
	/**
	 * `RUTOKEN_ECP` and `OSCAR` share 0x04, so a value cannot tell them apart.
	 */
	public class TOKENTYPE
	{
		/** RUTOKEN*/
		public final static int RUTOKEN = 0x01;
		/** RUTOKEN_S*/
		public final static int RUTOKEN_S    = 0x02;
		/** RUTOKEN_ECP*/
		public final static int RUTOKEN_ECP  = 0x04;
		/** OSCAR*/
		public final static int OSCAR        = 0x04;
	}
}

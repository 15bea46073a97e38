package nornedor.reader;

/**
 * Интерфейс для JavaRuToken
 * <p>
 * Интерфейс содержит описание методов для работы с RuToken в терминах APDU
 * интерфейс является ядром библиотеки - выполняет следующие задачи:
 * <ul>
 * 	<li>Присоединение считывателя, создание сесии взаимодействия с токеном</li>
 * 	<li>Отправка APDU-команды</li>
 * 	<li>Ответ токена • отметка об успешности или неудачи выполнения команды</li>
 *  <li>Данные, в случае, если при выполении команды была ошибка</li>
 *  <li>Данные, возвращаемые токеном в случае успеха (например при чтении файла)</li>
 * 	<li>Отключение считывателя, уничтожение сесии токена</li>
 * </ul>
 * 
 * </p>
 * 
 * 
 */
public interface IJavaReader {
	
	/** Версия интрефейса - старшая часть */
	public final static int MAJOR = 0x30000;
	/** Версия интрефейса - младшая часть */	
	public final static int MINOR = 0x01;
	
	/** Аттачит считыватель и включает токена режим обменна APDU-командами
	 * <p>
	 * 	Должна быть выполнена перед началом предачи APDU-сообщений 
	 * </p>
	 * 
	 * @param groupReaders - имя группы считывателей
	 * @param protocol		- используемый протокол
	 */
	RESPONSE ConnectPCSC(String groupReaders, String protocol)	throws Throwable;
	/** Детачит считыватель от сессии с токеном
	 * <p>
	 * 	Должна быть выполнена по окончанию взаимодействия с токеном 
	 * </p>
	 */
	RESPONSE DisconnectPCSC()	throws Throwable;
	/** Начинаем (синхронное) взаимодействие с токеном
	 * 
	 */
	boolean beginExclusive()throws Throwable;
	/** Завершаем (синхронное) взаимодействие с токеном
	 * 
	 */
	boolean endExclusive()throws Throwable;
	
	/**
	 * These return nothing, unlike `beginExclusive` and `endExclusive`, so a failure can only show
	 * up as a thrown Throwable.
	 */
	void clearBeginExclusive()throws  Throwable;
	void clearEndExclusive() throws  Throwable;
	 

	/** Отправка APDU сообщений: constructor class APDU и тип данных (константы class DATAFORMAT)
	 * 
	 * @param apdu
	 * @param type
	 * @return the RESPONSE to the APDU
	 */
	RESPONSE SendAPDU(APDU apdu, DATAFORMAT type) throws Throwable;

	/**
	 * The only method here that declares no Throwable, so callers need no try block around it.
	 * Every other method, including `SendAPDU`, must be called inside a try block or the caller
	 * must declare Throwable too.
	 */
	boolean getConnectState( );
}

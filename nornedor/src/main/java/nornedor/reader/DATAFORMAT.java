package nornedor.reader;

/**
 * Класс, задающий формат, в котором интерпретируются байты (Big Endian или Little Endian)
 */
public class DATAFORMAT {
    /** Наименьший значащий байт - первый*/
    public final static DATAFORMAT LE = new DATAFORMAT();
    /** Наибольший значащий байт - первый*/
    public final static DATAFORMAT BE = new DATAFORMAT();
    /** Формат не определен */
    public final static DATAFORMAT UNDEF = new DATAFORMAT();

}

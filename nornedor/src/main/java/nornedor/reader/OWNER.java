/*
 * Three distinct OWNER instances act as owner constants, compared by identity and carrying no
 * data.
 */
package nornedor.reader;

/** Константы владельца объектов */
public class OWNER {
	public final static OWNER  ADMIN  = new OWNER();
	public final static OWNER  USER   = new OWNER();
	public final static OWNER  GUEST  = new OWNER();
}

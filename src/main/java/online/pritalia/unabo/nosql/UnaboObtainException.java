/*
 * Unchecked exception built from a message alone, with no cause attached.
 */
package online.pritalia.unabo.nosql;

public class UnaboObtainException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public UnaboObtainException(String message) {
		super(message);
	}

}

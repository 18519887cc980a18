/*
 * Raised when a query cannot be built or run.
 */
package online.pritalia.unabo;

public class UnaboQueryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnaboQueryException(String message) {
        super(message);
    }
}

/*
 * Raised when the library's structure is not in the state an operation needs, such as no cached
 * bootstrap to hand out.
 */
package online.pritalia.unabo.api.exception;

public class StructuralException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StructuralException(String message) {
        super(message);
    }
}

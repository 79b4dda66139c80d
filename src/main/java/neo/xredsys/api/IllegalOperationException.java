package neo.xredsys.api;

/**
 * Thrown when an operation on the API is not allowed in the current state, for
 * example when an object is locked by somebody else.
 */
public class IllegalOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    public IllegalOperationException(String pMessage) {
        super(pMessage);
    }

    public IllegalOperationException(Throwable pCause) {
        super(pCause);
    }
}

package neo.xredsys.api;

/**
 * Thrown to indicate that a method encountered problems with
 * the persistent store. The cause of these problems should be 
 * obtained from the <code>Throwable</code> that caused this
 * exception.
 */
public class PersistentStoreException
    extends RuntimeException {

    /**
     * Constructs a <code>PersistentStoreException</code> with
     * the specified detail message.
     *
     * @param message the detail message.
     */
    public PersistentStoreException(String message) {
        // Unchecked because the class extends RuntimeException, so the throws clauses that name it
        // are documentation only and callers are never forced to handle it.
        super(message);
    }

    /**
     * Constructs a <code>PersistentStoreException</code> with
     * the specified cause. The detail message is set to
	 * <code>(cause==null ? null : cause.toString())</code> (which
	 * typically contains the class and detail message of 
	 * <code>cause</code>).
     *
     * @param cause the cause.
     */
    public PersistentStoreException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a <code>PersistentStoreException</code> with
     * the specified detail message and cause.
     * 
     * @param message the detail message.
     * @param cause the cause.
     */
    public PersistentStoreException(String message, Throwable cause) {
        // Keeps both a context message and the underlying cause.
        super(message, cause);
    }
}

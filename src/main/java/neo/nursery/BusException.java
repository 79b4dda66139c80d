package neo.nursery;

/**
 * Thrown when a component can not be found or created on a {@link Bus}.
 */
public class BusException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusException(String pMessage) {
        super(pMessage);
    }

    public BusException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}

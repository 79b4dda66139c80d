package neo.xredsys.api;

/**
 * Thrown when a lock can not be obtained because somebody else holds it.
 */
public class AlreadyLockedException extends IllegalOperationException {

    private static final long serialVersionUID = 1L;

    public AlreadyLockedException(String pMessage) {
        super(pMessage);
    }
}

package neo.xredsys.api;

/**
 * Thrown when an object can not be created because an equal one exists.
 */
public class AlreadyExistsException extends IllegalOperationException {

    private static final long serialVersionUID = 1L;

    public AlreadyExistsException(String pMessage) {
        super(pMessage);
    }
}

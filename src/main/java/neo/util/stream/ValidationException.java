package neo.util.stream;

/**
 * Thrown when a stream does not hold what its resource must hold. The message names the fault,
 * so that it can be shown to whoever supplied the resource.
 */
public class ValidationException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public ValidationException(String pMessage)
    {
        super(pMessage);
    }

    public ValidationException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }

    /**
     * The message is the cause's class name and message.
     */
    public ValidationException(Throwable pCause)
    {
        super(pCause);
    }
}

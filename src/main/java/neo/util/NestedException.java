package neo.util;

/**
 * An unchecked exception that carries the exception that caused it, for failures that the
 * caller is not made to declare, such as an I/O error while copying a stream.
 */
public class NestedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public NestedException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}

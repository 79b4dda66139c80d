package neo.util;

/**
 * Static helpers for exceptions.
 */
public final class ExceptionUtil
{
    private ExceptionUtil()
    {
        // not for instantiation
    }

    /**
     * Sets the cause of an exception and returns the exception, so that it can be thrown in one
     * statement: <code>throw (SQLException) ExceptionUtil.initCause(new SQLException(msg), e);</code>
     * An exception whose cause is already set keeps it.
     *
     * @param pException the exception to give a cause
     * @param pCause the cause
     * @return pException
     */
    public static Throwable initCause(Throwable pException, Throwable pCause)
    {
        if (pException.getCause() == null && pCause != null && pCause != pException)
        {
            try
            {
                pException.initCause(pCause);
            }
            catch (IllegalStateException e)
            {
                // the cause was set by the constructor, even if to null; it stays
            }
        }
        return pException;
    }
}

package com.drasatia.common.util.thread;

/**
 * Thrown by a task to say that it, or the service running it, should stop rather than run again.
 * Unchecked, so that it passes through methods that declare no exceptions.
 *
 * @see SafeRunnable
 */
public class StopException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StopException() {
        super();
    }

    public StopException(final String pMessage) {
        super(pMessage);
    }

    public StopException(final String pMessage, final Throwable pCause) {
        super(pMessage, pCause);
    }

    public StopException(final Throwable pCause) {
        super(pCause);
    }
}

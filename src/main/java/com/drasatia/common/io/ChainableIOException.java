package com.drasatia.common.io;

import java.io.IOException;

/**
 * An IOException that carries the exception that caused it, for callers that are to handle only
 * IOException.
 */
public class ChainableIOException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * @param pCause the cause; its message becomes this exception's message
     */
    public ChainableIOException(final Throwable pCause) {
        super(pCause);
    }
}

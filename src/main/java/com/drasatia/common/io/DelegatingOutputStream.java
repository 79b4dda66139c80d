package com.drasatia.common.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that hands every call to another one. Subclasses override what they need to
 * change, for example {@link #close()} to release more resources.
 */
public class DelegatingOutputStream extends OutputStream {

    private final OutputStream mDelegate;

    /**
     * @param pDelegate the stream to write to
     */
    public DelegatingOutputStream(final OutputStream pDelegate) {
        if (pDelegate == null) {
            throw new IllegalArgumentException("The delegate stream may not be null");
        }
        mDelegate = pDelegate;
    }

    @Override
    public void write(final int pByte) throws IOException {
        mDelegate.write(pByte);
    }

    @Override
    public void write(final byte[] pBuffer) throws IOException {
        mDelegate.write(pBuffer);
    }

    @Override
    public void write(final byte[] pBuffer, final int pOffset, final int pLength) throws IOException {
        mDelegate.write(pBuffer, pOffset, pLength);
    }

    @Override
    public void flush() throws IOException {
        mDelegate.flush();
    }

    @Override
    public void close() throws IOException {
        mDelegate.close();
    }
}

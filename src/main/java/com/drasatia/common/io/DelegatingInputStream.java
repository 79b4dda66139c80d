package com.drasatia.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that hands every call to another one. Subclasses override what they need to
 * change, for example {@link #close()} to release more resources.
 */
public class DelegatingInputStream extends InputStream {

    private final InputStream mDelegate;

    /**
     * @param pDelegate the stream to read from
     */
    public DelegatingInputStream(final InputStream pDelegate) {
        if (pDelegate == null) {
            throw new IllegalArgumentException("The delegate stream may not be null");
        }
        mDelegate = pDelegate;
    }

    @Override
    public int read() throws IOException {
        return mDelegate.read();
    }

    @Override
    public int read(final byte[] pBuffer) throws IOException {
        return mDelegate.read(pBuffer);
    }

    @Override
    public int read(final byte[] pBuffer, final int pOffset, final int pLength) throws IOException {
        return mDelegate.read(pBuffer, pOffset, pLength);
    }

    @Override
    public long skip(final long pCount) throws IOException {
        return mDelegate.skip(pCount);
    }

    @Override
    public int available() throws IOException {
        return mDelegate.available();
    }

    @Override
    public void close() throws IOException {
        mDelegate.close();
    }

    @Override
    public synchronized void mark(final int pReadLimit) {
        mDelegate.mark(pReadLimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        mDelegate.reset();
    }

    @Override
    public boolean markSupported() {
        return mDelegate.markSupported();
    }
}

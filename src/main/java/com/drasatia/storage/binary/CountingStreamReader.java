/*
 * Wraps a stream so that the byte limit is checked as the caller reads, instead of copying the
 * data up front. Each read overload passes its result through the private validate counter, which
 * adds the bytes returned and throws once the running total passes the limit. Other calls go
 * straight to the wrapped stream. A limit of -1 disables the check.
 */
package com.drasatia.storage.binary;

import java.io.IOException;
import java.io.InputStream;

public class CountingStreamReader implements StreamReader
{

    /**
     * @see com.drasatia.storage.binary.StreamReader#validate(java.io.InputStream, long)
     */
    public InputStream validate(final InputStream pStream,
                                final long pMaxFileSize) throws IOException
    {
        return new InputStream()
        {
            // Running total of the bytes returned by the read methods; it belongs to this wrapper,
            // so each call to the outer validate starts again from zero.
            private int mReadCount = 0;
            
            /**
             * Add the number of bytes read to the total read count
             *
             * @param  pBytesRead  The number of bytes read
             *
             * @throws IOException if the total exceeds the max file size
             */
            private int validate(int pBytesRead) throws IOException
            {
                // A negative count means end of stream, so it is passed back unchanged without
                // touching the total.
                if (pBytesRead >= 0)
                {
                    mReadCount += pBytesRead;
                    // The test is strictly greater-than, so a stream of exactly the limit passes:
                    // with a limit of 100, reading 100 bytes is accepted and the 101st byte
                    // throws.
                    if (pMaxFileSize != -1 && mReadCount > pMaxFileSize)
                    {
                        // The bytes of the read that crossed the limit are already in the caller's
                        // buffer when this throws, but their count is never returned.
                        throw new IOException("Unable to process binary: " +
                                              "filesize too large");
                    }
                }
                return pBytesRead;
            }
            
            /**
             * @see java.io.InputStream#available()
             */
            @Override
            public int available() throws IOException
            {
                return pStream.available();
            }

            /**
             * @see java.io.InputStream#close()
             */
            @Override
            public void close() throws IOException
            {
                pStream.close();
            }

            /**
             * @see java.io.InputStream#mark(int)
             */
            @Override
            public void mark(int readlimit)
            {
                pStream.mark(readlimit);
            }

            /**
             * @see java.io.InputStream#markSupported()
             */
            @Override
            public boolean markSupported()
            {
                return pStream.markSupported();
            }

            /**
             * @see java.io.InputStream#read()
             */
            @Override
            public int read() throws IOException
            {
                int lByte = pStream.read();
                // The single-byte read returns the byte value, not a count, so it is mapped to 1
                // for a byte or -1 at end of stream before counting; counting the value itself
                // would add anything from 0 to 255.
                validate(lByte >= 0 ? 1 : -1);
                return lByte;
            }

            /**
             * @see java.io.InputStream#read(byte[])
             */
            @Override
            public int read(byte[] b) throws IOException
            {
                return validate(pStream.read(b));
            }

            /**
             * @see java.io.InputStream#read(byte[], int, int)
             */
            @Override
            public int read(byte[] b,
                            int off,
                            int len) throws IOException
            {
                return validate(pStream.read(b, off, len));
            }

            /**
             * @see java.io.InputStream#reset()
             */
            @Override
            public void reset() throws IOException
            {
                pStream.reset();
            }

            /**
             * @see java.io.InputStream#skip(long)
             */
            @Override
            public long skip(long n) throws IOException
            {
                return pStream.skip(n);
            }
        };
    }

} // end class definition

/*
 * Copies the whole stream into a byte array in 2048-byte chunks, checking the running total
 * against the limit after each chunk. It returns a new in-memory stream over the copy. A limit of
 * -1 disables the check.
 */
package com.drasatia.storage.binary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the {@link StreamReader} interface that reads the stream
 * contents into memory
 */
class InMemoryStreamReader implements StreamReader
{

    /**
     * @see com.drasatia.storage.binary.StreamReader#validate(java.io.InputStream, long)
     */
    public InputStream validate(InputStream pStream,
                                long pMaxFileSize) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int readCount = -1;
        int totalCount = 0;
        byte[] buffer = new byte[2048];
        
        while ((readCount = pStream.read(buffer)) != -1)
        {
            totalCount += readCount;
            // The check runs before the chunk is written, so a stream over the limit throws
            // without buffering its last chunk; a stream exactly at the limit is accepted.
            if (pMaxFileSize != -1 && totalCount > pMaxFileSize)
            {
                throw new IOException("Unable to process binary: " +
                                      "filesize too large");
            }
            output.write(buffer, 0, readCount);
        }
        return new ByteArrayInputStream(output.toByteArray());
    }
    
} // end class definition

package com.drasatia.storage.binary;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for stream readers that validate mime data on-the-fly
 */
public interface StreamReader
{
    
    /**
     * Read and verify the stream
     *
     * @param  pStream  The stream to read
     * @param  pMaxFileSize
     *                  The maximum allowed file size
     *
     * @return The read stream
     *
     * @throws IOException if this operation fails
     */
    InputStream validate(InputStream pStream,
                         long pMaxFileSize) throws IOException;

} // end interface definition

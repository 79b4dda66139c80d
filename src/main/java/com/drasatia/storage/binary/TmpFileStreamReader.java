/*
 * Copies the stream into a temporary file in 2048-byte chunks and fails once the total passes the
 * limit; a limit of -1 disables the check. It returns a stream over that file which deletes the
 * file when closed. The finally block closes the writer on every path and deletes the file unless
 * the result stream was created.
 */
package com.drasatia.storage.binary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Implementation of the stream reader interface that determines file size using
 * temporary files
 */
class TmpFileStreamReader implements StreamReader
{

    /**
     * @see com.drasatia.storage.binary.StreamReader#validate(java.io.InputStream, long)
     */
    public InputStream validate(InputStream pStream,
                                long pMaxFileSize) throws IOException
    {
        final File tmpFile = File.createTempFile("binary_", null);
        FileOutputStream fos = new FileOutputStream(tmpFile);
        InputStream result = null;
        try
        {
            int readCount = -1;
            // Kept as a long so that the total for large uploads cannot overflow before it is
            // compared with the limit.
            long totalCount = 0;
            byte[] buffer = new byte[2048];
            while ((readCount = pStream.read(buffer)) != -1)
            {
                totalCount += readCount;
                
                if (pMaxFileSize != -1 && totalCount > pMaxFileSize)
                {
                    throw new IOException("Unable to process binary: " +
                                          "filesize too large");
                }
                fos.write(buffer, 0, readCount);
            }
            // The caller owns this stream; closing it deletes the temporary file even if the close
            // itself throws.
            result = new FileInputStream(tmpFile)
            {
                public void close() throws IOException
                {
                    try
                    {
                        super.close();
                    }
                    finally
                    {
                        tmpFile.delete();
                    }
                }
            };
            return result;
        }
        finally
        {
            IOUtils.closeQuietly(fos);
            // result is still null when the size check or a write has thrown, so the partial file
            // is removed here.
            if (result == null)
            {
                tmpFile.delete();
            }
        }
    }

} // end class definition

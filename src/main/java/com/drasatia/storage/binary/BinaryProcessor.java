package com.drasatia.storage.binary;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for processors that turn an uploaded stream into rendered output. The reader's validate
 * step runs on the stream before any subclass sees it.
 */
public abstract class BinaryProcessor
{
    protected final String mMimeType;
    protected final InputStream mStream;

    /**
     * Constructor
     *
     * @param  pMimeType  The mime type for the stream
     * @param  pStream    The stream to process
     * @param  pMaxFileSize
     *                    The maximum allowed file size of the stream
     * @param  pReader    The stream reader to use to validate and read the
     *                    stream
     *
     * @throws IOException if an i/o error occurs
     */
    public BinaryProcessor(String pMimeType,
                                   InputStream pStream,
                                   long pMaxFileSize,
                                   StreamReader pReader) throws IOException
    {
        super();
        mMimeType = pMimeType;
        // mStream holds what the reader returns, not the caller's stream, so render() must read
        // from mStream.
        mStream = pReader.validate(pStream, pMaxFileSize);;
    }
    
    /**
     * Get the rendered stream
     *
     * @return  The processed stream
     *
     * @throws IOException if an i/o error occurs
     */
    public abstract InputStream render() throws IOException;
    
} // end class definition

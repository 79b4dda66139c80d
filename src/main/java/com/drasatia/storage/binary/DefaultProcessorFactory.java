/*
 * Fallback factory whose processors validate the stream through the configured reader and return
 * the validated stream from render as it is, with no further processing. The composite factory
 * creates one with its own size limit and reader when no registered factory supports a mime type.
 */
package com.drasatia.storage.binary;

import java.io.IOException;
import java.io.InputStream;

public class DefaultProcessorFactory extends BinaryProcessorFactory
{
    /**
     * @see com.drasatia.storage.binary.BinaryProcessorFactory#BinaryProcessorFactory()
     */
    public DefaultProcessorFactory()
    {
        super();
    }

    /**
     * @see com.drasatia.storage.binary.BinaryProcessorFactory#BinaryProcessorFactory(long, StreamReader)
     */
    public DefaultProcessorFactory(long pMaxFileSize,
                                   StreamReader pStreamReader)
    {
        super(pMaxFileSize, pStreamReader);
    }

    /**
     * @see com.drasatia.storage.binary.BinaryProcessorFactory#create(java.lang.String, java.io.InputStream)
     */
    public BinaryProcessor create(String pMimeType,
                                  InputStream pStream) throws IOException
    {
        return new BinaryProcessor(pMimeType, pStream, mMaxFileSize, mStreamReader)
        {   
            @Override
            public InputStream render() throws IOException
            {
                // Returns the same stream object on every call, so its contents can be consumed
                // only once.
                return mStream;
            }
        };
    }

} // end class definition

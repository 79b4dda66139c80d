/*
 * Creates image processors that carry the base factory's injected file size limit and stream
 * reader, plus a pixel limit of their own that the processor uses to decide whether to subsample.
 */
package com.drasatia.storage.binary;

import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Processor factory implementation for image processors
 */
public class ImageProcessorFactory extends BinaryProcessorFactory
{
    /**
     * Injected pixel limit passed to each processor; 0 turns subsampling off there.
     */
    @Inject
    private long mMaxImageSize;

    /**
     * @see com.drasatia.storage.binary.BinaryProcessorFactory#create(java.lang.String, java.io.InputStream)
     */
    public BinaryProcessor create(String pMimeType,
                                  InputStream pStream) throws IOException
    {
        return new ImageProcessor(pMimeType,
                                  pStream,
                                  mMaxFileSize,
                                  mStreamReader,
                                  mMaxImageSize);
    }

} // end class definition

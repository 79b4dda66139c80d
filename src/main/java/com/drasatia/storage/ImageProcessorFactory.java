/*
 * Builds an ImageProcessor from the inherited maximum file size and its own injected pixel limit.
 */
package com.drasatia.storage;

import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.io.InputStream;

public class ImageProcessorFactory extends BinaryProcessorFactory {
    @Inject
    private long mMaxImageSize;

    public BinaryProcessor create(final String pMimeType, final long pFileSize, final InputStream pStream) throws IOException {
        return new ImageProcessor(pMimeType, getMaxFileSize(), mMaxImageSize, pFileSize, pStream);
    }
}

/*
 * Base for factories that BinaryConfiguration picks by mime type; the regex pattern and maximum
 * file size are injected, and subclasses build the processor.
 */
package com.drasatia.storage;

import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.io.InputStream;

public abstract class BinaryProcessorFactory {
    @Inject
    private long mMaxFileSize;

    @Inject
    private String mMimeTypePattern;

    /**
     * String.matches needs the whole mime type to match the pattern; pMimeType must be non-null.
     */
    public boolean supports(final String pMimeType) {
        return pMimeType.matches(mMimeTypePattern);
    }

    public abstract BinaryProcessor create(final String mMimeType, final long pFileSize, final InputStream pStream) throws IOException;

    public long getMaxFileSize() {
        return mMaxFileSize;
    }

}

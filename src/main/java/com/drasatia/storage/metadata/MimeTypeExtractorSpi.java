/*
 * Provider for the metadata registry; each call to createStreamMetadataExtractor returns a new
 * MimeTypeExtractor tied to this provider.
 */
package com.drasatia.storage.metadata;

import com.drasatia.storage.metadata.spi.StreamMetadataExtractorSpi;

/**
 *  Provider for {@link MimeTypeExtractor}.
 */
public class MimeTypeExtractorSpi extends StreamMetadataExtractorSpi {

    public MimeTypeExtractorSpi() {
        super("Drasatia AS", "1.0");
    }

    public StreamMetadataExtractor createStreamMetadataExtractor() {
        return new MimeTypeExtractor(this);
    }

}

package com.drasatia.storage.metadata;

import com.drasatia.storage.metadata.spi.StreamMetadataExtractorSpi;

/**
 * Provider that creates EXIF extractors, each reporting this provider in its toString.
 */
public class EXIFMetadataExtractorSpi extends StreamMetadataExtractorSpi
{

    /**
     * Default constructor
     */
    public EXIFMetadataExtractorSpi()
    {
        super("Example Vendor", "1.0");
    }

    /**
     * Create a exif metadata extractor
     *
     * @return The new instance
     */
    public StreamMetadataExtractor createStreamMetadataExtractor()
    {
        return new EXIFMetadataExtractor(this);
    }

} // end class definition

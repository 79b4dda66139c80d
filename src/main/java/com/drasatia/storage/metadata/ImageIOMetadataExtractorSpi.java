package com.drasatia.storage.metadata;

import com.drasatia.storage.metadata.spi.StreamMetadataExtractorSpi;

/**
 * Provider that creates ImageIO extractors, each keeping a reference to this provider for its
 * toString.
 */
public class ImageIOMetadataExtractorSpi extends StreamMetadataExtractorSpi
{

    /**
     * Default constructor
     */
    public ImageIOMetadataExtractorSpi()
    {
        super("Example Vendor", "1.0");
    }

    /**
     * Create an ImageIO metadata extractor
     *
     * @return The new instance
     */
    public StreamMetadataExtractor createStreamMetadataExtractor()
    {
        return new ImageIOMetadataExtractor(this);
    }

} // end class definition

package com.drasatia.storage.metadata;

import com.drasatia.storage.metadata.spi.StreamMetadataExtractorSpi;

/**
 * Provider that creates IPTC extractors, each keeping a reference to this provider for its
 * toString.
 */
public class IPTCMetadataExtractorSpi extends StreamMetadataExtractorSpi
{

    /**
     * Default constructor
     */
    public IPTCMetadataExtractorSpi()
    {
        super("Example Vendor", "1.0");
    }
    
    /**
     * Create a new IPTC metadata extractor instance
     *
     * @return The new instance
     */
    public StreamMetadataExtractor createStreamMetadataExtractor()
    {
        return new IPTCMetadataExtractor(this);
    }

} // end class definition

package com.drasatia.storage.metadata.spi;

import com.drasatia.storage.metadata.StreamMetadataExtractor;

/**
 * Implement this class to provide custom stream metadata extractors.
 */
public abstract class StreamMetadataExtractorSpi extends MetadataSpi {
    
    /**
     * Constructor.
     * 
     * @param pVendorName e.g. the name of your company
     * @param pVersion Your MD library version
     */
    protected StreamMetadataExtractorSpi(String pVendorName, String pVersion) {
        // Vendor and version are kept by MetadataSpi; the factory method takes no arguments,
        // unlike the storage variant.
        super(pVendorName, pVersion);
    }
    
    /**
     * Creates a new stream metadata extractor.
     * 
     * @return The stream metadata extractor.
     */
    public abstract StreamMetadataExtractor createStreamMetadataExtractor();
    
    
}

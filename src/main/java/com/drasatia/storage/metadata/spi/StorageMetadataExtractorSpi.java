package com.drasatia.storage.metadata.spi;

import com.drasatia.storage.Storage;
import com.drasatia.storage.metadata.StorageMetadataExtractor;

/**
 * Implement this class to provide custom storage metadata extractors.
 */
public abstract class StorageMetadataExtractorSpi extends MetadataSpi {
    
    /**
     * Constructor.
     * 
     * @param pVendorName e.g. the name of your company
     * @param pVersion Your MD library version
     */
    protected StorageMetadataExtractorSpi(String pVendorName, String pVersion) {
        // Unlike the other Spi types, the factory method here takes a Storage, so each extractor
        // is created for a specific storage.
        super(pVendorName, pVersion);
    }
    
    /**
     * Creates a new storage metadata extractor.
     * 
     * @param pStorage The storage for which to create the extractor
     * @return The storage metadata extractor.
     */
    public abstract StorageMetadataExtractor createStorageMetadataExtractor(Storage pStorage);
    
    
}

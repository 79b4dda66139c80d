package com.drasatia.storage.metadata.spi;

import com.drasatia.storage.metadata.ContentMetadataInjector;

/**
 * Implement this class to provide custom content metadata injectors.
 */
public abstract class ContentMetadataInjectorSpi extends MetadataSpi {
    
    /**
     * Constructor.
     * 
     * @param pVendorName e.g. the name of your company
     * @param pVersion Your MD library version
     */
    protected ContentMetadataInjectorSpi(String pVendorName, String pVersion) {
        // Vendor and version are stored by MetadataSpi as given and are read back only through its
        // getters and toString.
        super(pVendorName, pVersion);
    }
    
    /**
     * Creates a new content metadata injector.
     * 
     * @return The content metadata injector.
     */
    public abstract ContentMetadataInjector createMetadataInjector();
    
}

package com.drasatia.storage.metadata;

import com.drasatia.storage.metadata.spi.ContentMetadataInjectorSpi;

/**
 * Provider that creates DefaultMetadataInjector instances holding a reference back to this
 * provider.
 */
public class DefaultMetadataInjectorSpi extends ContentMetadataInjectorSpi
{

    /**
     * Default constructor
     */
    public DefaultMetadataInjectorSpi()
    {
        super("Example Vendor", "1.0");
    }
    
    /**
     * Create a metadata injector instance
     *
     * @return The new instance
     */
    public ContentMetadataInjector createMetadataInjector()
    {
        // The injector keeps this provider, and it appears in the injector's toString.
        return new DefaultMetadataInjector(this);
    }

} // end class definition

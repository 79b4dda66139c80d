package com.drasatia.storage.metadata;

import com.drasatia.storage.metadata.spi.ContentMetadataInjectorSpi;

/**
 * Provider that creates ImageMetadataInjector instances holding a reference back to this provider.
 */
public class ImageMetadataInjectorSpi extends ContentMetadataInjectorSpi
{

    /**
     * Default constructor
     */
    public ImageMetadataInjectorSpi()
    {
        super("Image MetaData Injector", "1.0");
    }

    /**
     * Create a metadata injector instance
     * 
     * @return The new instance
     */
    public ContentMetadataInjector createMetadataInjector()
    {
        return new ImageMetadataInjector(this);
    }

} // end class definition

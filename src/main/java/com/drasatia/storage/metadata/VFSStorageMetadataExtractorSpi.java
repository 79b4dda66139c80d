/*
 * Creates a VFSStorageMetadataExtractor only for VFSStorage instances and returns null for any
 * other storage, which MetadataService treats as no extractor for that storage.
 */
package com.drasatia.storage.metadata;

import com.drasatia.storage.Storage;
import com.drasatia.storage.VFSStorage;
import com.drasatia.storage.metadata.spi.StorageMetadataExtractorSpi;

/**
 *  Provider for {@link VFSStorageMetadataExtractor}.
 */
public class VFSStorageMetadataExtractorSpi extends StorageMetadataExtractorSpi {

    public VFSStorageMetadataExtractorSpi() {
        super("Drasatia AS", "1.0");
    }

    public StorageMetadataExtractor createStorageMetadataExtractor(Storage pStorage) {
        if (pStorage instanceof VFSStorage) {
            return new VFSStorageMetadataExtractor(this, pStorage);
        }

        return null;
    }

}

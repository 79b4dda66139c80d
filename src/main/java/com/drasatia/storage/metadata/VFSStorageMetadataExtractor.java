/*
 * Storage extractor that copies the headers of a stored resource into the metadata map. It looks
 * the resource up again by URI in the storage it was created for and adds each header value
 * separately.
 */
package com.drasatia.storage.metadata;

import com.drasatia.storage.Storage;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 *  Extracts metadata from resources in a {@link com.drasatia.storage.VFSStorage}.
 */
class VFSStorageMetadataExtractor extends AbstractMetadataBase
                                  implements StorageMetadataExtractor {

    private Storage mStorage;

    public VFSStorageMetadataExtractor(VFSStorageMetadataExtractorSpi pProvider,
                                       Storage pStorage) {
        super(pProvider);
        mStorage = pStorage;
    }

    public void extract(URI pResourceUri,
                        Map<String, List<Object>> pMetadataMap) throws IOException {

        Storage.Resource resource = mStorage.get(pResourceUri, null);

        List<Storage.Header> headers = resource.getHeaders();

        for (Storage.Header header : headers) {
            // Each header value is cast to a list; a null value contributes nothing, and each
            // element is added on its own under the header key.
            List<Object> values = (List<Object>) header.getValue();
            if (values != null) {
                for (Object value : values) {
                    add(pMetadataMap, header.getKey(), value);
                }
            }

        }
    }

}

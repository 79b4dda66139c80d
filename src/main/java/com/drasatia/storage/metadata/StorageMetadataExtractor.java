package com.drasatia.storage.metadata;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 *  Classes implementing this interface can extract metadata from a storage given an uri.
 *  The metadata are stored in a Map<String, List<Object>>. The Map parameter is modified by
 *  this method so metadata from different extractors are typically aggregated.
 *
 *  Example:
 *
 *  Map<String, List<Object>> metadata = new HashMap<String, List<Object>>();
 *  extractor.extract(uri, metadata);
 */
public interface StorageMetadataExtractor {

    /**
     * Extract metadata from the resource found at pResourceUri and store the metadata in
     * pMetadataMap.
     *
     * @throws java.io.IOException
     */
    void extract(URI pResourceUri,
                 Map<String, List<Object>> pMetadataMap)
                                                    throws IOException;

}

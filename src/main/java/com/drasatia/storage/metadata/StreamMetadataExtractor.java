package com.drasatia.storage.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 *  Classes implementing this interface can extract metadata from the data stream in a resource.
 * 
 *  The metadata are stored in a Map<String, List<Object>>. The Map parameter is modified by
 *  this method so metadata from different extractors are typically aggregated.
 *
 *  Example:
 *
 *  Map<String, List<Object>> metadata = new HashMap<String, List<Object>>();
 *  extractor.extract(InputStream, metadata);
 * 
 */
public interface StreamMetadataExtractor {

    /**
     * Extract metadata from the data stream in pData and store the metadata in pMetadataMap.
     *
     * @throws java.io.IOException
     */
    void extract(InputStream pData,
                 Map<String, List<Object>> pMetadataMap)
                                                    throws IOException;
    
}

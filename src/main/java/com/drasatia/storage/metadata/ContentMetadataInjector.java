package com.drasatia.storage.metadata;

import java.util.List;
import java.util.Map;

import neo.xredsys.api.ArticleTransaction;

/**
 * Interface for metadata injectors, which are used to process content elements
 * and prepare them for the metadata set which they accept
 */
public interface ContentMetadataInjector
{
    /**
     * Method that preprocess the specified content element and prepares it to
     * receive the specified metadata elements
     * 
     * @param  pContent   The content which will receive the data
     * @param  pMetadata  The metadata map to take data from
     */
    public void inject(ArticleTransaction pContent, Map<String, List<Object>> pMetadata);
}

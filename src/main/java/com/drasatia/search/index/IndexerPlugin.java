/*
 * Abstract base for indexer plugins: each instance keeps the IndexerPluginSpi it was built with,
 * and subclasses return extra named values to index for an article. toString shows the class name,
 * hash code and provider.
 */
package com.drasatia.search.index;

import com.drasatia.search.index.spi.IndexerPluginSpi;

import java.util.Map;

import neo.xredsys.api.Article;

public abstract class IndexerPlugin {
    private final IndexerPluginSpi mProvider;

    protected IndexerPlugin(final IndexerPluginSpi pProvider) {
        this.mProvider = pProvider;
    }

    public final IndexerPluginSpi getProvider() {
        return mProvider;
    }

    public abstract Map<String, Value> getAdditionalIndexedFields(final Article pArticle);

    @Override
    public String toString() {
        return String.format("%s@%s (Provided by %s)", this.getClass().getSimpleName(),
                hashCode(), getProvider());
    }
}

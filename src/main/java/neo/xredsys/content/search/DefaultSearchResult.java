package neo.xredsys.content.search;

import java.util.Collection;

/**
 * A search result contains a number of {@link SearchHit}s. Before starting
 * iteration of these hits, the result needs to be populated through
 * {@link #setSearchHits(java.util.Collection)}. There is no need to populate
 * the hits if this result was fetched through
 * {@link SearchEngine#search(Expression)}.
 * 
 * 
 */
public final class DefaultSearchResult extends SearchResult {

    /**
     * Creates a new search result that must be populated using
     * {@link #setSearchHits(java.util.Collection)}.
     */
    public DefaultSearchResult() {
    }

    /**
     * Creates a new search result that prepopulates hit iteration.
     * 
     * @param pSearchHits Initial search hits.
     */
    public DefaultSearchResult(Collection<SearchHit> pSearchHits) {
        // The hits are copied into this result. A null collection fails in setSearchHits with
        // IllegalArgumentException.
        setSearchHits(pSearchHits);
    }

}

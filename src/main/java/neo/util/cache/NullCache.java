/*
 * Implements Cache with no storage: addObject, expireObject, flushCache, reset and remove do
 * nothing, lookups answer null or false, and the size, keys and statistic keys are empty. The
 * cache type, set through setCacheType, is its only state and appears in getReport and toString.
 */
package neo.util.cache;

import java.util.Collections;
import java.util.Set;

/**
 * A cache that holds nothing: every lookup misses. It stands in where no cache
 * is configured.
 */
public class NullCache<K, V> implements Cache<K, V> {

    private String mCacheType;

    public V getObject(K pKey) {
        return null;
    }

    public boolean hasObject(K pKey) {
        return false;
    }

    /**
     * Does nothing.
     */
    public void addObject(K pKey, V pValue) {
    }

    public void expireObject(K pKey) {
    }

    public void flushCache() {
    }

    public int getSize() {
        return 0;
    }

    public Iterable<K> getKeys() {
        return Collections.<K> emptyList();
    }

    /**
     * Answers null for any key, which matches the empty set that getStatisticKeys answers.
     */
    public Number getStatistic(String pStatisticKey) {
        return null;
    }

    public Set<String> getStatisticKeys() {
        return Collections.<String> emptySet();
    }

    public String getReport(String pType) {
        // Gives the same plain text for any pType, "html" included; before setCacheType is called
        // this reads "null: no cache".
        return getCacheType() + ": no cache";
    }

    public void reset() {
    }

    public void remove(CacheFilter<K, V> pFilter) {
    }

    public String getCacheType() {
        return mCacheType;
    }

    public void setCacheType(String pCacheType) {
        mCacheType = pCacheType;
    }

    public String toString() {
        return "NullCache [" + mCacheType + "]";
    }
}

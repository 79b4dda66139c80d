package com.drasatia.services;

import neo.util.cache.DelegatingCache;

/**
 * A cache that fills itself: a lookup that misses the delegate cache loads the
 * value with {@link #load(Object)} and adds it, so that every lookup of a key
 * answers a value. Concurrent lookups of a missing key load it once.
 */
public abstract class SelfPopulatingCacheManager<K, V> extends DelegatingCache<K, V> {

    private final Object mLoadLock = new Object();

    /**
     * Answers the cached value, loading and caching it if the cache has none.
     *
     * @throws IllegalStateException if loading fails
     */
    public V getObject(K pKey) {
        V value = super.getObject(pKey);
        if (value == null) {
            synchronized (mLoadLock) {
                value = super.getObject(pKey);
                if (value == null) {
                    try {
                        value = load(pKey);
                    } catch (Exception e) {
                        throw new IllegalStateException("Could not load '" + pKey + "' into the " + getCacheType()
                                + " cache", e);
                    }
                    if (value != null) {
                        super.addObject(pKey, value);
                    }
                }
            }
        }
        return value;
    }

    /**
     * Creates the value for a key that is not cached.
     *
     * @param pKey the key
     * @return the value to cache, or null for none
     * @throws Exception if the value can not be made
     */
    protected abstract V load(K pKey) throws Exception;
}

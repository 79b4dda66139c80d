package neo.util.cache;

import java.util.Set;

/**
 * A cache of values by key, with statistics of its use.
 */
public interface Cache<K, V> {

    /**
     * Answers the value cached for the key, or null if there is none or it is no longer valid.
     */
    V getObject(K pKey);

    /**
     * Answers true if a valid value is cached for the key.
     */
    boolean hasObject(K pKey);

    /**
     * Caches a value for the key, replacing any earlier one.
     */
    void addObject(K pKey, V pValue);

    /**
     * Removes the value cached for the key.
     */
    void expireObject(K pKey);

    /**
     * Removes every value.
     */
    void flushCache();

    /**
     * Answers the number of cached values.
     */
    int getSize();

    /**
     * Answers the keys of the cached values, as a copy that may be iterated while
     * the cache changes.
     */
    Iterable<K> getKeys();

    /**
     * Answers the value of a statistic, or null if the cache keeps no statistic by that name.
     */
    Number getStatistic(String pStatisticKey);

    /**
     * Answers the names of the statistics the cache keeps.
     */
    Set<String> getStatisticKeys();

    /**
     * Answers a report of the statistics.
     *
     * @param pType "html" for an HTML table, anything else for plain text
     */
    String getReport(String pType);

    /**
     * Sets the counting statistics back to zero.
     */
    void reset();

    /**
     * Removes every value that the filter accepts.
     */
    void remove(CacheFilter<K, V> pFilter);

    /**
     * Answers the type of the cached values, such as "Principal"; it names the cache.
     */
    String getCacheType();
}

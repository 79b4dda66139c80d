package neo.util.cache;

/**
 * Selects cache entries, for {@link Cache#remove(CacheFilter)}.
 */
public interface CacheFilter<K, V> {

    /**
     * Answers true for the entries to select.
     */
    boolean accept(K pKey, V pValue);
}

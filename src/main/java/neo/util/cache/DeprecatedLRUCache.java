package neo.util.cache;

/**
 * An LRU cache that, once it holds more than maxSize values, evicts throwCount
 * of the least recently used values at once instead of only those past the
 * maximum; the newly added value always stays.
 */
public class DeprecatedLRUCache<K, V> extends LRUCache<K, V> {

    private int mThrowCount = 1;

    public DeprecatedLRUCache() {
    }

    public int getThrowCount() {
        return mThrowCount;
    }

    /**
     * Sets how many values to evict when the cache grows past its maximum size.
     */
    public void setThrowCount(int pThrowCount) {
        mThrowCount = pThrowCount;
    }

    protected int countToEvict(int pSize) {
        int overflow = pSize - getMaxSize();
        return overflow > 0 ? Math.max(overflow, mThrowCount) : 0;
    }
}

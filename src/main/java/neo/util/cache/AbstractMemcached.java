/*
 * Two-level cache: reads try a local cache built by the subclass in createCache, then fall back to
 * memcached and copy hits into the local cache, while writes and expiries go to both. startService
 * must run before any cache call, since it creates the local cache, the counter and the memcached
 * client. Size, keys, statistics, reports, reset and filtered removal touch only the local cache.
 */
package neo.util.cache;

import com.drasatia.nursery.Inject;
import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import neo.nursery.AbstractNurseryService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * A cache that uses a decorator pattern to delegate its responsibility to a
 * local cache, backed by memcached.
 */
public abstract class AbstractMemcached<K, V> extends AbstractNurseryService implements Cache<K, V> {

    /** What cache we should delegate caching to */
    private Cache<K, V> mRealCache;

    private MemCachedClient mClient;

    private AtomicLong mNumberOfDeserializedItems;

    private String mPrefix = "";

    private String mComputedPrefix = "";

    /** Maximum number of objects in the cache */
    private int mMaxSize;

    /**
     * When true, flushCache also clears all items on the memcached servers, not only the entries
     * of this cache.
     */
    private
    @Inject
    boolean mFlushMemCached;

    private
    @Inject
    String mCacheType;

    public AbstractMemcached() {
        /* Does nothing. */
    }

    /**
     * Starts the service.
     */
    protected void startService() throws Exception {
        // The local cache is built first; getObject, addObject and key building all dereference
        // it.
        mRealCache = createCache();
        Validate.notNull(mRealCache, "Cache may not be null");
        mNumberOfDeserializedItems = new AtomicLong();

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        mClient = new MemCachedClient(true);
        // Decoded values are resolved through the class loader of the thread that starts the
        // service.
        mClient.setTransCoder(new ContextObjectTransCoder(classLoader));

        // boot up memcached
        if (!SockIOPool.getInstance().isInitialized()) {
            // The default pool is initialised only once, and a pool already started elsewhere is
            // reused.
            SockIOPool.getInstance().initialize();
        }
    }

    protected void stopService() throws Exception {
        // nop
    }

    protected abstract Cache<K, V> createCache() throws Exception;

    public void setMaxSize(int pMaxSize) {
        mMaxSize = pMaxSize;
    }

    /**
     * Keeps the computed form so each key build only concatenates: prefix "app" gives "app:",
     * while null, empty or whitespace gives an empty prefix.
     */
    public void setPrefix(String pPrefix) {
        mPrefix = pPrefix;
        if (StringUtils.isBlank(mPrefix)) {
            mComputedPrefix = "";
        } else {
            mComputedPrefix = mPrefix + ":";
        }
    }

    public String getPrefix() {
        return mPrefix;
    }

    /**
     * Example: computed prefix "app:", local cache type "users" and key 42 give "app:users-42".
     * The type comes from the local cache, so createCache must have set it.
     */
    private String calculateMemcachedKeyFor(K pKey) {
        return mComputedPrefix + mRealCache.getCacheType() + "-" + pKey;

    }

    public String getCacheType() {
        return mCacheType;
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    /**
     * Final, so subclasses pass this same value to the local cache they create.
     */
    public final int getValidSeconds() {
        return -1;
    }

    public V getObject(K pKey) {
        V value = mRealCache.getObject(pKey);
        if (value == null) {
            // Reached only on a local miss. A memcached hit is put into the local cache directly
            // rather than through addObject, so it is not written back to memcached, and the
            // deserialized counter grows.
            value = (V) mClient.get(calculateMemcachedKeyFor(pKey));
            if (value != null) {
                mNumberOfDeserializedItems.incrementAndGet();
                mRealCache.addObject(pKey, value);
            }
        }
        return value;
    }

    /**
     * Consults only the local cache, so a key held only in memcached reports false until getObject
     * pulls it in.
     */
    public boolean hasObject(K pKey) {
        return mRealCache.hasObject(pKey);
    }

    public void addObject(K pKey, V pValue) {
        mRealCache.addObject(pKey, pValue);
        mClient.set(calculateMemcachedKeyFor(pKey), pValue);
    }

    public void expireObject(K pKey) {
        mRealCache.expireObject(pKey);
        mClient.delete(calculateMemcachedKeyFor(pKey));
    }

    /**
     * The local cache is always flushed; memcached is flushed first, and only when the flag is
     * set.
     */
    public void flushCache() {
        if (mFlushMemCached) {
            mClient.flushAll();
        }
        mRealCache.flushCache();
    }

    public int getSize() {
        return mRealCache.getSize();
    }

    public Iterable<K> getKeys() {
        return mRealCache.getKeys();
    }

    public Number getStatistic(String pStatisticKey) {
        return mRealCache.getStatistic(pStatisticKey);
    }

    public Set getStatisticKeys() {
        return mRealCache.getStatisticKeys();
    }

    public String getReport(String type) {
        return mRealCache.getReport(type);
    }

    public void reset() {
        mRealCache.reset();
    }

    public void remove(CacheFilter<K, V> pFilter) {
        mRealCache.remove(pFilter);
    }

    public String toString() {
        return mRealCache.toString() + " [memcached stats " + mClient.stats() + " deserialized="
                + mNumberOfDeserializedItems.get() + "]";
    }
}

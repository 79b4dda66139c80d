/*
 * Adds a memcached layer to DelegatingCache: reads check the inherited cache first and then
 * memcached, copying memcached hits back, while adds and expiries write both layers. startService
 * builds the memcached client and needs a socket pool injected through setSockIOPool beforehand.
 * flushCache acts only on memcached, guarded by the flushMemCached flag.
 */
package neo.util.cache;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

import org.apache.commons.lang.StringUtils;

/**
 * A cache that uses a decorator pattern to delegate its responsibility to a
 * local cache, backed by memcached.
 */
public class DelegatingMemCachedCache<K, V> extends DelegatingCache<K, V> {
    public static final String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: builder $";

    /** Number of deserialized objects */
    int STATS_deserialized = 0;

    private String mPrefix = "";

    private String mComputedPrefix = "";

    public DelegatingMemCachedCache() {
        /* Does nothing. */
    }

    private String calculateMemcachedKeyFor(K pKey) {
        // Example: prefix "shop" becomes "shop:", so cache type "items" and key 7 give
        // "shop:items-7"; a blank prefix gives "items-7".
        return getComputedPrefix() + getCacheType() + "-" + pKey;

    }

    @Override
    public V getObject(K pKey) {
        V item = super.getObject(pKey);
        if (item != null)
            return item;

        // Reached only on a local miss; a memcached miss returns null without touching the
        // counter.
        item = (V) getMemCached().get(calculateMemcachedKeyFor(pKey));
        if (item == null)
            return null;
        // The lock keeps concurrent memcached hits from losing increments of the counter.
        synchronized (this) {
            STATS_deserialized++;
        }

        // Uses the superclass add so the value goes only into the local cache and is not sent back
        // to memcached.
        super.addObject(pKey, item);
        return item;
    }

    @Override
    public void addObject(K pKey, V pValue) {
        super.addObject(pKey, pValue);

        // The local cache is written first, then memcached under the prefixed key.
        getMemCached().set(calculateMemcachedKeyFor(pKey), pValue);
    }

    public void expireObject(K pKey) {
        super.expireObject(pKey);

        getMemCached().delete(calculateMemcachedKeyFor(pKey));
    }

    public void flushCache() {
        // With the flag set, every item on the memcached servers is removed; otherwise the call
        // only logs an error and nothing is removed.
        if (isFlushMemCached()) {
            getMemCached().flushAll();
        } else {
            mLogger
                    .error("Operation not supported: A component wanted to remove many objects from the "
                            + getCacheType()
                            + " cache, but it is handled by memcached. Set 'flushMemCached' to 'true' to override this behaviour");
        }
    }

    public String toString() {
        return super.toString() + " [memcached stats " + getMemCached().stats() + " deserialized=" + STATS_deserialized
                + "]";
    }

    public void setPrefix(String pPrefix) {
        mPrefix = pPrefix;
        // Blank means null, empty or whitespace; such a prefix adds nothing to keys, while any
        // other prefix gains a trailing colon.
        if (StringUtils.isBlank(mPrefix)) {
            mComputedPrefix = "";
        } else {
            mComputedPrefix = mPrefix + ":";
        }
    }

    public String getPrefix() {
        return mPrefix;
    }

    public String getComputedPrefix() {
        return mComputedPrefix;
    }

    private boolean flushMemCached = false;

    private MemCachedClient memCached;

    private SockIOPool sockIOPool;

    public void setFlushMemCached(boolean pFlushMemCached) {
        this.flushMemCached = pFlushMemCached;
    }

    public boolean isFlushMemCached() {
        return flushMemCached;
    }

    protected void startService() throws IllegalStateException, IllegalArgumentException, Exception {

        super.startService();

        // Start-up fails if no pool was injected, before any client is created.
        validateNotNull(getSockIOPool(), "Sock IO Pool");

        MemCachedClient client = new MemCachedClient(true);
        // Decoded objects are resolved with the class loader of the thread running startService.
        client.setTransCoder(new ContextObjectTransCoder(Thread.currentThread().getContextClassLoader()));

        setMemCached(client);

        // boot up memcached
        if (!getSockIOPool().isInitialized()) {
            // The pool is initialised only if nothing has done so yet, so several caches can share
            // one pool.
            getSockIOPool().initialize();
        }
    }

    /**
     * Set the memCached instance.
     * 
     * @param pMemCached
     *                sets memcached instance
     */
    void setMemCached(MemCachedClient pMemCached) {
        this.memCached = pMemCached;
    }

    /**
     * Get the memcached instance.
     * 
     * @return memcached instance
     */
    public MemCachedClient getMemCached() {
        return memCached;
    }

    /**
     * Set the sockIOPool instance.
     * 
     * @param pSockIOPool
     *                sets sockIOPool instance.
     */
    public void setSockIOPool(SockIOPool pSockIOPool) {
        this.sockIOPool = pSockIOPool;
    }

    /**
     * Get the sockIOPool instance.
     * 
     * @return sockIOPool instance
     */
    public SockIOPool getSockIOPool() {
        return sockIOPool;
    }
}

package neo.util.cache;

import java.util.Set;

import neo.nursery.AbstractNurseryService;

/**
 * A cache that hands every call to another cache, the delegate. Subclasses
 * override the calls they add to, such as a second tier behind the delegate.
 */
public class DelegatingCache<K, V> extends AbstractNurseryService implements Cache<K, V> {

    private Cache<K, V> mDelegate;

    public DelegatingCache() {
    }

    public Cache<K, V> getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Cache<K, V> pDelegate) {
        mDelegate = pDelegate;
    }

    /**
     * Checks that the delegate is set.
     */
    protected void startService() throws Exception {
        validateNotNull(mDelegate, "delegate");
    }

    protected void stopService() throws Exception {
        // nop
    }

    public V getObject(K pKey) {
        return mDelegate.getObject(pKey);
    }

    public boolean hasObject(K pKey) {
        return mDelegate.hasObject(pKey);
    }

    public void addObject(K pKey, V pValue) {
        mDelegate.addObject(pKey, pValue);
    }

    public void expireObject(K pKey) {
        mDelegate.expireObject(pKey);
    }

    public void flushCache() {
        mDelegate.flushCache();
    }

    public int getSize() {
        return mDelegate.getSize();
    }

    public Iterable<K> getKeys() {
        return mDelegate.getKeys();
    }

    public Number getStatistic(String pStatisticKey) {
        return mDelegate.getStatistic(pStatisticKey);
    }

    public Set<String> getStatisticKeys() {
        return mDelegate.getStatisticKeys();
    }

    public String getReport(String pType) {
        return mDelegate.getReport(pType);
    }

    public void reset() {
        mDelegate.reset();
    }

    public void remove(CacheFilter<K, V> pFilter) {
        mDelegate.remove(pFilter);
    }

    /**
     * Answers the delegate's cache type.
     */
    public String getCacheType() {
        return mDelegate.getCacheType();
    }

    public String toString() {
        return getClass().getName() + " [" + mDelegate + "]";
    }
}

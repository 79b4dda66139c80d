package neo.util.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache that holds at most maxSize values and, when a value is added past
 * that, evicts the least recently used ones. A value older than validSeconds is
 * dropped when it is next looked at. The cache can be used as soon as it is
 * constructed; starting it checks the settings.
 */
public class LRUCache<K, V> extends AbstractCache<K, V> {

    /** The entries, least recently used first */
    private final LinkedHashMap<K, Entry<V>> mEntries = new LinkedHashMap<K, Entry<V>>();

    public LRUCache() {
    }

    public LRUCache(int pMaxSize) {
        setMaxSize(pMaxSize);
    }

    protected void startService() throws Exception {
        validateIsTrue(getMaxSize() > 0, "maxSize " + getMaxSize());
    }

    protected void stopService() throws Exception {
        // nop
    }

    public synchronized V getObject(K pKey) {
        Entry<V> entry = mEntries.remove(pKey);
        if (entry == null) {
            countMiss();
            return null;
        }
        if (isStale(entry, System.currentTimeMillis())) {
            countTimeout();
            countMiss();
            return null;
        }
        // Put back at the end, as the most recently used
        mEntries.put(pKey, entry);
        countHit();
        return entry.mValue;
    }

    public synchronized boolean hasObject(K pKey) {
        Entry<V> entry = mEntries.get(pKey);
        if (entry != null && isStale(entry, System.currentTimeMillis())) {
            mEntries.remove(pKey);
            countTimeout();
            return false;
        }
        return entry != null;
    }

    /**
     * Caches the value as the most recently used; a null value expires the key.
     */
    public synchronized void addObject(K pKey, V pValue) {
        if (pValue == null) {
            expireObject(pKey);
            return;
        }
        mEntries.remove(pKey);
        mEntries.put(pKey, new Entry<V>(pValue, System.currentTimeMillis()));

        int count = Math.min(countToEvict(mEntries.size()), mEntries.size() - 1);
        Iterator<Entry<V>> eldest = mEntries.values().iterator();
        for (int i = 0; i < count; i++) {
            eldest.next();
            eldest.remove();
            countEviction();
        }
    }

    /**
     * Answers how many of the least recently used values to evict after a value
     * was added, the cache then holding pSize values. This cache evicts those
     * past the maximum size.
     */
    protected int countToEvict(int pSize) {
        return Math.max(0, pSize - getMaxSize());
    }

    public synchronized void expireObject(K pKey) {
        mEntries.remove(pKey);
    }

    public synchronized void flushCache() {
        mEntries.clear();
    }

    public synchronized int getSize() {
        dropStale();
        return mEntries.size();
    }

    public synchronized Iterable<K> getKeys() {
        dropStale();
        return new ArrayList<K>(mEntries.keySet());
    }

    public synchronized void remove(CacheFilter<K, V> pFilter) {
        List<K> accepted = new ArrayList<K>();
        for (Map.Entry<K, Entry<V>> entry : mEntries.entrySet()) {
            if (pFilter.accept(entry.getKey(), entry.getValue().mValue)) {
                accepted.add(entry.getKey());
            }
        }
        for (K key : accepted) {
            mEntries.remove(key);
        }
    }

    private boolean isStale(Entry<V> pEntry, long pNow) {
        int validSeconds = getValidSeconds();
        return validSeconds > 0 && pNow - pEntry.mAdded > validSeconds * 1000L;
    }

    private void dropStale() {
        if (getValidSeconds() > 0) {
            long now = System.currentTimeMillis();
            for (Iterator<Entry<V>> entries = mEntries.values().iterator(); entries.hasNext();) {
                if (isStale(entries.next(), now)) {
                    entries.remove();
                    countTimeout();
                }
            }
        }
    }

    private static final class Entry<V> {
        final V mValue;

        /** When the value was added, in milliseconds */
        final long mAdded;

        Entry(V pValue, long pAdded) {
            mValue = pValue;
            mAdded = pAdded;
        }
    }
}

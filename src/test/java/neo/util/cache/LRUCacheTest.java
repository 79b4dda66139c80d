/*
 * Tests the caches in neo.util.cache as their users configure them: an LRUCache wrapped by
 * RemoteExpireCache, the DeprecatedLRUCache with its throw count, and a DependentCacheManager that
 * stores its entries in an LRUCache. startedCache sets a type and a maximum size on each cache and
 * starts it before the cache is used.
 */
package neo.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import neo.xredsys.api.util.DependentCache;
import neo.xredsys.api.util.DependentCacheManager;

import org.junit.Test;

/**
 * The LRU caches, as the remote-expire wrapper and the dependent cache manager use them.
 */
public class LRUCacheTest {

    /**
     * Sets the cache type and maximum size, then starts the service, so the cache answers a
     * configured, running instance.
     */
    private static <K, V> LRUCache<K, V> startedCache(LRUCache<K, V> pCache, int pMaxSize) throws Exception {
        pCache.setCacheType("test");
        pCache.setMaxSize(pMaxSize);
        pCache.doStartService();
        return pCache;
    }

    @Test
    public void evictsTheLeastRecentlyUsedPastItsSizeAndDropsEntriesOlderThanValidSeconds() throws Exception {
        RemoteExpireCache<String, String> cache = new RemoteExpireCache<String, String>();
        // The wrapper delegates to an LRU cache holding at most 2 entries.
        cache.setWrappedCache(startedCache(new LRUCache<String, String>(), 2));

        cache.addObject("a", "1");
        cache.addObject("b", "2");
        // Reading "a" makes it more recent than "b", so "b" becomes the least recently used.
        assertEquals("1", cache.getObject("a"));
        // A third entry exceeds the maximum of 2: the order was b, a, so "b" is evicted and "a"
        // and "c" remain.
        cache.addObject("c", "3");

        assertNull("b was the least recently used", cache.getObject("b"));
        assertEquals("1", cache.getObject("a"));
        assertEquals("3", cache.getObject("c"));
        assertEquals(2, cache.getSize());
        assertEquals(1L, cache.getStatistic("evictions"));

        // From here on, entries older than one second no longer count as present.
        cache.setValidSeconds(1);
        cache.addObject("d", "4");
        // 1100 ms is longer than the 1-second limit, so "d" has expired by the time "e" is added.
        Thread.sleep(1100);
        cache.addObject("e", "5");
        assertFalse(cache.hasObject("d"));
        assertNull(cache.getObject("d"));
        assertEquals("5", cache.getObject("e"));
        // "e" is the first key the cache answers once the entries added before the sleep are older
        // than the limit.
        assertEquals("e", cache.getKeys().iterator().next());
    }

    @Test
    public void deprecatedCacheThrowsOutThrowCountEntriesButKeepsTheNewOne() throws Exception {
        // The cast gets back the subclass type, since startedCache answers it as an LRUCache.
        DeprecatedLRUCache<Integer, String> cache = (DeprecatedLRUCache<Integer, String>) startedCache(
                new DeprecatedLRUCache<Integer, String>(), 4);
        // With a maximum of 4, adding entry 5 overflows the cache: the three oldest entries (1, 2,
        // 3) are thrown out, leaving 4 and 5, a size of 2.
        cache.setThrowCount(3);
        for (int i = 1; i <= 5; i++) {
            cache.addObject(i, "v" + i);
        }
        assertEquals(2, cache.getSize());
        assertTrue(cache.hasObject(4));
        assertTrue(cache.hasObject(5));

        // With a throw count of 10, larger than the cache, entries 6 and 7 fill it to 4; adding 8
        // overflows and throws out every older entry but keeps 8, a size of 1.
        cache.setThrowCount(10);
        cache.addObject(6, "v6");
        cache.addObject(7, "v7");
        cache.addObject(8, "v8");
        assertEquals(1, cache.getSize());
        assertTrue(cache.hasObject(8));
    }

    @Test
    public void dependentCacheManagerLoadsAMissOnceAndExpiresThroughItsDelegate() throws Exception {
        DependentCacheManager manager = new DependentCacheManager();
        // The manager stores its entries in an LRU cache of up to 10 entries, which must be
        // started before the manager itself.
        manager.setDelegate(startedCache(new LRUCache<String, DependentCache>(), 10));
        manager.doStartService();

        // A miss creates a new entry whose status is UNINITIALIZED.
        DependentCache item = manager.getObject("page");
        assertSame(DependentCache.UNINITIALIZED, item.getStatus());
        // A second read answers the same instance, so the miss was loaded only once.
        assertSame(item, manager.getObject("page"));

        // After expiring the entry, the next read creates a new one under the same key, so the
        // size stays at 1.
        manager.expireObject("page");
        DependentCache reloaded = manager.getObject("page");
        assertTrue(reloaded != item);
        assertEquals(1, manager.getSize());
    }
}

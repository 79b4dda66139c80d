/*
 * Starts an in-process memcached daemon once for the class, on the port that the test layer's pool
 * settings use, and stops it after all tests have run. Each test looks up a two-tier cache from
 * the program started by TestEngine, flushes its local tier, and checks that values come back from
 * memcached until they are expired.
 */
package neo.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;

import com.thimbleware.jmemcached.CacheImpl;
import com.thimbleware.jmemcached.Key;
import com.thimbleware.jmemcached.LocalCacheElement;
import com.thimbleware.jmemcached.MemCacheDaemon;
import com.thimbleware.jmemcached.storage.CacheStorage;
import com.thimbleware.jmemcached.storage.hash.ConcurrentLinkedHashMap;

import neo.nursery.TestEngine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The two-tier caches: a local cache in front of a memcached server that the servers of a
 * cluster share, here an in-process one.
 */
public class MemcachedCacheTest {

    /**
     * Shared by every test in the class and reached through the port.
     */
    private static MemCacheDaemon<LocalCacheElement> sDaemon;

    /** The memcached port of the test layer's pool settings. */
    private static final int PORT = Integer.getInteger("test.memcached.port", 18099);

    @BeforeClass
    public static void startMemcached() throws Exception {
        // Storage with FIFO eviction, holding up to 1000 entries and 1 << 20, that is 1,048,576,
        // bytes.
        CacheStorage<Key, LocalCacheElement> storage = ConcurrentLinkedHashMap.create(
                ConcurrentLinkedHashMap.EvictionPolicy.FIFO, 1000, 1 << 20);
        sDaemon = new MemCacheDaemon<LocalCacheElement>(new CacheImpl(storage));
        // The daemon serves the binary protocol.
        sDaemon.setBinary(true);
        sDaemon.setAddr(new InetSocketAddress("127.0.0.1", PORT));
        // The daemon must be listening before any test looks up a cache, since those caches talk
        // to it.
        sDaemon.start();
    }

    @AfterClass
    public static void stopMemcached() {
        sDaemon.stop();
    }

    @Test
    public void aValueLeftOnlyInMemcachedIsReadBackUntilItExpires() throws Exception {
        Memcached<String, String> cache = TestEngine.lookup("/neo/io/cache/memcached/Memcached");
        // Each test uses a key of its own, because both tests share one daemon.
        cache.addObject("he-two-tier", "value");
        // flushCache clears only the local tier: hasObject then answers false, while getObject
        // still finds the value in memcached.
        cache.flushCache();
        assertFalse("the local tier is flushed", cache.hasObject("he-two-tier"));
        assertEquals("value", cache.getObject("he-two-tier"));

        // Expiring removes the value from memcached as well, so after the next flush nothing is
        // left to read back.
        cache.expireObject("he-two-tier");
        cache.flushCache();
        assertNull(cache.getObject("he-two-tier"));
    }

    @Test
    public void theDelegatingCacheReadsWhatItsDelegateLost() throws Exception {
        DelegatingMemCachedCache<String, String> cache = TestEngine.lookup("/neo/io/cache/memcached/Delegating");
        // The local delegate has a path of its own, so the test can flush it directly.
        Cache<String, String> local = TestEngine.lookup("/neo/io/cache/memcached/DelegatingLocal");
        cache.addObject("he-delegating", "value");
        local.flushCache();
        assertEquals("value", cache.getObject("he-delegating"));
        // A value read back from memcached is also put into the delegate again.
        assertEquals("read back into the delegate", "value", local.getObject("he-delegating"));

        cache.expireObject("he-delegating");
        local.flushCache();
        assertNull(cache.getObject("he-delegating"));
    }
}

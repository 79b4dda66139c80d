/*
 * Memcached-backed cache whose local layer is a DeprecatedLRUCache, configured from this service's
 * size, injected throw count, cache type and valid seconds, then started.
 */
package neo.util.cache;

import com.drasatia.nursery.Inject;

public class DeprecatedMemcached<K, V> extends AbstractMemcached<K, V> {

    private
    @Inject
    int mThrowCount;

    protected Cache<K, V> createCache() throws Exception {
        DeprecatedLRUCache<K, V> cache = new DeprecatedLRUCache();
        cache.setMaxSize(getMaxSize());
        cache.setThrowCount(mThrowCount);
        cache.setCacheType(getCacheType());
        cache.setValidSeconds(getValidSeconds());

        cache.doStartService();
        return cache;
    }

}

/*
 * Memcached-backed cache whose local layer is an LRUCache sized and typed from this service, then
 * started.
 */
package neo.util.cache;

public class Memcached<K, V> extends AbstractMemcached<K, V> {
	protected Cache<K, V> createCache() throws Exception {
		LRUCache<K, V> cache = new LRUCache(getMaxSize());
		cache.setMaxSize(getMaxSize());
		cache.setCacheType(getCacheType());
		cache.setValidSeconds(getValidSeconds());

		cache.doStartService();
		return cache;
	}

}

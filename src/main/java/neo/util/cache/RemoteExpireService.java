package neo.util.cache;

/**
 * Service that expires cache entries remotely.
 */
public interface RemoteExpireService {
    /**
     * pBeanName names the cache component; pCacheKey is the key to expire there.
     */
    void expire(String pBeanName, Object pCacheKey);
}

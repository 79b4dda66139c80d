package neo.util.cache;

/**
 * Something that holds caches of objects by type and integer id.
 */
public interface CacheManager {

    /**
     * Answers the object of the given type and id, from the cache or else loaded,
     * or null if there is none.
     *
     * @param pType the type of the object, which names the cache
     * @param pId the id of the object
     */
    Object getFromCache(String pType, int pId);
}

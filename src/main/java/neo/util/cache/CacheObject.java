package neo.util.cache;

/**
 * An object that a {@link CacheManager} holds by its id.
 */
public interface CacheObject {

    /**
     * Answers the id the object is cached by.
     */
    int getId();
}

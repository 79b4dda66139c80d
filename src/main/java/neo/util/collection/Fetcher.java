package neo.util.collection;

/**
 * Fetches an object by its id, for a {@link FetchList}.
 */
public interface Fetcher
{
    /**
     * @param pId the id of the object
     * @return the object with that id
     */
    Object get(int pId);
}

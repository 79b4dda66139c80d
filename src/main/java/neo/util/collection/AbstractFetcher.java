package neo.util.collection;

/**
 * A fetcher of objects of one type; a subclass fetches in {@link #getImpl(int)}.
 *
 * @param <T> the type of the objects
 */
public abstract class AbstractFetcher<T> implements Fetcher
{
    public final Object get(int pId)
    {
        return getImpl(pId);
    }

    /**
     * @param pId the id of the object
     * @return the object with that id
     */
    public abstract T getImpl(int pId);
}

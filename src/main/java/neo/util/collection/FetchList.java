package neo.util.collection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that holds ids and fetches the object for an id each time the element is read, so that
 * a long list of ids costs nothing until it is used and always gives the objects as the fetcher
 * has them then. Objects may also be added as they are; those are held.
 *
 * @param <T> the type of the objects
 */
public class FetchList<T> extends AbstractList<T>
{
    private final Fetcher mFetcher;

    /** Integer ids to fetch and objects added as they are, in list order. */
    private final List<Object> mEntries = new ArrayList<Object>();

    /**
     * An entry added as an object. It is wrapped, so that an Integer added as an object is not
     * taken for an id.
     */
    private static final class Held
    {
        final Object mObject;

        Held(Object pObject)
        {
            mObject = pObject;
        }
    }

    /**
     * Makes an empty list.
     *
     * @param pFetcher fetches the object for an id
     */
    public FetchList(Fetcher pFetcher)
    {
        mFetcher = pFetcher;
    }

    /**
     * Makes a list of the objects with the given ids, in that order.
     *
     * @param pFetcher fetches the object for an id
     * @param pIds the ids; null for none
     */
    public FetchList(Fetcher pFetcher, int[] pIds)
    {
        this(pFetcher);
        if (pIds != null)
        {
            for (int i = 0; i < pIds.length; i++)
            {
                mEntries.add(Integer.valueOf(pIds[i]));
            }
        }
    }

    /**
     * Appends the object with the given id; it is fetched when it is read.
     *
     * @param pId the id
     */
    public void add(int pId)
    {
        mEntries.add(Integer.valueOf(pId));
        modCount++;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int pIndex)
    {
        Object entry = mEntries.get(pIndex);
        if (entry instanceof Held)
        {
            return (T) ((Held) entry).mObject;
        }
        return (T) mFetcher.get(((Integer) entry).intValue());
    }

    @Override
    public int size()
    {
        return mEntries.size();
    }

    @Override
    public void add(int pIndex, T pObject)
    {
        mEntries.add(pIndex, new Held(pObject));
        modCount++;
    }
}

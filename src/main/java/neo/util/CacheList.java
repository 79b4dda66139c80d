package neo.util;

import java.util.AbstractList;
import java.util.List;

import neo.util.cache.CacheManager;
import neo.util.cache.CacheObject;

/**
 * A <code>List</code> implementation that retrieves data from a cache.
 * Note! This class only supports CacheObjects with int identities.
 */
public class CacheList extends AbstractList
{

    /** Cached objects identities. */
    private int[] list = null;
    /** Number of identities stored in the list. */
    private int lastIndex = 0;
    /** Cache with objects. */
    private CacheManager cache = null;
    /** Capacity of the identity array. */
    private int size = 20;
    /** Cache type for the list. */
    private String cacheType = "";

    /** Create an empty <code>List</code>. Remember to set
     * the cache manager and the list before using it.
     */
    public CacheList()
    {
        // The initial capacity is 20 identities, and add() doubles it when the array is full.
        list = new int[size];
    }

    /**
     * Create an empty <code>List</code> using the type with cached objects.
     * Remember to set the list before using it.
     */
    public CacheList(CacheManager cache, String cacheType)
    {
        this();
        this.cache = cache;
        this.cacheType = cacheType;
    }

    /**
     * Create a <code>List</code> using the type with cached objects
     * and an array with objects that contain identities to cached objects.
     */
    public CacheList(CacheManager cache, String cacheType, CacheObject[] list)
    {
        this(cache, cacheType);
        if (list != null)
        {
            // The array is replaced only when the input is larger, so capacity never drops below
            // 20.
            if (list.length > size)
            {
                size = list.length;
                this.list = new int[size];
            }
            for (int i=0; i<list.length; i++)
            {
                // Only identities are stored, and a null element throws NullPointerException here.
                this.list[i] = list[i].getId();
            }
            lastIndex = list.length;
        }
    }

    /**
     * Create a <code>List</code> using the type with cached objects
     * and an array with identities to cached objects.
     */
    public CacheList(CacheManager cache, String cacheType, int[] list)
    {
        this(cache, cacheType);
        if (list != null)
        {
            if (list.length > size)
            {
                size = list.length;
                this.list = new int[size];
            }
            // The identities are copied, so later changes to the caller's array do not affect this
            // list.
            System.arraycopy(list,0, this.list,0, list.length);
            lastIndex = list.length;
        }
    }

    /**
     * Returns the number of elements in this list.
     */
    public int size()
    {
        return lastIndex;
    }

    /**
     * Returns the element at the specified position in this list.
     */
    public Object get(int i) throws IndexOutOfBoundsException
    {
        if (i >= lastIndex || i < 0)
        {
            throw new IndexOutOfBoundsException(i+" < 0 || "+i+" >= "+lastIndex);
        }
        // Every get goes to the cache, so the result depends on what the cache holds for that
        // identity at call time.
        return cache.getFromCache(cacheType, list[i]);
    }

    /**
     * Replaces the element at the specified position in this list with
     * the specified element.
     */
    public Object set(int i, Object o)
        throws IndexOutOfBoundsException, ClassCastException
    {
        if (i >= lastIndex || i < 0)
        {
            throw new IndexOutOfBoundsException(i+" < 0 || "+i+" >= "+lastIndex);
        }
        Object old = cache.getFromCache(cacheType, list[i]);
        // The old object is read from the cache before the identity is replaced. The new element
        // must be a CacheObject.
        this.list[i] = ((CacheObject)o).getId();
        return old;
    }

    /**
     * Inserts the specified element at the specified position in this list.
     */
    public void add(int i, Object o) throws IndexOutOfBoundsException, ClassCastException
    {
        // i may equal size(), which appends.
        if (i > lastIndex || i < 0)
        {
            throw new IndexOutOfBoundsException(i+" < 0 ||"+i+" > "+lastIndex);
        }
        // resize the list if it is full
        if (lastIndex == size)
        {
            // The capacity doubles, for example from 20 to 40 and then to 80.
            int[] newList = new int[size*2];
            System.arraycopy(list,0, newList,0, size);
            size = size * 2;
            list = newList;
        }
        // move the objects after the insert point one step up
        for (int j=lastIndex-1; j>=i; j--)
        {
            // Shifting starts from the end so that no identity is overwritten before it has moved.
            list[j+1] = list[j];
        }
        // Either an Integer identity or a CacheObject is accepted. Anything else throws
        // ClassCastException.
        if (o instanceof Integer)
        {
            this.list[i] = ((Integer)o).intValue();
        }
        else
        {
            this.list[i] = ((CacheObject)o).getId();
        }
        lastIndex++;
    }

    /**
     * Removes the object at the specified position in this list.
     */
    public Object remove(int i) throws IndexOutOfBoundsException
    {
        if (i >= lastIndex || i < 0)
        {
            throw new IndexOutOfBoundsException(i+" < 0 || "+i+" >= "+lastIndex);
        }
        // The removed object is read from the cache before its identity is shifted out.
        Object old = cache.getFromCache(cacheType, list[i]);
        // move the objects after the position up one step
        for (int j=i; j<lastIndex-1; j++)
        {
            list[j] = list[j+1];
        }
        lastIndex--;
        return old;
    }

    /**
     * Assuming this <code>List</code>'s <code>size()</code> method is
     * constant-time, this implementation should be faster than the default
     * implementation. This is because of less need for adjustments of
     * elements positions.
     */
    public void removeRange(int from, int to) throws IndexOutOfBoundsException
    {
        // Both indexes must lie in 0..size(). Their order does not matter, because
        // they are swapped below.
        if (from > lastIndex || from < 0)
        {
            throw new IndexOutOfBoundsException(from+" < 0 || "+from+" > "+lastIndex);
        }
        if (to > lastIndex || to < 0)
        {
            throw new IndexOutOfBoundsException(to+" < 0 || "+to+" > "+lastIndex);
        }
        // return if no elements are to be removed
        if (from == to)
        {
            return;
        }
        // make sure that from is less than to
        if (from > to)
        {
            int tmp = from;
            from = to;
            to = tmp;
        }
        // move the last objects down
        for(int j=0; j<lastIndex-to; j++)
        {
            // For example, with size 10, from 2 and to 5, positions 5..9 are copied into 2..6 and
            // the size becomes 7.
            list[from+j] = list[to+j];
        }
        lastIndex = lastIndex - (to - from);
    }

    /**
     * @return a view of the portion of this list between the specified
     *     <tt>fromIndex</tt>, inclusive, and <tt>toIndex</tt>, exclusive.  (If
     *     <tt>fromIndex</tt> and <tt>toIndex</tt> are equal, the returned list
     *     is empty.)
     */
    public List subList(int from, int to)
    {
        // The view reads and writes through to this list.
        return new SubList(this, from, to);
    }

    /**
     * Returns the index in this list of the first occurrence
     * of the specified element, or -1 if the List does not
     * contain this element.
     */
    public int indexOf(Object o)
    {
        // Matching is by identity only. Objects other than CacheObject or Integer, and null, give
        // -1.
        int id = -1;
        // get the identity of the object to compare
        if (o instanceof CacheObject)
        {
            id = ((CacheObject)o).getId();
        }
        else if (o instanceof Integer)
        {
            id = ((Integer)o).intValue();
        }
        else
        {
            return -1;
        }
        // loop through the list until the identity is found
        for (int i=0; i<lastIndex; i++)
        {
            if (list[i] == id)
            {
                return i;
            }
        }
        // it wasn't found
        return -1;
    }

    /**
     * Returns the index in this list of the last occurrence
     * of the specified element, or -1 if the List does not
     * contain this element.
     */
    public int lastIndexOf(Object o)
    {
        // Uses the same identity rules as indexOf, scanning from the end.
        int id = -1;
        // get the identity of the object to compare
        if (o instanceof CacheObject)
        {
            id = ((CacheObject)o).getId();
        }
        else if (o instanceof Integer)
        {
            id = ((Integer)o).intValue();
        }
        else
        {
            return -1;
        }
        // loop through the list backwards until the identity is found
        for (int i=lastIndex-1; i>=0; i--)
        {
            if (list[i] == id)
            {
                return i;
            }
        }
        // it wasn't found
        return -1;
    }

    /**
     * Whether the element at the specified position has the identity of o, by the rules of
     * indexOf.
     */
    boolean isAt(int i, Object o)
    {
        return o instanceof CacheObject ? list[i] == ((CacheObject)o).getId()
            : o instanceof Integer && list[i] == ((Integer)o).intValue();
    }

}

package neo.xredsys.api.util;

import java.lang.reflect.Array;
import java.security.AccessControlException;
import java.util.AbstractList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;

/**
 * A special List implementation that stores hash keys and loads the objects on access,
 * handling the problem of accessing non existing objects.
 * When iterating, objects are just dropped if they can't be retrieved.
 * <br>
 * Also has set and remove methods which return the removed object as loaded from its hash key.
 */

public class CacheList extends AbstractList
{
    /**
     * Only hash keys are stored, and slots at lastIndex and beyond are unused. size is the array
     * capacity, not the element count.
     */
    private IOHashKey[] list        = null;
    private int         lastIndex   = 0;
    private int         size        = 20;
    private ObjectLoader ol         = IOAPI.getAPI().getObjectLoader();

    // constructors
    public CacheList()
    {
        list        = new IOHashKey[size];
    }

    /**
     * Capacity starts at 20 and is raised to exactly the input length when larger. So 25 objects
     * fill an array of 25, and the next add doubles it to 50.
     */
    public CacheList(IOObject[] list)
    {
        this();

        if (list != null)
        {
            if (list.length>size)
            {
                size = list.length;
                this.list = new IOHashKey[size];
            }

            for (int i = 0; i<list.length; i++)
            {
                this.list[i] = list[i].getHashKey();
            }

            lastIndex = list.length;
        }
    }

    public CacheList(Collection list)
    {
        this();

        if (list != null)
        {
            Iterator it = list.iterator();

            if (list.size()>size)
            {
                size = list.size();
                this.list = new IOHashKey[size];
            }

            // lastIndex is taken from size(), so the collection must not change while it is
            // copied.
            for (int i = 0; it.hasNext(); i++)
            {
                IOObject object = (IOObject)it.next();

                this.list[i] = object.getHashKey();
            }

            lastIndex = list.size();
        }
    }

    public CacheList(IOHashKey[] list)
    {
        this();

        if (list != null)
        {
            if (list.length>size)
            {
                size = list.length;
                this.list = new IOHashKey[size];
            }

            System.arraycopy(list, 0, this.list, 0, list.length);

            lastIndex = list.length;
        }
    }


    // List implementation
    public int size()
    {
        return lastIndex;
    }

    /**
     * the gets always returns the IOObject object for the stored IOHashKey.
     * What goes in comes out. It's just convertion between object - hashkey.
     * @exception IndexOutOfBoundsException
     * @exception NoSuchObjectException if no object wit the hashkey exists
     */
    public Object get(int i)
            throws IndexOutOfBoundsException, NoSuchObjectException
    {
        // No object is kept; each call looks the stored key up again and may throw
        // NoSuchObjectException.
        if ((i>=lastIndex) || (i<0)) throw new IndexOutOfBoundsException(i + " < 0 || " + i + " >= " + lastIndex);

        Object o = null;

        o = ol.getObject(list[i]);

        return o;
    }

    /**
     * The set method takes in only IOObjects and converts them into IOHashKeys.
     * It may return IOObject, but this is from the hashkey convertion. It's not
     * the same object which came in.
     * If the old object doesn't exist it return null.
     * @exception IndexOutOfBoundsException
     * @exception ClassCastException if the object is not an IOObject
     */
    public Object set(int i, Object o)
            throws IndexOutOfBoundsException, ClassCastException
    {
        if ((i >= lastIndex) || (i < 0) )
                throw new IndexOutOfBoundsException(i + " < 0 || " + i + " >= " + lastIndex);

        Object old = null;

        // the old object may no longer exist
        try { old = ol.getObject(list[i]); }
        catch (NoSuchObjectException nsoE) {}

        // The cast happens after the old value is read but before the slot is written, so a
        // non-IOObject leaves the list unchanged.
        list[i] = ((IOObject)o).getHashKey();

        return old;
    }

    /**
     * The add method takes in only IOObjects and converts them into IOHashKeys.
     * @exception IndexOutOfBoundsException
     * @exception ClassCastException if the object is not an IOObject
     */
    public void add(int i, Object o)
         throws IndexOutOfBoundsException, ClassCastException
    {
        if ((i>lastIndex) || (i<0) )
                        throw new IndexOutOfBoundsException(i + " < 0 ||" + i + " > " + lastIndex);

        modCount++;

        // A full array doubles: 20 slots become 40, then 80.
        if (lastIndex == size)
        {
            // make new list
            IOHashKey[] newList = new IOHashKey[size*2];

            // copy
            System.arraycopy(list, 0, newList, 0, size);

            size *= 2;
            list = newList;
        }

        // insert
        for (int j = lastIndex-1; j>=i; j--)
        {
            list[j+1] = list[j];
        }

        list[i] = ((IOObject)o).getHashKey();
        lastIndex++;
    }

    /**
     * The remove method always returns the old IOObject deleted, or null if it didn't exist
     * @exception IndexOutOfBoundsException
     */
    public Object remove(int i)
         throws IndexOutOfBoundsException
    {
        if ((i >= lastIndex) || (i < 0) )
                throw new IndexOutOfBoundsException(i + " < 0 || " + i + " >= " + lastIndex);

        modCount++;

        // Lookup failures, including AccessControlException, only make the return value null; the
        // key is removed regardless.
        Object old = null;
        // the old object may no longer exist
        try { old = ol.getObject(list[i]); }

        // If we try to delete non existeing articles, get a NoSysObjEx
        catch (NoSuchObjectException nsoE) {}

        // catch when thread-domain is different
        catch (java.security.AccessControlException acEx) {}

        // delete
        for (int j = i; j<lastIndex-1; j++) list[j] = list[j+1];

        lastIndex--;

        return old;
    }

    /**
     * Removes the hash keys from <code>from</code> (inclusive) to <code>to</code> (exclusive)
     * by shifting the remaining keys down. The bounds are swapped if given in reverse order.
     * @exception IndexOutOfBoundsException
     */
    public void removeRange(int from, int to)
         throws IndexOutOfBoundsException
    {
        if ((from>lastIndex) || (from<0) )
                        throw new IndexOutOfBoundsException(from + " < 0 || " + from + " > " + lastIndex);

        if ((to>lastIndex) || (to<0) )
                        throw new IndexOutOfBoundsException(to + " < 0 || " + to + " > " + lastIndex);

        if (from==to) return;

        modCount++;

        // Reversed bounds are swapped, so removeRange(5, 2) equals removeRange(2, 5).
        if (from>to)
        {
            int tmp = to;
            to = from;
            from = tmp;
        }

        // delete
        for (int j = 0; j<lastIndex-to; j++) list[from+j] = list[to+j];

        // With 10 keys, removing 2 to 5 moves keys 5 to 9 down to positions 2 to 6 and leaves 7.
        lastIndex -= (to-from);

        return;
    }

    /**
     * Iterator to traverse the collection
     * This iterator removes objects as it traverses the list if they no longer exist
     * or an access exception occurs.
     */

    public java.util.Iterator iterator()
    {
        return new Iter();
    }

    private class Iter implements java.util.Iterator
    {
        private int current         = 0;
        private int last            = -1;
        private int expectedModCount= CacheList.this.modCount;

        public boolean hasNext()
        {
            // Compares against the live size, since next may shrink the list during iteration.
            return (current != lastIndex);
        }

        /**
         * @exception NoSuchElementException
         */
        public Object next()
        {
            // A key whose object is gone or not accessible is removed from the list itself, not
            // only skipped, and iteration moves on. If it was the last key, next returns null
            // instead of throwing.
            try
            {
                last = current;
                Object next = get(current++);

                checkForComodification();

                return next;
            }
            // catch when the article doesn't exist anymore
            catch (NoSuchObjectException nsoe)
            {
                // remove if it hasn't been done before.
                remove();
                if (hasNext()) return next();
            }
            // catch when thread-domain is different
            catch (java.security.AccessControlException acEx)
            {
                // remove if it hasn't been done before.
                remove();
                if (hasNext()) return next();
            }
            catch (IndexOutOfBoundsException e)
            {
                checkForComodification();

                throw new NoSuchElementException();
            }

            return null;
        }

        public void remove()
        {
            if (last == -1)
            {
                throw new IllegalStateException();
            }

            try
            {
                checkForComodification();

                CacheList.this.remove(last);

                // last is always below current after next, so the cursor steps back to the element
                // that slid into the removed slot.
                if (last < current)
                {
                    current--;
                }

                last = -1;
                // The iterator's own removals are accepted; only changes made outside it raise
                // ConcurrentModificationException.
                expectedModCount = CacheList.this.modCount;
            }
            catch (IndexOutOfBoundsException e)
            {
                throw new ConcurrentModificationException();
            }
        }

        final void checkForComodification()
        {
            if (CacheList.this.modCount != expectedModCount)
            {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Copying may drop objects that no longer exist; if the size changed,
     * the copy is retried with a fresh array of the new size.
     */
    public Object[] toArray(Object[] a)
    {
        int size = size();
        // Iterating can remove keys whose objects are gone. With 5 keys and one missing, size
        // drops to 4 and a second copy is made into a new array of length 4, so the caller's array
        // is not used for the result.
        Object[] returnValue = super.toArray(a);

        return
            size == size() ? returnValue :
                             toArray(
                                 (Object[])Array.newInstance(
                                     a.getClass().getComponentType(),
                                     size())
                             );
    }
}

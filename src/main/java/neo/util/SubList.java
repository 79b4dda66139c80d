package neo.util;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * SubList for <tt>CacheList</tt>. Don't instantiate this class directly.
 * Use the <tt>subList()</tt> method of CacheList instead.
 */
class SubList extends CacheList
{

    private CacheList mList = null;
    private int offset = 0;
    private int size = 0;

    /**
     * pFrom is inclusive and pTo exclusive. For example, 2 to 5 gives size 3 and maps view indexes
     * 0..2 to backing indexes 2..4.
     */
    SubList(CacheList pList, int pFrom, int pTo)
    {
        if (pFrom < 0)
        {
            throw new IndexOutOfBoundsException("fromIndex = "+pFrom);
        }
        if (pTo > pList.size())
        {
            throw new IndexOutOfBoundsException(pTo +" > "+pList.size());
        }
        if (pFrom > pTo)
        {
            throw new IllegalArgumentException("fromIndex(" +pFrom +
                                               ") > toIndex(" + pTo+ ")");
        }
        // Only offset and size are kept. Changes made directly to the backing list do not update
        // this view's size.
        this.offset = pFrom;
        this.size = pTo - pFrom;
        mList = pList;
    }

    /**
     * Returns the number of elements in this list.
     */
    public int size()
    {
        return size;
    }

    /**
     * Returns the element at the specified position in this list.
     */
    public Object get(int i) throws IndexOutOfBoundsException
    {
        if (i >= size || i < 0)
        {
            throw new IndexOutOfBoundsException(i + " < 0 || " + i + " >= " + size);
        }
        return mList.get(i+offset);
    }

    /**
     * Replaces the element at the specified position in this list with the
     * specified element.
     */
    public Object set(int i, Object o)
            throws IndexOutOfBoundsException, ClassCastException
    {
        if (i >= size || i < 0)
        {
            throw new IndexOutOfBoundsException(i + " < 0 || " + i + " >= " + size);
        }
        return mList.set(i+offset, o);
    }

    /**
     * Inserts the specified element at the specified position in this list.
     */
    public void add(int i, Object o)
            throws IndexOutOfBoundsException, ClassCastException
    {
        if (i > size || i < 0)
        {
            throw new IndexOutOfBoundsException(i + " < 0 ||" + i + " > " + size);
        }
        // The backing list shifts its later elements up, and this view grows by one.
        mList.add(i+offset, o);
        size++;
    }

    /**
     * Removes the object at the specified position in this list.
     */
    public Object remove(int i) throws IndexOutOfBoundsException
    {
        if (i >= size || i < 0)
        {
            throw new IndexOutOfBoundsException(i + " < 0 || " + i + " >= " + size);
        }
        size--;
        return mList.remove(i+offset);
    }

    /**
     * Assuming this <code>List</code>'s <code>size()</code> method is
     * constant-time, this implementation should be faster than the default
     * implementation. This is because of less need for adjustments of
     * elements positions.
     */
    public void removeRange(int from, int to) throws IndexOutOfBoundsException
    {
        if (from > size || from < 0)
        {
            throw new IndexOutOfBoundsException(from + " < 0 || " + from + " > " + size);
        }
        if (to > size || to < 0)
        {
            throw new IndexOutOfBoundsException(to + " < 0 || " + to + " > " + size);
        }
        // return if no elements are to be removed
        if (from == to)
        {
            return;
        }
        // Indexes are translated by offset, and both must be at most this view's size.
        mList.removeRange(from+offset, to+offset);
        size -= to-from;
    }

    /**
     * Returns the index in this list of the first occurrence
     * of the specified element, or -1 if the List does not
     * contain this element.
     */
    public int indexOf(Object o)
    {
        // Only elements inside this view are searched, by identity, from the first to the last.
        for (int index = 0; index < size; index++)
        {
            if (isAt(index, o))
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the index in this list of the last occurrence
     * of the specified element, or -1 if the List does not
     * contain this element.
     */
    public int lastIndexOf(Object o)
    {
        // Only elements inside this view are searched, by identity, from the last to the first.
        for (int index = size - 1; index >= 0; index--)
        {
            if (isAt(index, o))
            {
                return index;
            }
        }
        return -1;
    }

    boolean isAt(int i, Object o)
    {
        return mList.isAt(i+offset, o);
    }

        public Iterator iterator()
        {
            return listIterator();
        }

    public ListIterator listIterator(int index)
    {
			// index may equal size, which places the iterator after the last element.
			if (index < 0 || index > size)
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);

			return new ListIterator()
			{
				// Wraps a backing-list iterator started at the translated position. The indexes it
				// reports are shifted back by offset.
				private ListIterator i =
						mList.listIterator(index+offset);

				public boolean hasNext()
				{
					// Stops at the end of the view, even though the backing iterator could go
					// further.
					return nextIndex() < size;
				}

				public Object next()
				{
					if (hasNext())
						return i.next();
					else
						throw new NoSuchElementException();
				}

				public boolean hasPrevious()
				{
					return previousIndex() >= 0;
				}

				public Object previous()
				{
					if (hasPrevious())
						return i.previous();
					else
						throw new NoSuchElementException();
				}

				public int nextIndex()
				{
					return i.nextIndex() - offset;
				}

				public int previousIndex()
				{
					return i.previousIndex() - offset;
				}

				public void remove()
				{
					i.remove();
					// Keeps this view's size in step with removals made through the iterator.
					size--;
				}

				public void set(Object o)
				{
					i.set(o);
				}

				public void add(Object o)
				{
					i.add(o);
					size++;
					modCount++;
				}
			};
		}
}

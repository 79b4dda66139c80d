/*
 * Reads and queries pass straight to the wrapped list. Positional writes and sub-lists always
 * throw UnsupportedOperationException. Every other mutator either inserts at the comparator
 * position or re-sorts and removes duplicates. A set of hash codes of the held non-null elements
 * is kept by the constructor, add, addAll, the removal methods and the iterators. It lets add skip
 * the search for an equal element whenever the new element's hash is absent, and removals drop a
 * hash only when no remaining element still has it.
 */
package neo.xredsys.content.article;

import gnu.trove.TIntHashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * This class ensures that objects added to the list are in sort order and unique. In-order by
 * use of {@link Collections#sort(java.util.List, java.util.Comparator)} and uniqueness
 * by replacing an equal element on insertion, with a set of element hash codes to skip the search.
 *
 */
@SuppressWarnings({"unchecked"})
class SortedUniqueListDecorator implements List, ListDecorator {
    // The caller's own list, sorted and deduplicated in place; changes made to it directly skip
    // the ordering and the hash bookkeeping.
    private final List mList;
    private final Comparator mComparator;
    // used during insertion to test uniqueness
    private final TIntHashSet mInList = new TIntHashSet();

    public SortedUniqueListDecorator(List pList, Comparator pComparator) {
        if (pList == null) {
            throw new IllegalArgumentException("list == null");
        }
        if (pComparator == null) {
            throw new IllegalArgumentException("comparator == null");
        }
        mList = pList;
        mComparator = pComparator;
        // ensure sort order and uniqueness
        if (pList.size() > 0) {
            Collections.sort(mList, mComparator);
            Iterator it = mList.iterator();
            Set set = new HashSet();
            while (it.hasNext()) {
                Object o = it.next();
                // A HashSet catches equal elements anywhere in the list, not only neighbours, and
                // the first of each equal group in sorted order is kept; for example [3, 1, 3]
                // sorts to [1, 3, 3] and ends as [1, 3].
                if (!set.add(o)) {
                    it.remove();
                } else if (o != null) {
                    mInList.add(o.hashCode());
                }
            }
        }
    }

    // Returns the backing list itself, so edits through it bypass sorting, deduplication and the
    // hash set.
    public List getUndecoratedList() {
        return mList;
    }

    public final int hashCode() {
        return mList.hashCode();
    }

    // Delegates to the backing list, so the decorator equals any List holding the same elements in
    // the same order.
    public final boolean equals(Object pObject) {
        return mList.equals(pObject);
    }

    public final int indexOf(Object pObject) {
        return mList.indexOf(pObject);
    }

    public final int lastIndexOf(Object pObject) {
        return mList.lastIndexOf(pObject);
    }

    // Position is always chosen by the comparator, so an explicit index is refused.
    public final void add(int pIndex, Object pObject) {
        throw new UnsupportedOperationException("Can't add object in position. This is a sorted list.");
    }

    // One pass both removes an element equal to pObject and counts in i the elements ordered
    // before it, stopping once both are done. Example with natural order: [1, 3, 5] plus 4
    // compares greater than 1 and 3 (i = 2), then 4 against 5 gives <= 0, and 4 is inserted at
    // index 2, giving [1, 3, 4, 5].
    public final boolean add(Object pObject) {
        // replace existing element (if any) and ensure sort order
        boolean added = false;
        // Starting removed as true when the hash is absent skips the equality search, since equal
        // objects share a hash code; a null pObject is always searched for.
        boolean removed = pObject != null && !mInList.contains(pObject.hashCode());
        Iterator it = mList.iterator();
        int i = 0;
        while (it.hasNext()) {
            Object o = it.next();
            // An equal element, or null matching null, is removed rather than counted, so the new
            // object replaces it and i is not advanced for it.
            if (!removed && (o != null && o.equals(pObject) || o == null && pObject == null)) {
                it.remove();
                removed = true;
            } else {
                if (!added && mComparator.compare(pObject, o) <= 0) {
                    added = true;
                }
                if (removed && added) {
                    break;
                } else if (!added) {
                    i++;
                }
            }
        }
        if (added) {
            mList.add(i, pObject);
        }
        // No element sorts at or after pObject, so it is appended, and the result comes from the
        // backing list's add.
        if (!added) {
            added = mList.add(pObject);
        }
        if (pObject != null) {
            mInList.add(pObject.hashCode());
        }
        return added;
    }

    public final boolean addAll(int pIndex, Collection pCollection) {
        throw new UnsupportedOperationException("Can't add object in position. This is a sorted list.");
    }

    // Appends everything, re-sorts, then drops later duplicates as the constructor does, so the
    // first of each equal group in sorted order stays. Hashes are recorded even for dropped
    // duplicates, which share a kept element's hash. Always returns true, even for an empty
    // collection.
    public final boolean addAll(Collection pCollection) {
        mList.addAll(pCollection);
        Collections.sort(mList, mComparator);
        Iterator it = mList.iterator();
        Set set = new HashSet();
        while (it.hasNext()) {
            Object o = it.next();
            if (!set.add(o)) {
                it.remove();
            }
            if (o != null) {
                mInList.add(o.hashCode());
            }
        }
        return true;
    }

    public final boolean contains(Object pObject) {
        return mList.contains(pObject);
    }

    public final Object get(int pIndex) {
        return mList.get(pIndex);
    }

    public final int size() {
        return mList.size();
    }

    public final Object[] toArray() {
        return mList.toArray();
    }

    public final Object[] toArray(Object[] pArray) {
        return mList.toArray(pArray);
    }

    // Distinct objects may share a hash code, so the hash is dropped only if no remaining element
    // has it; this scans the whole list each call and must run after the element has left the
    // list.
    private void maybeRemoveHash(Object pRemoved) {
        if (pRemoved != null) {
            // see if we have removed one of the elements already hashed
            boolean removeFromList = true;
            int removedHashCode = pRemoved.hashCode();
            for (int i = 0; i < mList.size(); i++) {
                Object object = mList.get(i);
                if (object != null && object.hashCode() == removedHashCode) {
                    removeFromList = false;
                    break;
                }
            }
            if (removeFromList) {
                mInList.remove(removedHashCode);
            }
        }
    }

    public final Object remove(int pIndex) {
        Object removed = mList.remove(pIndex);
        maybeRemoveHash(removed);
        return removed;
    }

    // The hash is only considered when the list really removed an equal element.
    public final boolean remove(Object pObject) {
        boolean removed = mList.remove(pObject);
        if (removed) {
            maybeRemoveHash(pObject);
        }
        return removed;
    }

    public final void clear() {
        mInList.clear();
        mList.clear();
    }

    public final boolean isEmpty() {
        return mList.isEmpty();
    }

    // Wrapped so that removal through the iterator also updates the hash set.
    public final Iterator iterator() {
        return new WrapIterator(mList.iterator());
    }

    public final Object set(int pIndex, Object pObject) {
        throw new UnsupportedOperationException("Can't set object in position. This is a sorted list.");
    }

    public final boolean containsAll(Collection pCollection) {
        return mList.containsAll(pCollection);
    }

    // Each element of pCollection is checked against what is left, so hashes still held by
    // survivors stay.
    public final boolean removeAll(Collection pCollection) {
        boolean modified = mList.removeAll(pCollection);
        if (modified) {
            removeFromInListSet(pCollection);
        }
        return modified;
    }

    // Rebuilds the hash set from the survivors rather than working out which elements went.
    public final boolean retainAll(Collection pCollection) {
        boolean modified = mList.retainAll(pCollection);
        if (modified) {
            mInList.clear();
            addToInListSet(mList);
        }
        return modified;
    }

    private void removeFromInListSet(Collection pCollection) {
        Iterator it = pCollection.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            maybeRemoveHash(element);
        }
    }

    private void addToInListSet(Collection pCollection) {
        Iterator it = pCollection.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null) {
                mInList.add(o.hashCode());
            }
        }
    }

    // Views are not supported; this always throws.
    public final List subList(int pFromIndex, int pToIndex) {
        throw new UnsupportedOperationException("subList not implemented");
    }

    public final ListIterator listIterator() {
        return new WrapListIterator(mList.listIterator());
    }

    public final ListIterator listIterator(int pStartIndex) {
        return new WrapListIterator(mList.listIterator(pStartIndex));
    }

    public String toString() {
        return mList.toString();
    }

    private class WrapListIterator extends WrapIterator implements ListIterator {
        private final ListIterator mIterator;

        public WrapListIterator(ListIterator pIterator) {
            super(pIterator);
            mIterator = pIterator;
        }

        public boolean hasPrevious() {
            return mIterator.hasPrevious();
        }

        public Object previous() {
            mCurrent = mIterator.previous();
            return mCurrent;
        }

        public int nextIndex() {
            return mIterator.nextIndex();
        }

        public int previousIndex() {
            return mIterator.previousIndex();
        }

        /**
         * Goes through the decorator's positional set, which always throws
         * UnsupportedOperationException.
         */
        public void set(Object pObject) {
            SortedUniqueListDecorator.this.set(nextIndex() - 1, pObject);
        }

        /**
         * Goes through the decorator's positional add, which always throws
         * UnsupportedOperationException.
         */
        public void add(Object pObject) {
            SortedUniqueListDecorator.this.add(nextIndex(), pObject);
        }
    }

    private class WrapIterator implements Iterator {
        private final Iterator mIterator;
        /**
         * Last element returned by next or previous; reset to null after remove, so a second
         * remove without a new next throws.
         */
        protected Object mCurrent;

        public WrapIterator(Iterator pIterator) {
            mIterator = pIterator;
        }

        public boolean hasNext() {
            return mIterator.hasNext();
        }

        public Object next() {
            mCurrent = mIterator.next();
            return mCurrent;
        }

        public void remove() {
            if (mCurrent == null) {
                throw new IllegalStateException("No current element");
            } else {
                mIterator.remove();
                // Runs after the backing removal so the scan in maybeRemoveHash no longer sees
                // this element.
                SortedUniqueListDecorator.this.maybeRemoveHash(mCurrent);
                mCurrent = null;
            }
        }
    }
}

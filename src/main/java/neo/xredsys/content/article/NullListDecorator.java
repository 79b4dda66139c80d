/*
 * Wraps a List and forwards every List call to it unchanged, adding no ordering or uniqueness of
 * its own. ListManager.getArticles uses it when a query needs no sorting: an expression or field
 * is set, or the order is "none". Such lists never enter the cache, because caching there requires
 * sorting. The wrapper and getUndecoratedList share one backing list: whatever is added, removed
 * or set through the decorator is seen by the caller of getUndecoratedList, which ListManager
 * trims to the query's maximum.
 */
package neo.xredsys.content.article;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class NullListDecorator implements List, ListDecorator {

    /**
     * The backing list; the constructor accepts null without a check, and every later call then
     * throws NullPointerException.
     */
    List mDecoratedList = null;

    public NullListDecorator(List pDecoratedList) {
        mDecoratedList = pDecoratedList;
    }
    
    /* (non-Javadoc)
     * @see neo.xredsys.content.article.ListDecorator#getUndecoratedList()
     */
    public List getUndecoratedList() {
        // Returns the backing list itself rather than a copy, so the caller must not assume it is
        // detached from this decorator.
        return mDecoratedList;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public final int hashCode() {
        // Hash code and equality are the backing list's own, so a decorator behaves like the
        // wrapped list wherever it is used as a key or compared.
        return mDecoratedList.hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(Object pObject) {
        return mDecoratedList.equals(pObject);
    }

    /* (non-Javadoc)
     * @see java.util.List#indexOf(java.lang.Object)
     */
    public final int indexOf(Object pObject) {
        return mDecoratedList.indexOf(pObject);
    }

    /* (non-Javadoc)
     * @see java.util.List#lastIndexOf(java.lang.Object)
     */
    public final int lastIndexOf(Object pObject) {
        return mDecoratedList.lastIndexOf(pObject);
    }

    /* (non-Javadoc)
     * @see java.util.List#add(int, java.lang.Object)
     */
    public final void add(int pIndex, Object pObject) {
        // Inserts at the given index of the backing list; index range rules are the backing
        // list's, so an index past its size fails there.
        mDecoratedList.add(pIndex, pObject);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#add(java.lang.Object)
     */
    public final boolean add(Object pObject) {
        return mDecoratedList.add(pObject);
    }

    /* (non-Javadoc)
     * @see java.util.List#addAll(int, java.util.Collection)
     */
    public final boolean addAll(int pIndex, Collection pCollection) {
        return mDecoratedList.addAll(pIndex, pCollection);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#addAll(java.util.Collection)
     */
    public final boolean addAll(Collection pCollection) {
        return mDecoratedList.addAll(pCollection);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#contains(java.lang.Object)
     */
    public final boolean contains(Object pObject) {
        return mDecoratedList.contains(pObject);
    }

    /* (non-Javadoc)
     * @see java.util.List#get(int)
     */
    public final Object get(int pIndex) {
        return mDecoratedList.get(pIndex);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#size()
     */
    public final int size() {
        return mDecoratedList.size();
    }

    /* (non-Javadoc)
     * @see java.util.Collection#toArray()
     */
    public final Object[] toArray() {
        return mDecoratedList.toArray();
    }

    /* (non-Javadoc)
     * @see java.util.Collection#toArray(java.lang.Object[])
     */
    public final Object[] toArray(Object[] pArray) {
        return mDecoratedList.toArray(pArray);
    }

    /* (non-Javadoc)
     * @see java.util.List#remove(int)
     */
    public final Object remove(int pIndex) {
        // Removal by index returns the removed element; the overload below removes by equality and
        // reports whether anything matched.
        return mDecoratedList.remove(pIndex);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#remove(java.lang.Object)
     */
    public final boolean remove(Object pObject) {
        return mDecoratedList.remove(pObject);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#clear()
     */
    public final void clear() {
        mDecoratedList.clear();
    }

    /* (non-Javadoc)
     * @see java.util.Collection#isEmpty()
     */
    public final boolean isEmpty() {
        return mDecoratedList.isEmpty();
    }

    /* (non-Javadoc)
     * @see java.util.Collection#iterator()
     */
    public final Iterator iterator() {
        // Iterators and list iterators come straight from the backing list, so removal through
        // them changes the same shared list.
        return mDecoratedList.iterator();
    }

    /* (non-Javadoc)
     * @see java.util.List#set(int, java.lang.Object)
     */
    public final Object set(int pIndex, Object pObject) {
        return mDecoratedList.set(pIndex, pObject);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#containsAll(java.util.Collection)
     */
    public final boolean containsAll(Collection pCollection) {
        return mDecoratedList.containsAll(pCollection);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    public final boolean removeAll(Collection pCollection) {
        return mDecoratedList.removeAll(pCollection);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    public final boolean retainAll(Collection pCollection) {
        return mDecoratedList.retainAll(pCollection);
    }

    /* (non-Javadoc)
     * @see java.util.List#subList(int, int)
     */
    public final List subList(int pFromIndex, int pToIndex) {
        // The returned view belongs to the backing list, so structural changes made directly on
        // the decorator afterwards follow that list's sublist rules.
        return mDecoratedList.subList(pFromIndex, pToIndex);
    }

    /* (non-Javadoc)
     * @see java.util.List#listIterator()
     */
    public final ListIterator listIterator() {
        return mDecoratedList.listIterator();
    }

    /* (non-Javadoc)
     * @see java.util.List#listIterator(int)
     */
    public final ListIterator listIterator(int pIndex) {
        return mDecoratedList.listIterator(pIndex);
    }

}

package neo.util.basket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Holds distinct non-null objects. The default content is a HashSet, so order is not kept;
 * subclasses pick another collection by overriding createContent.
 */
public class Basket {

    protected Collection content;

    protected String name;

    protected static Category logger = Category.getInstance(Basket.class);

    public Basket() {
        // Called from the constructors, so an override runs before subclass fields get their
        // initializers. Overrides must set content and not rely on those fields.
        createContent();
    }

    /**
     * Creates the content colletion.
     */
    protected void createContent() {
        content = new HashSet();
    }

    public Basket(String name) {
        setName(name);
        createContent();
    }

    /**
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return basket name
     */
    public String getName() {
        return name;
    }

    /**
     * Empty the basket
     */
    public void clear() {
        if (logger.isDebugEnabled()) {
            logger.debug("Clears the basket");
        }
        content.clear();
    }

    /**
     * @param o
     * @return True if the object is in the basket.
     */
    public boolean contains(Object o) {
        return content.contains(o);
    }

    /**
     * @return Iterator the content iterator
     */
    public Iterator iterate() {
        return content.iterator();
    }

    /**
     * @return the size of content
     */
    public int size() {
        return content.size();
    }

    public int getSize() {
        return size();
    }

    /**
     * @return Iterator filtered with the supplied filter.
     */
    public Iterator iterate(BasketFilter filter) {
        return new FilterIterator(filter, content);
    }

    /**
     * @return Iterator sorted with the supplied comparator.
     */
    public Iterator iterate(Comparator comparator) {
        // Sorts a copy, so changes to the basket during iteration do not affect the returned
        // iterator.
        ArrayList coll = new ArrayList(content);
        Collections.sort(coll, comparator);
        return coll.iterator();
    }

    /**
     * @return Iterator sorted with the supplied comparator and filtered with
     *         the supplied filter.
     */
    public Iterator iterate(BasketFilter filter, Comparator comparator) {
        // Sorting comes before filtering, so the accepted elements come out in comparator order.
        ArrayList coll = new ArrayList(content);
        Collections.sort(coll, comparator);

        return new FilterIterator(filter, coll);
    }

    /**
     * Adds a basket to this basket.
     *
     * @param b
     *            The basket to add.
     */
    public void addBasket(Basket b) {
        // With set content, elements already in this basket are not added twice.
        content.addAll(b.content);
    }

    /**
     * Returns the content in this basket stored in a list.
     *
     * @return ArrayList with the content of this basket.
     */
    public List asList() {
        return new ArrayList(content);
    }

    /**
     * Returns the filtered content in this basket stored in a list.
     *
     * @param filter
     *            Filters object to insert or not insert in this basket.
     *
     * @return ArrayList with the fitleredcontent of this basket.
     */
    public List asList(BasketFilter filter) {
        // Filters a copy; the basket itself is left unchanged.
        List list = asList();
        for (Iterator i = list.iterator(); i.hasNext();) {
            Object o = i.next();
            if (!filter.acceptObject(o)) {
                i.remove();
            }
        }
        return list;
    }

    /**
     * Adds an object to this basket. Null elements are not allowed.
     */
    public void add(Object o) {
        // Null is refused because FilterIterator uses null to mark the end of iteration.
        if (o == null) {
            throw new NullPointerException("Can't add null element to basket");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Adds an object to the basket " + o);
        }
        content.add(o);
    }

    /**
     * Removes an object from this basket. If no such object exists nothing
     * happens.
     */
    public void remove(Object o) {
        if (o == null) {
            throw new NullPointerException("Can't remove null element from basket");
        }
        content.remove(o);
    }

    /**
     * Creates a basket containing elements filtered by the <code>filter</code>
     * filter.
     *
     * @param filter
     *            A filter for what to include in the new basket. Should not be
     *            <code>null</code>.
     * @return A basket containing elements filtered by the <code>filter</code>
     *         filter
     */
    public Basket createBasket(BasketFilter filter) {
        // Always builds a plain, unnamed, set-backed Basket, even when called on a subclass.
        Basket tmp = new Basket();
        for (Iterator i = iterate(filter); i.hasNext();) {
            tmp.add(i.next());
        }
        return tmp;
    }

    /**
     * Iterator returning only the elements accepted by the filter.
     */
    class FilterIterator implements Iterator {

        /**
         * Walks the collection lazily, holding one accepted element ahead.
         */
        BasketFilter filter;

        Object next;

        Iterator iterator;

        public FilterIterator(BasketFilter filter, Collection c) {
            this.filter = filter;
            iterator = c.iterator();
            // Looks ahead at once, so the filter runs on construction and again on every next().
            next = findNext();
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
            // Correct only because null elements are never stored.
            return next != null;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#next()
         */
        public Object next() {
            Object tmp = next;
            next = findNext();
            return tmp;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#remove()
         */
        public void remove() {
            throw new UnsupportedOperationException("Method not implemented yet");
        }

        /**
         * Rejected elements are consumed and skipped for good. Returns null when the source is
         * exhausted.
         */
        private Object findNext() {
            while (iterator.hasNext()) {
                Object o = iterator.next();
                if (filter.acceptObject(o)) {
                    return o;
                }
            }
            return null;
        }
    }
}

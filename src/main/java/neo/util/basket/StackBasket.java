package neo.util.basket;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the most recently added object first, dropping the oldest once maxSize is reached.
 */
public class StackBasket extends Basket {

    private List list;

    private int maxSize = Integer.MAX_VALUE;

    public StackBasket() {
        super();
    }

    protected void createContent() {
        // The list aliases content, so inherited Basket methods see the same elements.
        content = new ArrayList();
        list = (List)content;
    }

    /**
     * @param name
     */
    public StackBasket(String name) {
        super(name);
    }

    public void add(Object o) {
        if (o == null) { throw new NullPointerException(
            "Can't add null element to basket"); }
        // Re-adding an object moves it to the front instead of duplicating it.
        if (list.contains(o)) {
            list.remove(o);
        }
        // Evicts the last (oldest) element. With maxSize 3 and [c, b, a], adding d gives [d, c,
        // b].
        if (list.size() >= maxSize) {
            list.remove(list.size() - 1);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Adds an object to the basket " + o);
        }

        list.add(0, o);
    }

    /**
     * Adds a basket as the first items in this basket.
     * 
     * @param b
     *            The basket to add.
     */
    public void addBasket(Basket b) {
        // Inserts b's elements at the front in b's order, applying the same duplicate and maxSize
        // checks as add.
        List items = new ArrayList(b.content);
        for (int i = items.size() - 1; i >= 0; i--) {
            add(items.get(i));
        }
    }

    /**
     * @return Returns the maxSize.
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * @param max
     *            The maxSize to set.
     */
    public void setMaxSize(int max) {
        this.maxSize = max;
    }

}

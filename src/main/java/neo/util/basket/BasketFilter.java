package neo.util.basket;

/**
 * Decides which objects pass filtered iteration, asList(filter) and createBasket.
 */
public interface BasketFilter {
    /**
     * Checks if this object is acceptable.
     * 
     * @param o
     *            a basket object.
     * 
     * @return true if object should be let in.
     */
    boolean acceptObject(Object o);
}

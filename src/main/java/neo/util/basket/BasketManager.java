/*
 * Registry of baskets by name: a basket whose name is taken replaces the earlier one, and an
 * unknown name returns null.
 */
package neo.util.basket;

import java.util.Collection;
import java.util.HashMap;

public class BasketManager {

    private HashMap baskets = new HashMap();

    public BasketManager() {
        super();
    }

    public void addBasket(Basket b) {
        baskets.put(b.getName(), b);
    }

    public Basket getBasket(String name) {
        return (Basket)baskets.get(name);

    }

    public Collection getBasketNames() {
        return baskets.keySet();
    }
}

/*
 * Basket filter accepting only objects that implement UserGroup; null is rejected.
 */
package neo.xredsys.api;

import neo.util.basket.BasketFilter;

public class UserGroupBasketFilter implements BasketFilter
{
	public boolean acceptObject(Object pObject)
	{
		if (pObject instanceof UserGroup)
			return true;
		else
			return false;
	}
}

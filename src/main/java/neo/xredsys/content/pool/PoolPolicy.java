package neo.xredsys.content.pool;

import java.util.Collection;

import neo.xredsys.api.Pool;
import neo.xredsys.content.layout.GridLayout;

/**
 * Objects of this class are used to crop pools. They don't actually
 * remove anything, but they can be used to find the articles that
 * should be removed from a pool.
 *
 * */


public interface PoolPolicy {

    /**
     * This is the method used to find articles that should be re
     * moved from the pool. It does actually NOT remove anything, but
     * returns the references that should be removed by the caller.
     *
     *@param pLimit  The ideal pool size. It's not garanteed that the collection returned has this size.
     *@param pPool   The pool that should be cropped.
     *@param pLayout The (possibly null) layout of the page this pool is placed on.
     *@return a Collection of all references that should be removed from the pool.
     *@see neo.xredsys.api.IORelation
     *@see neo.xredsys.api.Pool
     *@see neo.xredsys.content.layout.GridLayout
     * */

    Collection cropPool(int pLimit, Pool pPool, GridLayout pLayout);
}

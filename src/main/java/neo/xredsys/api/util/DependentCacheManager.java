/*
 * Creates a new, empty DependentCache for each string key it is asked to load.
 */
package neo.xredsys.api.util;

import com.drasatia.services.SelfPopulatingCacheManager;

public class DependentCacheManager extends SelfPopulatingCacheManager<String, DependentCache> {

    protected DependentCache load(String pKey) throws Exception {
        // The key is unused, so each call returns a fresh uninitialized item with no dependencies.
        return new DependentCache();
    }
}

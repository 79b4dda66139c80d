/*
 * Caches media category names mapped to their extension strings. setMediaCategoryExtentions fills
 * the cache and the two lookup methods read it; they throw NoSuchObjectException when a name is
 * absent or no categories exist. The cache is static and shared by all instances, and each
 * construction replaces it with an empty map. getInstance returns the object registered on the
 * global bus under a fixed path.
 */
package neo.xredsys.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import neo.nursery.GlobalBus;

/**
 * Singleton used to fetch mediacategories from the server.
 * 
 * The media categories and their extensions are cached here.
 */
public class MediaCategoriesImpl implements MediaCategories {

    public static MediaCategories mediaCategories = null;

    //Used to cache all media categories
    private static Map categories = null;

    public MediaCategoriesImpl() {
        //Init cache.
        categories = new HashMap();
    }

    public static MediaCategories getInstance() {
        if (mediaCategories == null) {
            synchronized (MediaCategoriesImpl.class) {
                if (mediaCategories == null) {
                    // The second null check inside the lock means that only the first of several
                    // racing callers does the bus lookup.
                    mediaCategories =
                        (MediaCategories) GlobalBus.lookupSafe("/io/api/MediaCategories");
                }
            }
        }
        return mediaCategories;
    }

    public String getMediaCategoryExtentions(String cagetory)
        throws NoSuchObjectException {
        if (!categories.containsKey(cagetory)) {
            throw new NoSuchObjectException(
                "Error when trying to get extentions for mediacategory. Category: "
                    + cagetory
                    + " does not exist.");
        } else {
            return (String) categories.get(cagetory);
        }
    }

    public void setMediaCategoryExtentions(String category, String ext) {
        categories.put(category, ext);
    }

    public Set getMediaCategories() throws NoSuchObjectException {
        if (categories.keySet() == null || categories.keySet().size() == 0) {
            throw new NoSuchObjectException(
                "Error when trying to get mediacategory. No categories are defined.");
        } else {
            // Returns the live key view of the shared map, so later additions show up in it.
            return categories.keySet();
        }
    }

}

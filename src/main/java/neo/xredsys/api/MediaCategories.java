package neo.xredsys.api;

import java.util.Set;

/**
 * Returns the list of all valid media categories.
 */
public interface MediaCategories {

    /**
     * Unknown categories raise NoSuchObjectException rather than returning null.
     */
    public String getMediaCategoryExtentions(String cagetory)
        throws NoSuchObjectException;

    public Set getMediaCategories() throws NoSuchObjectException;

}

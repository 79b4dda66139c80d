/*
 * Maps article attributes to the ArticleAttributes table, pairing the key and value properties
 * with the aKey and value columns. The mapping is keyed by attributeIDBD, and the search fossil
 * marks value as its searchable property.
 */
package neo.xredsys.persistent;

import neo.dynamo.SearchFossil;
import neo.xredsys.ArticleAttributes;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentArticleAttributes extends ArticleAttributes implements FossilFactory {

    int attributeID;

    @Override
    public Fossil createFossil() {
        SearchFossil retval = new SearchFossil();

        retval.addColumnProperty(new ColumnProperty(getClass(),
                "attributeIDBD", "ArticleAttributes", "attributeID", true));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "contentIDBD", "ArticleAttributes", "contentID"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "key", "ArticleAttributes", "aKey"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "value", "ArticleAttributes", "value"));

        // attributeIDBD serves both as the only key and as the key property of the search fossil.
        retval.addKey("attributeIDBD");
        retval.setKeyProperty("attributeIDBD");

        retval.addSearchProperty("value");
        return retval;
    }

}

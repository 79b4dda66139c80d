/*
 * Maps article URIs to the ArticleURI table, per publication, including which URI is the default.
 */
package neo.xredsys.persistent;

import neo.xredsys.ArticleURI;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentArticleURI extends ArticleURI
    implements FossilFactory
{

    /**
     * Declared final, so subclasses cannot change this mapping; no key column is declared.
     */
    @Override
  public final Fossil createFossil()
  {
    Fossil retval = new Fossil();
    retval.addColumnProperty(new ColumnProperty(getClass(), "articleID",
        "ArticleURI", "articleID"));
    retval.addColumnProperty(new ColumnProperty(getClass(), "URI",
        "ArticleURI", "URI"));
    retval.addColumnProperty(new ColumnProperty(getClass(), "publicationID",
        "ArticleURI", "publicationID"));
    // The default property maps to the isDefault column.
    retval.addColumnProperty(new ColumnProperty(getClass(), "default",
        "ArticleURI", "isDefault"));
    return retval;
  }


}

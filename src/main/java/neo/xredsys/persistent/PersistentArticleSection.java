/*
 * Maps links between articles and sections to the ArticleSection table, whose priority column also
 * marks home and local home sections.
 */
package neo.xredsys.persistent;

import neo.xredsys.ArticleSection;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

/**
 * @stereotype fossil
 */
public class PersistentArticleSection extends ArticleSection
  implements FossilFactory
{

    @Override
  public Fossil createFossil()
  {
    Fossil retval = new Fossil();

    retval.addColumnProperty(new ColumnProperty(getClass(),
        "articleIDBD", "ArticleSection", "articleID"));

    retval.addColumnProperty(new ColumnProperty(getClass(),
        "sectionIDBD", "ArticleSection", "sectionID"));

    retval.addColumnProperty(new ColumnProperty(getClass(),
        "priority", "ArticleSection", "priority"));

    // A link row is identified by article and section together.
    retval.addKey("articleIDBD");
    retval.addKey("sectionIDBD");
    return retval;
  }
}

/*
 * Maps article relations to the ArticleRelation table, where Art_articleID holds the source id and
 * articleID holds the target. Source, target and relation type together form the key.
 */
package neo.xredsys.persistent;

import neo.xredsys.ArticleMetaContent;
import neo.xredsys.ArticleRelation;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

/**
 * @stereotype fossil
 */
public class PersistentArticleRelation extends ArticleRelation
    implements FossilFactory
{
    /**
     * The object accessors do nothing and return null, so a loaded relation carries only ids, type
     * and priority, never the linked articles.
     */
    @Override
  public void setSource(ArticleMetaContent source) { }
    @Override
  public void setTarget(ArticleMetaContent target) { }
    @Override
  public ArticleMetaContent getSource() { return null; }
    @Override
  public ArticleMetaContent getTarget() { return null; }

    @Override
  public Fossil createFossil()
  {
    Fossil retval = new Fossil();
    retval.addColumnProperty(new ColumnProperty(getClass(),
        "sourceIDBD", "ArticleRelation", "Art_articleID"));
    retval.addColumnProperty(new ColumnProperty(getClass(),
        "targetIDBD", "ArticleRelation", "articleID"));
    retval.addColumnProperty(new ColumnProperty(getClass(),
        "relationTypeBD", "ArticleRelation", "codeID"));
    retval.addColumnProperty(new ColumnProperty(getClass(),
        "priority", "ArticleRelation", "priority"));
    // Because the type is part of the key, one pair of articles can have several relations, one
    // per relation type.
    retval.addKey("sourceIDBD");
    retval.addKey("targetIDBD");
    retval.addKey("relationTypeBD");
    return retval;
  }
}

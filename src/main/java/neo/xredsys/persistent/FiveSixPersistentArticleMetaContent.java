/*
 * Maps article meta-content for a schema without the uuid column. The constructor passes false for
 * that flag, and populateFossil appends the source and sourceIDStr columns after the base mapping.
 */
package neo.xredsys.persistent;

import neo.dynamo.SearchFossil;
import neo.xredsys.services.fossil.ColumnProperty;

public class FiveSixPersistentArticleMetaContent extends PersistentArticleMetaContent
{

  public FiveSixPersistentArticleMetaContent()
  {
    super(false);
  }

    @Override
    void populateFossil(final SearchFossil fossil)
    {
        super.populateFossil(fossil);
        fossil.addColumnProperty(new ColumnProperty(getClass(), "source", "ArticleMetaContent", "source"));
        fossil.addColumnProperty(new ColumnProperty(getClass(), "sourceID", "ArticleMetaContent", "sourceIDStr"));
    }
}

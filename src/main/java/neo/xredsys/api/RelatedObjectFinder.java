/*
 * Finds articles related to one article within a given publication.
 */
package neo.xredsys.api;

import neo.xredsys.content.search.SearchResult;

public interface RelatedObjectFinder
{
  public SearchResult findRelatedArticles(int articleId, int publicationId);

}

package neo.xredsys.content.article;

import neo.xredsys.api.LatestArticlesQuery;
import neo.xredsys.api.PersistentStoreException;

/**
 * Loads the latest articles using a query
 *
 *
 */
public interface LatestArticlesLoader  {
    
    /**
     * Returns the ids of the latest articles matching the query within the given publication.
     */
    public int[] getLatestArticleIds( LatestArticlesQuery pLatestArticleQuery, int pPublicationId ) throws PersistentStoreException;

}// LatestArticlesLoader

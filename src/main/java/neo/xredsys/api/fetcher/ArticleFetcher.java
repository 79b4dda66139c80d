/*
 * Gives the generic fetcher a way to get articles by id, loading each one through the global
 * object loader.
 */
package neo.xredsys.api.fetcher;

import neo.util.collection.AbstractFetcher;
import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;

public class ArticleFetcher
    extends AbstractFetcher<Article> {
    
    public Article getImpl( int pArticleId ) {
        return IOAPI.getAPI().getObjectLoader().getArticle( pArticleId );
    }
    
}

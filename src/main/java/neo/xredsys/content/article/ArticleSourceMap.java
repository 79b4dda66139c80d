package neo.xredsys.content.article;

import java.sql.SQLException;

import neo.util.cache.Cache;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.services.AsyncEventListenerService;
import neo.xredsys.content.PublicationManager;
import neo.xredsys.content.SectionManager;

/**
 * The ArticleSourceMap holds a mapping between article source ids (ex. from ile) and
 * our internally used article ids.
 *
 *
 */
public class ArticleSourceMap extends AsyncEventListenerService  {
    /**
     * Eagerly created single instance; the managers and the cache must be set before any lookup,
     * since getArticleID uses them without null checks.
     */
    private static ArticleSourceMap mInstance = new ArticleSourceMap();
    private static final String SEPARATOR = ".";
    private Cache<String, Long> mArticleMap;
    private PublicationManager publicationManager;
    private SectionManager sectionManager;
    private ArticleManager articleManager;
    private long mTimeout = 5000;

    private ArticleSourceMap() {
        super(false);
    }

    public String getRevision() {
        return "$Revision: #1 $";
    }

    public void startEventListener(){
        mLogger.info("Starting event listener");
    }

    public void stopEventListener(){

    }

    public static ArticleSourceMap getInstance() {
        return mInstance;
    }

    public void setSectionManager(SectionManager pSectionManager) {
        sectionManager = pSectionManager;
    }

    public SectionManager getSectionManager() {
        return sectionManager;
    }

    public void setPublicationManager(PublicationManager pPublicationManager) {
        publicationManager = pPublicationManager;
    }

    public PublicationManager getPublicationManager() {
        return publicationManager;
    }

    public void setArticleManager(ArticleManager pArticleManager) {
        articleManager = pArticleManager;
    }

    public ArticleManager getArticleManager() {
        return articleManager;
    }

    /**
     * Set the caching implementation to be used by this ArticleSourceMap
     * @param articleMap Cache<String, Long> the caching implementation
     */
    public void setSourceMap(Cache<String, Long> articleMap) {
        this.mArticleMap = articleMap;
    }

    /**
     * Returns a caching implementation for holding article source id:s.
     *
     * @return Cache<String, Long>
     */
    public Cache<String, Long> getSourceMap() {
        return mArticleMap;
    }

    /**
     * Set the number of milliseconds to wait before putting a negative hit into the cache. Default value is 5000ms.
     * @param pTime long the new timeout in milliseconds
     */
    public void setRetryTimeoutMillis(long pTime) {
        // Measured from the first database miss, which is stored in the cache as a negated
        // timestamp.
        mTimeout  = pTime;
    }

    /**
     * Returns the number of milliseconds to wait before putting a negative hit into the cache. Default value is 5000.
     * @return long
     */
    public long getRetryTimeoutMillis() {
        return mTimeout;
    }


    /**
     * Get an Articles internal id.
     *
     * @see #getArticleID(int, String, String)
     *
     * @param pPublicationName String
     * @param pSource String
     * @param pSourceID int
     * @return int the articles internal id
     */
    public int getArticleID(String pPublicationName, String pSource, int pSourceID) {
        return getArticleID(pPublicationName, pSource, String.valueOf(pSourceID));
    }

    /**
     * Get an Articles internal id.
     *
     * @see #getArticleID(int, String, String)
     *
     * @param pPublicationName String
     * @param pSource String
     * @param pSourceID String
     * @return int
     */
    public int getArticleID(String pPublicationName, String pSource, String pSourceID) {
        try {
            // A failed publication lookup gives -1, the same value as "not found".
            return getArticleID(publicationManager.getPublication(pPublicationName).getPublicationID(), pSource, pSourceID);
        } catch (SQLException e) {
            return -1;
        }
    }

    /**
     * Key is "publicationId.source.sourceId", e.g. 12, "wire", "345" gives "12.wire.345".
     */
    private String getKey(int pPublicationId, String pSource, String pSourceId) {
        return pPublicationId + SEPARATOR + pSource + SEPARATOR + pSourceId;
    }

    /**
     * Get an Articles internal id. If the article is not found, a negative timestamp is cached
     * and the database is asked again until the retry timeout has passed; after that a negative
     * hit is cached.
     *
     *
     * @param pPublicationId int
     * @param pSource String
     * @param pSourceID String
     * @return int the Article internal id, or -1 if not found
     */
    public int getArticleID(int pPublicationId, String pSource, String pSourceID) {
        String key = getKey(pPublicationId, pSource, pSourceID);
        // Cached values: a positive value is an article id, -1 is a settled negative hit, and
        // below -1 is the negated time of the first miss.
        Long articleID = mArticleMap.getObject(key);
        long id = -1;
        // Only a miss or a pending timestamp goes to the database. A cached -1 is returned without
        // a query until the entry is expired. id is assigned only when the cache held a value.
        if (articleID == null || (id = articleID.longValue()) < -1)  {
            try{

                int articleIdFromDatabase = articleManager.getArticleIdBySourceAndSourceId(pSource, pSourceID, pPublicationId);
                // Zero or a negative id from the database counts as not found.
                if(articleIdFromDatabase > 0){
                    // article found
                    id = articleID = Integer.valueOf(articleIdFromDatabase).longValue();
                    if(mLogger.isInfoEnabled()){
                        mLogger.info(String.format("Article with source=\"%s\" and sourceId=\"%s\" found with articleId=\"%s\".",pSource, pSourceID, articleID));
                    }

               } else if(id == -1) {
                   // article not found, not timestamped
                    articleID = -(System.currentTimeMillis());

                    if(mLogger.isInfoEnabled()){
                        mLogger.info(String.format("Article with source=\"%s\" and sourceId=\"%s\" not found. Will retry reading article from database for %sms before adding a negative hit to the cache.",pSource, pSourceID, mTimeout));
                    }
                } else {
                    //article not found, timestamped
                    if(id + System.currentTimeMillis() > mTimeout){
                        id = articleID = -1L;

                        if(mLogger.isInfoEnabled()){
                            mLogger.info(String.format("Article with source=\"%s\" and sourceId=\"%s\" not found. Adding a negative hit to the cache.",pSource, pSourceID));
                        }
                    } else {
                        if(mLogger.isInfoEnabled()){
                            mLogger.info(String.format("Article with source=\"%s\" and sourceId=\"%s\" not found. Will retry reading article from database for %sms before adding a negative hit to the cache",pSource, pSourceID, mTimeout - (id + System.currentTimeMillis())));
                        }
                        // Hide the timestamp from the caller. articleID is unchanged, so the
                        // original first-miss time is stored again and the window is not
                        // restarted.
                        id = -1;
                    }
                }

                mArticleMap.addObject(key, articleID);
            } catch (SQLException sqle) {
                // Nothing is cached on a database error, so the next call queries again.
                return -1;
            }
        } else  {
            if(mLogger.isDebugEnabled()){
                mLogger.debug(String.format("Found articleId=\"%s\" from cache for source=\"%s\" and sourceId=\"%s\".",id, pSource, pSourceID));
            }
        }
        // Stored ids come from int values or are -1, so the cast keeps them intact.
        return (int)id;
    }

    /**
     * Get an Articles internal id. This method does and should not load the Article object
     * if the article does not exist in the database.
     *
     * @see #getArticleID(int, String, String)
     *
     * @param pPublicationID int
     * @param pSource String
     * @param pSourceID int
     * @return int the Articles internal id
     */
    public int getArticleID(int pPublicationID, String pSource, int pSourceID) {
        return getArticleID(pPublicationID, pSource, String.valueOf(pSourceID));
    }

    private String getKey(IOEvent pEvent) {
        String key = null;
        try {
            neo.xredsys.api.Article article = (neo.xredsys.api.Article)pEvent.getObject();
             key = getKey(article.getOwnerPublicationId(), article.getSource(), article.getSourceId());
        } catch (Exception e) {}
        return key;
    }

    protected void handle(IOEvent pEvent) {
        // Only events of type 1 expire the entry, so the next lookup goes back to the database.
        if(pEvent.getType() == IOEvent.OBJECT_CREATED) {
            String key = getKey(pEvent);
            if(mLogger.isInfoEnabled())
                mLogger.info(String.format("Expire article with key=%s from cache.", key));

            getSourceMap().expireObject(key);
        }
    }

    protected boolean accept(IOEvent pEvent) {
        try{
            // Only object type 1 is accepted. Any exception while reading the key rejects the
            // event.
            return (pEvent.getObjectKey().getObjectType() == IOAtom.OBJECTTYPE_ARTICLE);
        } catch (Exception e) {}
        return false;
    }

}

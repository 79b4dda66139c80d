package neo.xredsys.content.article;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.util.Mutex;
import neo.util.cache.Cache;
import neo.util.collection.TransformingList;
import neo.xredsys.Section;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.LatestArticlesQuery;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.services.AsyncEventListenerService;

import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.Validate;

/**
 * 
 * <p>Subscribers: <code>Article, Article Relation</code></p>
 *
 */
public class ListManager extends AsyncEventListenerService {
    /** The instance. */
    private static final ListManager mInstance = new ListManager();
    
    /** The m cache. */
    private Cache mCache = null;
    
    /** The m mutex. */
    private Mutex mMutex = new Mutex(); 
    
    /** The m cache lookup. */
    private final Map mCacheLookup = new HashMap();
    
    /** The m buffer. */
    private int mBuffer = 5;
    
    /** The m article out transformer. */
    private Transformer mArticleOutTransformer = null;
    
    /** The m article in transformer. */
    private Transformer mArticleInTransformer = null;
    
    /** The m object loader. */
    private ObjectLoader mObjectLoader;
    
    /** The m latest articles loader. */
    private LatestArticlesLoader mLatestArticlesLoader;
    

    /**
     * Instantiates a new list manager.
     */
    ListManager() {
        // Package-private so callers use the shared instance from getInstance(). Its loaders and
        // transformers are wired through the setters before the service starts, and
        // startEventListener refuses to start without them.
        super(false);
    }
    
    /**
     * Gets the single instance of ListManager.
     * 
     * @return single instance of ListManager
     */
    public static ListManager getInstance() {
        return mInstance;
    }

    /**
     * Gets the object loader.
     * 
     * @return the object loader
     */
    public ObjectLoader getObjectLoader() {
        return mObjectLoader;
    }
    
    /**
     * Sets the object loader.
     * 
     * @param pObjectLoader the object loader
     */
    public void setObjectLoader(ObjectLoader pObjectLoader) {
        mObjectLoader = pObjectLoader;
    }
    
    /**
     * Sets the latest articles loader.
     * 
     * @param pLoader 
     */
    public void setLatestArticlesLoader(LatestArticlesLoader pLoader) {
        mLatestArticlesLoader = pLoader;
    }
    
    /**
     * Gets the latest articles loader.
     * 
     * @return the latest articles loader
     */
    public LatestArticlesLoader getLatestArticlesLoader() {
        return mLatestArticlesLoader;
    }
    
    /**
     * Sets the article out transformer.
     * 
     * @param pTransformer 
     */
    public void setArticleOutTransformer(Transformer pTransformer) {
        mArticleOutTransformer = pTransformer;
    }
    
    /**
     * Gets the article out transformer.
     * 
     * @return the article out transformer
     */
    public Transformer getArticleOutTransformer() {
        return mArticleOutTransformer;
    }
    
    /**
     * Sets the article in transformer.
     * 
     * @param pTransformer 
     */
    public void setArticleInTransformer(Transformer pTransformer) {
        mArticleInTransformer = pTransformer;
    }
    
    /**
     * Gets the article in transformer.
     * 
     * @return the article in transformer
     */
    public Transformer getArticleInTransformer() {
        return mArticleInTransformer;
    }
    
    /**
     * Sets the cache.
     * 
     * @param pCache the cache
     */
    public void setCache(Cache pCache) {
        mCache = pCache;
    }
    
    /**
     * Gets the cache.
     * 
     * @return the cache
     */
    public Cache getCache() {
        return mCache;
    }
    
    /**
     * Gets the buffer.
     * 
     * @return the buffer
     */
    public int getBuffer() {
        return mBuffer;
    }
    
    /**
     * Sets the buffer.
     * 
     * @param pBuffer the buffer
     */
    public void setBuffer(int pBuffer) {
        // Extra entries kept beyond a query's max. Bounded queries are fetched with this many
        // extra ids, and handleListAdd trims at max + buffer. For example, max 10 and buffer 5
        // keep up to 15 entries. The slack lets removals shrink a cached list in place until only
        // max entries remain.
        mBuffer = pBuffer;
    }
    
    protected void startEventListener() throws IllegalStateException, IllegalArgumentException, Exception {
        // A missing collaborator stops the service at start instead of failing later inside event
        // handling.
        Validate.notNull(getObjectLoader(), "Object Loader was null, will not start the '" + getClass().getName() + "' service");
        Validate.notNull(getLatestArticlesLoader(), "Latest Articles Loader was null, will not start the '" + getClass().getName() + "' service");
        Validate.notNull(getCollector(), "Collector is null, will not start the '" + getClass().getName() + "' service");
    }

    /**
     * Gets the list from cache.
     * 
     * @param pQuery the query
     * @return the list from cache
     */
    ListDecorator getListFromCache(LatestArticlesQuery pQuery) {
        // Without a cache every call returns null, so getArticles always builds the list from the
        // database.
        if (mCache != null) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(pQuery.toString());
            }
            ListDecorator articles = (ListDecorator)mCache.getObject(pQuery);
            if (mLogger.isDebugEnabled()) {
                if (articles != null) {
                    mLogger.debug("Found article list in cache.");
                } else if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Article list was not found in cache.");
                }
            }
            return articles;
        }
        return null;
    }
    
    /**
     * Creates the unmodifiable list.
     * 
     * @param copy the copy
     * @param articles the articles
     * @return the list
     */
    List createUnmodifiableList(LatestArticlesQuery copy, ListDecorator articles) {
        // A cached list may hold up to max + buffer entries, so it is cut back to max. For
        // example, 15 cached with max 10 gives the first 10, and max -1 returns everything. The
        // returned view reads through to the cached list, so later event updates show in it. A
        // null list, as after an interrupted wait, gives an empty list.
        if (articles != null) {
            List temp = articles.getUndecoratedList();
            temp = temp.size() > copy.getMax() && copy.getMax() > -1 ? temp.subList(0, copy.getMax()) : temp;
            return Collections.unmodifiableList(temp);
        }
        return Collections.EMPTY_LIST;
    }
        
    /**
     * Fetch article list.
     * 
     * @param pSections the sections
     * @param pQuery the query
     * @return the list
     */
    public List getList(Section[] pSections, LatestArticlesQuery pQuery) {
        return getArticles(pQuery);
    }
    
    public List getArticles(LatestArticlesQuery pQuery) throws PersistentStoreException {
        // The copy rejects the setters shown below, so the object stored as cache key and in
        // mCacheLookup cannot be changed through them after the list is cached.
        LatestArticlesQuery copy = new UnmodifiableLatestArticlesQuery(pQuery);
        ListDecorator cached = getListFromCache(copy);
        if (cached != null) {
            return createUnmodifiableList(copy, cached);
        }
        ListDecorator notCachedArticles = null;
        try {
            // aquire the lock
            mMutex.aquire(pQuery);
            // check again if the list was created while we were waiting on the lock
            cached = getListFromCache(copy);
            if (cached != null) {
                return createUnmodifiableList(copy, cached);
            }
            if (mLogger.isInfoEnabled()) {
                mLogger.info("Creating article list from database.");
            }
            int[] articleIds = getLegacyArticleIds(pQuery);
            // retrieve the articles and transform according to the out transformers
            List articleList = createTransformingList(articleIds);
            // Only lists in default date order are sorted. A custom expression, a field, or order
            // "none" yields a plain pass-through list that is never cached, so event updates never
            // reach it.
            boolean sort = pQuery.getExpression() == null && pQuery.getField() == null && !"none".equalsIgnoreCase(pQuery.getOrderBy());
            // if the full result set is sorted we need to decorate the list with a sorting list
            if (sort) {
                Comparator comp = new ArticleByDateComparator(copy);
                notCachedArticles = new SortedUniqueListDecorator(articleList, comp);
            } else {
                // if we are not sorting the list we have no need to sort it
                notCachedArticles = new NullListDecorator(articleList);
            }
            // only add the list to the cache if it has to be sorted
            // and no "to date" is set or an exact "to date" is set
            if (mCache != null && (pQuery.getToDate() == null || pQuery.isExactToDateSet()) && sort) {
                // add the list to the cache
                mCache.addObject(copy, notCachedArticles);
                // add the sectionid to cache id mapping
                synchronized (mCacheLookup) {
                    // Registers the query under each of its section ids so handleListUpdate can
                    // find the lists affected by a change in that section. The same copy object is
                    // both cache key and lookup entry, so expiring it in handleListRemove hits the
                    // cached list. The map is guarded because event handling reads and prunes it
                    // concurrently.
                    int[] sectionIds = copy.getSectionIds();
                    for (int i = 0; i < sectionIds.length; i++) {
                        Integer id = new Integer(sectionIds[i]);
                        Set queries = (Set)mCacheLookup.get(id);
                        if (queries == null) {
                            queries = new HashSet();
                            mCacheLookup.put(id, queries);
                        }
                        queries.add(copy);
                    }
                }
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Added list to cache.");
                }
            }
        } catch (InterruptedException ie) {
            // exception not rethrown, the list created so far is returned
            return createUnmodifiableList(copy, notCachedArticles);
        } finally {
            // Runs on every path, including the early return for a list found in the cache after
            // locking.
            mMutex.release(pQuery);
        }
        return createUnmodifiableList(copy, notCachedArticles);
    }

    /**
     * Creates the transforming list.
     * 
     * @param pArticleIds the article ids
     * @return the list
     */
    List createTransformingList(int[] pArticleIds) {
        return new TransformingList(convertToList(pArticleIds), mArticleInTransformer, mArticleOutTransformer);
    }

    /**
     * Gets the legacy article ids.
     * 
     * @param pQuery the query
     * @return the legacy article ids
     * @throws PersistentStoreException 
     */
    int[] getLegacyArticleIds(LatestArticlesQuery pQuery) throws PersistentStoreException {
        // retrieve the article from the database
        int buffer = pQuery.getMax() > 0 ? mBuffer : 0;
        // The buffer applies only to bounded queries; with max 0 or -1 the loader gets 0. For
        // example, max 10 passes buffer 5 alongside it.
        return mLatestArticlesLoader.getLatestArticleIds(pQuery, buffer);
    }

    /**
     * Convert to list.
     * 
     * @param pIds the ids
     * @return the list
     */
    private List convertToList(int[] pIds) {
        List list = new ArrayList();
        for (int i = 0; i < pIds.length; i++) {
            list.add(new Integer(pIds[i]));
        }
        return list;
    }

    /**
     * Clears the list cache of an article.
     * 
     * @param pArticle the article
     */
    public void removeFromCache(neo.xredsys.api.Article pArticle) {
    	// Runs the removal path, event type 2, for each section of the article, its parents and
    	// its virtual sections. Each section starts with a fresh handled set, so a parent shared
    	// by two sections is visited once for each.
    	for (neo.xredsys.api.Section s : pArticle.getSections()) {
    	    handleListUpdate(pArticle, s, false, IOEvent.OBJECT_DELETED, new HashSet());
    	}
    }
    
    /**
     * Handle list add.
     * 
     * @param pArticle the article
     * @param pQuery the query
     * @param pArticles the articles
     * @param pInherit if list inheritance should be traversed
     * @return true if the article was added to the list; otherwise false
     */
    synchronized boolean handleListAdd(neo.xredsys.api.Article pArticle, neo.xredsys.api.Section pSection, LatestArticlesQuery pQuery, List pArticles, boolean pInherit) {
        // Synchronized so adds and removes on cached lists do not interleave. Any failing rule
        // leaves the list untouched and returns false, which lets event type 3 fall back to
        // removal. Articles with priority 50 or -100 are never added.
        boolean addedToList = false;
        // if the article is not live or has priority 50 or -100 we do not add it
        if (!pArticle.isLive() || pArticle.getPriority() == neo.xredsys.api.Article.HIDDEN_ARTICLE_PRIORITY || pArticle.getPriority() == neo.xredsys.api.Article.MAIN_IN_TOPIC_PRIORITY) {
            return addedToList;
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Article is live.");
        }
        Collection c = pQuery.getExcludeArticleTypes();
        if (c != null && c.contains(pArticle.getType().getId())) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Article type " + pArticle.getType() + " is excluded from the list.");
            }
            return addedToList;
        }        
        // if the home section only setting is on, and the article does not have the section
        // as the home section we do not add the article to the list
        if (pQuery.getHomeSectionOnly() && pSection.getId() != pArticle.getHomeSectionId()) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("List is set to home section only. " + pSection.getId() + " id not home section for article " +  pArticle.getId() + ".");
            }
            return addedToList;
        }
        // if we are going to traverse the inheritance we need to see if the rule
        // traverses inheritance up
        if (pInherit && !pQuery.getIncludeSubSections()) {
            // Lists of sections reached through a parent or a virtual source only take the article
            // when they include subsections.
            return addedToList;
        }
        // if the articles published before the from date
        if (pQuery.getFromDate() != null && pQuery.getFromDate().after(pArticle.getPublishDate())) {
            // Both date checks are strict, so an article published exactly at the from or to date
            // is kept.
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Article " + pArticle.getId() + " too old (" + pArticle.getPublishDate() + "). Not added.");
            }
            return addedToList;
        }
        // if the articles is published after the to date
        if (pQuery.getToDate() != null && pQuery.getToDate().before(pArticle.getPublishDate())) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Article " + pArticle.getId() + " too new (" + pArticle.getPublishDate() + "). Not added.");
            }
            return addedToList;
        }
        // add to list if we reach this point
        pArticles.add(pArticle);
        addedToList = true;
        if (mLogger.isInfoEnabled()) {
            mLogger.info("Added to list in position " + pArticles.indexOf(pArticle));
        }
        // if we posses only so many objects that the last are outside the max range we remove the last obect added to the list
        // remove the last article from the list, if enabled.
        if (pQuery.getMax() > -1 && pArticles.size() > (pQuery.getMax() + mBuffer)) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Dropping last article from list.");
            }
            // With max 10 and buffer 5, the 16th entry triggers this and removes whatever now sits
            // at the end, not necessarily the article just added. max -1 means no limit.
            pArticles.remove(pArticles.size() - 1);
        }
        return addedToList;
    }
    
    /**
     * Handle list remove.
     * 
     * @param pArticle the article
     * @param pQuery the query
     * @param pArticles the articles
     * @param pCacheIterator the cache iterator
     * @param pInherit the inherit
     * @return true, if successful
     */
    synchronized boolean handleListRemove(neo.xredsys.api.Article pArticle, LatestArticlesQuery pQuery, List pArticles, Iterator pCacheIterator, boolean pInherit) {
        // Synchronized together with handleListAdd. At exactly max entries the buffer is used up
        // and the entry that should follow the last one is unknown. In that case the whole list is
        // expired and its query unregistered, instead of the article being removed. max -1 never
        // equals a size, so unbounded lists always shrink in place.
        int index;
        boolean removed = false;
        if (pInherit && !pQuery.getIncludeSubSections()) {
            return removed;
        }
        // if the list contains the article
        if ((index = pArticles.indexOf(pArticle)) != -1) {
            // mmm, if we have a full list of articles (we don't know the correct order 
            // of the articles after the current last article) we are going to drop the 
            // list from the cache since there is no say if this article is the replacement
            // of the current last or not.
            if (pArticles.size() == pQuery.getMax()) {
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("Dropping list from cache.");
                }
                mCache.expireObject(pQuery);
                // Removes the query from this section's set only; sets of its other sections drop
                // it once their own cache lookup returns null. Going through the caller's iterator
                // keeps its loop over the set valid.
                pCacheIterator.remove();
            } else {
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("Removing article from list in position " +index +  ".");
                }
                pArticles.remove(index);
            }
            removed = true;
        }
        return removed;
    }    
    
    /**
     * Handles a change of an article. It is called recursively until all sections 
     * and all sections parents are handled.
     * 
     * @param pArticle the article
     * @param pSection the section
     * @param pInherit if the section is reached through inheritance
     * @param pType the event type
     * @param pHandled the ids of the sections already handled
     */
    void handleListUpdate(neo.xredsys.api.Article pArticle, neo.xredsys.api.Section pSection, boolean pInherit, int pType, Set pHandled) {
        // Applies one article change to every cached list registered for the section, then walks
        // its parents and the virtual sections it feeds. pHandled stops a section being handled
        // twice and ends loops in the hierarchy.
        Integer sectionId = new Integer(pSection.getId());
        // if the section has already been handled we return
        if (pHandled.contains(sectionId)) {
            return;
        }
        if (mLogger.isInfoEnabled()) {
            mLogger.info("Handle section " + pSection.getName() + "(" + pSection.getId() + ").");
        }
        Set queries;
        synchronized (mCacheLookup) {
            queries = (Set)mCacheLookup.get(sectionId);        
            if (queries == null) {
                mCacheLookup.remove(sectionId);
            }
        }
        if (queries != null) {
          synchronized (mCacheLookup) {
            Iterator it = queries.iterator();
            // iterate all possible queries
            while (it.hasNext()) {
    	        LatestArticlesQuery query = (LatestArticlesQuery)it.next();
    	        if (mLogger.isDebugEnabled()) {
    	            mLogger.debug("Found query \n" + query); 
    	        }
    	    	// retrieve the list from the cache
    	    	List articles = (List)mCache.getObject(query);
    	    	// if the list is not in the cache it has been dropped and can remove the section to query mapping
    	    	if (articles == null) {
    	    		// The cache has already dropped this list; the stale mapping is pruned lazily
    	    		// here.
    	    		it.remove();
    	    		continue;
    	    	}
    	        // Types 1 and 101 only add, and 2 only removes. Type 3 tries an add and removes
    	        // when the article no longer qualifies. Type 4 follows the live flag. Type 102
    	        // removes unless the query's section rule still covers the article. Any other type
    	        // changes nothing.
    	        switch(pType) {
    	        	case IOEvent.OBJECT_CREATED:
    	        	    handleListAdd(pArticle, pSection, query, articles, pInherit);
    	        	    break;
    	        	case IOEvent.OBJECT_DELETED:
    	        	    handleListRemove(pArticle, query, articles, it, pInherit);
    	        	    break;
    	        	case IOEvent.OBJECT_MODIFIED:
    	        	    if (!handleListAdd(pArticle, pSection, query, articles, pInherit)) {
    	        	        handleListRemove(pArticle, query, articles, it, pInherit);
    	        	    }
    	        	    break;
                    case IOEvent.OBJECT_STATE_CHANGED:
                        if (pArticle.isLive()) {
                            handleListAdd(pArticle, pSection, query, articles, pInherit);
                        } else {
                            handleListRemove(pArticle, query, articles, it, pInherit);
                        }
                        break;
    	        	case IOEvent.OBJECT_ADDED_TO:
    	        	    handleListAdd(pArticle, pSection, query, articles, pInherit);
    	        		break;
    	        	case IOEvent.OBJECT_REMOVED_FROM:
    	        	    if (!query.isCoveredBySectionRule(pArticle)) {
    	        	        handleListRemove(pArticle, query, articles, it, pInherit);
    	        	    }
    	        	    break;
    	        }			
            }
          }
    	}
        // add the id to the list of handled sections so we use don't handle it again
        pHandled.add(sectionId);
        // handle the handleListUpdate recursively on the parent heirachy
        // handle the handleListUpdate on the virtual heirachy
        try {
            // Parents are handled with pInherit true, so only their lists that include subsections
            // change. NoSuchObjectException ends the upward walk.
            neo.xredsys.api.Section parent = pSection.getParent();
            if (parent != null) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Found parent section " + parent.getName() + "(" + parent.getId() + ").");
                }
                handleListUpdate(pArticle, parent, true, pType, pHandled);
            }
        } catch (NoSuchObjectException nose) {
            // Nothing, the section has no parent
        }
        if (pSection.isVirtualSource()) {
            // Virtual sections fed by this section get the same change, also treated as inherited.
            neo.xredsys.api.Section[] virtualSections = mObjectLoader.getVirtualSections(pSection.getId());
            for (int i = 0; i < virtualSections.length; i++) {
                handleListUpdate(pArticle, virtualSections[i], true, pType, pHandled);
            }
        }
    }
	
    /* (non-Javadoc)
     * @see neo.xredsys.api.services.AsyncEventListenerService#handle(neo.xredsys.api.IOEvent)
     */
    protected void handle(IOEvent pEvent) throws Exception {
    	if (mLogger.isInfoEnabled()) {
    	    mLogger.info("Accpeted event: " + pEvent);
    	}
    	// Type 1 updates only lists of each article's home section, while 3 and 4 update all its
    	// sections. 101 and 102 update each article-section pair of the relation. Every failure is
    	// rethrown unchecked, and the time taken is logged either way.
    	long start = System.currentTimeMillis();
    	try {
	        // for event type 1 only the lists of the home section are updated
	    	if (pEvent.getType() == IOEvent.OBJECT_CREATED) {
	            IOObject[] objects = pEvent.getObjects();
	            for (int i = 0; i < objects.length; i++) {
	        	Set handled = new HashSet();
	                neo.xredsys.api.Article article = (neo.xredsys.api.Article)objects[i];
	    	        handleListUpdate(article, article.getHomeSection(), false, pEvent.getType(), handled);
	            }
	    	} else if (pEvent.getType() == IOEvent.OBJECT_MODIFIED || pEvent.getType() == IOEvent.OBJECT_STATE_CHANGED) {
	            IOObject[] objects = pEvent.getObjects();
	            for (int i = 0; i < objects.length; i++) {
	        	Set handled = new HashSet();
	                neo.xredsys.api.Article article = (neo.xredsys.api.Article)objects[i];
	                neo.xredsys.api.Section[] sections = article.getSections();
	                for (int j = 0; j < sections.length; j++) {
	                    handleListUpdate(article, sections[j], false, pEvent.getType(), handled);
	                }
	            }
	        // if the event is a bulk relation update we need to update
	        // all affected article lists
	    	} else if (pEvent.getType() == IOEvent.OBJECT_ADDED_TO || pEvent.getType() == IOEvent.OBJECT_REMOVED_FROM) {
	            IOObject[] objects = pEvent.getObjects();
	            // The relation may point either way. With a section relation, one section applies
	            // to many articles; otherwise one article applies to many sections. Each pair gets
	            // its own handled set.
	            IOObject relation = pEvent.getRelationObject();
	            // peform the same operation on all articles if the relation object is a section
	            if (relation instanceof neo.xredsys.api.Section) {
	                neo.xredsys.api.Section section = (neo.xredsys.api.Section)relation;
	                for (int i = 0; i < objects.length; i++) {
	                    handleListUpdate((neo.xredsys.api.Article)objects[i], section, false, pEvent.getType(), new HashSet());
	                }
	            // else perform the same operation on all sections if the relation object is an article
	            } else {
	                neo.xredsys.api.Article article = (neo.xredsys.api.Article)relation;
	                for (int i = 0; i < objects.length; i++) {
	                    handleListUpdate(article, (neo.xredsys.api.Section)objects[i], false, pEvent.getType(), new HashSet());
	                }
	            }
	    	}
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            if (mLogger.isInfoEnabled()) {
            	mLogger.info("Updating lists used " + (System.currentTimeMillis() - start) + "ms.");
            }
        }
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.services.AsyncEventListenerService#accept(neo.xredsys.api.IOEvent)
     */
    protected boolean accept(IOEvent pEvent) throws Exception {
    	if (mLogger.isDebugEnabled()) {
    	    mLogger.debug("Received event: " + pEvent);
    	}
    	// Without a cache there are no lists to keep current, so every event is refused.
    	return mCache != null && pEvent != null && (
                ((
                   pEvent.getObjectKey().getObjectType() == IOAtom.OBJECTTYPE_ARTICLE && 
                   (pEvent.getType() == IOEvent.OBJECT_CREATED || pEvent.getType() == IOEvent.OBJECT_STATE_CHANGED || pEvent.getType() == IOEvent.OBJECT_MODIFIED)
                ) || ((
                   pEvent.getType() == IOEvent.OBJECT_ADDED_TO || pEvent.getType() == IOEvent.OBJECT_REMOVED_FROM)
                ) && isArticleToSectionRelation(pEvent)));
    }
    
    /**
     * Checks if an event is an article to section relation change event.
     * @param pEvent the event to check.
     * @return true if the event is an article to section relation change event.
     */
    private static boolean isArticleToSectionRelation(IOEvent pEvent) {
        // Either side of the relation may be the type 1 object; the other side must be type 2.
        // handle checks which side is the Section.
        return pEvent.isRelationEvent() && 
                (
                    (pEvent.getObjectKey().getObjectType() == IOAtom.OBJECTTYPE_SECTION &&
                    pEvent.getRelationObjectKey().getObjectType() == IOAtom.OBJECTTYPE_ARTICLE) ||
                    (pEvent.getRelationObjectKey().getObjectType() == IOAtom.OBJECTTYPE_SECTION &&
                    pEvent.getObjectKey().getObjectType() == IOAtom.OBJECTTYPE_ARTICLE)
            );    
    }
    
    /**
     * Cache key type: each setter shown throws UnsupportedOperationException, so a stored key
     * cannot be altered through them.
     */
    private class UnmodifiableLatestArticlesQuery extends LatestArticlesQuery {
        /**
         * Constructor for UnmodifiableLatestArticlesQuery.
         * 
         * @param pQuery 
         */
        public UnmodifiableLatestArticlesQuery(LatestArticlesQuery pQuery) {
            super(pQuery);
        }

        /**
         * Method setToDate.
         * 
         * @param pQuery 
         */
        public void setToDate(String pQuery) {
            throw new UnsupportedOperationException("setToDate");
        }

        /**
         * Method setFromDate.
         * 
         * @param pQuery 
         */
        public void setFromDate(String pQuery) {
            throw new UnsupportedOperationException("setFromDate");
        }

        /**
         * Method setToDate.
         * 
         * @param pToDate 
         */
        public void setToDate(Timestamp pToDate) {
            throw new UnsupportedOperationException("setToDate");
        }
     
        /**
         * Method setDescending.
         * 
         * @param pDescending 
         */
        public void setDescending(boolean pDescending) {
            throw new UnsupportedOperationException("setDescending");
        }

        /**
         * Method setExcludeArticleTypes.
         * 
         * @param pExclude 
         */
        public void setExcludeArticleTypes(Collection pExclude) {
            throw new UnsupportedOperationException("setExcludeArticleTypes");
        }

        /**
         * Method setExpression.
         * 
         * @param pExpresseion 
         */
        public void setExpression(String pExpresseion) {
            throw new UnsupportedOperationException("setExpression");
        }

        /**
         * Method setField.
         * 
         * @param pField 
         */
        public void setField(String pField) {
            throw new UnsupportedOperationException("setField");
        }

        /**
         * Method setFromDate.
         * 
         * @param pFromDate 
         */
        public void setFromDate(Timestamp pFromDate) {
            throw new UnsupportedOperationException("setFromDate");
        }

        /**
         * Method setHomeSectionOnly.
         * 
         * @param pHomeSectionOnly 
         */
        public void setHomeSectionOnly(boolean pHomeSectionOnly) {
            throw new UnsupportedOperationException("setHomeSectionOnly");
        }

        /**
         * Method setIncludeArticleTypes.
         * 
         * @param pInclude 
         */
        public void setIncludeArticleTypes(Collection pInclude) {
            throw new UnsupportedOperationException("setIncludeArticleTypes");
        }

        /**
         * Method setIncludeSubSections.
         * 
         * @param pIncludeSubSections 
         */
        public void setIncludeSubSections(boolean pIncludeSubSections) {
            throw new UnsupportedOperationException("setIncludeSubSections");
        }

        /**
         * Method setMax.
         * 
         * @param pMaxCount 
         */
        public void setMax(int pMaxCount) {
            throw new UnsupportedOperationException("setMax");
        }

        /**
         * Method setOnlyLive.
         * 
         * @param pOnlyLive 
         */
        public void setOnlyLive(boolean pOnlyLive) {
            throw new UnsupportedOperationException("setOnlyLive");
        }

        /**
         * Method setOrderBy.
         * 
         * @param pOrderBy 
         */
        public void setOrderBy(String pOrderBy) {
            throw new UnsupportedOperationException("setOrderBy");
        }

        /**
         * Method setPublicationId.
         * 
         * @param pPublicationId 
         */
        public void setPublicationId(int pPublicationId) {
            throw new UnsupportedOperationException("setPublicationId");
        }

        /**
         * Method setSectionIds.
         * 
         * @param sectionIds 
         */
        public void setSectionIds(int[] sectionIds) {
            throw new UnsupportedOperationException("setSectionIds");
        }

    }
    
}

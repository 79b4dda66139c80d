/*
 * Looks up API objects by id, key, name, source pair or URL: articles, sections, pools, layouts,
 * publications, persons, users, user groups and reference entities. It delegates to the manager
 * and DAO collaborators and wraps each returned record in an API implementation class. Articles,
 * sections, pools and persons are looked up in the shared IOAPI cache first, loaded and cached on
 * a miss, and then given a "read" check through the configured PermissionChecker, so cached and
 * freshly loaded objects get the same check. Most lookups rethrow storage SQLExceptions as
 * PersistentStoreException and report absent records as NoSuchObjectException. The collaborators
 * come in through setters, and the type manager through injection, so all of them must be set
 * before any lookup runs. The class also issues and checks time-slotted tokens for articles and
 * pools, and answers role and publication-admin questions through the ACL and role managers.
 */
package neo.xredsys.api;

import com.drasatia.nursery.Inject;

import java.net.URI;
import java.security.AccessControlException;
import java.security.AccessController;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import neo.util.collection.FetchList;
import neo.util.collection.Fetcher;
import neo.xredsys.PublicationRelation;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.acl.Role;
import neo.xredsys.api.fetcher.SectionFetcher;
import neo.xredsys.api.util.ArticleIterator;
import neo.xredsys.api.util.ArticleUtils;
import neo.xredsys.api.util.PrefetchingArticleIterator;
import neo.xredsys.auth.GroupPermission;
import neo.xredsys.auth.PermissionChecker;
import neo.xredsys.auth.RoleManager;
import neo.xredsys.content.AgreementManager;
import neo.xredsys.content.PublicationManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.SectionUniqueMap;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.article.ArticleSourceMap;
import neo.xredsys.content.entity.EntityManager;
import neo.xredsys.content.person.PersonManager;
import neo.xredsys.dao.PersonDao;
import neo.xredsys.dao.UserGroupDao;
import neo.xredsys.persistent.PersistentSection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Default implementation of <code>ObjectLoader</code>. 
 */
public class IOObjectLoader implements ObjectLoader {
    
    protected final Logger mLogger = Logger.getLogger(getClass());
    /**
     * The only read-check mechanism used by checkPermission; every cached or freshly built
     * article, section, pool, person and user passes through it before being returned.
     */
    private PermissionChecker<IOObject> mPermissionChecker;
    private ArticleManager mArticleManager;
    private EntityManager mEntityManager;
    private SectionManager mSectionManager;
    private PersonManager mPersonManager;
    private PersonDao mPersonDao;
    private UserGroupDao mUserGroupDao;
    private RoleManager mRoleManager;

    /**
     * Slot length in milliseconds that token generation divides the clock by; changing it at
     * runtime shifts the current slot number, so tokens issued under the old length stop matching.
     */
    private long timeSlot = 300000; // 5 minutes
    private ACLManager mACLManager;
    
    /**
     * Injected rather than set; it is used only to find the "published" article variant type,
     * while the other type lookups go through IOAPI.getAPI().getTypeManager().
     */
    @Inject
    private TypeManager mTypeManager;
        
    public void setPermissionChecker(PermissionChecker<IOObject> pPermissionChecker) {
        mPermissionChecker = pPermissionChecker;
    }
    
    public PermissionChecker getPermissionChecker() {
        return mPermissionChecker;
    }
    
    public ArticleManager getArticleManager() {
        return mArticleManager;
    }

	public void setArticleManager(ArticleManager pArticleManager) {
		mArticleManager = pArticleManager;
	}
    
    public EntityManager getEntityManager() {
        return mEntityManager;
    }

	public void setEntityManager(EntityManager pEntityManager) {
		mEntityManager = pEntityManager;
	}
    
    public SectionManager getSectionManager() {
        return mSectionManager;
    }

	public void setSectionManager(SectionManager pSectionManager) {
		mSectionManager = pSectionManager;
	}
    
    public PersonManager getPersonManager() {
        return mPersonManager;
    }

	public void setPersonManager(PersonManager pPersonManager) {
		mPersonManager = pPersonManager;
	}
	
    public PersonDao getPersonDao() {
        return mPersonDao;
    }
    
    public void setPersonDao(PersonDao pPersonDao) {
        mPersonDao = pPersonDao;
    }
    
    public UserGroupDao getUserGroupDao() {
        return mUserGroupDao;
    }
    
    public void setUserGroupDao(UserGroupDao pUserGroupDao) {
        mUserGroupDao = pUserGroupDao;
    }

    public ACLManager getACLManager() {
        return mACLManager;
    }

    public void setACLManager(ACLManager pACLManager) {
        mACLManager = pACLManager;
    }
    
    public RoleManager getRoleManager() {
        return mRoleManager;
    }
    
    public void setRoleManager(RoleManager pRoleManager) {
        mRoleManager = pRoleManager;
    }
    
    /**
     * Every lookup funnels its "read" check through here, and the method returns nothing, so a
     * denial can only surface as an exception from the checker; getPersons relies on this by
     * catching AccessControlException.
     */
    void checkPermission(IOObject pObject, String pAction) {
        mPermissionChecker.checkPermission(pObject, pAction);
    }

    /**
     * Loads the <code>IOObject</code> with the specified key.
     * @param object object identification
     * @return the <code>IOObject</code>
     * @throws PersistentStoreException if an I/O error occurs when loading the 
     * object
     */
    public IOObject getObject(IOHashKey object) throws PersistentStoreException,
                                                NoSuchObjectException {        
        // The key supplies all three coordinates, so the result is the same as calling the
        // three-int overload with the key's type, id and publication.
        return getObject(object.getObjectType(),
        				 object.getObjectId(),
        				 object.getPublicationId());
    }
    
    /**
     * Dispatches on the numeric object type; sections, layouts and publications are resolved by id
     * alone and ignore pubId, while articles, pools, persons and user groups receive it.
     */
    public IOObject getObject(int type, int objectId, int pubId) throws PersistentStoreException,
                                                NoSuchObjectException {
		if (type == IOAtom.OBJECTTYPE_ARTICLE) {
			return getArticle(objectId, pubId);
		}
		else if (type == IOAtom.OBJECTTYPE_SECTION) {
			return getSection(objectId);
		}
    	else if (type == IOAtom.OBJECTTYPE_POOL) {
			return getPool(objectId, pubId);
		}
    	else if (type == IOAtom.OBJECTTYPE_LAYOUT) {
			return getLayout(objectId);
		}
		else if (type == IOAtom.OBJECTTYPE_PUBLICATION) {
			return getPublicationById(objectId);
		}
		else if (type == IOAtom.OBJECTTYPE_PERSON) {
			return getPerson(objectId, pubId);
		}
		else if (type == IOAtom.OBJECTTYPE_USERGROUP) {
			return getUserGroup(objectId, pubId);
		}
		else {
			// Any type outside the seven handled above is rejected here instead of being returned
			// as null.
			throw new IllegalArgumentException("Unknown object type " + type);
		}
    }

    public ReferenceEntity getReferenceEntity(String name, int pubId)
        throws PersistentStoreException, NoSuchObjectException {
        // Defaults to a non-exact name match.
        return getReferenceEntity(name, pubId, false);
    }
    
    public int[] getReferenceEntityIds(int referenceType, int referenceState)
        throws PersistentStoreException {
        try {
            // On a storage failure the exception is logged at warn level (details only at debug)
            // and then rethrown as PersistentStoreException.
            return mEntityManager.getEntityIds(referenceType, referenceState);
        } catch (SQLException se) {
            if (mLogger.isEnabledFor(Priority.WARN)) {
                mLogger.warn("Exception caught: " + se);
            }
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Exception details: ", se);
            }
            throw new PersistentStoreException(se);
        }
    }

    public ReferenceEntity getReferenceEntity(String name, int pubId, boolean exact)
            throws PersistentStoreException, NoSuchObjectException {
        try {
            neo.xredsys.ReferenceEntity ref = mEntityManager.getEntityByName(name, pubId, exact);
            // A null lookup result is turned into NoSuchObjectException so callers never receive a
            // null from this path.
            if (ref == null) {
                throw new NoSuchObjectException("ReferenceEntity with name=" + name + " not found");
            }
            return getReferenceObject(ref, pubId);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    public ReferenceEntity[] getReferenceEntities(String name, Type referenceType, int pubId, boolean exact)
            throws PersistentStoreException, NoSuchObjectException {
        if (referenceType == null) {
            throw new IllegalArgumentException("referenceType == null");
        }
        try {
            neo.xredsys.ReferenceEntity[] refs = mEntityManager.getEntitiesByName(name, referenceType.getId(), pubId, exact);
            // Only a null array counts as "not found"; an empty array from the manager yields an
            // empty result array without an exception.
            if (refs == null) {
                throw new NoSuchObjectException("No ReferenceEntity with name=" + name + " found");
            }
            ReferenceEntity[] result = new ReferenceEntity[refs.length];
            // Each storage entity is converted in order, so result[i] corresponds to refs[i]; an
            // entity whose type is not Person is converted to a null slot.
            for (int i = 0; i < refs.length; i++) {
                result[i] = getReferenceObject(refs[i], pubId);
            }
            return result;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    public ReferenceEntity getReferenceEntity(String source, String sourceId, int pubId)
        throws PersistentStoreException, NoSuchObjectException {
        // Passing a null type makes the four-argument overload match on publication, source and
        // sourceId only.
        return getReferenceEntity(source, sourceId, null, pubId);
    }

    public ReferenceEntity getReferenceEntity(String source, String sourceId, Type referenceType, int pubId)
        throws PersistentStoreException, NoSuchObjectException {
        try {
            neo.xredsys.ReferenceEntity ref = null;
            // With a type, the lookup is narrowed to that entity type id; without one, any entity
            // with the same source pair can match.
            if (referenceType != null) {
                ref = mEntityManager.getReferenceEntity(pubId, source, sourceId, referenceType.getId());
            } else {
                ref = mEntityManager.getReferenceEntity(pubId, source, sourceId);
            }
            if (ref == null) {
                throw new NoSuchObjectException("ReferenceEntity with source=" + source + 
                                                " and sourceId=" + sourceId + " not found");
            }
            return getReferenceObject(ref, pubId);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }
    
    public ReferenceEntity getReferenceEntity(int objectId, int pubId) 
    	throws PersistentStoreException, NoSuchObjectException {
    	try {
    	    // The entity is found by id alone; pubId only affects the Person load in
    	    // getReferenceObject.
    	    neo.xredsys.ReferenceEntity ref = mEntityManager.getReferenceEntity(objectId);
    	    if (ref == null) {
    	        throw new NoSuchObjectException("ReferenceEntity with id=" + objectId + " not found", IOAtom.OBJECTTYPE_ENTITY, objectId);
    	    }
    	    return getReferenceObject(ref, pubId);
    	} catch (SQLException e) {
    	    throw new PersistentStoreException(e);
    	}
    }

    private ReferenceEntity getReferenceObject(neo.xredsys.ReferenceEntity ref, int pubId) 
            throws PersistentStoreException, NoSuchObjectException {
        int entityType = ref.getEntityType();
        // Maps the storage entity's numeric type to a Type through the API type manager; an
        // unregistered type number raises NoSuchObjectException instead of returning null.
        Type type = IOAPI.getAPI().getTypeManager().getType(Type.EntityType, entityType);
        if (type == null) {
            throw new NoSuchObjectException("ReferenceObject with id=" + ref.getReferenceID() +
                    " has no type " + ref.getEntityType());
        }
        int objectId = ref.getReferenceID();
        ReferenceEntity result = null;
        // Only a type named exactly "Person" produces an object, loaded through getPerson with the
        // same cache and read check; for every other type name the method returns null.
        if (type.getName().equals("Person")) {
            result = getPerson(objectId, pubId);
        }
        return result;
    }

    /**
     * Retreives a collection of all <code>ArticleLogEntry</code> objects for the specified article
     * @param articleId the article identifier
     * @return the collection
     */
    public Collection<ArticleLog> getArticleLogEntries(int articleId) {
        // Passes -1 as the entry count to the four-argument overload.
        return getLatestArticleLogEntries(articleId, -1);
    }

    /**
     * Retreives a the <code>numberOfEntries</code> latest <code>ArticleLogEntry</code> objects for the specified article
     * @param articleId the article identifier
     * @param numberOfEntries the number of objects that will be retrieved
     * @return the collection
     */
    public Collection<ArticleLog> getLatestArticleLogEntries(int articleId, int numberOfEntries) throws PersistentStoreException {
        // Uses -1 as the starting position and descending order; how the article manager
        // interprets -1 is decided there.
        return getLatestArticleLogEntries(articleId, numberOfEntries, -1, true);
    }
    
    /**
     * Retreives a the <code>numberOfEntries</code> latest <code>ArticleLogEntry</code> objects for the specified article
     * @param articleId the article identifier
     * @param numberOfEntries the number of objects that will be retrieved
     * @return the collection
     */
    public List<ArticleLog> getLatestArticleLogEntries(int articleId, int numberOfEntries, int pFrom, boolean desc) throws PersistentStoreException {
        neo.xredsys.ArticleLog[] logs = null;
        try {
            logs = mArticleManager.getLatestArticleLogEntries(articleId, numberOfEntries, pFrom, desc);
            List<ArticleLog> articleLogEntries = new ArrayList<ArticleLog>();
            // Each storage log entry is converted with the article id, which also resolves the
            // author's user name, so one person lookup may happen per entry.
            for (int i = 0; i < logs.length; i++) {
                articleLogEntries.add(convert(logs[i], articleId));
            }
            return articleLogEntries;
        } catch (SQLException se) {
            throw new PersistentStoreException(se);
        }
    }
    
    /**
     * Resolves the user name for one log entry: a positive person id is looked up through
     * getPerson with publication -1, while an id of zero or below gives "Unknown".
     */
    private ArticleLog convert(neo.xredsys.ArticleLog pEntry, int pArticleId) throws SQLException {
        ArticleLog articleLog = new ArticleLog(pEntry, pArticleId);
        try {
            if (articleLog.getPersonId() > 0) {
                Person person = getPerson(articleLog.getPersonId());
                articleLog.setUserName(person.getUserName());
            } else {
                articleLog.setUserName("Unknown");
            }
        } catch (NoSuchObjectException nsoe) {
            mLogger.warn("Exception caught: " + nsoe);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Exception details: ", nsoe);
            }
            articleLog.setUserName("Unknown");
        }
        return articleLog;
    }
    
    public Article getArticle(int articleId, Publication pub) throws PersistentStoreException,
    																	NoSuchObjectException {
        // The publication must not be null, since only its id is forwarded.
        return getArticle(articleId, pub.getId());
    }
    
    public Article getArticle(int articleId, String contentType, int pubId) throws PersistentStoreException {
    	// Cache hits are checked for "read" just like fresh loads, so caching never bypasses the
    	// permission check.
    	Article cachedArticle = (Article) getCachedObject(new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE,
																	articleId, pubId));
    	
    	if (cachedArticle != null) {
            checkPermission(cachedArticle,
                    		"read");
    		return cachedArticle;
    	}
      	
        try {
        	// Unlike getArticle(int, int), this path does no null check on the manager result and
        	// no staged-variant substitution, and it caches the article before the read check
        	// runs.
        	Article apiArticle = new ArticleImpl(mArticleManager.getArticle(articleId, pubId));
        	cacheObject(apiArticle);
            checkPermission(apiArticle,
                    		"read");
        	return apiArticle;

        }
        catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    public Article getArticle(int articleId) throws PersistentStoreException,
    														NoSuchObjectException {
    	// Uses publication 0 for both the cache key and the manager lookup.
    	return getArticle(articleId, 0);
    }
    
    public Article getArticle(int articleId, int pubId) throws PersistentStoreException,
    														   NoSuchObjectException {
    	
    	// The cache key is (article type, articleId, pubId), so the same article asked for under
    	// different publication ids is cached separately.
    	Article cachedArticle = (Article) getCachedObject(new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE,
																	articleId, pubId));
    	try {
    		// On a miss the article is loaded, where a missing one raises NoSuchObjectException,
    		// then wrapped and cached before any staging decision.
    		if (cachedArticle == null) {
                neo.xredsys.content.article.Article article =getArticleFromArticleManager(articleId, pubId); 
                cachedArticle = new ArticleImpl(article);
    			cacheObject(cachedArticle);
    		}

    		// A staged article is served as its published variant when staging is not enabled for
    		// it; the variant type is looked up by the name "published", and the wrapper is cached
    		// in turn.
    		if (cachedArticle.isStaged() && !ArticleUtils.isStagingEnabled(cachedArticle, this)) {
    			cachedArticle = new WritableArticleVariant(cachedArticle, 
    					new ArticleImpl(((ArticleImpl) cachedArticle).getIOArticle().getVariant(mTypeManager.getType(Type.ArticleVariant, "published").getId())));
    			cacheObject(cachedArticle);
    		}
    		
            // Runs on every path, whether the article came from the cache, a fresh load or the
            // variant substitution.
            checkPermission(cachedArticle,
                    		"read");
    		return cachedArticle;
    	} 
    	catch (SQLException e) {
            throw new PersistentStoreException(e);    		
    	}
    }

	/**
	 * Turns a null manager result into NoSuchObjectException; the info log names the publication,
	 * but the exception message does not.
	 */
	private neo.xredsys.content.article.Article getArticleFromArticleManager(
			int articleId, int pubId) throws SQLException {
		
        neo.xredsys.content.article.Article article = mArticleManager.getArticle(articleId, pubId);
        
        if (article == null) {
            if (mLogger.isInfoEnabled()) {
                mLogger.info("no such article. Article with articleId=" + articleId + " in publication=" 
                        + pubId + " does not exists.");
            }
            String message = "Article with articleId=" + articleId + " does not exists.";
            throw new NoSuchObjectException(message);
        }
        return article;
	}
    
    public Article getArticle(String source, String sourceId, Publication pub) 
    							throws PersistentStoreException, NoSuchObjectException {
    	return getArticle(source, sourceId, pub.getId());
    }
    
    public Article getArticle(String source, int sourceId, Publication pub)
        throws PersistentStoreException, NoSuchObjectException {
        // The numeric source id is turned into its decimal string, so 42 is looked up as "42", the
        // same as the String overload.
        return getArticle(source, String.valueOf(sourceId), pub.getId());
    }
    
    public Article getArticle(String source, int sourceId, int pubId) throws PersistentStoreException,
    																   		  NoSuchObjectException {
    	return getArticle(source, String.valueOf(sourceId), pubId);
    }
    
    public Article getArticle(String source, String sourceId, int pubId)
    				throws PersistentStoreException, NoSuchObjectException {
    	// Resolves the external source pair to an internal article id; only ids above zero count
    	// as found.
    	int articleId = ArticleSourceMap.getInstance().getArticleID(pubId, source, sourceId);
    	if (articleId > 0) {
    		// The resolved article is loaded through getArticle(int), so it is cached and checked
    		// under publication 0, not pubId.
    		return getArticle(articleId);
    	}
        String message = "Article with source=" + source + " and sourceId=" + sourceId 
                + " does not exists.";    		
        throw new NoSuchObjectException(message);
    }
    
    public Article[] getArticles(int[] articleIds) throws PersistentStoreException,
            	   NoSuchObjectException {
        // Uses publication 0 for every id.
        return getArticles(articleIds, 0);
    }
    
    public Article[] getArticles(int[] articleIds, int publicationID) throws PersistentStoreException,
            NoSuchObjectException {
    	List<Article> articles = new ArrayList<Article>();
        // Ids that do not resolve are skipped silently, so the result can be shorter than the
        // input: ids {5, 7, 9} with 7 missing give an array of two articles in input order; other
        // exceptions, such as a failed read check, stop the loop.
        for(int articleId : articleIds) {
            try {
                articles.add(getArticle(articleId, publicationID));
            } catch (NoSuchObjectException e) {
            }
        }
        return articles.toArray(new Article[articles.size()]);
    }

    public ArticleIterator getArticlesByType(String pType, int pPublicationId) {
		// The type name is resolved through the API type manager; the manager is then asked only
		// for ids within the single given publication.
		Type type = IOAPI.getAPI().getTypeManager().getType(Type.ArticleType, pType);
		Collection artIds;
		try {
			artIds = mArticleManager.getArticleIDsByType(type.getId(), new int[] { pPublicationId });
		} catch (SQLException e) {
			throw new PersistentStoreException(e.getMessage(), e);
		}
		// Unboxes the id collection into an int array in iteration order, which the prefetching
		// iterator uses to load articles through this loader.
		int[] ids = new int[artIds.size()];
		int i = 0;
		for (Iterator iterator = artIds.iterator(); iterator.hasNext();) {
			Integer artId = (Integer) iterator.next();
			ids[i] = artId.intValue();
			i++;
		}
		return new PrefetchingArticleIterator(this, ids);
	}

    public Article getArticleByUrl(String pUrl, int pPublicationId) throws PersistentStoreException,
            NoSuchObjectException {
        try {
        	// First tries the URL within the requested publication; a negative id means no match
        	// there.
        	int id = mArticleManager.getArticleIdByUrl(pUrl, pPublicationId);
			if (id < 0) {
				// Fallback: every article with this URL in any publication is loaded in turn, and
				// the first one that has a local home section in the requested publication is
				// returned.
				List<Integer> ids = mArticleManager.getArticleIdByUrl(pUrl);
				for (Iterator idIterator = ids.iterator(); idIterator.hasNext();) {
					Integer articleId = (Integer) idIterator.next();
					Article article = getArticle(articleId.intValue());
					Section localHomeSection = article.getLocalHomeSection(pPublicationId);
					if (null != localHomeSection) {
						return article;
					}
				}
			}
			else {
				// A direct hit is loaded with the requested publication id, unlike the fallback,
				// which loads with publication 0 through getArticle(int).
				return getArticle(id, pPublicationId);
			}
		} catch (IllegalArgumentException e) {
			throw new NoSuchObjectException(String.format(
					"Unable to find content with uri = '%s' and publicationID = '%s'",
					pUrl, Integer.valueOf(pPublicationId)), e);
		} catch (SQLException e) {
			throw new PersistentStoreException(e.getMessage(), e);
		}
		// Reached when the fallback finds no article homed in the publication, including when the
		// URL matches nothing at all.
		throw new NoSuchObjectException(String.format(
				"Unable to find content with uri = '%s' and publicationID = '%s'",
				pUrl, Integer.valueOf(pPublicationId)));
    }

    public int getSectionIdByURIAlias(int pPublicationId, URI pURI) {
        int sectionId = -1;
        try {
            // Returns the manager's id unchanged; the initial -1 only survives if the call returns
            // it.
            sectionId = mSectionManager.getSectionIdByURIAlias(pPublicationId, pURI);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
        return sectionId;
    }

    public Section getSection(int sectionId) throws PersistentStoreException,
    													NoSuchObjectException {
    	// Sections are cached under an invalid publication id, so one cache entry serves every
    	// publication.
    	Section cachedSection = (Section) getCachedObject(new IOHashKey(IOAtom.OBJECTTYPE_SECTION,
																	sectionId, IOAtom.ID_INVALID));
    	if (cachedSection != null) {
            checkPermission(cachedSection,
                    		"read");
    		return cachedSection;
    	}
    	
        
        PersistentSection ps = (PersistentSection) IOUtil.getIOSection(sectionId);

        if (ps == null) {
            throw new NoSuchObjectException("Section with sectionId=" + sectionId + " not found");
        }
        neo.xredsys.Layout sLayout = null;
        try {
            // A failure to load the layout is printed and ignored; the section is still built,
            // just without a layout id set.
            sLayout = ps.getSectionLayout();
        } catch (SQLException de) {
            de.printStackTrace();
        }

        neo.xredsys.Section ioSection = IOUtil.getIOSection(sectionId);
        if (sLayout != null) {
            ioSection.setLayoutID(sLayout.getLayoutID());
        }

        if (ioSection == null) {
            throw new NoSuchObjectException("Section with sectionId=" + sectionId + " not found");
        }
        Section apiSection = null;
        // A positive virtual source marks a virtual section, which gets the virtual implementation
        // class.
        if (ioSection.getVirtualSource() > 0) {
            apiSection = new VirtualSectionImpl(ioSection);
        } else {
            apiSection = new SectionImpl(ioSection);
        }

        // The read check runs before caching here, so if it throws, the section is not cached.
        checkPermission(apiSection,
                		"read");
        
        cacheObject(apiSection);
        return apiSection;
    }

    public Section getSection(int publicationId, String sectionName) 
    						throws PersistentStoreException, NoSuchObjectException {    						
    	neo.xredsys.Section ioSection = IOUtil.getIOSection(publicationId, sectionName);
    	if (ioSection == null) {
            throw new NoSuchObjectException("Section with name " + sectionName + " not found.");
        }
    	// Name resolution only finds the id; the full load, cache and read check happen in
    	// getSection(int).
    	return getSection(ioSection.getSectionID());
    }
    
    public Section getSectionByUniqueName(int publicationId, String uniqueName)
            throws PersistentStoreException, NoSuchObjectException {
        // Null and empty names are reported as missing rather than passed to the unique-name map.
        if (uniqueName == null || uniqueName.equals("")) {
            throw new NoSuchObjectException("No section found, unique name was either null or an empty String.");
        }
        
        // The unique-name map signals "not found" with -1.
        int secID = SectionUniqueMap.getInstance().getSectionID(publicationId, uniqueName, false);
        
        if (secID == -1) {
            throw new NoSuchObjectException("No section found, no section with uniquename=" + uniqueName + " in publication " + publicationId);
        }
        return getSection(secID);
    }
    
    public Section getSectionByUrl(String pUrl) throws PersistentStoreException, NoSuchObjectException {
    	// Publication -1 is passed through to the section manager's URL lookup.
    	return getSectionByUrl(pUrl,-1);
    }
    
    public Section getSection(int publicationId, String source, String sourceId)
                    throws PersistentStoreException, NoSuchObjectException {
        // Resolves the external source pair to a storage section; the API object itself comes from
        // getSection(int).
        neo.xredsys.Section ioSection = IOUtil.getIOSection(publicationId, source, sourceId);
        if (ioSection == null) {
            throw new NoSuchObjectException("Section with source=" + source + " and sourceid=" + sourceId + " not found");
        }
        return getSection(ioSection.getSectionID());
    }
   
    public Vector getSections(int pubId) throws PersistentStoreException, NoSuchObjectException {
    	// Restricts the listing to the section type named "normal".
    	return getSections(pubId, IOAPI.getAPI().getTypeManager().getType(Type.SectionType, "normal").getId());
    }
    
    
    public Collection<Section> getNonInheritSections(int pubId) {

        try {
            // Any failure, not only SQLException, is logged and answered with an empty list.
            return new FetchList(new SectionFetcher(), mSectionManager.getSections(pubId, -1, -1, true));
        } catch (Exception e) {
            mLogger.warn("Error when getting sections", e);
            return new ArrayList<Section>();
        }
    }

    public Vector getSections(int pubId, int sectionType) throws PersistentStoreException, NoSuchObjectException {
    	
        try {
            // The fetcher maps each id through getSection, so every element gets the cache lookup
            // and read check; the list is then copied into a new Vector.
            int sectionIds[] = mSectionManager.getSections(pubId, sectionType);
            if (sectionIds != null && sectionIds.length > 0) {
                FetchList list = new FetchList(new Fetcher() {

                    public Object get(int id) {
                        return getSection(id);
                    }

                }, sectionIds);
                return new Vector(list);
            }
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
        
        // Reached when the manager returns null or no ids; callers always get a Vector, never
        // null.
        return new Vector();        
    }

    public int[] getSectionsIds(int pubId) throws PersistentStoreException, NoSuchObjectException {

        int[] sectionIds = null;

        try {
            // A storage failure is only logged, and the method then returns null instead of
            // throwing.
            sectionIds = mSectionManager.getSectionIDs(pubId);
        } catch (SQLException se) {
            if (mLogger.isEnabledFor(Priority.WARN)) {
                mLogger.warn("Exception caught: " + se);
            }
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Exception details: ", se);
            }
        }
        return sectionIds;
    }
    
    public Vector getSections(int pubId, int sectionType, int sectionState) 
    	throws PersistentStoreException, NoSuchObjectException {
    	try {
    		int sectionIds[] = mSectionManager.getSections(pubId, sectionType, sectionState);
    		if (sectionIds != null && sectionIds.length > 0) {
    			FetchList list = new FetchList(new Fetcher() {

					public Object get(int id) {
						return getSection(id);
					}
    			
    			}, sectionIds);
    			return new Vector(list);
    		}
    	}
    	catch (SQLException e) {
    		throw new PersistentStoreException(e);
    	}
    	
    	return new Vector();
    }

    public Vector getSectionsByState(int pubId, int sectionState) 
    	throws PersistentStoreException, NoSuchObjectException {
    	
    	// Type -1 is passed along with the state to the three-argument listing.
    	return getSections(pubId, -1, sectionState);
    }
        
    /**
     * Returns all virtual sections that have the specified section as their source
     * @param pSectionId the source section whose virtual sections should be got.
     * @return an array of virtual sections for the specified source section
     * @throws PersistentStoreException if an error occurs
     */
    public Section[] getVirtualSections(int pSectionId) throws PersistentStoreException {
        IOHashKey cacheKey = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, pSectionId, IOAtom.ID_INVALID);
        // The relation loader maps the source section's key to the keys of sections that use it as
        // a virtual source; each is then loaded through getSection, so a missing one throws.
        IOHashKey[] sectionKeys = IOAPI.getAPI().getRelationLoader().getVirtualSectionsForSource(cacheKey);
        Section[] result = new Section[sectionKeys.length];
        for (int i = 0; i < sectionKeys.length; i++) {
            result[i] = getSection(sectionKeys[i].getObjectId());
        }
        return result;
    }

    /**
     * @return an array of virtual sources
     * @throws PersistentStoreException if an error occurs
     */
    public Section[] getVirtualSource() throws PersistentStoreException {
        neo.xredsys.Section[] sections = null;
        try {
             // A storage failure is printed, then rethrown as PersistentStoreException; a null
             // array becomes an empty one.
             sections = mSectionManager.getVirtualSource();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw new PersistentStoreException(sqle.getMessage(), sqle);
        }
        if (sections == null) {
            return new Section[0];
        }
        return IOUtil.convertToAPISection(sections);
    }    
    
    public Collection getUserSections(User pUser, String pRole) throws PersistentStoreException {
    	// Uses the user's owner publication.
    	return getUserSections(pUser, pRole, pUser.getOwnerPublicationId());
    }
    
    
    public Collection getUserSections(User pUser, String pRole, int pubId)
        throws PersistentStoreException {
        // Called for its side effect only: a missing publication raises NoSuchObjectException
        // before the section map is asked for.
        getPublication(pubId);
        return new ArrayList(getUserSectionsWitRoles(pUser, pRole, pubId).keySet());
    }
    
    public Map getUserSectionsWitRoles(User pUser, String pRole, int pubId)
    throws PersistentStoreException {
            throw new UnsupportedOperationException();
    }
    
    public Pool getPool(int poolId, int pubId) throws PersistentStoreException,
      														NoSuchObjectException {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Get pool with id=" + poolId + ", pubId=" + pubId);
        }
        // Pools are cached per publication under (pool type, poolId, pubId).
        Pool cachedPool = (Pool) getCachedObject(new IOHashKey(IOAtom.OBJECTTYPE_POOL,
                                                                    poolId, pubId));
        if (cachedPool != null) {
            checkPermission(cachedPool,
                    		"read");
            return cachedPool;
        }

        neo.xredsys.Pool ioPool = IOUtil.getIOPool(poolId, pubId);

        // A pool with an id of zero or below is treated the same as a missing one.
        if (ioPool == null || ioPool.getPoolID() <= 0) {
            throw new NoSuchObjectException("No such pool id=" + poolId);
        }
        Pool apiPool = new PoolImpl(ioPool);
        // Cached before the read check, so a pool that fails the check still stays in the cache.
        cacheObject(apiPool);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Got pool with id=" + apiPool.getHashKey());
        }
        
        checkPermission(apiPool,
                		"read");
        return apiPool;
    }

    public Layout getLayout(int layoutId) throws PersistentStoreException,
      														NoSuchObjectException {
        // Layouts are neither cached nor permission-checked; the storage layout is wrapped
        // directly.
        neo.xredsys.Layout ioLayout = IOUtil.getIOLayout(layoutId);
        return new LayoutImpl(ioLayout);
    }

	public Section getSectionByUrl(String pUrl, int pPublicationId) throws PersistentStoreException,
											NoSuchObjectException {
	    // Null, empty and whitespace-only URLs are rejected before any lookup.
	    if (StringUtils.isBlank(pUrl)) {
	        throw new IllegalArgumentException("Empty url is not supported");
	    }
        String url = pUrl;
        // Section URLs are looked up with a trailing slash, so "news" and "news/" both search for
        // "news/".
        if (url.endsWith("/") == false) {
            url = url + "/";
        }

        try {
            // The manager signals "not found" with -1, which becomes NoSuchObjectException; a hit
            // is loaded through getSection(int).
            int sectionId = mSectionManager.getSectionIdByUrl(url, pPublicationId);
            if (sectionId == -1) {
                throw new NoSuchObjectException("No section with url=" + url + " found");
            }
            return getSection(sectionId);
        }
        catch (SQLException e) {
            throw new PersistentStoreException(e.getMessage(), e);
        }
	}
	
    public boolean existsSectionWithUrl(String pSectionUrl, int pPublicationId) {
       try {
           // Unlike getSectionByUrl, the URL is passed as given, without a trailing slash
           // appended.
           return mSectionManager.getSectionIdByUrl(pSectionUrl, pPublicationId) != -1;
       }
       catch (SQLException e) {
           throw new PersistentStoreException(e);
       }
    }
    
    public Role getRole(String pRoleName, String pContext) {
        return mACLManager.getRole(pRoleName, pContext);
    }
    
    public boolean existsSectionWithUrl(String pSectionUrl) throws PersistentStoreException {
        return true;
    }

    public Publication getPublicationById(int pubId) throws PersistentStoreException, NoSuchObjectException {
        return getPublication(pubId);
    }

    public PublicationImpl getPublication(int pubId) throws PersistentStoreException, NoSuchObjectException {
        // Publications are neither cached nor permission-checked here; a fresh wrapper is built on
        // each call.
        neo.xredsys.Publication pub = IOUtil.getIOPublication(pubId);
        if (pub == null) {
            throw new NoSuchObjectException("No publication with id=" + pubId);
        }
        return new PublicationImpl(pub);
    }
    
    public AgreementInfo getAgreementInfo(int agreementId) throws PersistentStoreException,
                                                                  NoSuchObjectException {
        try {
            AgreementManager am = AgreementManager.getAgreementManager();
            // The agreement comes from the agreement manager singleton and is returned as is; a
            // null result becomes NoSuchObjectException.
            AgreementInfo agreement = am.getAgreementInfo(agreementId);
            if (agreement == null) {
                throw new NoSuchObjectException("There is no agreement with id: "
                                                + agreementId);
            }
            return agreement;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }
    
    public Publication getPublication(String pubName) throws PersistentStoreException,
    													NoSuchObjectException {
    	try {
    		PublicationManager pm = getPublicationManager();
    		// Looks the publication up by name through the publication manager singleton instead
    		// of by id.
    		neo.xredsys.Publication pub = pm.getPublication(pubName);
    		if (pub == null) {
    			throw new NoSuchObjectException("No publicaion with name=" + pubName);
    		}
    		return new PublicationImpl(pub);
    	}
    	catch (SQLException e) {
    		throw new PersistentStoreException(e);
    	}
    }
    
    private PublicationManager getPublicationManager() {
   		return PublicationManager.getPublicationManager();
	}
    
    public Collection getFriendlyIds(int pubId) throws PersistentStoreException {
        try {
            PublicationManager pm = getPublicationManager();
            PublicationRelation[] pubRel = pm.getFriendlyIDs(pubId);
            
            Collection ids = new ArrayList();
            
            // A null relation array means no friendly publications and gives an empty collection.
            if (pubRel == null) {
                return ids;
            }
            
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Retrieving friendly ids from publication with id: " + pubId);
            }

            for (int i = 0; i < pubRel.length; i++) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(" Friendly id: " + pubRel[i].getDestID());
                }
                // Friendly ids are the destination side of each relation, while getExportedIds
                // collects the source side.
                ids.add(pubRel[i].getDestID());

            }
            return ids;
        } catch (SQLException e) {
            if (mLogger.isEnabledFor(Priority.WARN)) {
                mLogger.warn("Error when trying to retrieve friendly pubIds for publication with id " + pubId + ": " + e + "." +
                    "\n Turn on debug logging for further information.");
            }
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Details: ", e);
            }
            throw new PersistentStoreException(e);
        }
    }

    public Collection getExportedIds(int pubId) throws PersistentStoreException {
        try {
            PublicationManager pm = getPublicationManager();
            PublicationRelation[] pubRel = pm.getExported(pubId);
            
            Collection ids = new ArrayList();
            
            if (pubRel == null) {
                return ids;
            }
            
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Retrieving friendly ids from publication with id: " + pubId);
            }

            for (int i = 0; i < pubRel.length; i++) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(" Friendly id: " + pubRel[i].getSourceID());
                }
                // Exported ids are the source side of each relation returned by getExported.
                ids.add(pubRel[i].getSourceID());

            }
            return ids;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    public Collection getFriendlyPublications(Person person)
            throws PersistentStoreException {
        Collection pubs = new ArrayList();
        // Ids come from the person's owner publication through the relation loader; each one is
        // unboxed and loaded with getPublication, so an unknown id throws.
        Collection friendlyPubIds = getFriendlyPublicationIds(person);
        for (Iterator iter = friendlyPubIds.iterator(); iter.hasNext();) {
            int pubId = (Integer) iter.next();
            pubs.add(getPublication(pubId));
        }
        return pubs;
    }

    public Collection getArticlesByState(int codeID) throws PersistentStoreException {
        try {
            return mArticleManager.getArticlesByState(codeID);
        } catch (SQLException se) {
			throw new PersistentStoreException(se);
		}
    }

    public Collection getArticlesByState(int codeID, int[] pubIds) throws PersistentStoreException {
        try {
            return mArticleManager.getArticlesByState(codeID, pubIds);
        } catch (SQLException se) {
            throw new PersistentStoreException(se);
        }
    }

    public Collection<Integer> getFriendlyPublicationIds(Person person) throws PersistentStoreException {
        // Relations are looked up for the person's owner publication, passing true as the loader's
        // flag.
        return IOAPI.getAPI().getRelationLoader().getPublicationRelations(person.getOwnerPublicationId(), true);
    }

	public Publication[] getPublications() throws PersistentStoreException {
		try {
            PublicationManager pm = getPublicationManager();
            List<Publication> pubs = new ArrayList<Publication>();
            Vector<neo.xredsys.Publication> dbPubs = pm.getPublications();
            
            for (neo.xredsys.Publication dbPub : dbPubs) {
                // Each storage publication is re-read by id through getPublication; any failure
                // during the loop, not only SQLException, is wrapped as PersistentStoreException.
                pubs.add(getPublication(dbPub.getPublicationID()));
            }
            return pubs.toArray(new Publication[pubs.size()]);
        } catch (SQLException se) {
            if (mLogger.isEnabledFor(Priority.DEBUG)) {
                mLogger.debug("Error when retrieving publications", se);
            }
            throw new PersistentStoreException("Error when retrieving publications", se);
        } catch (Exception e) {
            if (mLogger.isEnabledFor(Priority.DEBUG)) {
                mLogger.debug("Error when retrieving publications", e);
            }
            throw new PersistentStoreException("Error when retrieving publications", e);
        }
	}
	
	public int[] getPublicationIds() throws PersistentStoreException {
	    try {
    	    Vector<neo.xredsys.Publication> dbPubs = getPublicationManager().getPublications();
    	    // The ids are returned in the order the manager's Vector lists them.
    	    int[] ids = new int[dbPubs.size()];
    	    int i = 0;
    	    for (neo.xredsys.Publication pub : dbPubs) {
    	        ids[i++] = pub.getPublicationID();
    	    }
    	    return ids;
	    } catch(SQLException e) {
	        mLogger.error("Error when retrieving publications", e);
	        throw new PersistentStoreException(e);
	    }
	}

    public boolean hasRole(Member pMember, IOObject pObject, String pRole)
        throws NoSuchObjectException {
        // The member's own instance of the object's protection domain is used when it has one,
        // otherwise the object's own domain.
        ProtectionDomain domain = getProtectionDomain(pMember, pObject);
        return hasRole(pMember, domain, pRole);
    }

    public boolean hasRole(Member pMember, ProtectionDomain protectionDomain, String pRole) {
        // The role type is looked up for the role name, and the name and type together select the
        // ACL role that is checked against the domain.
        String roleType = getRoleManager().getRoleType(pRole);
        Role role = mACLManager.getRole(pRole, roleType);
        return mACLManager.hasRole(pMember, protectionDomain, role);
    }
   
    private ProtectionDomain getProtectionDomain(Member pMember, IOObject pObject) {
        // Prefer the member's own instance of an equal protection domain
        List<ProtectionDomain> protectionDomains = mACLManager.getProtectionDomains(pMember);
        for (ProtectionDomain protectionDomain : protectionDomains) {
            if (protectionDomain.equals(pObject.getProtectionDomain())) {
                return protectionDomain;
            }
        }
        // Reached when none of the member's domains equals the object's domain, including when the
        // member has none.
        return pObject.getProtectionDomain();
    }

    public boolean hasRoleFromGroup(Person person, Section section, String role)
            throws NoSuchObjectException {
        // True as soon as any of the person's groups holds the role on the section; a person with
        // no groups gets false.
        UserGroup[] userGroups = person.getUserGroups();
        for (int i = 0; i < userGroups.length; i++) {
            if (isAuthorized(userGroups[i], section, role)) {
                return true;
            }
        }
        return false;
    }
    
    public Person getPerson(int personId, int pubId) throws PersistentStoreException,
                                                                NoSuchObjectException {
        // The cache key holds only the person id, so a cached person is returned whatever pubId is
        // asked for.
        Person thePerson = (Person) getCachedObject(
            new IOHashKey(IOAtom.ObjectType.person, personId));
        
        if (thePerson != null) {
            checkPermission(thePerson,
                    "read");
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Person with id " + personId + " was found in cache.");
            }
            return thePerson;
        }
        try {
            neo.xredsys.Person person;
            // With pubId -1 the DAO is asked by id alone, otherwise by id within the publication.
            if (pubId == -1) {
                person = mPersonDao.getPerson(personId);
            } else {
                person = mPersonDao.getPerson(personId, pubId);
            }
               
            thePerson = new PersonImpl(person);
            // Cached before the read check, so a person who fails the check still stays in the
            // cache.
            cacheObject(thePerson);

            checkPermission(thePerson,
                    "read");

        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
        return thePerson;
    }

    public Person getPerson(int personId) throws PersistentStoreException, NoSuchObjectException {
       return getPerson(personId, -1);
    }
    
    /* (non-Javadoc)
     * @see neo.xredsys.api.ObjectLoader#getPersons(java.lang.String, java.util.List)
     */
    public List<Person> getPersons(String pEmail, List<Publication> pPublications)
        throws SQLException {
        
        List<Person> persons = new ArrayList<Person>();
        List<Integer> publicationIds = new ArrayList<Integer>();
        // A null publication list is sent to the DAO as an empty id list.
        if (pPublications != null) {
            for (Publication publication : pPublications) {
                publicationIds.add(Integer.valueOf(publication.getId()));
            }
        }
        List<neo.xredsys.Person> results = mPersonDao.getPersons(pEmail, publicationIds);
        for (neo.xredsys.Person result : results) {
            Person person = new PersonImpl(result);
            // Every match is cached, but only persons that pass the read check are returned;
            // denied ones are skipped without error.
            cacheObject(person);
            try {
                checkPermission(person,
                        "read");
                persons.add(person);
            } catch (AccessControlException ex) {
                // Access is denied! ignore this person
                mLogger.debug("Access is denied to read the person", ex);
            }
        }
        return persons; 
    }
    
    public User getUser(int personId, int pubId) throws PersistentStoreException,
    													NoSuchObjectException {
      
      // The person is loaded and checked first, then the user is built for the same publication.
      return getUser(getPerson(personId, pubId), pubId);
    }
    
    public User getUser(String userName) throws PersistentStoreException, NoSuchObjectException {
    	return getUser(userName, -1);
    }
    
    public User getUser(String userName, int pubId) throws PersistentStoreException,
        NoSuchObjectException {
        try {
            // A storage failure here is reported as a missing user, with the original exception
            // only in the info log.
            Person person = new PersonImpl(mPersonDao.getUser(userName));
            checkPermission(person,
                    "read");
            return getUser(person, pubId);
        } catch (SQLException ne) {
            mLogger.info("User with username " + userName + " not found: " + ne);
            throw new NoSuchObjectException("User with username " + userName + " not found.");
        }
    }
    
    public User getUser(Person person, int pubId)
        throws PersistentStoreException, NoSuchObjectException {
        
        neo.xredsys.User user = null;
        try {
            // Failures loading the user record are logged and surfaced as NoSuchObjectException
            // with the user name in the message.
            user = mPersonManager.getUser(person.getId());
        } catch (SQLException sqle) {
            mLogger.error("Error when retrieving user. ", sqle);
            throw new NoSuchObjectException("Error when trying to retrieve user with userName " + person.getUserName() + ". See server log for further information.");
        }
        // The person must be a PersonImpl, since the cast would otherwise fail; the combined user
        // object gets its own read check.
        User userImpl = new UserImpl((PersonImpl) person, user);
        checkPermission(userImpl,
                "read");
        return userImpl;
    }
    
    public Person getPersonBySourceAndSourceId(String pSource, String pSourceId, int pPublicationId) throws PersistentStoreException, NoSuchObjectException {
        // Restricts the source-pair lookup to the "Person" entity type, so the result can be cast
        // to Person.
        Type personType = IOAPI.getAPI().getTypeManager().getType(Type.EntityType, "Person");
        return (Person) getReferenceEntity(pSource, pSourceId, personType, pPublicationId);
    }

    public User getUserBySourceAndSourceId(String pSource, String pSourceId, int pPublicationId) throws PersistentStoreException, NoSuchObjectException {
        Person person = getPersonBySourceAndSourceId(pSource, pSourceId, pPublicationId);
        // Loads the person by source pair, then builds the user for the same publication.
        return getUser(person, pPublicationId);
    }
    
    public Publication[] getPublications(Person person)
            throws PersistentStoreException, NoSuchObjectException {
        // Only the person's owner publication is returned, always as a one-element array.
        Publication pub = getPublication(person.getOwnerPublicationId());
        Publication[] pubs = new Publication[1];
        pubs[0] = pub;
        return pubs;
    }

    public Publication[] getPublications(int personId)
            throws PersistentStoreException, NoSuchObjectException {
        // Loads the person without a publication (-1) before taking the owner publication.
        return getPublications(getPerson(personId));
    }

    public IOObject getCachedObject(IOHashKey key) {
        // All cached lookups above share this one cache through the IOAPI singleton.
        return IOAPI.getAPI().getCacheManager().getObject(key);
    }

    public void cacheObject(IOObject object) {
        IOAPI.getAPI().getCacheManager().cacheObject(object);
    }
    
	public boolean isAuthorized(UserGroup group, Section section, String role)
			throws NoSuchObjectException {
		// Group authorization is the same role check used for members, with the section as the
		// protected object.
		return hasRole(group, section, role);
	}
	
	public UserGroup getUserGroup(String name, int pubId) {
    	try {
            neo.xredsys.UserGroup group = mUserGroupDao.getUserGroup(name, pubId);
            // The group is wrapped first, but it is returned only if AccessController grants a
            // read GroupPermission named by the group's owner publication id; otherwise
            // AccessControlException propagates.
            UserGroup theGroup = new UserGroupImpl(group);
            GroupPermission perm = new GroupPermission(String.valueOf(group.getOwnerPublicationId()), "read");
            AccessController.checkPermission(perm);
            return theGroup;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        } 
    }

    public UserGroup getUserGroup(int userGroupId, int pubId) {
        try {
            // Looks the group up by id alone; pubId is not passed to the DAO, and the permission
            // is again checked against the group's owner publication.
            neo.xredsys.UserGroup group = mUserGroupDao.getUserGroup(userGroupId);
            UserGroup theGroup = new UserGroupImpl(group);
            GroupPermission perm = new GroupPermission(String.valueOf(group.getOwnerPublicationId()), "read");
            AccessController.checkPermission(perm);
            return theGroup;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        } 
    }

    public Collection<IOObject> getMembers(UserGroup pGroup) throws PersistentStoreException,
            NoSuchObjectException {
        
        List<IOObject> members = new ArrayList<IOObject>();
        
        try {
            List<IOHashKey> memberKeys = mUserGroupDao.getMembers(pGroup.getId());
            for (IOHashKey key : memberKeys) {
                // Member keys of the user-group type are loaded as groups and every other key is
                // loaded as a person, each within the key's publication.
                if (IOAtom.ObjectType.user_group.equals(key.getObjectTypeAsObjectType())) {
                    members.add(getUserGroup(key.getObjectId(), key.getPublicationId()));
                } else {
                    members.add(getPerson(key.getObjectId(), key.getPublicationId()));
                }
            }
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
        // Returned read-only so callers cannot add to or remove from the member list.
        return Collections.unmodifiableList(members);
    }

    
    private boolean isGlobalPubAdmin(Person person, Publication pub) {
        // A person counts as the built-in admin of a publication when the user name is the
        // publication name plus "_admin", for example "daily_admin" for a publication named
        // "daily".
        String defaultUserName = pub.getName() + "_admin";
        if (defaultUserName.equals(person.getUserName())) {
            return true;
        }
        return false;
    }
    /**
     * Check if a user is publication admin.
     */
    public boolean isPubAdmin(Person person) {
        // Persons with a blank user name are never treated as publication admins.
        if (!StringUtils.isBlank(person.getUserName())) {
            // Member of owner publication
            Publication pub = getPublication(person.getOwnerPublicationId());
            if (isGlobalPubAdmin(person, pub)) {
                return true;
            }
            // Member of friendly publication
            Collection friendly = getFriendlyPublications(person);
            for (Iterator i = friendly.iterator(); i.hasNext();) {
                pub = (Publication) i.next();
                // Null entries in the friendly list are skipped instead of failing.
                if (pub != null) {
                    if (isGlobalPubAdmin(person, pub)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public UserGroup getPublicationUsersGroup(int pubId) throws PersistentStoreException {

        throw new UnsupportedOperationException();
    
    }

    public void setTimeSlot(long pTimeSlot) {
        timeSlot = pTimeSlot;
    }

    public long getTimeSlot() {
        return timeSlot;
    }
    
    public boolean isTokenValid(IOObject pObject, String pToken) {
        
        // Null, empty and whitespace-only tokens are rejected before any hashing.
        if (StringUtils.isBlank(pToken)) {
            return false;
        }

        long timestamp = 0;
        int id = pObject.getId();

        // Current slot number: with the default 300000 ms slot, a clock reading of 1,500,000 ms is
        // slot 5.
        long currentTime = System.currentTimeMillis() / getTimeSlot();

        // Articles and pools use their creation time; any other object keeps a timestamp of 0.
        if (pObject instanceof Article) {
            timestamp = ((Article) pObject).getCreationDate().getTime();
        } else if (pObject instanceof Pool) {
            timestamp = ((Pool) pObject).getCreationDate().getTime();
        }
        
        // Accepts tokens made for the previous, current or next slot: at slot 5, tokens for slots
        // 4, 5 and 6 match, so a token stays valid for the rest of its own slot plus one more.
        for (int i = -1; i < 2 ; i++) {
            if (pToken.equals(generateToken(timestamp, id, currentTime + i))) {
                return true;
            }
        }
        return false;
    }
    

    public String generateToken(IOObject pObject) {
        long timestamp = -1;
        if (pObject instanceof Article) {
            timestamp = ((Article) pObject).getCreationDate().getTime();
        } else if (pObject instanceof Pool) {
            timestamp = ((Pool) pObject).getCreationDate().getTime();
        } else {
            // Only articles and pools can receive tokens; any other object type raises a
            // RuntimeException.
            throw new RuntimeException("Expected either Article or Pool, but was " + pObject.getClass().getName());
        }
        
        return generateToken(timestamp, pObject.getId(), System.currentTimeMillis() / getTimeSlot());
    }

    private String generateToken(long timestamp, int id, long timeunit) {
        // The token is the decimal hashCode of "timestamp_id_slot", so equal inputs always give
        // the same string and a check only needs to recompute it.
        return String.valueOf((timestamp + "_" + id + "_" + timeunit).hashCode());
    }

    public int[] getArticlesByUser(int personId, int maxCount) throws PersistentStoreException {
        try {
            // Storage failures are logged at info level, with the stack trace only at debug, and
            // rethrown with the user and count in the message.
            return mArticleManager.getArticlesByUser(personId, maxCount);
        } catch (SQLException e) {
            if(mLogger.isInfoEnabled()) {
                mLogger.info("Could not get articles by user=" + personId + " with maxCount=" + maxCount);
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("StackTrace:", e);
                }
            } 
            throw new PersistentStoreException("Could not get articles by user=" + personId + " with maxCount=" + maxCount, e);
        }
    }

    public String getSectionParameter(int pSectionId, String pParameterName) {
        // Differs from getDeclaredSectionParameter only in passing true instead of false as the
        // section manager's flag.
        return mSectionManager.getParameter(pParameterName, pSectionId, true);
    }

    public Set getSectionParameterNameSet(int pSectionId) {
        return mSectionManager.getParameterNameSet(pSectionId, true);
    }

    public String getDeclaredSectionParameter(int pSectionId, String pParameterName) {
        return mSectionManager.getParameter(pParameterName, pSectionId, false);
    }

    public Set getDeclaredSectionParameterNameSet(int pSectionId) {
        return mSectionManager.getParameterNameSet(pSectionId, false);
    }

    public Map getSectionParameters(int pSectionId) {
        // Wrapped read-only so callers cannot change the map the section manager returned.
        return Collections.unmodifiableMap(mSectionManager.getParameters(pSectionId, true));
    }

    public Map getDeclaredSectionParameters(int pSectionId) {
        return Collections.unmodifiableMap(mSectionManager.getParameters(pSectionId, false));
    }
}

/*
 * Resolves relations between content objects (articles, sections, topics, pools, reference
 * entities, persons, layouts, user groups, protection domains and publications) into API objects
 * or IORelation values, each an IORelation built from a relation kind, a left key, a right key and
 * an attribute map. Most public methods are overloads that unpack an object into ids and delegate
 * to one worker method. Workers read through the singleton managers or through
 * TransactionOperation queries, turn SQLException into PersistentStoreException, and load final
 * objects through the ObjectLoader from IOAPI. Several workers first ask the CacheManager for a
 * named relationship on a source key and store what they read from the database, so a later call
 * can skip the database. Permission checks happen through PoolPermission or SectionPermission with
 * AccessController, or through the injected PermissionChecker; some loads run inside doPrivileged
 * instead.
 */
package neo.xredsys.api;

import com.drasatia.nursery.Inject;
import com.drasatia.search.index.DatabaseIndexer;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.nursery.AbstractNurseryService;
import neo.xredsys.ArticleMetaContent;
import neo.xredsys.ArticleRelation;
import neo.xredsys.PersonArticleRole;
import neo.xredsys.PoolEntry;
import neo.xredsys.PublicationRelation;
import neo.xredsys.Reference;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.auth.PermissionChecker;
import neo.xredsys.auth.PoolPermission;
import neo.xredsys.auth.SectionPermission;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.PublicationManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.article.ArticleRelationPair;
import neo.xredsys.content.entity.EntityManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.dao.AccessControlListDAO;
import neo.xredsys.dao.UserGroupDao;
import neo.xredsys.persistent.PersistentFactory;
import neo.xredsys.persistent.PersistentSection;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Holds no per-call state of its own: the fields are collaborators set by setters or injection,
 * plus two size limits. Cached relation data lives in the shared CacheManager, so methods here
 * that write to the cache affect later calls from anywhere.
 */
public class IORelationLoader extends AbstractNurseryService implements RelationLoader
{
  protected final Logger cat = Logger.getLogger(getClass());

  /**
   * Upper size handed to each InboxContentList built by getContentListForPool; it defaults to 1000
   * until setMaxInboxSize is called.
   */
  private int mMaxInboxSize = 1000;
  /**
   * Upper size handed to each DefaultContentList built by getContentListForPool; it defaults to
   * 1000 until setMaxListSize is called.
   */
  private int mMaxListSize = 1000;
  /**
   * Read only by getRelatedUsers and getRelatedUserGroups to map a protection domain to the
   * entities holding roles in it.
   */
  private AccessControlListDAO mAccessControlListDAO;
  /**
   * Target of checkPermission. startService does not validate it, so the setter must run before
   * getArticlesInPool or any other caller of checkPermission.
   */
  private PermissionChecker mPermissionChecker;
  /**
   * Backs the group-membership methods: getUserGroups, getUserGroupsFromUserGroup,
   * getUsersFromUserGroup and isMember.
   */
  private UserGroupDao mUserGroupDao;
  /**
   * Runs the transactional queries in the two user-group member lookups; other methods here call
   * ContentManager.getContentManager() instead of this field.
   */
  private ContentManager mContentManager;
  /**
   * Used to list and persist protection domains in getProtectionDomains, getRelatedUsers and
   * getRelatedUserGroups, and passed into every content list.
   */
  private ACLManager mACLManager;
  /**
   * Not used by the lookups here; it is only passed through into the content lists built by
   * getContentListForPool.
   */
  private DatabaseIndexer mIndexer;

  @Inject
  private PersistentFactory mPersistentFactory;

  /**
   * Fails service start when the persistent factory was not injected; the setter-provided
   * collaborators are not checked here, so a missing one surfaces only when a method first
   * dereferences it.
   */
  protected void startService() throws Exception
  {
    validateNotNull(mPersistentFactory, "persistentFactory");
  }

  protected void stopService() throws Exception
  {
    // nothing to do here...
  }

  public void setAccessControlListDAO(AccessControlListDAO pAccessControlListDAO)
  {
    mAccessControlListDAO = pAccessControlListDAO;
  }

  public AccessControlListDAO getAccessControlListDAO()
  {
    return mAccessControlListDAO;
  }

  public void setPermissionChecker(PermissionChecker pPermissionChecker)
  {
    mPermissionChecker = pPermissionChecker;
  }

  public PermissionChecker getPermissionChecker()
  {
    return mPermissionChecker;
  }

  public void setUserGroupDao(UserGroupDao pUserGroupDao)
  {
    mUserGroupDao = pUserGroupDao;
  }

  public void setContentManager(ContentManager pContentManager)
  {
    mContentManager = pContentManager;
  }

  public ACLManager getACLManager()
  {
    return mACLManager;
  }

  public void setACLManager(ACLManager pACLManager)
  {
    mACLManager = pACLManager;
  }

  public DatabaseIndexer getIndexer()
  {
    return mIndexer;
  }

  public void setIndexer(DatabaseIndexer pIndexer)
  {
    mIndexer = pIndexer;
  }

  /**
   * Package-visible hook that routes object-level checks to the PermissionChecker; the pool entry
   * listing uses it with action "read" before any entry is read.
   */
  void checkPermission(IOObject pObject, String pAction)
  {
    mPermissionChecker.checkPermission(pObject, pAction);
  }

  @Override
  public int[] getPublicationsWithArticle(int articleId)
  {
    // Only the manager's answer is returned; a database failure is rethrown wrapped, keeping the
    // SQLException as cause.
    ArticleManager am = ArticleManager.getArticleManager();
    int[] result = null;
    try
    {
      result = am.getPublicationIDs(articleId);
    }
    catch(SQLException sqle)
    {
      throw new PersistentStoreException(sqle);
    }

    return result;
  }

  public void setMaxInboxSize(int pMaxInboxSize)
  {
    mMaxInboxSize = pMaxInboxSize;
  }

  public int getMaxInboxSize()
  {
    return mMaxInboxSize;
  }

  public void setMaxListSize(int pMaxListSize)
  {
    mMaxListSize = pMaxListSize;
  }

  public int getMaxListSize()
  {
    return mMaxListSize;
  }

  @Override
  public Section[] getSectionsWithArticle(Article article) throws PersistentStoreException, NoSuchObjectException
  {
    return getAllSections(article.getId());
  }

  @Override
  public Section[] getSectionsWithArticleExludeType(Article article, int codeId) throws PersistentStoreException,
    NoSuchObjectException
  {
    return getSectionsWithArticleExludeType(article, codeId, false);
  }

  @Override
  public Section[] getSectionsWithArticleExludeType(Article article, int codeId, boolean includeVirtualSections)
    throws PersistentStoreException, NoSuchObjectException
  {
    // Fetches every section (plus shadows when asked), then drops those whose section type id
    // equals codeId while keeping order. For example, with sections of type ids [3, 7, 3] and
    // codeId 3, only the middle section remains.
    Section[] secs = getAllSections(article.getId(), includeVirtualSections);

    List list = new ArrayList();
    for(int i = 0; i < secs.length; i++)
    {
      if(secs[i].getType().getId() != codeId)
      {
        list.add(secs[i]);
      }
    }
    // The untyped list is copied into a correctly typed Section array so the method keeps its
    // Section[] return type.
    secs = (Section[]) list.toArray(new Section[list.size()]);

    return secs;
  }

  @Override
  public Section[] getSectionsWithArticle(Article article, int codeId) throws PersistentStoreException,
    NoSuchObjectException
  {
    return getAllSections(article.getId(), codeId);
  }

  @Override
  public Section[] getSectionsWithArticle(Article article, boolean includeVirtualSections) throws PersistentStoreException,
    NoSuchObjectException
  {
    return getAllSections(article.getId(), includeVirtualSections);
  }

  @Override
  public Section[] getSectionsWithArticle(int articleId, int codeId) throws PersistentStoreException, NoSuchObjectException
  {
    return getAllSections(articleId, codeId);
  }

  @Override
  public Section[] getSectionsWithArticle(int articleId, boolean includeVirtualSections) throws PersistentStoreException,
    NoSuchObjectException
  {
    return getAllSections(articleId, includeVirtualSections);
  }

  @Override
  public Topic[] getTopicsWithArticle(Article article) throws PersistentStoreException, NoSuchObjectException
  {
    // The topic section type is resolved by its name on every call, and its id is used as the type
    // filter for the lookup.
    int topicCodeId = IOAPI.getAPI().getTypeManager().getType(Type.SectionType, "topic").getId();
    Section[] secs = getAllSections(article.getId(), topicCodeId);
    Topic[] topics = new Topic[secs.length];
    for(int i = 0; i < secs.length; i++)
    {
      // The cast assumes each section of the topic type that ObjectLoader returns is a Topic
      // object; any other kind would raise ClassCastException here.
      topics[i] = (Topic) secs[i];
    }
    return topics;
  }

  private Section[] getAllSections(int articleId) throws PersistentStoreException, NoSuchObjectException
  {
    // A codeId of -1 is the marker getAllSections uses for "no type filter".
    return getAllSections(articleId, -1);
  }

  private Section[] getAllSections(int articleId, int codeId) throws PersistentStoreException, NoSuchObjectException
  {
    return getAllSections(articleId, codeId, false);
  }

  private Section[] getAllSections(int articleId, boolean includeVirtualSections) throws PersistentStoreException,
    NoSuchObjectException
  {
    return getAllSections(articleId, -1, includeVirtualSections);
  }

  /**
   * Worker behind every section lookup for an article. It asks the article meta content for its
   * sections, optionally appends the virtual sections of any section marked as a virtual source,
   * then reloads each one as an API section. The codeId filter is applied only to the first query,
   * so appended virtual sections are never filtered by type.
   */
  private Section[] getAllSections(int articleId, int codeId, boolean includeVirtualSections) throws PersistentStoreException,
    NoSuchObjectException
  {
    // A new meta content object is created per call and bound to the article id before it is
    // queried, so no state carries over between calls.
    ArticleMetaContent articleMeta = mPersistentFactory.createArticleMetaContent();
    articleMeta.setArticleID(articleId);
    neo.xredsys.Section[] secs = null;
    try
    {
      // -1 selects the unfiltered query; any other value asks only for sections of that type id.
      secs = (codeId == -1) ? articleMeta.getSections() : articleMeta.getSections(codeId);
    }
    catch(SQLException dbe)
    {
      throw new PersistentStoreException(dbe);
    }
    Section[] apiSections;
    // When virtual sections are included, the result holds the article's own sections first, in
    // query order, followed by every virtual section. For example, two sections where one is a
    // source with three shadows yield an array of five.
    if(includeVirtualSections)
    {
      List virtualSecs = new ArrayList();
      for(int i = 0; i < secs.length; i++)
      {
        if(secs[i].isVirtualSource())
        {
          Section[] virtualSections = IOAPI.getAPI().getObjectLoader().getVirtualSections(secs[i].getId());
          for(int j = 0; j < virtualSections.length; j++)
          {
            virtualSecs.add(virtualSections[j]);
          }
        }
      }
      // Sized once from both counts so real sections fill indexes 0 to secs.length-1 and virtual
      // sections follow at secs.length + i.
      apiSections = new Section[secs.length + virtualSecs.size()];
      for(int i = 0; i < secs.length; i++)
      {
        // Each section is reloaded by id through getSectionAndDoAccessControll; an exception from
        // any single load propagates and aborts the whole array.
        apiSections[i] = getSectionAndDoAccessControll(secs[i].getSectionID());
      }
      for(int i = 0; i < virtualSecs.size(); i++)
      {
        apiSections[secs.length + i] = getSectionAndDoAccessControll(((Section) virtualSecs.get(i)).getId());
      }
    }
    else
    {
      apiSections = new Section[secs.length];
      for(int i = 0; i < secs.length; i++)
      {
        apiSections[i] = getSectionAndDoAccessControll(secs[i].getSectionID());
      }
    }
    return apiSections;
  }

  /**
   * Delegates straight to ObjectLoader.getSection; nothing else is done with the id here.
   */
  private Section getSectionAndDoAccessControll(int sectionId)
  {
    return IOAPI.getAPI().getObjectLoader().getSection(sectionId);
  }

  @SuppressWarnings("unused")
  private void checkArticles(Article[] pArticles)
  {
    for(int i = 0; i < pArticles.length; i++)
    {
      pArticles[i].getState().getName();
      checkPermission(pArticles[i], "read");
    }
  }

  @Override
  public boolean isInSection(int articleId, int sectionId) throws NoSuchObjectException
  {
    // Copied into a final local so the anonymous PrivilegedAction can capture it.
    final int articleID = articleId;
    // The article is loaded with this code's own privileges, so a caller without read rights on
    // the article still gets a membership answer. Only the load is privileged; the getSections
    // call that follows runs with the caller's rights.
    Article article = AccessController.doPrivileged(new PrivilegedAction<Article>()
    {
      public Article run()
      {
        return IOAPI.getAPI().getObjectLoader().getArticle(articleID);
      }
    });

    // Membership is a linear scan of the article's section ids, and the first match returns true.
    Section[] sections = article.getSections();

    for(int i = 0; i < sections.length; i++)
    {
      if(sections[i].getId() == sectionId)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isInTopic(int articleId, int topicId) throws NoSuchObjectException
  {
    final int articleID = articleId;
    // Loaded the same privileged way as in isInSection; only the article load is privileged, not
    // the getTopics call.
    Article article = AccessController.doPrivileged(new PrivilegedAction<Article>()
    {
      public Article run()
      {
        return IOAPI.getAPI().getObjectLoader().getArticle(articleID);
      }
    });

    // The check is against the article's topics rather than its sections, again by linear id scan.
    Topic[] topics = article.getTopics();

    for(int i = 0; i < topics.length; i++)
    {
      if(topics[i].getId() == topicId)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public Article[] getArticlesInSection(int sectionId, int publicationId)
  {
    // Hidden articles are excluded by default.
    return getArticlesInSection(sectionId, publicationId, true);
  }

  @Override
  public Article[] getArticlesInSection(final int sectionId, final int publicationId, final boolean excludeHidden)
    throws PersistentStoreException, NoSuchObjectException
  {
    try
    {
      SectionManager sm = SectionManager.getSectionManager();
      // Only ids come from the section manager; each article is then loaded individually in id
      // order.
      int[] articleIds = sm.getArticlesInSection(sectionId, excludeHidden, false);
      Article[] a = new Article[articleIds.length];
      final ObjectLoader ol = IOAPI.getAPI().getObjectLoader();
      for(int i = 0; i < articleIds.length; i++)
      {
        final int arid = articleIds[i];
        // A missing article throws NoSuchObjectException out of the loop, so one absent id makes
        // the whole call fail instead of returning fewer articles.
        a[i] = ol.getArticle(arid);
      }

      return a;
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public Article[] getArticlesInSection(Section section) throws PersistentStoreException, NoSuchObjectException
  {
    return getArticlesInSection(section.getId(), section.getOwnerPublicationId(), true);
  }

  @Override
  public Article[] getArticlesInSection(Section section, boolean excludeHidden) throws PersistentStoreException,
    NoSuchObjectException
  {
    return getArticlesInSection(section.getId(), section.getOwnerPublicationId(), excludeHidden);
  }

  @Override
  public int[] getArticleIdsInHomeSection(Section section) throws PersistentStoreException, NoSuchObjectException
  {
    // Defaults to excluding hidden articles, like getArticlesInSection.
    return getArticleIdsInHomeSection(section.getId(), section.getOwnerPublicationId(), true);
  }

  @Override
  public int[] getArticleIdsInHomeSection(Section section, boolean excludeHidden) throws PersistentStoreException,
    NoSuchObjectException
  {
    return getArticleIdsInHomeSection(section.getId(), section.getOwnerPublicationId(), excludeHidden);
  }

  @Override
  public int[] getArticleIdsInHomeSection(int sectionId, int publicationId) throws PersistentStoreException,
    NoSuchObjectException
  {
    return getArticleIdsInHomeSection(sectionId, publicationId, true);
  }

  @Override
  public int[] getArticleIdsInHomeSection(int sectionId, int publicationId, boolean excludeHidden)
    throws PersistentStoreException, NoSuchObjectException
  {
    try
    {
      SectionManager sm = SectionManager.getSectionManager();
      // Returns raw ids straight from the manager without loading or checking any article, which
      // makes it cheaper than getArticlesInSection.
      int[] articleIds = sm.getArticlesInSection(sectionId, excludeHidden, true, true);

      return articleIds;
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public Pool[] getPoolsWithArticle(Article article) throws PersistentStoreException, NoSuchObjectException
  {
    try
    {
      PoolManager pm = PoolManager.getPoolManager();
      // Reads every pool that holds the article before any check, then authorises each pool by its
      // section.
      neo.xredsys.Pool[] ioPools = pm.getArticlePools(article.getId());

      // Access control is done on the section of each pool.
      for(int i = 0; i < ioPools.length; i++)
      {
        // The permission name is the pool's section id as a string with action "read".
        // AccessController.checkPermission throws AccessControlException on the first denied
        // section, so the caller gets either all pools or an exception, never a filtered subset.
        PoolPermission perm = new PoolPermission(String.valueOf(ioPools[i].getSectionID()), "read");
        AccessController.checkPermission(perm);
      }
      return IOUtil.convertToAPIPool(ioPools);
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public IORelation[] getArticlesInPool(int poolId, int publicationId, boolean pOnlyLive) throws PersistentStoreException,
    NoSuchObjectException
  {
    // A null date means no time point is passed to the entry query.
    return getArticlesInPool(poolId, publicationId, pOnlyLive, null);
  }

  @Override
  public IORelation[] getArticlesInPool(int poolId, int publicationId, boolean pOnlyLive, Date now)
    throws PersistentStoreException, NoSuchObjectException
  {
    // The cast requires ObjectLoader to return a PoolImpl, because the underlying pool is reached
    // through getIOPool.
    PoolImpl pool = (PoolImpl) IOAPI.getAPI().getObjectLoader().getPool(poolId, publicationId);

    neo.xredsys.Pool ioPool = pool.getIOPool();
    // The pool-level read check runs before any entry is read, so a denied caller gets no partial
    // result.
    checkPermission(pool, "read");
    PoolEntry[] pe = null;
    try
    {
      // When a date is given it is converted to a Timestamp for the query; otherwise null is
      // passed.
      pe = ioPool.getPoolEntries(pOnlyLive, now == null ? null : new Timestamp(now.getTime()));
    }
    catch(SQLException dbe)
    {
      // Only the message is kept here, so the original SQLException is not attached as cause.
      throw new PersistentStoreException(dbe.getMessage());
    }

    // A null or empty entry list becomes an empty array, so callers never receive null from this
    // method.
    if((pe == null) || (pe.length == 0))
    {
      return new IORelation[] {};
    }

    IORelation[] result = new IORelation[pe.length];
    for(int i = 0; i < pe.length; i++)
    {
      // Both keys are tagged with the caller's publicationId, not the pool's or article's stored
      // publication.
      IOHashKey left = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, pe[i].getArticleID(), publicationId);
      IOHashKey right = new IOHashKey(IOAtom.OBJECTTYPE_POOL, pe[i].getPoolID(), publicationId);
      HashMap attr = new HashMap(5);
      // Every relation carries the same five attributes; "state" holds the resolved pool-state
      // Type, not the raw stored value.
      attr.put("priority", pe[i].getPriority());
      attr
        .put("state", IOAPI.getAPI().getTypeManager().getType(Type.ArticlePoolStateType, pe[i].getArticlePoolState()));
      attr.put("layoutId", pe[i].getLayoutID());
      attr.put("activateDate", pe[i].getActivateDate());
      attr.put("expireDate", pe[i].getExpireDate());
      result[i] = new IORelation(IORelation.ArticleInPool, left, right, attr);
    }

    return result;
  }

  @Override
  public IORelation[] getArticlesInPool(int poolId, int publicationId) throws PersistentStoreException,
    NoSuchObjectException
  {
    // Passing false asks for every entry regardless of whether it is live.
    final boolean onlyLiveArticles = false;

    return getArticlesInPool(poolId, publicationId, onlyLiveArticles);
  }

  @Override
  public IORelation[] getArticlesInPool(Pool pool, boolean pOnlyLive) throws PersistentStoreException,
    NoSuchObjectException
  {
    return getArticlesInPool(pool.getId(), pool.getOwnerPublicationId(), pOnlyLive);
  }

  @Override
  public IORelation[] getArticlesInPool(Pool pool, boolean pOnlyLive, Date now) throws PersistentStoreException,
    NoSuchObjectException
  {
    return getArticlesInPool(pool.getId(), pool.getOwnerPublicationId(), pOnlyLive, now);
  }

  @Override
  public IORelation[] getArticlesInPool(Pool pool) throws PersistentStoreException, NoSuchObjectException
  {
    return getArticlesInPool(pool.getId(), pool.getOwnerPublicationId());
  }

  @Override
  public IORelation[] getArticlesInPool(int poolId, Publication pub) throws PersistentStoreException, NoSuchObjectException
  {
    return getArticlesInPool(poolId, pub.getId());
  }

  @Override
  public IORelation getArticlePoolRelation(Article article, Pool pool) throws PersistentStoreException,
    NoSuchObjectException
  {
    // Unlike getArticlesInPool, this reads the entry directly from the pool object and makes no
    // permission check of its own.
    neo.xredsys.Pool ioPool = ((PoolImpl) pool).getIOPool();
    PoolEntry pe = ioPool.getPoolEntry(article.getId());

    // null, not an exception, signals that the article has no entry in this pool.
    if(pe == null)
    {
      return null;
    }

    // Keys come from the objects' own hash keys instead of being rebuilt from ids and a
    // publication id.
    IOHashKey left = article.getHashKey();
    IOHashKey right = pool.getHashKey();
    HashMap attr = new HashMap(5);
    attr.put("priority", pe.getPriority());
    attr.put("state", IOAPI.getAPI().getTypeManager().getType(Type.ArticlePoolStateType, pe.getArticlePoolState()));
    attr.put("layoutId", pe.getLayoutID());
    attr.put("activateDate", pe.getActivateDate());
    attr.put("expireDate", pe.getExpireDate());
    return new IORelation(IORelation.ArticleInPool, left, right, attr);
  }

  @Override
  public List getArticlePoolRelations(Article article, Pool pool) throws PersistentStoreException, NoSuchObjectException
  {
    neo.xredsys.Pool ioPool = ((PoolImpl) pool).getIOPool();
    List peList = ioPool.getAllPoolEntries(article.getId());
    // An empty or null entry list is returned as received, so callers may get null here, unlike
    // the array-returning methods.
    if((peList == null) || (peList.size() == 0))
    {
      return peList;
    }

    List rels = new ArrayList();
    Iterator peIt = peList.iterator();
    while(peIt.hasNext())
    {
      PoolEntry pe = (PoolEntry) peIt.next();
      IOHashKey left = article.getHashKey();
      IOHashKey right = pool.getHashKey();
      HashMap attr = new HashMap(5);
      attr.put("priority", pe.getPriority());
      attr.put("state", IOAPI.getAPI().getTypeManager().getType(Type.ArticlePoolStateType, pe.getArticlePoolState()));
      attr.put("layoutId", pe.getLayoutID());
      attr.put("activateDate", pe.getActivateDate());
      attr.put("expireDate", pe.getExpireDate());
      // Beyond the five attributes the single-entry variant sets, each relation also records the
      // entry's own pool id.
      attr.put("poolId", pe.getPoolID());
      IORelation rel = new IORelation(IORelation.ArticleInPool, left, right, attr);
      rels.add(rel);
    }
    return rels;
  }

  @Override
  public Article[] getArticles(int entityId, int pubId) throws PersistentStoreException, NoSuchObjectException
  {
    try
    {
      ArticleManager am = ArticleManager.getArticleManager();
      // Only the entity id is constrained; the other filters are -1, null or false, so references
      // of every type count.
      Reference[] ra = am.getReferences(-1, -1, entityId, null, -1, -1, false, false);
      // One slot per returned Reference, so an article that refers to the entity through several
      // references appears once per reference.
      Article[] articles = new Article[ra.length];

      final ObjectLoader ol = IOAPI.getAPI().getObjectLoader();
      for(int i = 0; i < ra.length; i++)
      {
        final int articleID = ra[i].getArticleID();
        final int pubID = pubId;
        // Articles are loaded for the caller's publication id; a missing one aborts the whole call
        // with NoSuchObjectException.
        articles[i] = ol.getArticle(articleID, pubID);
      }

      return articles;
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public Collection getArticleIds(int entityId, int pubId) throws PersistentStoreException, NoSuchObjectException
  {
    try
    {
      ArticleManager am = ArticleManager.getArticleManager();
      // The same unfiltered reference query as getArticles, but only article ids are collected and
      // nothing is loaded.
      Reference[] ra = am.getReferences(-1, -1, entityId, null, -1, -1, false, false);
      Collection ids = new ArrayList();
      for(int i = 0; i < ra.length; i++)
      {
        ids.add(ra[i].getArticleID());
      }

      return ids;
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public IORelation[] getReferredEntities(Article article) throws PersistentStoreException, NoSuchObjectException
  {
    return getReferredEntities(article, (Type) null);
  }

  @Override
  public ReferenceEntity[] getReferenceEntities(Article article) throws PersistentStoreException, NoSuchObjectException
  {
    // All reference types are included, and each relation's right key is loaded as a full object.
    IORelation[] rels = getReferredEntities(article, (Type) null);
    ReferenceEntity[] entities = new ReferenceEntity[rels.length];
    for(int i = 0; i < rels.length; i++)
    {
      // The cast expects the loaded right-hand object to be a ReferenceEntity.
      ReferenceEntity entity = (ReferenceEntity) IOAPI.getAPI().getObjectLoader().getObject(rels[i].getRight());
      entities[i] = entity;
    }

    return entities;
  }

  @Override
  public IORelation[] getReferredEntities(Article article, Type referenceType) throws PersistentStoreException,
    NoSuchObjectException
  {
    // A null type turns into a null array, which the worker treats as "no type filter".
    return getReferredEntities(article, (referenceType == null) ? null : new Type[] {referenceType});
  }

  @Override
  public IORelation[] getReferredEntities(Article article, ReferenceEntity entity, Type referenceType)
    throws PersistentStoreException, NoSuchObjectException
  {
    return getReferredEntities(article, entity, (referenceType == null) ? null : new Type[] {referenceType});
  }

  @Override
  public IORelation[] getReferredEntities(Article article, Type[] referenceTypes) throws PersistentStoreException,
    NoSuchObjectException
  {
    return getReferredEntities(article, null, referenceTypes);
  }

  /**
   * Worker for both directions of article-to-entity references. With an article and no entity it
   * lists the entities the article refers to; with an entity and no article it lists the articles
   * referring to it. The fixed side keeps one key for all results, and the other side is built per
   * reference.
   */
  @Override
  public IORelation[] getReferredEntities(Article article, ReferenceEntity entity, Type[] referenceTypes)
    throws PersistentStoreException, NoSuchObjectException
  {
    try
    {
      ArticleManager am = ArticleManager.getArticleManager();

      int[] types = null;
      // types stays null both for a null argument and for an empty array, so an empty array also
      // means every type. Each non-empty array is reduced to ids: one Type gives a one-element
      // array, more are copied in order.
      if(referenceTypes != null)
      {
        if(referenceTypes.length == 1)
        {
          types = new int[] {referenceTypes[0].getId()};
        }
        else if(referenceTypes.length > 1)
        {
          types = new int[referenceTypes.length];
          for(int i = 0; i < referenceTypes.length; i++)
          {
            types[i] = referenceTypes[i].getId();
          }
        }
      }

      // -1 leaves that column unconstrained in getReferences.
      int articleId = -1;
      int entityId = -1;
      int pubId = -1;
      if(article != null)
      {
        articleId = article.getId();
        pubId = article.getOwnerPublicationId();
      }
      if(entity != null)
      {
        // When both objects are given, the entity's publication id overrides the article's and is
        // used for the per-reference keys.
        entityId = entity.getId();
        pubId = entity.getOwnerPublicationId();
      }
      Reference[] refs = am.getReferences(-1, articleId, entityId, types, -1, -1, true);
      ArrayList list = new ArrayList(refs.length);

      IOHashKey left = null;
      if(article != null)
      {
        left = article.getHashKey();
      }

      IOHashKey right = null;
      if(entity != null)
      {
        right = entity.getHashKey();
      }

      IOHashKey[] keys = new IOHashKey[refs.length];
      Map[] attributes = new Map[refs.length];
      final ObjectLoader ol = IOAPI.getAPI().getObjectLoader();
      for(int i = 0; i < refs.length; i++)
      {
        // Without an entity, the right key is rebuilt per reference from the entity stored in the
        // database, with its object type derived from the entity type.
        if(entity == null)
        {
          neo.xredsys.ReferenceEntity refEntity = IOUtil.getIOReferenceEntity(refs[i].getReferenceID());

          // A reference whose entity cannot be loaded is logged and skipped, so the result can be
          // shorter than the reference count.
          if(refEntity == null)
          {
            cat.warn("Referenceentity with id=" + refs[i].getReferenceID() + " could not be loaded from db");
            continue;
          }

          int objectType = IOUtil.convertEntityTypeToObjectType(refEntity.getEntityType());

          right = new IOHashKey(objectType, refs[i].getReferenceID(), pubId);
        }
        else if(article == null)
        {
          final int artID = refs[i].getArticleID();
          Article loadedArticle = ol.getArticle(artID);
          if(loadedArticle != null)
          {
            left = loadedArticle.getHashKey();
          }
        }

        HashMap attr = new HashMap(5);
        keys[i] = right;
        attributes[i] = attr;
        // "type" and "priority" come from the reference columns; "type" is resolved to an
        // ArticleReferenceType.
        attr.put("type", IOAPI.getAPI().getTypeManager().getType(Type.ArticleReferenceType, refs[i].getCodeID()));
        attr.put("priority", refs[i].getPriority());

        HashMap refattrs = refs[i].getAttributes();
        Set set = refattrs.keySet();
        Iterator it = set.iterator();
        while(it.hasNext())
        {
          String key = (String) it.next();
          String value = (String) refattrs.get(key);
          // Stored attributes are copied except "type", "priority" and "relationid", so they
          // cannot overwrite the values set above; the relation id travels separately in the
          // IORelation constructor. Values are cast to String.
          if((key != null) && (!key.equals("type")) && (!key.equals("priority")) && (!key.equals("relationid")))
          {
            attr.put(key, value);
          }
        }

        list.add(new IORelation(IORelation.ArticleRefersToEntity, refs[i].getRelationID(), left, right, attr));
      }

      IORelation[] result = new IORelation[list.size()];
      result = (IORelation[]) list.toArray(result);
      return result;
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public IORelation[] getReferredPersons(Article article) throws PersistentStoreException, NoSuchObjectException
  {
    // Narrows to the reference type named "person". If that type is unknown, getType's null result
    // reaches the worker as no filter, and every referred entity is returned.
    Type person = IOAPI.getAPI().getTypeManager().getType(Type.ArticleReferenceType, "person");

    return getReferredEntities(article, person);
  }

  private void addTypeToList(String type, List types)
  {
    Type t = IOAPI.getAPI().getTypeManager().getType(Type.ArticleReferenceType, type);
    if(t != null)
    {
      types.add(t);
    }
  }

  @Override
  public IORelation[] getReferringArticleRelations(ReferenceEntity ref)
  {
    // A null article puts the worker in reverse mode: one relation per referring article, with the
    // entity as the fixed right key.
    return getReferredEntities(null, ref, (Type) null);
  }

  @Override
  public IORelation[] getReferringArticleRelations(ReferenceEntity ref, Type refType)
  {
    return getReferredEntities(null, ref, refType);
  }

  @Override
  public Article[] getReferringArticles(final ReferenceEntity ref) throws PersistentStoreException, NoSuchObjectException
  {
    return getReferringArticles(ref, null);
  }

  @Override
  public Article[] getReferringArticles(final ReferenceEntity ref, final Type refType) throws PersistentStoreException,
    NoSuchObjectException
  {
    try
    {
      // A null refType leaves typeId null, which means references of every type.
      int[] typeId = null;
      if(refType != null)
      {
        typeId = new int[1];
        typeId[0] = refType.getId();
      }
      ArticleManager am = ArticleManager.getArticleManager();
      // One Article per returned reference, in reference order; a missing article aborts with
      // NoSuchObjectException.
      Reference[] reference = am.getReferences(-1, -1, ref.getId(), typeId, -1, -1, false, false);
      Article[] articles = new Article[reference.length];

      final ObjectLoader ol = IOAPI.getAPI().getObjectLoader();
      for(int i = 0; i < reference.length; i++)
      {
        final int articleID = reference[i].getArticleID();
        articles[i] = ol.getArticle(articleID);
      }

      return articles;
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public Article[] getReferringArticles(ReferenceEntity ref, Type refType, String match) throws PersistentStoreException,
    NoSuchObjectException
  {
    // Always throws, whatever the arguments are.
    throw new UnsupportedOperationException("This method is not supported. " +
      "Please see getReferringArticles(ReferenceEntity, String).");
  }

  @Override
  public Layout getArticleLayout(Article article) throws PersistentStoreException, NoSuchObjectException
  {
    // Resolved only from the layout id stored on the article.
    return IOAPI.getAPI().getObjectLoader().getLayout(article.getLayoutId());
  }

  @Override
  public IORelation[] getArticleRoleKeepers(Article article) throws PersistentStoreException, NoSuchObjectException
  {
    try
    {
      ArticleManager am = ArticleManager.getArticleManager();
      // One relation per stored role, in vector order. Each person key uses the article's
      // publication and carries the resolved role Type plus the role's message; this overload does
      // not use the cache.
      Vector v = am.getPersonArticleRoles(article.getId());
      IORelation[] result = new IORelation[v.size()];
      IOHashKey left = article.getHashKey();
      for(int i = 0; i < result.length; i++)
      {
        IOHashKey right = new IOHashKey(IOAtom.OBJECTTYPE_PERSON, ((PersonArticleRole) v.elementAt(i)).getPersonID(), article
          .getOwnerPublicationId());
        HashMap attr = new HashMap(5);
        attr.put("role", IOAPI.getAPI().getTypeManager().getType(Type.PersonArticleRoleType,
          ((PersonArticleRole) v.elementAt(i)).getType()));
        attr.put("message", ((PersonArticleRole) v.elementAt(i)).getMessage());
        result[i] = new IORelation(IORelation.ArticleHasRoleKeeper, left, right, attr);
      }
      return result;
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public Article[] getArticlesByRoleKeeper(Person p) throws PersistentStoreException, NoSuchObjectException
  {
    try
    {
      ArticleManager am = ArticleManager.getArticleManager();
      // Articles are found by the person's id only and loaded one by one.
      int[] artIds = am.getArticlesByRoleKeeper(p.getId());
      Article[] articles = new Article[artIds.length];
      final ObjectLoader ol = IOAPI.getAPI().getObjectLoader();
      for(int i = 0; i < artIds.length; i++)
      {
        final int artID = artIds[i];
        articles[i] = ol.getArticle(artID, 0);
      }

      return articles;
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  /**
   * Mutable holder that lets the anonymous TransactionOperation hand its query result back, since
   * the inner class can only capture final locals.
   */
  class Result
  {
    PersonArticleRole[] par;
  }

  @Override
  public IORelation[] getArticleRoleKeepers(final Article article, Type paType) throws PersistentStoreException,
    NoSuchObjectException
  {
    try
    {
      // The cache entry hangs off the article key, with one relationship per role type.
      IOHashKey cacheKey = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, article.getId(), article.getOwnerPublicationId());
      // The relationship name appends paType's string form, so each role type is cached separately
      // under the same article key.
      String key = "rolekeepers" + paType;
      IOHashKey[] roleKeepers =
        IOAPI.getAPI().getCacheManager().getRelationships(cacheKey, key);
      // A cache hit rebuilds relations from cached keys and attribute sets at matching indexes.
      // Each map is copied, with null replaced by an empty map, so callers never change cached
      // attributes.
      if(roleKeepers != null)
      {
        Map[] attributes = IOAPI.getAPI().getCacheManager().getAttributeSets(cacheKey, key);
        IORelation[] result = new IORelation[roleKeepers.length];
        IOHashKey left = article.getHashKey();
        for(int i = 0; i < roleKeepers.length; i++)
        {
          result[i] = new IORelation(IORelation.ArticleHasRoleKeeper, left, roleKeepers[i], new HashMap(
            (attributes[i] != null ? attributes[i] : new HashMap())));
        }
        return result;
      }

      final ArticleManager am = ArticleManager.getArticleManager();
      final Result res = new Result();
      // execute runs inside ContentManager's query transaction and fills res.par, which the code
      // below reads after doQuery returns.
      ContentManager.getContentManager().doQuery(new TransactionOperation()
      {
        public void execute(Transaction t) throws SQLException
        {
          res.par = am.getPersonArticleRoles(t, article.getId(), paType.getName());
        }

        public String toString()
        {
          return "getArticleRoleKeepers: articleID=" + article.getId();
        }
      });

      List result = new ArrayList(res.par.length);
      IOHashKey left = article.getHashKey();

      final ObjectLoader ol = IOAPI.getAPI().getObjectLoader();
      List keys = new ArrayList(res.par.length);
      List attributes = new ArrayList(res.par.length);
      for(int i = 0; i < res.par.length; i++)
      {
        // Each person is loaded with this code's privileges; a NoSuchObjectException becomes null
        // inside run.
        final int personId = res.par[i].getPersonID();
        Person person =
          (Person) AccessController.doPrivileged(new java.security.PrivilegedAction()
        {
          public Object run()
          {
            try
            {
              return ol.getPerson(personId, -1);
            }
            catch(NoSuchObjectException nsoe)
            {
              return null;
            }
          }
        });

        // Persons that cannot be loaded are left out of both the result and the cache. A surviving
        // person's key uses the person's own publication, not the article's.
        if(person != null)
        {
          IOHashKey right = new IOHashKey(IOAtom.OBJECTTYPE_PERSON, personId, person.getOwnerPublicationId());
          HashMap attr = new HashMap(5);
          attr.put("role", paType);
          attr.put("message", res.par[i].getMessage());
          attributes.add(attr);
          keys.add(right);
          result.add(new IORelation(IORelation.ArticleHasRoleKeeper, left, right, attr));
        }
      }
      // keys and attributes grow in step, so cached index i of one matches index i of the other on
      // the next cache hit.
      CacheManager cm = IOAPI.getAPI().getCacheManager();
      cm.cacheRelationship(cacheKey, key, (IOHashKey[]) keys.toArray(new IOHashKey[keys.size()]), (Map[]) attributes
        .toArray(new Map[attributes.size()]));
      return (IORelation[]) result.toArray(new IORelation[result.size()]);
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public Person[] getRoleKeepers(Article article, Type paType) throws PersistentStoreException, NoSuchObjectException
  {
    // No caching here, cache is in getArticleRoleKeepers
    IORelation[] roleKeepers = getArticleRoleKeepers(article, paType);
    List result = new ArrayList();
    final ObjectLoader ol = IOAPI.getAPI().getObjectLoader();
    for(int i = 0; i < roleKeepers.length; i++)
    {
      try
      {
        // The roles come from the cached relation list, but each person is still loaded again and
        // dropped when missing.
        Person p = (Person) ol.getObject(roleKeepers[i].getRight());
        result.add(p);
      }
      catch(NoSuchObjectException nsoe)
      {
        // Objects that are not found are left out
      }
    }
    return (Person[]) result.toArray(new Person[result.size()]);
  }

  @Override
  public IORelation[] getRelatedArticles(Article article) throws PersistentStoreException, NoSuchObjectException
  {
    return getRelatedArticles(article, true);
  }

  @Override
  public IORelation[] getRelatedArticles(Article article, boolean forward) throws PersistentStoreException,
    NoSuchObjectException
  {
    // Only the forward direction reads or writes the cache; the reverse direction always queries
    // the database.
    IOHashKey cacheKey = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, article.getId(), article.getOwnerPublicationId());
    if(forward)
    {
      IOHashKey[] referredArticles = IOAPI.getAPI().getCacheManager().getRelationships(cacheKey, "referredarticles");

      if(referredArticles != null)
      {
        // Attribute maps are copied before being placed into the returned relations, so the cached
        // sets stay untouched.
        Map[] attributes = IOAPI.getAPI().getCacheManager().getAttributeSets(cacheKey, "referredarticles");
        IORelation[] result = new IORelation[referredArticles.length];
        IOHashKey left = article.getHashKey();
        for(int i = 0; i < referredArticles.length; i++)
        {
          result[i] =
            new IORelation(IORelation.ArticleHasRelatedArticle, left, referredArticles[i], new HashMap(
              attributes[i]));
        }

        return result;
      }
    }
    try
    {
      ArticleManager am = ArticleManager.getArticleManager();
      // The flag is the negation of forward, so a false forward asks the manager for relations
      // pointing at this article.
      Vector arp = am.getArticleRelationPair(article.getId(), !forward);
      IORelation[] result = new IORelation[arp.size()];
      IOHashKey left = null;
      IOHashKey right = null;
      // The article fills the fixed side: forward gives left = article and right = target; reverse
      // gives right = article and left = source.
      if(forward)
      {
        left = article.getHashKey();
      }
      else
      {
        right = article.getHashKey();
      }

      IOHashKey[] keys = new IOHashKey[result.length];
      Map[] attributes = new Map[result.length];
      for(int i = 0; i < result.length; i++)
      {
        ArticleRelationPair pair = (ArticleRelationPair) arp.elementAt(i);
        if(forward)
        {
          // The target key reuses the current article's publication id, as does the source key in
          // the reverse branch below.
          right = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, pair.getArticleRelation().getTargetID(), article
            .getOwnerPublicationId());

          keys[i] = right;
        }
        else
        {
          left = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, pair.getArticleRelation().getSourceID(), article
            .getOwnerPublicationId());

          keys[i] = left;
        }

        HashMap attr = new HashMap(5);
        attr.put("type", IOAPI.getAPI().getTypeManager().getType(Type.RelationType,
          pair.getArticleRelation().getRelationType()));
        // "reverse" records whether the pair also has a relation in the opposite direction, as
        // reported by the pair.
        attr.put("reverse", pair.hasReverse());
        attr.put("priority", pair.getArticleRelation().getPriority());
        attributes[i] = attr;
        result[i] = new IORelation(IORelation.ArticleHasRelatedArticle, left, right, attr);
      }

      // Only forward results are cached, under "referredarticles", so the cached keys are always
      // targets.
      if(forward)
      {
        CacheManager cm = IOAPI.getAPI().getCacheManager();
        cm.cacheRelationship(cacheKey, "referredarticles", keys, attributes);
      }

      return result;
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public IORelation[] getRelatedArticles(final Article article, final Type relType)
    throws PersistentStoreException, NoSuchObjectException
  {
    // A null type fails at once with IllegalArgumentException, before any database work.
    Validate.notNull(relType, "The relation type may not be null");

    try
    {
      final ArticleManager am = ArticleManager.getArticleManager();
      // This local class shadows the member class Result inside this method and holds the relation
      // array written by the transaction.
      class Result
      {
        ArticleRelation[] relation;
      }
      ;

      final Result res = new Result();
      ContentManager.getContentManager().doQuery(new TransactionOperation()
      {
        public void execute(Transaction t) throws SQLException
        {
          res.relation = am.getArticleRelations(t, article.getId());
        }

        public String toString()
        {
          return "getRelatedArticles: articleID=" + article.getId();
        }
      });

      IOHashKey left = article.getHashKey();
      List<IORelation> relations = new ArrayList<IORelation>(res.relation.length);
      for(ArticleRelation relation : res.relation)
      {
        // Relations are filtered in memory by type id. The result has no "reverse" attribute and
        // is not cached, unlike the other getRelatedArticles overload.
        if(relation.getRelationType() == relType.getId())
        {
          IOHashKey right = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, relation.getTargetID(), article.getOwnerPublicationId());
          Map<String, Object> attr = new HashMap<String, Object>(5);
          attr.put("type", relType);
          attr.put("priority", relation.getPriority());
          relations.add(new IORelation(IORelation.ArticleHasRelatedArticle, left, right, attr));
        }
      }

      return relations.toArray(new IORelation[relations.size()]);
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public Section[] getSubSections(int sectionId, int publicationId) throws PersistentStoreException,
    NoSuchObjectException
  {
    // The keys come from the cache or the database through getSubSectionKeys; each is then loaded
    // as an object.
    IOHashKey[] subsections = getSubSectionKeys(sectionId, publicationId);
    if(cat.isDebugEnabled())
    {
      cat.debug("Returning sub sections from cache.");
    }

    ArrayList subSections = new ArrayList();
    for(int i = 0; i < subsections.length; i++)
    {
      try
      {
        subSections.add(IOAPI.getAPI().getObjectLoader().getObject(subsections[i]));
      }
      catch(AccessControlException ace)
      {
        if(cat.isDebugEnabled())
        {
          cat.debug("From cache, removing section: " + subsections[i].getObjectId() + ".");
        }
      }
      catch(NoSuchObjectException nsoe)
      {
        cat.info("From cache, removing section: " + subsections[i].getObjectId() +
          " because it does not exist any more.");
        // A vanished subsection drops the parent's whole cached "subsection" list, so the next
        // call reloads it from the database. The current call still returns the remaining
        // sections.
        IOHashKey key = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, sectionId, publicationId);
        IOAPI.getAPI().getCacheManager().dropRelationship(key, "subsection");
      }
    }

    return (Section[]) subSections.toArray(new Section[subSections.size()]);
  }

  @Override
  public IOHashKey[] getSubSectionKeys(int sectionId, int publicationId) throws PersistentStoreException,
    NoSuchObjectException
  {
    // Subsection keys are cached under the parent section key and tagged with the parent's
    // publication id.
    IOHashKey key = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, sectionId, publicationId);
    IOHashKey[] subsections = IOAPI.getAPI().getCacheManager().getRelationships(key, "subsection");

    if(subsections != null)
    {
      return subsections;
    }

    if(cat.isDebugEnabled())
    {
      cat.debug("Returning sub sections from db.");
    }

    try
    {
      SectionManager sm = SectionManager.getSectionManager();
      int[] ioSubsections = sm.getSubSectionIds(sectionId);
      IOHashKey[] keys = new IOHashKey[ioSubsections.length];
      for(int i = 0; i < keys.length; i++)
      {
        keys[i] = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, ioSubsections[i], publicationId);
      }

      // Only keys are cached, with null attribute sets.
      IOAPI.getAPI().getCacheManager().cacheRelationship(key, "subsection", keys, null);

      return keys;
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public Section[] getSubSections(Section section) throws PersistentStoreException, NoSuchObjectException
  {
    return getSubSections(section.getId(), section.getOwnerPublicationId());
  }

  @Override
  public IOHashKey[] getVirtualSectionsForSource(IOHashKey pSection) throws PersistentStoreException,
    NoSuchObjectException
  {
    // Virtual-section keys are cached under the source section's key with the name "shadows".
    String name = "shadows";
    IOHashKey[] keys = IOAPI.getAPI().getCacheManager().getRelationships(pSection, name);
    if(keys != null)
    {
      return keys;
    }

    SectionManager sm = SectionManager.getSectionManager();
    try
    {
      neo.xredsys.Section[] sections = sm.getVirtualSections(pSection.getObjectId());
      if(sections == null)
      {
        // A null answer becomes an empty array, which is cached too, so a source without shadows
        // does not hit the database again.
        keys = new IOHashKey[0];
      }
      else
      {
        keys = new IOHashKey[sections.length];
        for(int i = 0; i < sections.length; i++)
        {
          // Each virtual section keeps its own publication id, which can differ from the source's.
          keys[i] = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, sections[i].getId(), sections[i].getPublicationID());
        }
      }
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }

    IOAPI.getAPI().getCacheManager().cacheRelationship(pSection, name, keys, null);

    return keys;
  }

  @Override
  public Pool[] getPools(int sectionId, int publicationId) throws PersistentStoreException, NoSuchObjectException
  {
    // The section-level pool read check runs first; a denial throws AccessControlException before
    // any pool is read.
    PoolPermission perm = new PoolPermission(String.valueOf(sectionId), "read");
    AccessController.checkPermission(perm);
    IORelation[] relations = getPoolRelations(sectionId, publicationId);
    List<Pool> pools = new ArrayList<Pool>();
    final ObjectLoader ol = IOAPI.getAPI().getObjectLoader();

    for(int i = 0; i < relations.length; i++)
    {
      try
      {
        final IOHashKey left = relations[i].getLeft();
        // The pool is the left side of each PoolInSection relation; pools that no longer exist are
        // dropped.
        Pool pool = (Pool) ol.getObject(left);
        pools.add(pool);
      }
      catch(NoSuchObjectException nsoe)
      {
        // Pools that are not found are left out
      }
    }

    return pools.toArray(new Pool[pools.size()]);
  }

  @Override
  public Pool[] getPools(Section section) throws PersistentStoreException, NoSuchObjectException
  {
    return getPools(section.getId(), section.getOwnerPublicationId());
  }

  @Override
  public IORelation[] getPoolRelations(int sectionId, int publicationId) throws PersistentStoreException,
    NoSuchObjectException
  {
    CacheManager cm = IOAPI.getAPI().getCacheManager();
    IOHashKey key = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, sectionId, publicationId);
    // Pool keys are cached under the section key with the name "sectionpool", together with
    // matching attribute sets.
    IOHashKey[] poolKey = cm.getRelationships(key, "sectionpool");
    IORelation[] relation = null;
    HashMap[] attrs = null;
    if(poolKey != null)
    {
      attrs = (HashMap[]) cm.getAttributeSets(key, "sectionpool");
      relation = new IORelation[poolKey.length];
      for(int i = 0; i < relation.length; i++)
      {
        // A cache hit rebuilds PoolInSection relations from the cached arrays at matching indexes.
        relation[i] = new IORelation(IORelation.PoolInSection, poolKey[i], key, attrs[i]);
      }

      return relation;
    }

    try
    {
      SectionManager sm = SectionManager.getSectionManager();
      PersistentSection ioSection = (PersistentSection) sm.getSection(sectionId);
      neo.xredsys.Pool[] ioPool = null;
      try
      {
        // This inner catch keeps only the message; the outer catch handles a failure of getSection
        // and keeps the cause.
        ioPool = ioSection.getPools();
      }
      catch(SQLException e)
      {
        throw new PersistentStoreException(e.getMessage());
      }

      relation = new IORelation[ioPool.length];
      poolKey = new IOHashKey[ioPool.length];
      // The attribute array is allocated but its entries are left null, so both the stored cache
      // entry and later cache hits carry null attributes.
      attrs = new HashMap[ioPool.length];
      for(int i = 0; i < relation.length; i++)
      {
        IOHashKey left = new IOHashKey(IOAtom.OBJECTTYPE_POOL, ioPool[i].getPoolID(), publicationId);
        poolKey[i] = left;
        relation[i] = new IORelation(IORelation.PoolInSection, left, key);
      }

      cm.cacheRelationship(key, "sectionpool", poolKey, attrs);

      return relation;
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public IORelation[] getPoolRelations(Section section) throws PersistentStoreException, NoSuchObjectException
  {
    return getPoolRelations(section.getId(), section.getOwnerPublicationId());
  }

  @Override
  public Pool getActivePool(int sectionId, int publicationId) throws PersistentStoreException, NoSuchObjectException
  {
    // The same section-level pool read check as getPools, run before the relation is looked up.
    PoolPermission perm = new PoolPermission(String.valueOf(sectionId), "read");
    AccessController.checkPermission(perm);
    IORelation rel = getActivePoolRelation(sectionId, publicationId);

    // The active pool is the left side of the relation; a missing object throws
    // NoSuchObjectException.
    return (Pool) IOAPI.getAPI().getObjectLoader().getObject(rel.getLeft());
  }

  @Override
  public IORelation getActivePoolRelation(int sectionId, int publicationId) throws PersistentStoreException,
    NoSuchObjectException
  {
    try
    {
      SectionManager sm = SectionManager.getSectionManager();
      PersistentSection ioSection = (PersistentSection) sm.getSection(sectionId);
      Pool pool = null;
      try
      {
        // The section's stored active pool id is resolved for the caller's publication.
        pool = IOAPI.getAPI().getObjectLoader().getPool(ioSection.getActivePoolId(), publicationId);
      }
      catch(SQLException e)
      {
        throw new PersistentStoreException(e.getMessage());
      }

      // No active pool is reported as NoSuchObjectException rather than null.
      if(pool == null)
      {
        throw new NoSuchObjectException("No active pool in section with id=" + sectionId);
      }

      IOHashKey left = new IOHashKey(IOAtom.OBJECTTYPE_POOL, pool.getId(), publicationId);
      IOHashKey right = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, sectionId, publicationId);

      return new IORelation(IORelation.ActivePoolInSection, left, right);
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public IORelation getActivePoolRelation(Section section) throws PersistentStoreException, NoSuchObjectException
  {
    return getActivePoolRelation(section.getId(), section.getOwnerPublicationId());
  }

  @Override
  public Pool getActivePool(Section section) throws PersistentStoreException, NoSuchObjectException
  {
    return getActivePool(section.getId(), section.getOwnerPublicationId());
  }

  @Override
  public Section getSection(Pool pool) throws PersistentStoreException, NoSuchObjectException
  {
    // The pool must be a PoolImpl, and its section is read from the underlying pool.
    neo.xredsys.Pool ioPool = ((PoolImpl) pool).getIOPool();
    int sectionId = ioPool.getSectionID();
    // Reading the pool's section requires SectionPermission "read" on that section id; a denial
    // throws before any section is loaded.
    SectionPermission perm = new SectionPermission(String.valueOf(sectionId), "read");
    AccessController.checkPermission(perm);
    final ObjectLoader ol = IOAPI.getAPI().getObjectLoader();
    return ol.getSection(sectionId);
  }

  @Override
  public Layout[] getSectionLayouts(int sectionId) throws PersistentStoreException, NoSuchObjectException
  {
    // Always throws; the Section overload below delegates here and so always throws too.
    throw new UnsupportedOperationException("IORelationLoader.Layout[] getSectionLayouts() is not " +
      "implemented!");
  }

  @Override
  public Layout[] getSectionLayouts(Section section) throws PersistentStoreException, NoSuchObjectException
  {
    return getSectionLayouts(section.getId());
  }

  @Override
  public Section getRootSection(int pubId) throws PersistentStoreException, NoSuchObjectException
  {
    return IOAPI.getAPI().getObjectLoader().getSection(getRootSectionId(pubId));
  }

  @Override
  public int getRootSectionId(int pubId) throws PersistentStoreException, NoSuchObjectException
  {
    // The root section is the publication's top section; a missing publication or top section both
    // throw NoSuchObjectException.
    neo.xredsys.Publication pub = IOUtil.getIOPublication(pubId);
    if(pub == null)
    {
      throw new NoSuchObjectException("No publication with id=" + pubId);
    }

    neo.xredsys.Section ioSection = null;
    try
    {
      ioSection = pub.getTopSection();
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e.getMessage());
    }

    if(ioSection == null)
    {
      throw new NoSuchObjectException("Could not find root section for publication" +
        " with id=" + pubId);
    }

    return ioSection.getSectionID();
  }

  @Override
  public int getRootSectionId(Publication pub) throws PersistentStoreException, NoSuchObjectException
  {
    return getRootSectionId(pub.getId());
  }

  @Override
  public List<Section> getAccessibleSubSections(Section pSection)
  {
    return getAccessibleSubSections(pSection.getId(), pSection.getOwnerPublicationId());
  }

  /**
   * Walks down the subsection tree. A readable subsection is kept only when neither its type nor
   * its hidden flag marks it hidden, and the walk never goes below it. A subsection the caller may
   * not read is replaced by its own accessible subsections, found recursively. Example: a denied
   * section A with children B (plain) and C (type "hidden") contributes only B.
   */
  private List<Section> getAccessibleSubSections(int pSectionId, int pPublicationId)
  {
    List<Section> list = new ArrayList<Section>();
    for(IOHashKey key : getSubSectionKeys(pSectionId, pPublicationId))
    {
      try
      {
        Section section = IOAPI.getAPI().getObjectLoader().getSection(key.getObjectId());
        if(isAccessible(section))
        {
          list.add(section);
        }
      }
      catch(AccessControlException e)
      {
        // Recursion happens only on AccessControlException, so hidden but readable sections remove
        // their whole subtree.
        list.addAll(getAccessibleSubSections(key.getObjectId(), pPublicationId));
      }
    }
    return list;
  }

  private boolean isAccessible(Section section)
  {
    // A section counts as accessible only if neither hidden test is true.
    return !(isSectionTypeHidden(section) || isSectionCategoryHidden(section));
  }

  private boolean isSectionTypeHidden(Section pSection)
  {
    // Compared against the section type's name; null-safe because the literal is the receiver.
    return "hidden".equals(pSection.getType().getName());
  }

  private boolean isSectionCategoryHidden(Section pSection)
  {
    return pSection.isHidden();
  }

  @Override
  public Section getRootSection(Publication pub) throws PersistentStoreException, NoSuchObjectException
  {
    return getRootSection(pub.getId());
  }

  @Override
  public Section getDefaultSection(Publication pub) throws PersistentStoreException, NoSuchObjectException
  {
    return getDefaultSection(pub.getId());
  }

  @Override
  public Section getDefaultSection(int pubId) throws PersistentStoreException, NoSuchObjectException
  {
    neo.xredsys.Publication pub = IOUtil.getIOPublication(pubId);
    if(pub == null)
    {
      throw new NoSuchObjectException("No publication with id=" + pubId);
    }

    neo.xredsys.Section ioSection = null;
    try
    {
      // The default section is the publication's incoming section; a missing publication or
      // missing section throws NoSuchObjectException.
      ioSection = pub.getIncomingSection();
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e.getMessage());
    }

    if(ioSection == null)
    {
      throw new NoSuchObjectException("Could not find default section for publication" +
        " with id=" + pubId);
    }

    return IOAPI.getAPI().getObjectLoader().getSection(ioSection.getSectionID());
  }

  @Override
  public Layout getPoolLayout(int poolId) throws PersistentStoreException, NoSuchObjectException
  {
    // Both pool-layout overloads always throw UnsupportedOperationException.
    throw new UnsupportedOperationException("Method not in use anymore");
  }

  @Override
  public Layout getPoolLayout(Pool pool) throws PersistentStoreException, NoSuchObjectException
  {
    throw new UnsupportedOperationException("Method not in use anymore");
  }

  @Override
  public Layout[] getPublicationLayouts(int pPubId) throws PersistentStoreException, NoSuchObjectException
  {
    Vector layouts = new Vector();

    neo.xredsys.Publication publication = IOUtil.getIOPublication(pPubId);
    if(publication == null)
    {
      throw new NoSuchObjectException("Publication with id=" + pPubId + " does not exist!");
    }

    // Layouts are collected for every known layout type in type order, then in the order the
    // publication returns them.
    Type[] layoutTypes = IOAPI.getAPI().getTypeManager().getTypes(Type.LayoutType);

    for(int i = 0; i < layoutTypes.length; i++)
    {
      try
      {
        Vector v = publication.getLayouts(layoutTypes[i].getId());
        if(v != null)
        {
          for(int j = 0; j < v.size(); j++)
          {
            layouts.add(new LayoutImpl((neo.xredsys.Layout) v.get(j)));
          }
        }
      }
      catch(SQLException dbe)
      {
        // Any database failure aborts the whole collection, keeping only the message.
        throw new PersistentStoreException(dbe.getMessage());
      }
    }

    return (Layout[]) layouts.toArray(new Layout[layouts.size()]);
  }

  @Override
  public Layout[] getPublicationLayouts(Publication pPublication) throws PersistentStoreException, NoSuchObjectException
  {
    return getPublicationLayouts(pPublication.getId());
  }

  @Override
  public Collection<UserGroup> getUserGroups(Member pMember)
  {
    // -1 is passed as the publication id for the member's groups.
    return getUserGroups(-1, pMember);
  }

  @Override
  public Collection<UserGroup> getUserGroups(int pPublicationId, Member pMember)
  {
    try
    {
      List<UserGroup> members = new ArrayList<UserGroup>();

      // Each stored group is wrapped as a UserGroupImpl; the error message names the member and
      // publication.
      List<neo.xredsys.UserGroup> userGroupList = this.mUserGroupDao.getGroupsForMember(pPublicationId, pMember.getId());
      for(neo.xredsys.UserGroup userGroup : userGroupList)
      {
        members.add(new UserGroupImpl(userGroup));
      }

      return members;
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException("unable to get user-groups for user ID: " + pMember.getId()
        + " in publication: " + pPublicationId, e);
    }
  }

  /**
   * Builds the member's effective protection domains. Publication domains are kept, and each also
   * pulls in the domains of that publication's non-inherit sections. A content-type domain whose
   * context reads "content-type:<pubId>" is global and is kept. Other content-type domains are
   * held back per publication and added only when that publication has no global content-type
   * domain. Example: global for 5, specific X in 5 and Y in 7 gives global 5 and Y.
   */
  @Override
  public Collection<ProtectionDomain> getProtectionDomains(Member pMember)
  {
    Set<ProtectionDomain> actual = new HashSet<ProtectionDomain>();
    Set<Integer> publications = new HashSet<Integer>();
    Set<Integer> globalContentType = new HashSet<Integer>();
    Map<Integer, Set<ProtectionDomain>> contentTypesPerPublication = new HashMap<Integer, Set<ProtectionDomain>>();

    for(ProtectionDomain domain : mACLManager.getProtectionDomains(pMember))
    {
      if("publication".equals(domain.getType()))
      {
        // The publication id is parsed from the domain's context with IOHashKey.valueOf.
        IOHashKey key = IOHashKey.valueOf(domain.getContext());
        publications.add(key.getObjectId());
      }
      else if("contenttype".equals(domain.getType()))
      {
        if(String.format("%s:%s", "content-type", domain.getPublicationId()).equals(domain
          .getContext().toString()))
        {
          globalContentType.add(domain.getPublicationId());
        }
        else
        {
          Set<ProtectionDomain> domains = contentTypesPerPublication.get(domain.getPublicationId());
          if(domains == null)
          {
            domains = new HashSet<ProtectionDomain>();
            contentTypesPerPublication.put(domain.getPublicationId(), domains);

          }
          domains.add(domain);
          // continue keeps specific content-type domains out of the result until the global check
          // at the end.
          continue;

        }
      }
      actual.add(domain);
    }

    if(!publications.isEmpty())
    {
      // Section domains are read with privileges through getNoneInheritSections, whatever the
      // caller's own rights.
      Collection<Section> sections = getNoneInheritSections(publications);
      for(Section section : sections)
      {
        ProtectionDomain sectionDomain = section.getProtectionDomain();
        // The membership check uses the section's domain as returned, but the persistent form from
        // the ACL manager is what gets added.
        if(!actual.contains(sectionDomain))
        {
          actual.add(mACLManager.getPersistentProtectionDomain(sectionDomain));
        }
      }
    }

    for(Map.Entry<Integer, Set<ProtectionDomain>> entry : contentTypesPerPublication.entrySet())
    {
      // Specific domains survive only for publications without a global content-type domain.
      if(!globalContentType.contains(entry.getKey()))
      {
        actual.addAll(entry.getValue());
      }
    }
    return actual;
  }

  private Collection<Section> getNoneInheritSections(Set<Integer> publicationIds)
  {
    final Collection<Section> sections = new ArrayList<Section>();
    for(final Integer pubID: publicationIds)
    {
      // doPrivileged makes the section load independent of the caller's permissions; results from
      // each publication are appended to one collection.
      AccessController.doPrivileged(new PrivilegedAction<Void>()
      {

        @Override
        public Void run()
        {
          sections.addAll(IOAPI.getAPI().getObjectLoader().getNonInheritSections(pubID));
          return null;
        }
      });
    }
    return sections;
  }

  @Override
  public Collection<UserGroup> getUserGroupsFromUserGroup(UserGroup userGroup) throws NoSuchObjectException
  {
    List<UserGroup> members = new ArrayList<UserGroup>();
    try
    {
      // AtomicReference is used only as a final holder so the anonymous transaction operation can
      // pass its result out.
      final AtomicReference<List<IOHashKey>> ug = new AtomicReference<List<IOHashKey>>();
      mContentManager.doQuery(new TransactionOperation()
      {
        public void execute(Transaction t) throws SQLException
        {
          ug.set(mUserGroupDao.getUserGroupsMembers(t, userGroup.getId()));
        }
      });
      for(IOHashKey key : ug.get())
      {
        // Each member key is loaded as a user group with the key's own publication; one missing
        // group aborts with NoSuchObjectException.
        members.add(IOAPI.getAPI().getObjectLoader().getUserGroup(key.getObjectId(), key.getPublicationId()));
      }
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }

    // Callers get a read-only view.
    return Collections.unmodifiableList(members);
  }

  @Override
  public Collection<User> getUsersFromUserGroup(UserGroup userGroup) throws NoSuchObjectException
  {
    List<User> members = new ArrayList<User>();
    try
    {
      final AtomicReference<List<IOHashKey>> ug = new AtomicReference<List<IOHashKey>>();
      mContentManager.doQuery(new TransactionOperation()
      {
        public void execute(Transaction t) throws SQLException
        {
          // Only user or person members are queried here; group members come from
          // getUserGroupsFromUserGroup.
          ug.set(mUserGroupDao.getUserPersonMembers(t, userGroup.getId()));
        }
      });
      for(IOHashKey key : ug.get())
      {
        members.add(IOAPI.getAPI().getObjectLoader().getUser(key.getObjectId(), key.getPublicationId()));
      }
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }

    // The list is returned as an unmodifiable view.
    return Collections.unmodifiableList(members);
  }

  @Override
  public boolean isMember(Member pMember, UserGroup pUserGroup)
  {
    try
    {
      // Answered directly by the DAO from the two ids.
      return mUserGroupDao.isMember(pMember.getId(), pUserGroup.getId());
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public Collection getRelatedUsers(Section section)
  {
    List<IORelation> ioRelations = new ArrayList<IORelation>();

    // The section's domain is resolved to its persistent form first, and that form's publication
    // id tags the section key.
    ProtectionDomain protectionDomain = mACLManager.getPersistentProtectionDomain(section.getProtectionDomain());
    int publicationId = protectionDomain.getPublicationId();
    IOHashKey right = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, section.getId(), publicationId);
    try
    {
      // The entity type id for "Person" filters which ACL entries count.
      int personEntityType = EntityManager.getEntityManager().getEntityType("Person");
      Map<Integer, List<String>> referenceEntities =
        mAccessControlListDAO.getReferenceEntities(protectionDomain, personEntityType);
      for(Map.Entry<Integer, List<String>> referenceEntity : referenceEntities.entrySet())
      {
        // Person keys use the two-argument constructor, without a publication id.
        IOHashKey left = new IOHashKey(IOAtom.OBJECTTYPE_PERSON, referenceEntity.getKey().intValue());
        // One relation per person and role pair: a person holding roles "editor" and "reader"
        // yields two relations, each with one "role" attribute.
        for(String roleName : referenceEntity.getValue())
        {
          IORelation ioRelation = new IORelation(IORelation.PersonSectionRole, left, right);
          ioRelation.addAttribute("role", roleName);
          ioRelations.add(ioRelation);
        }
      }
    }
    catch(SQLException e)
    {
      if(cat.isDebugEnabled())
      {
        cat.debug("Unable to get users for section with sectionId: "
          + section.getId());
      }
      // The failure is logged at debug only, then rethrown with the section id and the cause.
      throw new PersistentStoreException("Unable to get users for section with sectionId: "
        + section.getId(), e);
    }
    return ioRelations;
  }

  @Override
  public Collection getRelatedUserGroups(Section section)
  {
    List<IORelation> ioRelations = new ArrayList<IORelation>();

    IOAPI.getAPI().getObjectLoader();
    ProtectionDomain protectionDomain = mACLManager.getPersistentProtectionDomain(section.getProtectionDomain());
    int publicationId = protectionDomain.getPublicationId();
    IOHashKey right = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, section.getId(), publicationId);
    try
    {
      // Same flow as getRelatedUsers, but filtered to the "Group" entity type and yielding
      // UserGroupSectionRole relations.
      int groupEntityType = EntityManager.getEntityManager().getEntityType("Group");
      Map<Integer, List<String>> referenceEntities =
        mAccessControlListDAO.getReferenceEntities(protectionDomain, groupEntityType);
      for(Map.Entry<Integer, List<String>> referenceEntity : referenceEntities.entrySet())
      {
        IOHashKey left = new IOHashKey(IOAtom.OBJECTTYPE_USERGROUP, referenceEntity.getKey().intValue());
        for(String roleName : referenceEntity.getValue())
        {
          IORelation ioRelation = new IORelation(IORelation.UserGroupSectionRole, left, right);
          ioRelation.addAttribute("role", roleName);
          ioRelations.add(ioRelation);
        }
      }
    }
    catch(SQLException e)
    {
      if(cat.isDebugEnabled())
      {
        cat.debug("Unable to get groups for section with sectionId: "
          + section.getId());
      }
      throw new PersistentStoreException("Unable to get groups for section with sectionId: "
        + section.getId(), e);
    }
    return ioRelations;
  }

  @Override
  public Collection<Integer> getPublicationRelations(int pubId, boolean reverse)
  {
    try
    {
      PublicationManager pm = PublicationManager.getPublicationManager();
      // reverse selects which end of each stored publication relation is returned.
      PublicationRelation[] pubRel = pm.getPublicationRelations(pubId, reverse);
      Collection<Integer> ids = new ArrayList<Integer>();
      if(pubRel == null)
      {
        // A null answer becomes an empty collection instead of an exception.
        return ids;
      }

      if(cat.isDebugEnabled())
      {
        cat.debug("Retrieving related publications to publication with id: " + pubId);
      }

      for(int i = 0; i < pubRel.length; i++)
      {
        if(reverse)
        {
          if(cat.isDebugEnabled())
          {
            cat.debug(" id: " + pubRel[i].getSourceID());
          }

          // With reverse set, the source publication ids are collected; otherwise the destination
          // ids, as in the else branch.
          ids.add(pubRel[i].getSourceID());
        }
        else
        {
          if(cat.isDebugEnabled())
          {
            cat.debug(" id: " + pubRel[i].getDestID());
          }

          ids.add(pubRel[i].getDestID());
        }
      }

      return ids;
    }
    catch(SQLException e)
    {
      // The warning carries only the exception text; the stack trace is logged at debug, and the
      // error is then rethrown wrapped.
      if(cat.isEnabledFor(Priority.WARN))
      {
        cat.warn("Error when trying to retrieve related pubIds for publication with id "
          + pubId + ": " + e
          + ".\n Turn on debug logging for further information.");
      }

      if(cat.isDebugEnabled())
      {
        cat.debug("Details: ", e);
      }

      throw new PersistentStoreException(e);
    }
  }

  @Override
  public int getSubSectionByDirectoryName(int pParentSection, String pDirectoryName) throws PersistentStoreException
  {
    try
    {
      // Delegates straight to the section manager; database failures are wrapped.
      return SectionManager.getSectionManager().getSubSectionByDirectoryName(pParentSection, pDirectoryName);
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public EditableContentList getContentListForPool(ListPool pListPool) throws PersistentStoreException
  {
    try
    {
      // The list class is chosen by comparing the pool's type with the types named "inbox" and
      // "list". Inbox pools get InboxContentList capped at the inbox size, list pools get
      // DefaultContentList capped at the list size, and any other type throws
      // NoSuchObjectException.
      if(IOAPI.getAPI().getTypeManager().getType(Type.PoolType, "inbox").equals(pListPool.getType()))
      {
        // Each call builds a new content list object from the singleton managers and this
        // service's indexer and ACL manager.
        return new InboxContentList(PoolManager.getPoolManager(), ContentManager.getContentManager(), getIndexer(),
          getACLManager(), pListPool, getMaxInboxSize());
      }
      else if(IOAPI.getAPI().getTypeManager().getType(Type.PoolType, "list").equals(pListPool.getType()))
      {
        return new DefaultContentList(PoolManager.getPoolManager(), ContentManager.getContentManager(), getIndexer(),
          getACLManager(), pListPool, getMaxListSize());
      }
      else
      {
        throw new NoSuchObjectException("Pool with id=" + pListPool.getId() + " does not have a ContentList");
      }
    }
    catch(SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  @Override
  public IORelation getPoolEntry(int pPoolEntryId)
  {
    return null;
  }
}

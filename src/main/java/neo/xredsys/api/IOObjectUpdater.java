/*
 * Applies create, update and delete requests for content objects and writes them to storage:
 * articles with their staged variants, sections and virtual sections, pools, layouts, persons and
 * users, user groups, agreement info and friendly publications. Most operations follow one
 * pattern: check permission, check the lock, run the pre-filters, validate, persist through a
 * manager or DAO, update the search index, refresh the transaction and its lock, post events, then
 * run the post-filters. The two name-sorted filter maps are shared by every operation. Article
 * writes are wrapped in execute(Command, Policy), which commits the outer transaction or rolls it
 * back. The field-injected collaborators are checked in startService.
 */
package neo.xredsys.api;

import com.drasatia.auth.Algorithm;
import com.drasatia.auth.Realm;
import com.drasatia.classification.TagRelation;
import com.drasatia.classification.TaggingRegistry;
import com.drasatia.domain.Link;
import com.drasatia.nursery.Inject;
import com.drasatia.search.index.DatabaseIndexer;
import com.drasatia.search.index.IndexBean;

import java.io.IOException;
import java.net.URI;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import neo.dbaccess.CompositeTransactionOperation;
import neo.dbaccess.PreparedStatementTransactionOperation;
import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.nursery.AbstractNurseryService;
import neo.util.FileUtil;
import neo.util.StringUtil;
import neo.util.bus.ComponentBus;
import neo.util.bus.Payload;
import neo.xredsys.ArticleMetaContent;
import neo.xredsys.ArticleRelation;
import neo.xredsys.UserRealm;
import neo.xredsys.UserRealms;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.api.util.ArticleUtils;
import neo.xredsys.auth.GroupPermission;
import neo.xredsys.auth.PermissionChecker;
import neo.xredsys.auth.PersonPermission;
import neo.xredsys.auth.SectionPermission;
import neo.xredsys.auth.UserPermission;
import neo.xredsys.content.AgreementManager;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.PublicationManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.SectionUniqueMap;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.entity.EntityManager;
import neo.xredsys.content.layout.LayoutManager;
import neo.xredsys.content.person.PersonManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.TypeValidator;
import neo.xredsys.dao.ContentBinaryRelationDAO;
import neo.xredsys.dao.PersonDao;
import neo.xredsys.dao.UserGroupDao;
import neo.xredsys.dao.UserRealmsDao;
import neo.xredsys.persistent.PersistentArticleMetaContent;
import neo.xredsys.persistent.PersistentFactory;
import neo.xredsys.persistent.PersistentPool;
import neo.xredsys.persistent.PersistentSection;
import neo.xredsys.transaction.Policy;
import neo.xredsys.transaction.TransactionFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.xml.sax.SAXException;

public class IOObjectUpdater extends AbstractNurseryService implements ObjectUpdater {

    /**
     * Message shared by the four event-instance methods at the end of the class, each of which
     * throws UnsupportedOperationException with it.
     */
    static final String EVENT_INSTANCE_NOT_SUPPORTED_MSG = "The event instance related API has been removed. Please consult the documentation for details on this.";
    protected final Logger mLogger = Logger.getLogger(getClass());

    /**
     * Pre-operation filters keyed by name. Because the map is a TreeMap, applyFiltersTo visits
     * filters in ascending name order, so a filter's name decides when it runs. Adding under an
     * existing name replaces the earlier filter.
     */
    private final Map<String, TransactionFilter> filters = Collections.synchronizedMap(new TreeMap<String, TransactionFilter>());

    /**
     * Post-operation filters, also visited in name order. Unlike the pre-filters, nothing a
     * post-filter throws ever reaches the caller, because applyPostFiltersTo catches every
     * Throwable.
     */
    private final Map<String, PostTransactionFilter> mPostFilters = Collections
            .synchronizedMap(new TreeMap<String, PostTransactionFilter>());

    /**
     * Strict article validation is no longer supported, so this is always false.
     */
    private final boolean mStrictArticleValidation = false;

    /**
     * Used by checkPermission for every object-level permission check. It must be set through
     * setPermissionChecker before any create, update or delete call, because checkPermission calls
     * it without a null test.
     */
    private PermissionChecker<IOObject> mPermissionChecker;

    /**
     * Injected.
     */
    private EventManager mEventManager;

    /**
     * Injected.
     */
    private RelationUpdater mRelationUpdater;

    /**
     * Injected.
     */
    private ObjectLoader mObjectLoader;

    /**
     * Injected.
     */
    private LockManager mLockManager;

    /**
     * Injected.
     */
    private CacheManager mCacheManager;

    /**
     * Injected.
     */
    private TypeManager mTypeManager;

    /**
     * Injected.
     */
    private RelationLoader mRelationLoader;

    /**
     * Injected.
     */
    private PresenceChecker mPresenceChecker;

    /**
     * Injected.
     */
    private DatabaseIndexer mDatabaseIndexer;

    /**
     * Injected.
     */
    private PersonDao mPersonDao;

    /**
     * Set through setUserGroupDao. The group operations call it directly: createUserGroup copies
     * it into a local before building its transaction operation, and deleteUserGroup and
     * updateUserGroup use the field.
     */
    private UserGroupDao mUserGroupDao;

    /**
     * Injected.
     */
    private ACLManager mACLManager;

    /**
     * Injected.
     */
    private UserRealmsDao mUserRealmsDao;

    /**
     * Injected.
     */
    private ContentBinaryRelationDAO mContentBinaryRelationDAO;

    @Inject
    private PersistentFactory mPersistentFactory;

    @Inject
    private ArticleManager mArticleManager;

    @Inject
    private ContentManager mContentManager;

    @Inject
    private SectionManager mSectionManager;

    @Inject
    private PoolManager mPoolManager;

    @Inject
    private LayoutManager mLayoutManager;

    @Inject
    private EntityManager mEntityManager;

    @Inject
    private PersonManager mPersonManager;

    @Inject
    private AgreementManager mAgreementManager;

    @Inject
    private TaggingRegistry mTaggingRegistry;

    /**
     * Starts the service.
     *
     * @throws Exception if startup fails.
     */
    protected void startService() throws Exception {
        // Validates each field-injected manager in turn and passes its field name, so a missing
        // injection is reported before any operation can run against it.
        validateNotNull(mPersistentFactory, "persistentFactory");
        validateNotNull(mArticleManager, "articleManager");
        validateNotNull(mContentManager, "contentManager");
        validateNotNull(mSectionManager, "sectionManager");
        validateNotNull(mPoolManager, "poolManager");
        validateNotNull(mLayoutManager, "layoutManager");
        validateNotNull(mEntityManager, "entityManager");
        validateNotNull(mPersonManager, "personManager");
        validateNotNull(mAgreementManager, "agreementManager");
        validateNotNull(mTaggingRegistry, "taggingRegistry");
    }

    /**
     * Stops the service.
     *
     * @throws Exception if shutdown fails.
     */
    protected void stopService() throws Exception {
    }

    /**
     * Deletes a publication. Filters need an IOTransaction, but no transaction object exists for a
     * publication, so a minimal anonymous one is built that reports only the publication id, its
     * object type and its hash key. Delete filters run first; a fatal filter exception stops the
     * deletion before anything is touched.
     */
    public void deletePublication(final int pubId) throws PersistentStoreException, IllegalOperationException {
        PublicationManager pm = PublicationManager.getPublicationManager();

        // Stub transaction: every lock, create, update and delete method is a no-op that returns
        // null or false, while isLocked and isValid return true. A filter therefore sees a locked,
        // valid object whose id and owner publication are both pubId.
        IOTransaction trans = new IOTransaction() {
            public String getChecksum() {
                return null;
            }

            public void refresh() {
            }

            public IOTransaction breakAndLock(IOLockKeeper lk) {
                return null;
            }

            public IOLockKeeper getLockKeeper() {
                return null;
            }

            public IOTransaction lock(boolean pReloadIfNeeded) throws IllegalArgumentException,
					IllegalOperationException {
                return null;
            }

            public IOTransaction lock(boolean pReloadIfNeeded, IOLockKeeper keeper) throws IllegalArgumentException,
                    IllegalOperationException, IllegalStateException {
                return null;
            }

            public boolean update() {
                return false;
            }

            public boolean delete() {
                return false;
            }

            public int getOwnerPublicationId() {
                return pubId;
            }

            public void setOwnerPublicationId(int id) {
            }

            public boolean isLocked() {
                return true;
            }

            public boolean release() {
                return false;
            }

            public void setId(int newId) {

            }

            public int getId() {
                return pubId;
            }

            public IOObject getObject() {
                return null;
            }

            public boolean create() {
                return false;
            }

            public boolean isPreview() {
                return false;
            }

            public int getObjectType() {
                return IOAtom.OBJECTTYPE_PUBLICATION;
            }

            public IOTransaction createTransaction() {
                return null;
            }

            public boolean isValid() {
                return true;
            }

            public IOHashKey getHashKey() {
                // Uses pubId as both object id and publication id. This matches the key in the
                // OBJECT_DELETED event posted below, so filters and listeners see the same key.
                return new IOHashKey(IOAtom.OBJECTTYPE_PUBLICATION, pubId, pubId);
            }

            public IOTransaction lock() {
                return null;
            }

            public IOTransaction lock(IOLockKeeper lk) {
                return null;
            }

            public ProtectionDomain getProtectionDomain() {
                return null;
            }

            public Set<ProtectionDomain> getProtectionDomains() {
                return null;
            }
        };

        // Filters run before the section mappings or the publication are removed, so a fatal
        // FilterException leaves storage unchanged.
        applyDeleteFiltersTo(trans);

        try {
            long start = System.currentTimeMillis();

            // remove pubid from sectionmapping table
            int[] sectionIds = getObjectLoader().getSectionsIds(pubId);
            // Section ids are read through the object loader before the publication is deleted.
            // Each one is removed from the section unique map for this publication.
            for (int sectionId : sectionIds) {
                SectionUniqueMap.getInstance().removeFromMap(sectionId, pubId);
            }

            // remove pubid from tree
            pm.deletePublication(pubId);

            if (mLogger.isInfoEnabled()) {
                mLogger.info("Deleting publication from database used " + (System.currentTimeMillis() - start) + "ms.");
            }

            // insert postevent
            postEvent(new IOEvent(this, IOEvent.OBJECT_DELETED, new IOHashKey(IOAtom.OBJECTTYPE_PUBLICATION, pubId, pubId)));
            // Post-filters run only after the delete and the event have succeeded. On an
            // SQLException they are skipped, because control jumps to the catch block.
            applyDeletePostFiltersTo(trans);
        } catch (SQLException se) {
            // The SQL failure is logged at warn level with only its message; the stack trace is
            // logged only at debug level. It is then rethrown wrapped in PersistentStoreException.
            logException(se);
            throw new PersistentStoreException(se);
        }
    }

    /**
     * Logs the exception's toString at WARN. The full stack trace is written only when DEBUG is
     * enabled, so normal logs stay to one line per failure.
     */
    private void logException(Throwable ne) {
        if (mLogger.isEnabledFor(Priority.WARN)) {
            mLogger.warn("Exception caught: " + ne);
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Exception details: ", ne);
        }
    }

    /**
     * Creates only the article meta-content row. The steps are: create lock check, create filters,
     * the three required-field checks, copying the type and state ids onto the inner article, the
     * insert, the refresh with the new id, and the post-filters. Unlike createArticle, it checks
     * no permission, posts no events and does no indexing.
     */
    public boolean createArticleMetaContent(ArticleTransaction pArticleTransaction) throws PersistentStoreException,
            NoSuchObjectException, IllegalOperationException {
        try {
            AbstractLockManager.checkObjectForCreate(pArticleTransaction);
            applyCreateFiltersTo(pArticleTransaction);
            validateArticleTransaction(pArticleTransaction);
            copyAttributesToIOArticle(pArticleTransaction);
            insertArticleMetacontent(pArticleTransaction);
            refreshAfterCreate(pArticleTransaction);
            applyCreatePostFiltersTo(pArticleTransaction);
            return true;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);

        }
    }

    /**
     * Reads the id from the inner persistent article. It must therefore run after the insert that
     * gives that article its id; the refresh then stores the id on the transaction and updates its
     * lock.
     */
    protected void refreshAfterCreate(ArticleTransaction pArticleTransaction) {
        refreshAfterCreate(pArticleTransaction, getIOArticle(pArticleTransaction).getArticleID());
    }

    /**
     * Every article path depends on this cast. Any Article that is not an ArticleImpl fails here
     * with ClassCastException.
     */
    neo.xredsys.content.article.Article getIOArticle(final Article pArticle) {
        return ((ArticleImpl) pArticle).getIOArticle();
    }

    /**
     * The publication id comes from the home section, not from the transaction's owner
     * publication, so a home section is required at this point.
     */
    protected void insertArticleMetacontent(ArticleTransaction pArticleTransaction) throws SQLException {
        mArticleManager.insertArticleMetaContent(getIOArticle(pArticleTransaction), pArticleTransaction.getHomeSection()
                .getOwnerPublicationId());
    }

    /**
     * Copies only the type and state ids. The language id is copied separately by
     * copyAttributesToInnerIOArticle, and other fields are expected to live on the inner article
     * already.
     */
    protected void copyAttributesToIOArticle(ArticleTransaction pArticleTransaction) {
        getIOArticle(pArticleTransaction).setArticleType(pArticleTransaction.getType().getId());
        getIOArticle(pArticleTransaction).setArticleState(pArticleTransaction.getState().getId());
    }

    /**
     * Checks the owner publication, then the state, then the type, and reports only the first one
     * that is missing. ID_INVALID counts as an unset owner publication.
     */
    protected void validateArticleTransaction(ArticleTransaction pArticleTransaction) throws IllegalOperationException {
        if (pArticleTransaction.getOwnerPublicationId() == IOAtom.ID_INVALID) {
            throw new IllegalOperationException("ownerPublicationId not set");
        }

        if (pArticleTransaction.getState() == null) {
            throw new IllegalOperationException("article state not set");
        }

        if (pArticleTransaction.getType() == null) {
            throw new IllegalOperationException("article type not set");
        }
    }

    /**
     * Public logging entry point. It unwraps the inner article, writes the description and person
     * through ArticleManager, and turns an SQLException into a logged PersistentStoreException.
     */
    public void insertArticleLog(final Article article, final String description, final Person person)
            throws PersistentStoreException {
        neo.xredsys.content.article.Article ioArticle = getIOArticle(article);
        try {
            mArticleManager.insertArticleLog(ioArticle, description, person);
        } catch (SQLException se) {
            logException(se);
            throw new PersistentStoreException(se);
        }
    }

    /**
     * Runs the optional validator named by the article type. A type that is null or has an empty
     * validator class name skips validation. The class is loaded and built with its no-arg
     * constructor on every call.
     */
    private void validateArticleType(Article pArticle) throws IllegalOperationException {
        ArticleType type = pArticle.getArticleType();
        if (type == null || StringUtil.isEmpty(type.getValidatorClass())) {
            return;
        }
        TypeValidator tValidator = null;
        try {
            tValidator = (TypeValidator) Class.forName(type.getValidatorClass()).newInstance();
        } catch (Exception ex) {
            // If the validator class cannot be loaded or built, the stack trace is printed and
            // tValidator stays null. Validation is then skipped rather than failing the create or
            // update.
            ex.printStackTrace();
        }
        if (tValidator != null) {
            try {
                tValidator.validate(pArticle);
            } catch (Exception e) {
                // Any exception from the validator is turned into IllegalOperationException
                // carrying only its message, so a validator rejects an article simply by throwing.
                throw new IllegalOperationException(e.getMessage());
            }
        }
    }

    /**
     * Creates an article. Every check and preparation step runs before any write: required fields,
     * create permission, lock, type validator, content validation, create filters, content
     * summaries, default source ids and copied attributes. The insert, the index entry and the
     * events then run as one command inside execute, so a failure in any of them rolls the
     * transaction back. Post-filters run only after the command succeeds.
     */
    public boolean createArticle(final ArticleTransaction pArticle) throws PersistentStoreException, NoSuchObjectException,
            IllegalOperationException {
        try {
            validateRequiredAttributes(pArticle);
            checkPermission(pArticle, "create");
            AbstractLockManager.checkObjectForCreate(pArticle);
            validateArticleType(pArticle);
            validateArticleContent(pArticle);
            applyCreateFiltersTo(pArticle);
            serializeContentSummary(pArticle);
            addSourceAndSourceIdIfNotPresent(pArticle);
            copyAttributesToInnerIOArticle(pArticle);
            // Local home sections are resolved and checked here, before the transaction starts, so
            // an illegal local home section aborts the create with nothing written.
            final Set<Section> localHomeSectionToBeAdded = determineLocalHomeSectionToBeAdded(pArticle);
            // Collects the section-added events that ArticleTransactionOperation produces while
            // inserting. They are posted after the article's own OBJECT_CREATED event.
            final List<IOEvent> events = new ArrayList<IOEvent>();
            execute(new Command() {
                public void execute() throws Exception {
                    getContentManager().doTransaction(new ArticleTransactionOperation(pArticle, events, localHomeSectionToBeAdded));
                    // The index bean needs the persistent form of the article's protection domain,
                    // which ACLManager resolves.
                    ProtectionDomain protectionDomain = mACLManager.getPersistentProtectionDomain(pArticle.getProtectionDomain());
                    getDatabaseIndexer().insertSearchContent(
                            Collections.singletonList(
                                    new IndexBean(pArticle.getId(), IndexBean.IndexBeanType.ARTICLE.getValue(),
                                            pArticle.getLastModified(), protectionDomain)));
                    postArticleCreatedEvents(pArticle, events);
                }
            });
            applyCreatePostFiltersTo(pArticle);
            return true;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        } finally {
            // Runs whether the create succeeded or failed, so pending relation and
            // local-home-section changes are not carried into a later call on the same
            // transaction.
            if (pArticle instanceof ArticleTransactionImpl) {
                ((ArticleTransactionImpl) pArticle).clearInternalReferenceChanges();
            }
        }
    }

    /**
     * Check to see if source and sourceId has been set for this article and generates it if not.
     *
     * @param pArticle the article transaction to be checked if source and sourceId present.
     */
    private void addSourceAndSourceIdIfNotPresent(final ArticleTransaction pArticle) {
        // StringUtils.isEmpty treats null and "" alike, so a caller-supplied empty source is
        // replaced just like a missing one.
        if (StringUtils.isEmpty(pArticle.getSource())) {
            pArticle.setSource(generateSource());
        }

        if (StringUtils.isEmpty(pArticle.getSourceId())) {
            pArticle.setSourceId(generateSourceId());
        }
    }

    private String generateSource() {
        return "ece-auto-gen";
    }

    /**
     * A type 4 random UUID in its 36-character string form.
     */
    private String generateSourceId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Same defaulting as for articles. createVirtualSection clears both values before calling
     * createSection, so every virtual section receives a generated pair.
     */
    private void addSourceAndSourceIdIfNotPresent(final SectionTransaction pSection) {
        if (StringUtils.isEmpty(pSection.getSource())) {
            pSection.setSource(generateSource());
        }

        if (StringUtils.isEmpty(pSection.getSourceId())) {
            pSection.setSourceId(generateSourceId());
        }
    }

    /**
     * Preview articles produce no events at all. For other articles, OBJECT_CREATED is posted
     * first, then each collected event in list order, skipping null entries.
     */
    protected void postArticleCreatedEvents(final ArticleTransaction pArticle, final List<IOEvent> pEvents) {
        if (pArticle.isPreview()) {
            return;
        }
        postEvent(new IOEvent(this, IOEvent.OBJECT_CREATED, pArticle.getHashKey()));

        for (IOEvent event : pEvents) {
            if (event != null) {
                postEvent(event);
            }
        }
    }

    /**
     * Copies all attributes from pArticle to the inner (persistent) ArticleImpl associated with this transaction.
     *
     * @param pArticle the article which attributes should be copied.
     */
    protected void copyAttributesToInnerIOArticle(final ArticleTransaction pArticle) {
        // The language is optional. Without one, the inner article keeps whatever language id it
        // already had.
        if (pArticle.getLanguage() != null) {
            getIOArticle(pArticle).setLangID(pArticle.getLanguage().getId());
        }

        copyAttributesToIOArticle(pArticle);
    }

    private void validateArticleContent(ArticleTransaction pArticle) {
        // The strict flag is always false, so this returns at once. The validate branch below runs
        // only if that flag changes.
        if (!getStrictArticleValidation()) {
            return;
        }
        try {
            pArticle.validate();
        } catch (IOException ioe) {
            mLogger.warn("Got IOException when validating article with id=" + pArticle.getId()
                    + ". Article not created: " + ioe);
            // An IO failure during validation is logged and rethrown as PersistentStoreException.
            // A SAX failure, meaning the content is not well-formed XML, is handled the same way
            // below.
            throw new PersistentStoreException(ioe);
        } catch (SAXException saxe) {
            mLogger.warn("Article with id=" + pArticle.getId() + " is not well-formed xml. Article not created: " + saxe);
            throw new PersistentStoreException(saxe);
        }
    }

    /**
     * Only ArticleTransactionImpl tracks added local home sections. For any other implementation
     * the result is null, which both transaction operations read as nothing to add.
     */
    private Set<Section> determineLocalHomeSectionToBeAdded(final ArticleTransaction pArticle)
            throws IllegalOperationException {
        Set<Section> localHomeSectionToBeAdded;
        if (pArticle instanceof ArticleTransactionImpl) {
            ArticleTransactionImpl article = (ArticleTransactionImpl) pArticle;
            localHomeSectionToBeAdded = article.getAddedLocalHomeSections();
            // Validation uses the article's owner publication, because a local home section must
            // belong to a different publication.
            validateLocalHomeSections(localHomeSectionToBeAdded, article.getOwnerPublicationId());
        } else {
            localHomeSectionToBeAdded = null;
        }
        return localHomeSectionToBeAdded;
    }

    /**
     * After the basic field checks, the home section is tested. Since && binds tighter than ||, a
     * null home section is always rejected. A home section that is not allowed as home is rejected
     * unless the type object equals the string "section".
     */
    protected void validateRequiredAttributes(final ArticleTransaction pArticle) throws IllegalOperationException {
        validateArticleTransaction(pArticle);
        if (pArticle.getHomeSection() == null
                || !pArticle.getHomeSection().isAllowedAsHomeSection() && !pArticle.getType().equals("section")) {
            throw new IllegalOperationException("Article has no legal home section. The article was not created");
        }
    }

    /**
     * Deletes an article. Delete permission is checked on the transaction and write permission on
     * the stored article, each only when there is a home section. After the lock check and delete
     * filters, everything needed later is captured, because the refresh below invalidates the
     * transaction's id.
     */
    public boolean deleteArticle(ArticleTransaction pArticle) throws PersistentStoreException, NoSuchObjectException,
            IllegalOperationException {
        try {
            checkDeletePermissionIfHomeSectionNotNull(pArticle);
            Article original = getObjectLoader().getArticle(pArticle.getId(), pArticle.getOwnerPublicationId());
            checkPermissionIfHomeSectionNotNull(original, "write");
            AbstractLockManager.checkObjectForDelete(getLockManager(), pArticle);

            applyDeleteFiltersTo(pArticle);

            // Pools, reverse relations, ids and the protection domain are all read before the
            // delete, while the article and its relations still exist.
            Pool[] pools = pArticle.getPools();
            ArticleRelation[] relations = mArticleManager.getReverseArticleRelations(pArticle.getId());
            int publicationId = pArticle.getOwnerPublicationId();
            int articleId = pArticle.getId();
            ProtectionDomain protectionDomain = mACLManager.getPersistentProtectionDomain(pArticle.getProtectionDomain());

            mArticleManager.deleteArticle(articleId);
            // The index entry is marked deleted, as a deleted pool's is.
            getDatabaseIndexer().delete(new IndexBean(articleId, IndexBean.IndexBeanType.ARTICLE.getValue(),
                    new Timestamp(System.currentTimeMillis()), false, true, protectionDomain));
            // Sets the transaction id to ID_INVALID and releases its lock. That is why articleId
            // and publicationId were saved to locals above.
            refreshAfterDelete(pArticle);

            // Drops each affected pool from the cache so the next load no longer lists the deleted
            // article.
            dropPools(pools);
            // Posts an OBJECT_REMOVED_FROM event for every article that linked to this one. This
            // runs under doPrivileged.
            expireRelations(relations, publicationId);

            applyDeletePostFiltersTo(pArticle);
            // OBJECT_DELETED is posted after the post-filters and uses the saved id, because the
            // transaction's own id is already invalid.
            postArticleDeleteEvents(articleId);
            // Inbox and list pools that held the article are re-indexed last, after all events.
            insertIndexBeansForPools(pools);
            return true;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        } finally {
            ((ArticleTransactionImpl) pArticle).clearInternalReferenceChanges();
        }
    }

    /**
     * Uses the two-argument IOHashKey built from the saved article id.
     */
    private void postArticleDeleteEvents(final int pArticleId) {
        postEvent(new IOEvent(this, IOEvent.OBJECT_DELETED, new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, pArticleId)));
    }

    /**
     * Only the cache entry for each pool is dropped. The pools themselves are not written.
     */
    private void dropPools(Pool[] pPools) {
        for (Pool pool : pPools) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("drops pool:" + pool.getHashKey());
            }
            getCacheManager().dropObject(pool.getHashKey());
        }
    }

    /**
     * Re-indexes only pools whose type name is "inbox" or "list", all under LIST_POOL and stamped
     * with the current time. For example, pools of types inbox, frontpage and list give two beans.
     * Pools without a type are skipped, and no index call is made when no bean was built.
     */
    private void insertIndexBeansForPools(final Pool[] pPools) throws SQLException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<IndexBean> indexBeans = new ArrayList<IndexBean>(pPools.length);
        for (Pool pool : pPools) {
            Type type = pool.getType();
            if (type != null && ("inbox".equals(type.getName()) || "list".equals(type.getName()))) {
                indexBeans.add(new IndexBean(pool.getId(), IndexBean.IndexBeanType.LIST_POOL.getValue(),
                        now, mACLManager.getPersistentProtectionDomain(pool.getProtectionDomain())));
            }
        }
        if (!indexBeans.isEmpty()) {
            getDatabaseIndexer().insertSearchContent(indexBeans);
        }
    }

    /**
     * An article with no home section skips this permission check entirely.
     */
    private void checkPermissionIfHomeSectionNotNull(final Article pOriginal, final String pAction) {
        if (pOriginal.getHomeSection() == null) {
            return;
        }
        checkPermission(pOriginal, pAction);
    }

    /**
     * Delete permission is checked on the transaction itself, while write permission is checked on
     * the stored article through checkPermissionIfHomeSectionNotNull.
     */
    private void checkDeletePermissionIfHomeSectionNotNull(final ArticleTransaction pArticle) {
        if (pArticle.getHomeSection() == null) {
            return;
        }
        checkPermission(pArticle, "delete");
    }

    /**
     * Does nothing and always returns false.
     */
    public boolean updateXMLArticle(int articleId) throws PersistentStoreException, NoSuchObjectException,
            IllegalOperationException {
        return false;
    }

    /**
     * Delegates with no transition. It returns true because failures are reported through the
     * declared exceptions.
     */
    public boolean updateArticle(final ArticleTransaction pArticle) throws PersistentStoreException, NoSuchObjectException,
            IllegalOperationException {
        updateArticle(pArticle, null);
        return true;
    }

    /**
     * Sends an update to the matching staging operation. A null transition on a staged article
     * whose state equals the "deleted" state type is treated as DELETE. With no transition, the
     * regular update runs and the article's staged flag selects the staged path.
     */
    @Override
    public void updateArticle(final ArticleTransaction pTransaction, final ArticleTransaction.Transition pTransition)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        ArticleTransaction.Transition transition = pTransition;
        if (transition == null && pTransaction.isStaged() &&
                pTransaction.getState().equals(getTypeManager().getType(Type.ArticleStateType, "deleted"))) {
            transition = ArticleTransaction.Transition.DELETE;
        }
        if (transition != null) {
            // if transition is supplied, we assume this is a staged article
            Validate.isTrue(pTransaction.getId() > 0, "A new article cannot be staged");
            switch (transition) {
                case STAGE:
                    stageArticle(pTransaction);
                    break;
                case PUBLISH:
                    publishArticle(pTransaction);
                    break;
                case UNPUBLISH_AND_KEEP_STAGED:
                    unpublishArticleAndKeepStagedArticle(pTransaction);
                    break;
                case REVERT_STAGE:
                    revertStagedArticle(pTransaction);
                    break;
                case UNPUBLISH_AND_KEEP_PUBLISHED:
                    // Reverts to the published variant, then sets the state code to "approved" in
                    // the same transaction. The revert and the state change commit or fail
                    // together.
                    revertStagedArticle(pTransaction, new ChangeArticleStateTransactionOperation(pTransaction.getId(),
                            getTypeManager().getType(Type.ArticleStateType, "approved").getId()));
                    break;
                case DELETE:
                    // Same as above, except the state code is set to "deleted" after the revert.
                    revertStagedArticle(pTransaction, new ChangeArticleStateTransactionOperation(pTransaction.getId(),
                            getTypeManager().getType(Type.ArticleStateType, "deleted").getId()));
                    break;
                default:
                    throw new UnsupportedOperationException(transition.name() + " is not a supported transition");
            }
        } else {
            // No transition: a staged article takes the staged-write path and a non-staged one the
            // regular path, so a staged article stays staged.
            updateArticle(pTransaction, pTransaction.isStaged());
        }
    }

    /**
     * Sets one article's state code with a single UPDATE inside the caller's transaction. populate
     * binds the state code to placeholder 1 and the article id to placeholder 2, matching the
     * order in createSQL. For example, (42, 3) gives "UPDATE ... set Art_codeID=3 where
     * articleID=42".
     */
    class ChangeArticleStateTransactionOperation extends PreparedStatementTransactionOperation {
        private int mArticleId;

        private int mCodeId;

        ChangeArticleStateTransactionOperation(int pArticleId, int pCodeId) {
            mArticleId = pArticleId;
            mCodeId = pCodeId;
        }

        protected void execute(PreparedStatement pStatement) throws SQLException {
            pStatement.execute();
        }

        protected void populate(PreparedStatement pStatement) throws SQLException {
            pStatement.setInt(1, mCodeId);
            pStatement.setInt(2, mArticleId);
        }

        protected String createSQL() {
            return "UPDATE ArticleMetaContent set Art_codeID=? where articleID=?";
        }
    }

    /**
     * Discards an article's staged changes by restoring its "published" variant. The article must
     * be staged and the caller needs write permission. Staged-delete filters run around the work.
     * Any extra operations run after the revert in the same composite transaction, so a state
     * change applies to the reverted row.
     */
    private void revertStagedArticle(
            final ArticleTransaction pArticle, final TransactionOperation... pPostTransactionOperations)
            throws IllegalOperationException {
        Validate.isTrue(pArticle.isStaged(), "Reverting a non-staged article is not allowed");
        checkPermission(pArticle, "write");

        try {
            AbstractLockManager.checkObjectForUpdate(getLockManager(), pArticle);
            applyFiltersTo(pArticle, TransactionFilterType.STAGED_DELETE);
            // The published variant and its state are read before the revert, while the staged
            // data is still current. They feed the comparison and the events below.
            final Article publishedVariant = pArticle.getPublishedVariant();
            final Type state = publishedVariant.getState();
            execute(new ObjectUpdater.Command() {
                public void execute() throws Exception {
                    CompositeTransactionOperation composite = new CompositeTransactionOperation();
                    composite.add(new RevertToVariantTransactionOperation(
                            getTypeManager().getType(Type.ArticleVariant, "published"), pArticle));
                    composite.addAll(Arrays.asList(pPostTransactionOperations));
                    getContentManager().doTransaction(composite);
                    // After the revert, the inner article's type and state ids are copied again
                    // only when the transaction's state differs from the published variant's
                    // state.
                    if (!state.equals(pArticle.getState())) {
                        copyAttributesToIOArticle(pArticle);
                    }
                    ProtectionDomain protectionDomain = mACLManager.getPersistentProtectionDomain(pArticle.getProtectionDomain());
                    getDatabaseIndexer().updateSearchIndex(
                            new IndexBean(
                                    pArticle.getId(),
                                    IndexBean.IndexBeanType.ARTICLE.getValue(),
                                    pArticle.getLastModified(),
                                    protectionDomain));
                    refreshAfterUpdate(pArticle);
                    // The published variant's state and liveness act as the starting values, so
                    // OBJECT_STATE_CHANGED fires only when the result differs from them.
                    sendArticleModifiedEvents(pArticle, state.getName(), publishedVariant.isLive());
                }
            });
            applyPostFiltersTo(pArticle, TransactionFilterType.STAGED_DELETE);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        } finally {
            if (pArticle instanceof ArticleTransactionImpl) {
                ArticleTransactionImpl articleTransactionImpl = (ArticleTransactionImpl) pArticle;
                articleTransactionImpl.clearInternalReferenceChanges();
            }
        }
    }

    /**
     * Starts staging. The article must not already be staged, its type must support staging, and
     * its stored state must be "published". A requested "published" state is replaced by "draft";
     * "draft", "submitted" and "approved" are kept; any other state is rejected.
     */
    private void stageArticle(final ArticleTransaction pArticleTransaction)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        Validate.isTrue(!pArticleTransaction.isStaged(), "Re-staging an article is not allowed");
        Validate.isTrue(ArticleUtils.isStagingEnabled(pArticleTransaction, getObjectLoader()),
                "Staging is not supported for articles of type " + pArticleTransaction.getType().getName());
        if (!"published".equals(pArticleTransaction.getOriginalState().getName())) {
            throw new IllegalStateException("A not published article may not be staged");
        }

        if ("published".equals(pArticleTransaction.getState().getName())) {
            pArticleTransaction.setState(getTypeManager().getType(Type.ArticleStateType, "draft"));
        } else {
            switch (pArticleTransaction.getState().getName()) {
                case "draft":
                case "submitted":
                case "approved":
                    break;
                default:
                    throw new IllegalOperationException(pArticleTransaction.getState().getName() + " is not a legal state of a staged article");
            }
        }
        // The create-variant operation is passed as the composite's first operation, ahead of the
        // update operation, so the published content is stored as a variant before the new values
        // overwrite the main row.
        updateArticle(pArticleTransaction, true, new CreateVariantTransactionOperation(
                getTypeManager().getType(Type.ArticleVariant, "published"), pArticleTransaction));
    }

    /**
     * Publishes staged changes. The state is forced to "published" and the article goes through
     * the non-staged path, which also skips the staged-path ban on a "published" state. The saved
     * "published" variant is then deleted in the same transaction.
     */
    private void publishArticle(final ArticleTransaction pArticleTransaction)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        Validate.isTrue(pArticleTransaction.isStaged(), "Publishing a non-staged article is not allowed");
        pArticleTransaction.setState(getTypeManager().getType(Type.ArticleStateType, "published"));
        updateArticle(pArticleTransaction, false, new DeleteVariantTransactionOperation(
                getTypeManager().getType(Type.ArticleVariant, "published"), pArticleTransaction));
    }

    /**
     * Like publishArticle, but the article's current state is kept. The staged content becomes the
     * main row and the "published" variant is deleted.
     */
    private void unpublishArticleAndKeepStagedArticle(final ArticleTransaction pArticleTransaction)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        Validate.isTrue(pArticleTransaction.isStaged(), "Unpublishing a non-staged article is not allowed");
        updateArticle(pArticleTransaction, false, new DeleteVariantTransactionOperation(
                getTypeManager().getType(Type.ArticleVariant, "published"), pArticleTransaction));
    }

    /**
     * Copies the article's current content into a variant of the given type within the caller's
     * transaction. The article id is read when the operation executes, not when it is built.
     */
    class CreateVariantTransactionOperation implements ReentrantTransactionOperation {
        private final Type mVariantToCreate;

        private final Article mArticle;

        CreateVariantTransactionOperation(Type pVariantToCreate, Article pArticle) {
            mVariantToCreate = pVariantToCreate;
            mArticle = pArticle;
        }

        public void execute(Transaction t) throws SQLException {
            mArticleManager.createVariant(t, mArticle.getId(), mVariantToCreate.getId());
        }
    }

    /**
     * Deletes the article's variant of the given type within the caller's transaction.
     */
    class DeleteVariantTransactionOperation implements ReentrantTransactionOperation {
        private final Type mVariantToDelete;

        private final Article mArticle;

        DeleteVariantTransactionOperation(Type pVariantToDelete, Article pArticle) {
            mVariantToDelete = pVariantToDelete;
            mArticle = pArticle;
        }

        public void execute(Transaction t) throws SQLException {
            mArticleManager.deleteVariant(t, mArticle.getId(), mVariantToDelete.getId());
        }
    }

    /**
     * Restores the article from its variant of the given type within the caller's transaction. The
     * anonymous subclass in updateArticle extends it to also reset the inner state.
     */
    class RevertToVariantTransactionOperation implements ReentrantTransactionOperation {
        private final Article mArticle;

        private final Type mVariantType;

        RevertToVariantTransactionOperation(Type pVariantType, Article pArticle) {
            mVariantType = pVariantType;
            mArticle = pArticle;
        }

        public void execute(Transaction t) throws SQLException {
            mArticleManager.revertToVariant(t, mArticle.getId(), mVariantType.getId());
        }
    }

    /**
     * The shared update path for regular and staged writes. Permission uses "stage" only when
     * staging an article that is not yet staged; otherwise "write". The stored article is loaded
     * to record its state and liveness for the events, and write permission is also checked on it.
     * The transition operations run first in the composite, followed by the article update.
     */
    private void updateArticle(final ArticleTransaction pArticle, final boolean pIsStagedTransition,
            final TransactionOperation... pTransitionOperations)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        try {
            validateHomeSection(pArticle);

            String action = "write";
            if (pIsStagedTransition && !pArticle.isStaged()) {
                // we use the stage action if we are staging this article
                // otherwise we have a regular write operations and use
                // the write action
                action = "stage";
            }

            checkPermission(pArticle, action);

            // we need the original state and original liveness during the update
            // to determine if we need to change these two states during an update
            final Article original = getObjectLoader().getArticle(pArticle.getId(), pArticle.getOwnerPublicationId());
            // The state name and liveness are captured before anything changes.
            // sendArticleModifiedEvents compares against them after the commit.
            final String originalState = original.getState().getName();
            final boolean originalLive = original.isLive();
            checkPermissionIfHomeSectionNotNull(original, "write");

            AbstractLockManager.checkObjectForUpdate(getLockManager(), pArticle);
            validateArticleType(pArticle);
            // Staged writes may not move the article to "published" or "deleted", because those go
            // through PUBLISH and DELETE. Logging is turned off, and the staged-update filters run
            // instead of the regular update filters.
            if (pIsStagedTransition) {
                Validate.isTrue(!"published".equals(pArticle.getState().getName()),
                        "Changing the state of a staged article to 'published' is not allowed. " +
                                "If you want to publish staged changes, use" +
                                "update(ArticleTransaction.Transition.PUBLISH) instead");
                Validate.isTrue(!"deleted".equals(pArticle.getState().getName()),
                        "Changing the state of a staged article to 'deleted' is not allowed. " +
                                "If you want to delete staged changes, use" +
                                "update(ArticleTransaction.Transition.DELETE) instead");
                // With logging off, UpdateArticleTransactionOperation skips the article log row
                // for staged writes.
                pArticle.setLogging(false);
                applyStagedUpdateFiltersTo(pArticle);
            } else {
                applyUpdateFiltersTo(pArticle);
            }

            serializeContentSummary(pArticle);

            final Set<Section> localHomeSectionToBeAdded = determineLocalHomeSectionToBeAdded(pArticle);

            final neo.xredsys.content.article.Article ioArticle = getIOArticle(pArticle);
            // State and type are required here. Their ids and the optional language id are copied
            // onto the inner article before the transaction starts.
            validateAndSetIOArticleAttributes(pArticle, ioArticle);

            execute(new ObjectUpdater.Command() {
                public void execute() throws Exception {
                    CompositeTransactionOperation composite = new CompositeTransactionOperation(pTransitionOperations);
                    // An article that is still staged but whose type no longer supports staging is
                    // first reverted to its published variant. After the revert, the inner state
                    // is set to "published", so the update that follows writes a published row.
                    if (pArticle.isStaged() && !ArticleUtils.isStagingEnabled(pArticle, getObjectLoader())) {
                        composite.add(new RevertToVariantTransactionOperation(
                                getTypeManager().getType(Type.ArticleVariant, "published"), pArticle) {
                            public void execute(Transaction t) throws SQLException {
                                super.execute(t);
                                ioArticle.setArticleState(
                                        getTypeManager().getType(Type.ArticleStateType, "published").getId());
                            }
                        });
                    }
                    composite.add(new UpdateArticleTransactionOperation(
                            pArticle, localHomeSectionToBeAdded, ioArticle, getObjectLoader().getArticle(pArticle.getId())));
                    getContentManager().doTransaction(composite);
                    ProtectionDomain protectionDomain = mACLManager.getPersistentProtectionDomain(pArticle.getProtectionDomain());
                    getDatabaseIndexer().updateSearchIndex(
                            new IndexBean(
                                    pArticle.getId(),
                                    IndexBean.IndexBeanType.ARTICLE.getValue(),
                                    pArticle.getLastModified(),
                                    protectionDomain));
                    refreshAfterUpdate(pArticle);
                    sendArticleModifiedEvents(pArticle, originalState, originalLive);
                }
            }, pIsStagedTransition ? StagingPolicy.INSTANCE : null);
            // The post-filter type matches the pre-filter type chosen above: staged update or
            // regular update.
            if (pIsStagedTransition) {
                applyStagedUpdatePostFiltersTo(pArticle);
            } else {
                applyUpdatePostFiltersTo(pArticle);
            }
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        } finally {
            if (pArticle instanceof ArticleTransactionImpl) {
                ArticleTransactionImpl articleTransactionImpl = (ArticleTransactionImpl) pArticle;
                articleTransactionImpl.clearInternalReferenceChanges();
            }
        }
    }

    /**
     * A null relation key yields a single-key event; otherwise the event carries both the relation
     * key and the object key.
     */
    private IOEvent createIOEvent(int pEventType, IOHashKey pRelationKey, IOHashKey pObjectKey) {
        IOEvent event;
        if (pRelationKey == null) {
            event = new IOEvent(this, pEventType, pObjectKey);
        } else {
            event = new IOEvent(this, pEventType, pRelationKey, pObjectKey);
        }
        return event;
    }

    /**
     * Always posts OBJECT_MODIFIED. It adds OBJECT_STATE_CHANGED when the state does not equal the
     * given starting state or the liveness differs. It then posts one OBJECT_RELATION_CHANGED per
     * section, with the section key as the relation key.
     */
    private void sendArticleModifiedEvents(
            ArticleTransaction pArticle, String pOriginalState, boolean pOriginalLive) {
        IOEvent modified = createIOEvent(IOEvent.OBJECT_MODIFIED, null, pArticle.getHashKey());
        postEvent(modified);
        // article changed
        // now test of state or liveness has changed
        if (!pArticle.getState().equals(pOriginalState) || pArticle.isLive() != pOriginalLive) {
            IOEvent stateChanged = createIOEvent(IOEvent.OBJECT_STATE_CHANGED, null, pArticle.getHashKey());
            postEvent(stateChanged);
        }

        Section[] sections = pArticle.getSections();
        if (sections != null) {
            IOHashKey key = pArticle.getHashKey();
            for (Section section : sections) {
                IOEvent relationEvent = createIOEvent(IOEvent.OBJECT_RELATION_CHANGED, section.getHashKey(), key);
                postEvent(relationEvent);
            }
        }
    }

    /**
     * Copies the language, state and type ids onto the inner article in that order. A missing
     * state is rejected before the type is looked at, but by then the language id may already have
     * been copied.
     */
    void validateAndSetIOArticleAttributes(ArticleTransaction pArticle, neo.xredsys.content.article.Article pIoArticle)
            throws IllegalOperationException {
        if (pArticle.getLanguage() != null) {
            pIoArticle.setLangID(pArticle.getLanguage().getId());
        }

        Type st = pArticle.getState();
        if (st == null) {
            throw new IllegalOperationException("State is not set.");
        }
        pIoArticle.setArticleState(st.getId());

        Type type = pArticle.getType();
        if (type == null) {
            throw new IllegalOperationException("Type is not set.");
        }
        pIoArticle.setArticleType(type.getId());
    }

    /**
     * Stricter than the create check: on update, a home section that is not allowed as home is
     * always rejected, with no exception for any type.
     */
    private void validateHomeSection(final ArticleTransaction pArticle) throws IllegalOperationException {
        if (pArticle.getHomeSection() == null || !pArticle.getHomeSection().isAllowedAsHomeSection()) {
            throw new IllegalOperationException("Article has no legal home section. The article was not updated");
        }
    }

    /**
     * Each local home section needs addArticle permission, must not be null or virtual, must be
     * allowed as a home section, and must belong to a different publication than the article. For
     * example, an article owned by publication 1 accepts a section from publication 2 but rejects
     * one from publication 1.
     */
    private void validateLocalHomeSections(
            final Set<Section> pSectionList, final int pOwnerPubId) throws IllegalOperationException {
        for (final Section section : pSectionList) {
            checkPermission(section, "addArticle");
            if (section == null) {
                throw new IllegalOperationException(" Local home section may not be null. The article was not updated");
            }
            int pubIdOfSection = section.getOwnerPublicationId();
            if ((section instanceof VirtualSection)
                    || !section.isAllowedAsHomeSection()
                    || pubIdOfSection == pOwnerPubId) {
                // The message names the offending section id. The caller's create or update is
                // aborted before any write.
                throw new IllegalOperationException(section.getId() + " is not a legal home section. The article was not updated");
            }
        }
    }

    /**
     * Only ArticleTransactionImpl holds content summaries to serialize. Other implementations pass
     * through unchanged.
     */
    void serializeContentSummary(final ArticleTransaction pArticle) {
        ArticleTransactionImpl articleTransactionImpl = null;
        if (pArticle instanceof ArticleTransactionImpl) {
            articleTransactionImpl = (ArticleTransactionImpl) pArticle;
        }
        if (articleTransactionImpl != null) {
            articleTransactionImpl.serializeContentSummaries();
        }
    }

    /**
     * Records a log row for the article, attributed to the current API user.
     */
    private void insertArticleLog(final neo.xredsys.content.article.Article article) throws SQLException {
        Person user = APIUtil.getCurrentUser();
        mArticleManager.insertArticleLog(article, user);
    }

    /**
     * Brings a virtual section's subtree in line with its real source. If the source cannot be
     * loaded, or is no longer flagged as a virtual source, the whole virtual section is deleted.
     * Otherwise, unmatched virtual subsections are deleted, virtual copies are created for
     * unmatched real subsections, and matched pairs are synced recursively.
     */
    public void syncVirtualSection(Section pSection) throws PersistentStoreException,
            NoSuchObjectException, IllegalOperationException {

        if (!(pSection instanceof VirtualSection)) {
            throw new IllegalOperationException("Argument needs to be of type VirtualSection");
        }

        VirtualSection virtual = (VirtualSection) pSection;
        if (mLogger.isInfoEnabled()) {
            mLogger.info("Syncing virtual section " + virtual.getName() + "(" + virtual.getId() + ").");
        }
        Section real;
        try {
            real = getObjectLoader().getSection(virtual.getVirtualSource());
            if (mLogger.isInfoEnabled()) {
                mLogger.info("Real section is " + real.getName() + "(" + real.getId() + ").");
            }
        } catch (NoSuchObjectException e) {
            if (mLogger.isInfoEnabled()) {
                mLogger.info("Removed virtual section " + virtual.getName() + "(" + virtual.getId() + ") with all subsections.");
            }
            // The virtual section is locked to get the transaction that deleteSection needs.
            deleteSection((SectionTransaction) virtual.lock());
            return;
        }

        Section[] realSubs = real.getSubSections();
        Section[] virtualSubs = virtual.getSubSections();

        if (!real.isVirtualSource()) {
            if (mLogger.isInfoEnabled()) {
                mLogger.info("Removed virtual section " + virtual.getName() + "(" + virtual.getId() + ") with all subsections.");
            }
            deleteSection((SectionTransaction) virtual.lock());
            return;
        }

        // virtualClone starts with all virtual subsections. Matched ones are removed, so at the
        // end it holds exactly those without a real counterpart.
        ArrayList<Section> virtualClone = new ArrayList<Section>(Arrays.asList(virtualSubs));
        // size marks the unmatched prefix of realSubs. Each match is swapped to the tail and size
        // shrinks. For example, with [A,B,C] and a virtual sub sourced from A, A swaps with C to
        // give [C,B,A] and size 2, leaving C and B as unmatched.
        int size = realSubs.length;
        for (int i = 0; i < virtualSubs.length; i++) {
            VirtualSection virtualSub = (VirtualSection) virtualSubs[i];
            for (int j = 0; j < size; j++) {
                // A real subsection counts as a match only while it is still flagged as a virtual
                // source. Otherwise its virtual copy stays in virtualClone and is deleted.
                if (virtualSub.getVirtualSource() == realSubs[j].getId() && realSubs[j].isVirtualSource()) {
                    Section tmp = realSubs[size - 1];
                    realSubs[size - 1] = realSubs[j];
                    realSubs[j] = tmp;
                    size--;
                    virtualClone.remove(virtualSub);
                }
            }
        }

        deleteVirtualClonesLeftIn(virtualClone);
        addSectionsLeftIn(pSection, realSubs, size);
        // Recursion happens after the deletions and creations, and only into virtual subsections
        // that found a match, since the unmatched ones were just deleted.
        recurseSyncVirtualSection(virtualSubs, virtualClone);
    }

    /**
     * Recurses into every virtual subsection that is not in the unmatched list.
     */
    private void recurseSyncVirtualSection(
            Section[] pVirtualSubs, ArrayList<Section> pVirtualClone)
            throws IllegalOperationException {
        for (Section virtualSub : pVirtualSubs) {
            if (!pVirtualClone.contains(virtualSub)) {
                syncVirtualSection(virtualSub);
            }
        }
    }

    /**
     * Creates a recursive virtual copy for each real subsection in the unmatched prefix [0, pSize)
     * that is flagged as a virtual source.
     */
    private void addSectionsLeftIn(
            Section pSection, Section[] pRealSubs, int pSize) throws IllegalOperationException {
        for (int i = 0; i < pSize; i++) {
            if (pRealSubs[i].isVirtualSource()) {
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("Adding virtual section for section" + pRealSubs[i].getName() + "("
                            + pRealSubs[i].getId() + ") with any subsections.");
                }
                Section virtualNew = createVirtualSection(pSection, pRealSubs[i], true);
                if (virtualNew != null && mLogger.isInfoEnabled()) {
                    mLogger.info("Added virtual section " + virtualNew.getName() + "(" + virtualNew.getId()
                            + ") with any subsections.");
                }
            }
        }
    }

    /**
     * Deletes each virtual section that lost its real counterpart. Each one is locked first to get
     * its transaction.
     */
    private void deleteVirtualClonesLeftIn(
            ArrayList<Section> pVirtualClone) throws IllegalOperationException {
        for (Section aVirtualClone : pVirtualClone) {
            if (mLogger.isInfoEnabled()) {
                mLogger.info("Removed virtual section " + aVirtualClone.getName() + "(" + aVirtualClone.getId()
                        + ") with all subsections.");
            }
            deleteSection((SectionTransaction) aVirtualClone.lock());
        }
    }

    private void verifyCreate(Section parent, String dirName) {

        dirName = FileUtil.legalize(dirName);
    }

    /**
     * An empty directory name means the real section's directory name will be used.
     */
    public VirtualSection createVirtualSection(Section pParent, Section pReal, String name, boolean recursive)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        return createVirtualSection(pParent, pReal, name, "", recursive);
    }

    /**
     * The unique name defaults to null.
     */
    public VirtualSection createVirtualSection(
            Section pParent, Section pReal, String name, String directoryname, boolean recursive)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        return createVirtualSection(pParent, pReal, name, directoryname, null, recursive);
    }

    /**
     * Builds a virtual section that mirrors pReal under pParent, then optionally mirrors pReal's
     * subtree. A null parent or real section returns null. The directory name defaults to the real
     * one and is always lower-cased, so "News" becomes "news". The lock is released in finally
     * even if creation fails.
     */
    public VirtualSection createVirtualSection(
            Section pParent, Section pReal, String name, String directoryname, String uniqueName, boolean recursive)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {

        if (pParent == null || pReal == null) {
            return null;
        }
        if (StringUtil.isEmpty(directoryname)) {
            directoryname = pReal.getDirectoryName();
        }
        directoryname = directoryname.toLowerCase();
        verifyCreate(pParent, directoryname);
        VirtualSection s = new VirtualSectionImpl(pReal);
        VirtualSectionTransaction st = null;
        try {
            st = new VirtualSectionTransactionImpl(s);

            // An invalid id on the transaction and -1 on the inner section mark the object as new,
            // which is what createSection's create lock check works on.
            st.setId(IOAtom.ID_INVALID);
            ((SectionImpl) st).getIOSection().setSectionID(-1);
            st.setVirtualSource(pReal.getId());
            st.setParent(pParent);
            // Source fields are cleared so createSection generates a fresh pair instead of reusing
            // the real section's.
            st.setSource(null);
            st.setSourceId(null);
            st.setUniqueName(uniqueName);
            // The owner publication is taken from the parent; createSection sets it from the
            // parent again.
            st.setOwnerPublicationId(pParent.getOwnerPublicationId());
            st.setSectionUrl(null);
            st.setName(name);
            st.setType(IOAPI.getAPI().getTypeManager().getType(Type.SectionType, "normal").getId());
            // Uses the "published" section state when that type is defined; otherwise the virtual
            // section copies the real section's state.
            if (getTypeManager().getType(Type.SectionStateType, "published") != null) {
                st.setState(getTypeManager().getType(Type.SectionStateType, "published").getId());
            } else {
                st.setState(pReal.getState());
            }


            verifyCreate(pParent, directoryname);
            st.setDirectoryName(directoryname);

            createSection(st);
            // Runs after createSection has assigned the id. The layout ids are set on the
            // transaction that is released in finally.
            setLayouts(pParent, pReal, st);
        } finally {
            if (st != null) {
                st.release();
            }
        }
        // st.getId() holds the id that refreshAfterCreate stored during createSection.
        VirtualSection virtual = (VirtualSection) getObjectLoader().getSection(st.getId());

        IOHashKey realKey = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, pReal.getId(), pReal.getOwnerPublicationId());
        // The relation-changed event uses the real section as the relation key and the new virtual
        // section as the object.
        IOEvent event = new IOEvent(this, IOEvent.OBJECT_RELATION_CHANGED, realKey, virtual.getHashKey());

        postEvent(event);

        // Recursion follows only real subsections flagged as virtual sources. Each new virtual
        // section becomes the parent of its children's copies.
        if (recursive) {
            Section[] subs = pReal.getSubSections();
            for (Section sub : subs) {
                if (sub.isVirtualSource()) {
                    createVirtualSection(virtual, sub, recursive);
                }
            }
        }

        return virtual;
    }

    /**
     * Looks up layouts with the real section's names in the parent's publication. A failed lookup
     * or an SQL error falls back to the parent's section and article layout ids.
     */
    private void setLayouts(Section pParent, Section pReal, VirtualSectionTransaction pSt) {
        neo.xredsys.Layout sectionLayout = null;
        neo.xredsys.Layout articleLayout = null;
        try {
            String sectionLayoutName = pReal.getLayoutName();
            String articleLayoutName = pReal.getArticleLayoutName();

            LayoutManager lm = LayoutManager.getLayoutManager();
            sectionLayout = lm.getLayout(sectionLayoutName, "section", pParent.getOwnerPublicationId());
            articleLayout = lm.getLayout(articleLayoutName, "article", pParent.getOwnerPublicationId());
        } catch (SQLException sqle) {
            mLogger.warn("Error while setting layouts on virtual section: " + sqle.toString());
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Details: ", sqle);
            }
        }
        int sectionLayoutId = sectionLayout == null ? pParent.getLayoutId() : sectionLayout.getLayoutID();
        int articleLayoutId = articleLayout == null ? pParent.getArticleLayoutId() : articleLayout.getLayoutID();
        pSt.setSectionLayoutId(sectionLayoutId);
        pSt.setArticleLayoutId(articleLayoutId);
    }

    /**
     * Uses the real section's name for the virtual copy.
     */
    public VirtualSection createVirtualSection(Section pParent, Section pReal, boolean recursive)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {

        return createVirtualSection(pParent, pReal, pReal.getName(), recursive);
    }

    /**
     * Broadcasts an empty-cache payload on the component bus. Nothing in this class holds that
     * cache.
     */
    public void emptySectionParameterCache() {
        ComponentBus.getInstance().distributePayload(new Payload("com.drasatia.sectionparametercache.empty"));
    }

    /**
     * Creates a section. The steps are: create permission, lock check, filters, structural sanity,
     * unique name and unique URL checks, default source ids, and the owner publication forced to
     * the parent's. A virtual source is checked for its flag. The parent's subsection cache is
     * dropped, the row is inserted, the id is refreshed, and only non-virtual sections are
     * indexed. No event is posted here.
     */
    public boolean createSection(SectionTransaction section)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        try {
            checkPermission(section, "create");
            AbstractLockManager.checkObjectForCreate(section);
            applyCreateFiltersTo(section);
            sectionSanityCheck(section, "create");
            checkUniqueName(section);
            checkUniqueSectionUrl(section);

            addSourceAndSourceIdIfNotPresent(section);

            // A section always ends up in its parent's publication, whatever the caller set.
            section.setOwnerPublicationId(section.getParent().getOwnerPublicationId());

            PersistentSection ps = (PersistentSection)
                    ((SectionImpl) section).getIOSection();
            // A non-null virtual source value marks a virtual section. Its source section must
            // still be flagged as a virtual source.
            if (ps.getVirtualSourceBD() != null) {
                Section virtualSource = getObjectLoader().getSection(ps.getVirtualSource());
                if (!virtualSource.isVirtualSource()) {
                    throw new PersistentStoreException(
                            "Trying to create virtual section with illegal source section " + virtualSource.getName()
                                    + "(" + virtualSource.getId() + ").");
                }
            }
            // The parent's cached subsection relation is dropped before the insert, so the next
            // lookup of the parent's subsections reloads them.
            flushParentsSubsectionCache(section);
            SectionTransactionImpl sec = (SectionTransactionImpl) section;
            neo.xredsys.Layout sectionLayout = getSectionLayoutFor(sec);
            neo.xredsys.Layout articleLayout = getArticleLayoutFor(sec);
            // The last argument is true only for non-virtual sections, that is, when there is no
            // virtual source.
            mSectionManager.insertSection(section.getParent().getId(), sec.getIOSection(), sectionLayout, articleLayout, ps
                    .getVirtualSourceBD() == null);
            refreshAfterCreate(section, ((SectionImpl) section).getIOSection().getSectionID());
            ProtectionDomain protectionDomain = mACLManager.getPersistentProtectionDomain(section.getProtectionDomain());
            if (!(section instanceof VirtualSection)) {
                getDatabaseIndexer().insertSearchContent(
                        Collections.singletonList(new IndexBean(section.getId(), IndexBean.IndexBeanType.SECTION.getValue(),
                                section.getLastModified(), protectionDomain)));
            }
            applyCreatePostFiltersTo(section);
            return true;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Rejects a URL only when it is non-empty, already used in the publication by a section with a
     * different id, and the publication's duplicate-URL feature is not "true". A section keeping
     * its own URL on update passes because the ids match. Boolean.valueOf reads a null feature as
     * false.
     */
    protected void checkUniqueSectionUrl(SectionTransaction pSection) throws IllegalOperationException {
        String sectionUrl = pSection.getSectionUrl();
        int publicationId = pSection.getOwnerPublicationId();
        Publication publication = null;
        try {
            publication = getObjectLoader().getPublicationById(publicationId);
        } catch (NoSuchObjectException e) {
            // ignore
        }
        if (!StringUtils.isEmpty(sectionUrl) && getObjectLoader().existsSectionWithUrl(sectionUrl, publicationId)
                && getObjectLoader().getSectionByUrl(sectionUrl, publicationId).getId() != pSection.getId()
                && !Boolean.valueOf(publication.getFeature(ALLOW_DUPLICATE_SECTION_URIS))) {
            throw new IllegalOperationException("A section with URL " + sectionUrl + " already exists.");
        }
    }

    /**
     * Unwraps the persistent layout. It returns null when the transaction has no article layout
     * set.
     */
    private neo.xredsys.Layout getArticleLayoutFor(SectionTransactionImpl pSec) {
        return pSec.getArticleLayout() != null ? ((LayoutImpl) pSec.getArticleLayout()).getIOLayout() : null;
    }

    /**
     * Same as above, for the section layout.
     */
    private neo.xredsys.Layout getSectionLayoutFor(SectionTransactionImpl pSec) {
        return pSec.getSectionLayout() != null ? ((LayoutImpl) pSec.getSectionLayout()).getIOLayout() : null;
    }

    /**
     * Drops the cached "subsection" relation of the parent, keyed by the parent id and this
     * section's publication.
     */
    private void flushParentsSubsectionCache(SectionTransaction section) {
        IOHashKey key = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, section.getParent().getId(),
                section.getOwnerPublicationId());
        getCacheManager().dropRelationship(key, "subsection");
    }

    /**
     * Any positive id found for the unique name in the parent's publication means the name is
     * taken. Only createSection calls this check. It throws SQLException, which createSection
     * wraps in PersistentStoreException.
     */
    private void checkUniqueName(SectionTransaction section) throws SQLException {
        int sectionID = SectionUniqueMap.getInstance().getSectionID(section.getParent().getOwnerPublicationId(),
                section.getUniqueName(), true);
        if (sectionID > 0) {
            throw new SQLException("section.uniqueName=" + section.getUniqueName() + " already exists for section with id="
                    + sectionID + ".");
        }
    }

    /**
     * Deletes the section but keeps its articles.
     */
    public boolean deleteSection(SectionTransaction section)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        return deleteSection(section, false);
    }

    /**
     * Checks permission, the lock and the delete filters, then removes the section through
     * SectionManager, passing deleteArticles through. The transaction is then invalidated and its
     * lock released. No event or index call is made here.
     */
    public boolean deleteSection(SectionTransaction section, boolean deleteArticles)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        checkPermission(section, "delete");

        AbstractLockManager.checkObjectForDelete(getLockManager(), section);

        applyDeleteFiltersTo(section);
        try {
            mSectionManager.removeSection(section.getId(), false, deleteArticles, true);
        } catch (SQLException sqle) {
            throw new PersistentStoreException("Error while removing section", sqle);
        }
        refreshAfterDelete(section);
        applyDeletePostFiltersTo(section);
        return true;
    }

    /**
     * Performs a superficial check on a Section object.
     *
     * @param action the action that the given section object has to it.
     */
    private void sectionSanityCheck(Section section, String action) throws IllegalOperationException {

        // Only SectionImpl carries an inner persistent section, which every later step needs.
        if (!(section instanceof SectionImpl)) {
            throw new IllegalOperationException(action + "Section called with illegal implementation of Section");
        }

        if (((SectionImpl) section).getIOSection() == null) {
            throw new IllegalOperationException(action + "Section called with crippled SectionTransaction object");
        }

        // A frontpage section is the root: it may have no parent, may not be hidden and may not
        // inherit access. It skips all the parent checks below.
        if (section.getType() != null && "frontpage".equals(section.getType().getName())) {
            // if frontpage, don't allow a parent, hidden section or access inheritance
            if (section.getParent() != null) {
                throw new IllegalOperationException("The frontpage section (" + section.getId() + ") cannot have a parent.");
            }
            if (section.isHidden()) {
                throw new IllegalOperationException("The frontpage section (" + section.getId() + ") can not be hidden.");
            }
            if (section.getInheritAccess()) {
                throw new IllegalOperationException("The frontpage section (" + section.getId() + ") cannot inherit access.");
            }
            return;
        }

        // Any other section needs a parent in the same publication.
        if (section.getParent() == null) {
            throw new IllegalOperationException("Section " + section.getName() + "(" + section.getId() + ") must have a parent.");
        }
        if (section.getOwnerPublicationId() != section.getParent().getOwnerPublicationId()) {
            throw new IllegalOperationException("Section " + section.getName() + "(" + section.getId()
                    + ") can not have a parent in a different publication.");
        }
        // Walks up the parent chain to reject cycles. For example, section 5 with parent 7 whose
        // parent is 5 is rejected. A parent that cannot be loaded ends the walk without an error.
        Section parent = section;
        try {
            while ((parent = parent.getParent()) != null) {
                if (parent.getId() == section.getId()) {
                    throw new IllegalOperationException("Section " + section.getName() + "(" + section.getId()
                            + ") can not have itself as one of the parent sections.");
                }
            }
        } catch (NoSuchObjectException e) {
            // no action
        }
        // Now check if trying to create
        // Already existing path.
        if (getPresenceChecker().isSubSectionPresent(section.getParent(), section)) {
            String name = section.getName();
            String directoryName = section.getDirectoryName();
            // The message shows the name in place of a null directory name.
            if (directoryName == null) {
                directoryName = name;
            }
            throw new IllegalOperationException("A section with name/directoryName " + name + "/" + directoryName
                        + " already exists in selected directory");
        }
    }

    /**
     * Updates a section. The stored version is loaded to detect changes: a new priority or a move
     * triggers a relation event on the parent, and a new URL or directory name expires the whole
     * subtree. Only non-virtual sections are re-indexed, and insertSearchContent is used just as
     * in createSection.
     */
    public boolean updateSection(SectionTransaction section)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        try {
            checkPermission(section, "write");

            AbstractLockManager.checkObjectForUpdate(getLockManager(), section);
            applyUpdateFiltersTo(section);

            sectionSanityCheck(section, "update");
            checkUniqueSectionUrl(section);

            Section sec = getObjectLoader().getSection(section.getId());

            // cache trash and adjustments
            boolean throwRelationCache = false;
            boolean throwSubCaches = false;

            if (sec.getPriority() != section.getPriority()) {
                throwRelationCache = true;
            }
            if (sectionUrlNotEqual(section, sec)) {
                throwSubCaches = true;
            }

            // check if the section is moved.
            boolean moved = false;
            neo.xredsys.Layout sectionLayout = null;
            neo.xredsys.Layout articleLayout = null;
            if (section instanceof SectionTransactionImpl) {
                SectionTransactionImpl sectionTransactionImpl = (SectionTransactionImpl) section;
                // The oldDirectoryName marker is consumed here. A rename means every subsection
                // path changes, so subcaches are expired.
                if (sectionTransactionImpl.oldDirectoryName != null) {
                    sectionTransactionImpl.oldDirectoryName = null;
                    throwSubCaches = true;
                }

                // A move is recorded only when both the old parent and the new parent are set. The
                // marker is cleared once moveSection has run.
                if (sectionTransactionImpl.oldParent != null && sectionTransactionImpl.parent != null) {
                    int oldparentid = ((SectionImpl) sectionTransactionImpl.oldParent).getIOSection().getId();
                    int newparentid = ((SectionImpl) sectionTransactionImpl.parent).getIOSection().getId();
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Moving section (" + section.getId() + ") from old parent = " + oldparentid +
                                "to new parent = " + newparentid);
                    }
                    mSectionManager.moveSection(
                            ((SectionImpl) section).getIOSection().getId(), oldparentid, newparentid);
                    sectionTransactionImpl.oldParent = null;
                    moved = true;
                }
                sectionLayout = getSectionLayoutFor(sectionTransactionImpl);
                articleLayout = getArticleLayoutFor(sectionTransactionImpl);
            }
            mSectionManager.updateSection(
                    ((SectionImpl) section).getIOSection(), sectionLayout, articleLayout);

            // The parent event goes to the new parent, because the transaction's parent has
            // already been switched.
            if (throwRelationCache || moved) {
                sendParentRelationChangedEvent(section);
            }
            if (throwSubCaches) {
                expireRecursive(section);
            }
            refreshAfterUpdate(section);
            ProtectionDomain protectionDomain = mACLManager.getPersistentProtectionDomain(section.getProtectionDomain());
            if (!(section instanceof VirtualSection)) {
                getDatabaseIndexer().insertSearchContent(
                        Collections.singletonList(new IndexBean(section.getId(), IndexBean.IndexBeanType.SECTION.getValue(),
                                section.getLastModified(), protectionDomain)));
            }
            applyUpdatePostFiltersTo(section);
            return true;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Posts OBJECT_RELATION_CHANGED with the parent as relation key and the section as object. A
     * section without a parent posts nothing.
     */
    private void sendParentRelationChangedEvent(SectionTransaction section) {
        Section parent = section.getParent();
        if (parent != null) {
            IOHashKey key = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, parent.getId(), parent.getOwnerPublicationId());
            IOHashKey subkey = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, section.getId(),
                    section.getOwnerPublicationId());

            IOEvent event = new IOEvent(this, IOEvent.OBJECT_RELATION_CHANGED, key, subkey);
            postEvent(event);
        }
    }

    /**
     * Null-aware inequality of the stored URL against the new one. Stored null and new "/a" gives
     * true; both null gives false; stored "/a" and new null gives true.
     */
    private boolean sectionUrlNotEqual(SectionTransaction section, Section pSec) {
        return pSec.getUrl() == null && section.getUrl() != null
                || pSec.getUrl() != null && section.getUrl() == null
                || pSec.getUrl() != null && !pSec.getUrl().equals(section.getUrl());
    }

    /**
     * Expires all subsections of the given section recursively and posts a modified event for each.
     */
    private void expireRecursive(Section parent) {
        // Depth-first: each subsection is expired, announced with an OBJECT_MODIFIED event flagged
        // to re-index its articles, and refreshed, before its own subsections are visited.
        Section[] subs = parent.getSubSections();

        for (Section sub : subs) {
            mSectionManager.expireSection(sub.getId());

            IOEvent event = new IOEvent(this, IOEvent.OBJECT_MODIFIED, sub.getHashKey());
            event.setParameter("reIndexArticles", Boolean.TRUE);
            postEvent(event);

            sub.refresh();

            expireRecursive(sub);
        }
    }

    /**
     * Creates a pool. After the usual checks and sanity, the pool row is inserted, which yields
     * the first events, and the transaction id is refreshed. Next, the section's addPool
     * permission is checked. Then, in one content transaction, the pool is attached to the
     * section, appending more events to the same list. Finally the entries are recalculated,
     * events are posted and post-filters run.
     */
    public boolean createPool(final PoolTransaction pool)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        try {
            checkPermission(pool, "create");
            AbstractLockManager.checkObjectForCreate(pool);
            applyCreateFiltersTo(pool);
            poolSanityCheck(pool);
            final neo.xredsys.Section ioSection = IOUtil.getIOSection(pool.getSectionId());
            PersistentPool ioPool = mPersistentFactory.createPool();
            copyAttributesToIoPool(pool, ioPool);

            final List<IOEvent> events = mPoolManager.insertPool(ioPool);
            refreshAfterCreate(pool, ioPool.getPoolID());

            final SectionPermission perm = new SectionPermission(String.valueOf(ioSection.getSectionID()), "addPool");
            // AccessController throws AccessControlException when the caller lacks addPool on the
            // pool's section.
            AccessController.checkPermission(perm);

            try {
                getContentManager().doTransaction(new CreatePoolTransactionOperation(events, ioSection, pool));
                IndexBean bean = createIndexBeanForPool(pool);
                if (bean != null) {
                    mDatabaseIndexer.insertSearchContent(Collections.singletonList(bean));
                }
            } catch (SQLException dbe) {
                throw new PersistentStoreException("Error while adding pool " + pool.getId() + " to section " +
                        pool.getSectionId() + ": " + dbe.getMessage(), dbe);
            }
            // The entries that the elements name are stored before the events go out, so that
            // listeners which load the new pool see them.
            mPoolManager.recalculatePoolEntriesBasedOnElements(ioPool);
            // The events from both the insert and the section attachment are posted together,
            // after the entries have been recalculated.
            sendCreatePoolEvents(pool, events);
            applyCreatePostFiltersTo(pool);
            return true;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Maps "inbox" to INBOX and "list" to LIST. Any other type returns null, which callers take as
     * not indexed.
     */
    private IndexBean createIndexBeanForPool(final PoolTransaction pPoolTransaction) {
        final Type poolType = pPoolTransaction.getType();
        if ("inbox".equals(poolType.getName())) {
            return new IndexBean(pPoolTransaction.getId(), IndexBean.IndexBeanType.INBOX.getValue(),
                    pPoolTransaction.getLastModifiedDate(), mACLManager.getPersistentProtectionDomain(pPoolTransaction.getProtectionDomain()));
        }
        if ("list".equals(poolType.getName())) {
            return new IndexBean(pPoolTransaction.getId(), IndexBean.IndexBeanType.LIST.getValue(),
                    pPoolTransaction.getLastModifiedDate(), mACLManager.getPersistentProtectionDomain(pPoolTransaction.getProtectionDomain()));
        }
        return null;
    }

    /**
     * frontpagePreview pools announce nothing. Every other type posts the collected events in
     * order.
     */
    private void sendCreatePoolEvents(final PoolTransaction pool, final List<IOEvent> pEvents) {
        // Only if pool is not a "frontpagePreview"
        if (!pool.getType().equals(getTypeManager().getType(Type.PoolType, "frontpagePreview"))) {
            for (IOEvent event : pEvents) {
                postEvent(event);
            }
        }
    }

    /**
     * The elements are taken from the transaction's inner pool, so the transaction must be a
     * PoolTransactionImpl. The rule type is optional.
     */
    private void copyAttributesToIoPool(final PoolTransaction pool, final PersistentPool pIoPool) throws SQLException {
        pIoPool.setActivateDate(pool.getActivateDate());
        pIoPool.setExpireDate(pool.getExpireDate());
        pIoPool.setPoolID(pool.getId());
        pIoPool.setPoolType(pool.getType().getId());
        pIoPool.setPublicationID(pool.getOwnerPublicationId());
        if (pool.getRuleType() != null) {
            pIoPool.setRuleType(pool.getRuleType().getId());
        }
        pIoPool.setName(pool.getName());
        pIoPool.setElements(((PoolTransactionImpl) pool).getIOPool().getElements());
    }

    /**
     * A type is required, and a new inbox must have a name. Unnamed pools and
     * frontpageDraft-to-frontpage changes skip the duplicate check. Otherwise, another pool in the
     * section with the same name, ignoring case, and the same type is rejected. For example,
     * "Sports" against an existing "sports" list pool fails, but against an inbox named "sports"
     * it passes.
     */
    void poolSanityCheck(PoolTransaction pPool) throws IllegalOperationException {
        Type poolType = pPool.getType();
        if (poolType == null) {
            throw new IllegalOperationException("PoolType is not set");
        }

        if (poolType.getName().equals("inbox")) {
            if (pPool.getId() == IOAtom.ID_INVALID) {
                if (StringUtils.isEmpty(pPool.getName())) {
                    throw new IllegalOperationException("Cannot create an inbox without a name");
                }
            }
        }

        if (StringUtils.isEmpty(pPool.getName()) || isFrontpageDraftToFrontpageTypePoolTransaction(pPool)) {
            return;
        }

        Section s = pPool.getSection();
        Pool[] pools = s.getPools();
        for (Pool p : pools) {
            // The pool's own stored entry is skipped by id, so updating a pool without renaming it
            // passes.
            if (p.getId() != pPool.getId()) {
                if (pPool.getName().equalsIgnoreCase(p.getName()) && pPool.getType().equals(p.getType())) {
                    throw new AlreadyExistsException("A pool type '" + poolType.getName() + "' with name \""
                            + pPool.getName() + "\" already exists for section \"" + s.getName() + "\"");
                }
            }
        }
    }

    /**
     * Returns true if the stored pool is a frontpage draft pool and the transaction changes it to a frontpage pool.
     */
    private boolean isFrontpageDraftToFrontpageTypePoolTransaction(PoolTransaction pPool) {
        // A new pool has no stored type, so it can never be such a change.
        if(pPool.getId() == IOAtom.ID_INVALID) {
            return false;
        }
        TypeManager typeManager = getTypeManager();
        if(typeManager != null) {
            Type frontpageDraftPoolType = typeManager.getType(Type.PoolType, "frontpageDraft");
            Type frontpagePoolType = typeManager.getType(Type.PoolType, "frontpage");

            // The stored pool is loaded to compare its type with the requested one.
            Pool originalPool = getObjectLoader().getPool(pPool.getId(), pPool.getOwnerPublicationId());
            Type originalPoolType = originalPool.getType();
            Type newPoolType = pPool.getType();

            if(originalPoolType.equals(frontpageDraftPoolType) && newPoolType.equals(frontpagePoolType)){
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes a pool. The unnamed inbox is refused. The section's active pool is never deleted:
     * that case returns false before any filter runs. frontpageDraft pools are deleted through
     * deleteDraftPool with full attributes; others by id. No lock check or event happens here.
     */
    public boolean deletePool(PoolTransaction pool) throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        checkPermission(pool, "delete");

        try {
            if (pool.getType().getName().equals("inbox")) {
                if (StringUtils.isEmpty(pool.getName())) {
                    throw new IllegalOperationException("Default inbox cannot be deleted");
                }
            }

            Section s = pool.getSection();
            Pool activePool = s.getActivePool();


            if (activePool.getId() == pool.getId()) {
                // If we're trying to delete the active pool, just return false.
                return false;
            }

            applyDeleteFiltersTo(pool);
            if ("frontpageDraft".equals(pool.getType().getName())) {
                PersistentPool ioPool = mPersistentFactory.createPool();
                setIOPoolAttributesFromCreatedPool(pool, ioPool);
                mPoolManager.deleteDraftPool(ioPool);
            } else {
                mPoolManager.deletePool(pool.getId());
            }
            applyDeletePostFiltersTo(pool);
            IndexBean bean = createIndexBeanForPool(pool);
            if (bean != null) {
                // For indexed pool types, the entry is first marked deleted with the current time,
                // then the bean itself is deleted.
                mDatabaseIndexer.delete(new IndexBean(bean.getObjectId(), bean.getObjectType(),
                        new Timestamp(System.currentTimeMillis()), false, true, bean.getProtectionDomain()));
                mDatabaseIndexer.delete(bean);
            }
            return true;
        } catch (SQLException sqle) {
            throw new PersistentStoreException(sqle);
        }
    }

    /**
     * Updates a pool: write permission, lock check, filters and sanity. The full persistent pool
     * is rebuilt from the transaction and saved, inbox and list pools are re-indexed, and the
     * transaction is refreshed.
     */
    public boolean updatePool(PoolTransaction pool) throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        try {
            checkPermission(pool, "write");
            AbstractLockManager.checkObjectForUpdate(getLockManager(), pool);

            applyUpdateFiltersTo(pool);

            poolSanityCheck(pool);

            PersistentPool ioPool = mPersistentFactory.createPool();
            setIOPoolAttributesFromCreatedPool(pool, ioPool);

            mPoolManager.updatePool(ioPool);
            IndexBean bean = createIndexBeanForPool(pool);
            if (bean != null) {
                mDatabaseIndexer.insertSearchContent(Collections.singletonList(bean));
            }
            refreshAfterUpdate(pool);
            applyUpdatePostFiltersTo(pool);
            return true;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Differs from copyAttributesToIoPool in two ways: it falls back to pool type id 1 when the
     * transaction has no type, and it also sets the section id.
     */
    private void setIOPoolAttributesFromCreatedPool(PoolTransaction pool, PersistentPool pIoPool) throws SQLException {
        pIoPool.setActivateDate(pool.getActivateDate());
        pIoPool.setExpireDate(pool.getExpireDate());
        pIoPool.setPoolID(pool.getId());
        if (pool.getType() != null) {
            pIoPool.setPoolType(pool.getType().getId());
        } else {
            pIoPool.setPoolType(1);
        }
        pIoPool.setName(pool.getName());
        pIoPool.setPublicationID(pool.getOwnerPublicationId());
        if (pool.getRuleType() != null) {
            pIoPool.setRuleType(pool.getRuleType().getId());
        }
        pIoPool.setSectionID(pool.getSection().getId());
        pIoPool.setElements(((PoolTransactionImpl) pool).getIOPool().getElements());
    }

    /**
     * Creates a layout: lock check, create filters, a new persistent layout filled from the
     * transaction, insert, refresh with the assigned id, then post-filters. No permission check is
     * made here.
     */
    public boolean createLayout(LayoutTransaction layout) throws PersistentStoreException, IllegalOperationException {

        try {
            AbstractLockManager.checkObjectForCreate(layout);
            applyCreateFiltersTo(layout);

            PersistentFactory mPersistentFactory = this.mPersistentFactory;
            neo.xredsys.Layout ioLayout = PersistentFactory.createLayout();
            setIOLayoutAttributesFromCreatedLayout(layout, ioLayout);
            mLayoutManager.insertLayout(ioLayout);
            refreshAfterCreate(layout, ioLayout.getLayoutID());
            applyCreatePostFiltersTo(layout);
            return true;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * The id is set first. If reading the type, name, file name or symbol throws, the remaining
     * setters are skipped and those fields keep their defaults.
     */
    private void setIOLayoutAttributesFromCreatedLayout(LayoutTransaction layout, neo.xredsys.Layout pIoLayout) {
        pIoLayout.setLayoutID(layout.getId());
        try {
            pIoLayout.setLayoutType(layout.getType().getId());
            pIoLayout.setName(layout.getName());
            pIoLayout.setFileName(layout.getFileName());
            pIoLayout.setSymbol(layout.getSymbol());
        } catch (Exception e) {
            // swallow -- not set
        }

    }

    /**
     * Lock check, delete filters, invalidation of the transaction's id and release of its lock,
     * then delete post-filters.
     */
    public boolean deleteLayout(LayoutTransaction layout) throws PersistentStoreException, IllegalOperationException {
        AbstractLockManager.checkObjectForDelete(getLockManager(), layout);
        applyDeleteFiltersTo(layout);

        refreshAfterDelete(layout);
        applyDeletePostFiltersTo(layout);
        return true;
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    public boolean createExternalPerson(PersonTransaction pt)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Creates a person, or a user when a username is set; the username decides which permission
     * type is checked on the owner publication. An existing username is refused before any
     * permission check. The rows are written in one content transaction and indexed as PERSON.
     * Post-filters and OBJECT_CREATED run only after that succeeds.
     */
    public boolean createPerson(PersonTransaction pt)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        checkIfUserExists(pt);
        Permission perm;
        boolean isUser = false;
        if (!StringUtil.isEmpty(pt.getUserName())) {
            perm = new UserPermission(String.valueOf(pt.getOwnerPublicationId()), "create");
            isUser = true;
        } else {
            perm = new PersonPermission(String.valueOf(pt.getOwnerPublicationId()), "create");
        }
        AccessController.checkPermission(perm);
        try {
            applyCreateFiltersTo(pt);

            getContentManager().doTransaction(new CreatePersonTransactionOperation(pt, isUser));
            ProtectionDomain domain = mACLManager.getPersistentProtectionDomain(pt.getProtectionDomain());
            IndexBean indexBean = new IndexBean(pt.getId(), IndexBean.IndexBeanType.PERSON.getValue(), pt.getLastModified(), domain);
            mDatabaseIndexer.insertSearchContent(Collections.singletonList(indexBean));

        } catch (SQLException se) {
            throw new PersistentStoreException(se);
        }

        applyCreatePostFiltersTo(pt);
        postEvent(pt.getHashKey(), IOEvent.OBJECT_CREATED);

        return true;
    }

    /**
     * Writes the person row and, for users, the user row within the caller's transaction.
     */
    private class CreatePersonTransactionOperation implements ReentrantTransactionOperation {
        private final boolean mIsUser;

        private PersonTransaction mTransaction;

        CreatePersonTransactionOperation(PersonTransaction pTransaction, boolean pIsUser) {
            mTransaction = pTransaction;
            mIsUser = pIsUser;
        }

        public void execute(Transaction t) throws SQLException {
            neo.xredsys.Person person = null;
            if (mTransaction instanceof PersonTransactionImpl) {
                person = ((PersonTransactionImpl) mTransaction).mPerson;
                // The save assigns the person's reference id, which refreshAfterCreate copies onto
                // the transaction as its id.
                mPersonDao.savePerson(t, person);
                //we need to set the reference id so that we can verify that this person has been saved right.
                refreshAfterCreate(mTransaction, person.getReferenceID());
            }

            // A UserTransactionImpl supplies its own inner user; any other transaction gets a
            // fresh user from the factory.
            if (mIsUser) {
                neo.xredsys.User user;
                if (mTransaction instanceof UserTransactionImpl) {
                    UserTransactionImpl ut = (UserTransactionImpl) mTransaction;
                    user = ((UserImpl) ut.getObject()).getIOUser();
                } else {
                    PersistentFactory factory = mPersistentFactory;
                    user = PersistentFactory.createUser();
                }
                // The user id is the transaction id that refreshAfterCreate just set, so the
                // person row must be written first.
                user.setUserID(mTransaction.getId());
                mPersonManager.insertUser(t, user);
            }
        }
    }

    /**
     * NoSuchObjectException means the username is free. A found user is refused, and so is an SQL
     * error, with the same message.
     */
    private void checkIfUserExists(PersonTransaction pt) throws IllegalOperationException {
        try {
            neo.xredsys.Person user = mPersonDao.getUser(pt.getUserName());
            if (user != null) {
                throw new IllegalOperationException("Creating person with username: " + pt.getUserName() +
                        " failed. User already exists.");
            }
        } catch (SQLException e) {
            throw new IllegalOperationException("Creating person with username: " + pt.getUserName() +
                    " failed. User already exists.");
        } catch (NoSuchObjectException nse) {
            // what we wanted.
        }
    }

    /**
     * Checks write permission on the publication and then always throws
     * UnsupportedOperationException. A caller without that permission gets AccessControlException
     * instead.
     */
    public boolean removeUserRights(PersonTransaction pt)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {

        Permission perm = new UserPermission(String.valueOf(pt.getOwnerPublicationId()), "write");
        AccessController.checkPermission(perm);
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes a person. Unless its relations are being deleted too, a person who is the author of
     * any article is refused. A publication admin is always refused. Permission is checked next,
     * by user or person type, then the lock and the filters. The person row, the optional
     * relations and the reference entity are then removed.
     */
    public boolean deletePerson(PersonTransaction person, boolean pDeleteRelations)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {

        if (!pDeleteRelations) {
            checkIfPersonIsAuthorOfArticles(person);
        }

        checkIfPersonIsPublicationAdmin(person);

        Permission perm;
        if (!StringUtil.isEmpty(person.getUserName())) {
            perm = new UserPermission(String.valueOf(person.getOwnerPublicationId()), "delete");
        } else {
            perm = new PersonPermission(String.valueOf(person.getOwnerPublicationId()), "delete");
        }
        AccessController.checkPermission(perm);
        try {
            AbstractLockManager.checkObjectForDelete(getLockManager(), person);
            applyDeleteFiltersTo(person);
            if (person instanceof PersonTransactionImpl) {

                mPersonDao.deletePerson(((PersonTransactionImpl) person).mPerson);
            }
            if (pDeleteRelations) {
                deleteRelations(person);
            }
            mEntityManager.deleteReferenceEntity(person.getId());

            // Saved before refreshAfterDelete, which sets the transaction id to ID_INVALID, so the
            // event still names the deleted person.
            IOHashKey hashKey = person.getHashKey();
            refreshAfterDelete(person);
            applyDeletePostFiltersTo(person);
            postEvent(hashKey, IOEvent.OBJECT_DELETED);
            return true;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Removes the person's article associations and role-keeper entries through RelationUpdater.
     */
    private void deleteRelations(PersonTransaction person) {
        getRelationUpdater().removeArticlesFromEntity(person);
        getRelationUpdater().removeRoleKeeper(person.getId());
    }

    /**
     * When the admin lookup throws NoSuchObjectException, the person is treated as not an admin.
     */
    private void checkIfPersonIsPublicationAdmin(PersonTransaction person) throws IllegalOperationException {
        try {
            if (getObjectLoader().isPubAdmin(person)) {
                throw new IllegalOperationException("Error when trying to delete " +
                        person.getUrl() + ". Person is a publication admin and can not be deleted.");
            }
        } catch (NoSuchObjectException nsoe) {
        }
    }

    /**
     * Looks up articles where the person has the "author" role. A non-empty result blocks
     * deletion; an SQL error is logged and rethrown as PersistentStoreException.
     */
    private void checkIfPersonIsAuthorOfArticles(PersonTransaction person) throws IllegalOperationException {
        Type author = getTypeManager().getType(Type.PersonArticleRoleType, "author");
        int[] articlesWithPersonAsAuthor = null;
        try {
            articlesWithPersonAsAuthor = mPersonManager.getArticles(person.getId(), author.getId());
        } catch (SQLException se) {
            logException(se);
            throw new PersistentStoreException(se);
        }
        if (articlesWithPersonAsAuthor.length > 0) {
            throw new IllegalOperationException("Error when trying to delete " + person.getUrl() +
                    ". Person is author of one or more articles. ");
        }
    }

    /**
     * Updates a person or user. For users, write permission is checked against the person's own
     * id; for plain persons, against the owner publication. The person row is saved, then the user
     * row for UserTransaction, then the transaction is refreshed. A failed index update is only
     * logged and does not fail the call.
     */
    public boolean updatePerson(PersonTransaction pt)
            throws PersistentStoreException, IllegalOperationException, NoSuchObjectException {

        boolean isUser = false;
        Permission perm;
        if (!StringUtil.isEmpty(pt.getUserName())) {
            perm = new UserPermission(String.valueOf(pt.getId()), "write");
            isUser = true;
        } else {
            perm = new PersonPermission(String.valueOf(pt.getOwnerPublicationId()), "write");
        }
        AccessController.checkPermission(perm);

        try {
            applyUpdateFiltersTo(pt);
            mPersonDao.savePerson(((PersonTransactionImpl) pt).mPerson);
            // The user row is written before the refresh, which reloads the user from the database.
            if (isUser) {
                if (pt instanceof UserTransaction) {
                    UserTransactionImpl ut = (UserTransactionImpl) pt;
                    mPersonManager.updateUser(((UserImpl) ut.getObject()).getIOUser());
                }
            }
            refreshAfterUpdate(pt);

            try {
                ProtectionDomain domain = mACLManager.getPersistentProtectionDomain(pt.getProtectionDomain());
                // The index type is the lower-cased reference type name of the entity, not a fixed
                // bean type.
                IndexBean indexBean = new IndexBean(pt.getId(), pt.getReferenceType().getName().toLowerCase(), pt.getLastModified(), domain);
                mDatabaseIndexer.updateSearchIndex(indexBean);
            } catch (Exception e) {
                mLogger.error("Error while updating search index for entity " + pt, e);
            }
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
        applyUpdatePostFiltersTo(pt);
        postEvent(pt.getHashKey(), IOEvent.OBJECT_MODIFIED);

        return true;
    }

    /**
     * Writes the new password through the transaction's own update under doPrivileged.
     * UserPermission write on the person id is checked first. Update filters see the transaction
     * with the new password already set.
     */
    public boolean updatePassword(PersonTransaction pt, final String oldPassword, String newPassword)
            throws PersistentStoreException, IllegalOperationException, NoSuchObjectException {
        Permission perm = new UserPermission(String.valueOf(pt.getId()), "write");
        AccessController.checkPermission(perm);

        pt.setPassword(newPassword);
        applyUpdateFiltersTo(pt);

        try {
            // doPrivileged runs the lock check, update and refresh with this class's permissions
            // rather than the caller's.
            AccessController.doPrivileged(new UpdateUserPasswordPrivilegedExceptionAction(pt));
            applyUpdatePostFiltersTo(pt);
            return true;
        } catch (PrivilegedActionException pae) {
            if (pae.getException() instanceof PersistentStoreException) {
                throw (PersistentStoreException) pae.getException();
            }
            if (pae.getException() instanceof NoSuchObjectException) {
                throw (NoSuchObjectException) pae.getException();
            }
            if (pae.getException() instanceof IllegalOperationException) {
                throw (IllegalOperationException) pae.getException();
            }

            return false;
        }
    }

    /**
     * Verifies the old password against the stored realm entries before changing it. For each
     * algorithm, it hashes "username:realm:oldPassword" and compares the result with the stored
     * entry for that realm and algorithm. The first match checks permission and writes the new
     * password, returning true. If no algorithm matches, IllegalOperationException is thrown.
     */
    public boolean updatePassword(PersonTransaction pt, Realm pRealm,
            String pOldPassword, String pNewPassword) throws PersistentStoreException, IllegalOperationException, NoSuchObjectException {
        try {
            UserRealms userRealms = mUserRealmsDao.getUserRealms(pt.getUserName());
            for (Algorithm algorithm : Algorithm.values()) {
                // The realm is joined through its toString. For user u1, realm R and old password
                // x, the hashed value is "u1:R:x".
                final String value = pt.getUserName() + ":" + pRealm + ":" + pOldPassword;
                UserRealm oldUserRealm = new UserRealm(pt.getId(), algorithm, algorithm.hash(value), pRealm);
                UserRealm currentUserRealm = userRealms.get(pRealm, algorithm);

                if (oldUserRealm.equals(currentUserRealm)) {
                    Permission permission = new UserPermission(String.valueOf(pt.getId()), "write");
                    AccessController.checkPermission(permission);

                    pt.setPassword(pNewPassword);
                    applyUpdateFiltersTo(pt);

                    AccessController.doPrivileged(new UpdateUserPasswordPrivilegedExceptionAction(pt));
                    applyUpdatePostFiltersTo(pt);
                    return true;
                }
            }
            throw new IllegalOperationException("Current password does not match");
        } catch (PrivilegedActionException pae) {
            if (pae.getException() instanceof PersistentStoreException) {
                throw (PersistentStoreException) pae.getException();
            }
            if (pae.getException() instanceof NoSuchObjectException) {
                throw (NoSuchObjectException) pae.getException();
            }
            if (pae.getException() instanceof IllegalOperationException) {
                throw (IllegalOperationException) pae.getException();
            }
        } catch (SQLException e) {
            // Failing to load the stored realms is logged and ends in false, not an exception.
            mLogger.warn("Error updating password", e);
        }

        return false;
    }

    /**
     * Posts the removal events under doPrivileged. A PersistentStoreException or
     * NoSuchObjectException raised inside is unwrapped and rethrown.
     */
    private void expireRelations(final ArticleRelation[] pRelations, final int pPublicationId) {
        try {
            AccessController.doPrivileged(new ExpireRelationsPrivilegedExceptionAction(pRelations, pPublicationId));
        } catch (PrivilegedActionException pae) {
            if (pae.getException() instanceof PersistentStoreException) {
                throw (PersistentStoreException) pae.getException();
            }
            if (pae.getException() instanceof NoSuchObjectException) {
                throw (NoSuchObjectException) pae.getException();
            }
        }
    }

    /**
     * Refreshes the transaction, then its object. A failing object refresh is logged at ERROR and
     * does not undo or fail the update.
     */
    protected void refreshAfterUpdate(IOTransaction trans) {
        trans.refresh();
        if (trans.getObject() != null) {
            try {
                trans.getObject().refresh();
            } catch (Exception e) {
                if (mLogger.isEnabledFor(Priority.ERROR)) {
                    mLogger.error("Error when refreshing object", e);
                }
            }

        }
    }

    protected void refreshAfterCreate(IOTransaction trans, int id) {

        // The id is set first so that the refresh and the lock update both work with the newly
        // assigned id.
        trans.setId(id);
        trans.refresh();
        // Ensures that the in-memory lock
        // up-to-date
        IOAPI.getAPI().getLockManager().refreshLock(trans);
    }

    /**
     * Invalidates the id, then releases the lock. A null transaction is ignored, and any exception
     * is logged rather than thrown, so cleanup never fails a completed delete.
     */
    protected void refreshAfterDelete(IOTransaction trans) {
        try {
            if (trans != null) {
                trans.setId(IOAtom.ID_INVALID);
            }
            if (trans != null) {
                getLockManager().release(trans);
            }
        } catch (Exception e) {
            if (mLogger.isEnabledFor(Priority.ERROR)) {
                mLogger.error("Error when unlocking object", e);
                mLogger.debug(e);
            }
        }
    }

    /**
     * Creates a group with no members.
     */
    public boolean createUserGroup(final UserGroupTransaction gt)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        return createUserGroup(gt, new Member[0]);
    }

    /**
     * Checks create permission on the publication, then runs the create filters. For
     * UserGroupTransactionImpl, the group and its memberships are saved in one content
     * transaction, and null members or a null array are skipped. Other implementations pass
     * through the filters but save nothing. Post-filters run in both cases.
     */
    public boolean createUserGroup(final UserGroupTransaction gt, final Member... members)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {

        GroupPermission perm = new GroupPermission(String.valueOf(gt.getOwnerPublicationId()), "create");
        AccessController.checkPermission(perm);

        final UserGroupDao dao = mUserGroupDao;
        applyCreateFiltersTo(gt);
        if (gt instanceof UserGroupTransactionImpl) {
            final neo.xredsys.UserGroup group = ((UserGroupTransactionImpl) gt).mUserGroup;
            group.setOwnerPublicationId(gt.getOwnerPublicationId());
            try {
                getContentManager().doTransaction(new TransactionOperation() {
                    public void execute(Transaction t) throws SQLException {
                        dao.saveGroup(t, group);
                        if (members != null) {
                            for (Member member : members) {
                                if (member != null) {
                                    dao.addToGroup(t, member.getId(), group);
                                }
                            }
                        }
                    }
                });
                // The group id assigned by the save becomes the transaction's id.
                refreshAfterCreate(gt, group.getId());
            } catch (SQLException e) {
                throw new PersistentStoreException("Could not create user group " + gt.getName() + ": " + e.getMessage(), e);
            }
        }
        applyCreatePostFiltersTo(gt);
        return true;
    }

    /**
     * Checks delete permission and runs the filters, then deletes the inner group. The transaction
     * is invalidated only after a successful delete.
     */
    public boolean deleteUserGroup(final UserGroupTransaction gt)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {

        GroupPermission perm = new GroupPermission(String.valueOf(gt.getOwnerPublicationId()), "delete");
        AccessController.checkPermission(perm);

        applyDeleteFiltersTo(gt);
        try {
            mUserGroupDao.deleteGroup(((UserGroupTransactionImpl) gt).mUserGroup);
            refreshAfterDelete(gt);
        } catch (SQLException e) {
            throw new PersistentStoreException("Failed to delete user group " + gt + ": " + e, e);
        }
        applyDeletePostFiltersTo(gt);
        return true;
    }

    /**
     * Checks write permission and runs the filters, saves the inner group, then refreshes the
     * transaction.
     */
    public boolean updateUserGroup(final UserGroupTransaction gt)
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {

        GroupPermission perm = new GroupPermission(String.valueOf(gt.getOwnerPublicationId()), "write");
        AccessController.checkPermission(perm);

        applyUpdateFiltersTo(gt);
        try {
            mUserGroupDao.saveGroup(((UserGroupTransactionImpl) gt).mUserGroup);
            refreshAfterUpdate(gt);
        } catch (SQLException e) {
            throw new PersistentStoreException("Failed to update user group " + gt + ": " + e, e);
        }

        applyUpdatePostFiltersTo(gt);
        return true;
    }

    /**
     * Only AgreementInfoImpl is accepted. Filters run around the update and a refresh follows it.
     */
    public boolean updateAgreementInfo(AgreementInfoTransaction at)
            throws PersistentStoreException, IllegalOperationException {
        try {
            if (!(at instanceof AgreementInfoImpl)) {
                throw new IllegalOperationException("updateAgreement called with invalid implementation of Agreement");
            }

            applyUpdateFiltersTo(at);

            mAgreementManager.updateAgreementInfo(at);
            refreshAfterUpdate(at);
            applyUpdatePostFiltersTo(at);
            return true;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Same check as update. AgreementManager is fetched statically, and the id stored on the
     * transaction after the create is passed to refreshAfterCreate.
     */
    public boolean createAgreementInfo(AgreementInfoTransaction at)
            throws PersistentStoreException, IllegalOperationException {
        try {
            if (!(at instanceof AgreementInfoImpl)) {
                throw new IllegalOperationException("createAgreement called with invalid implementation of Agreement");
            }

            applyCreateFiltersTo(at);

            AgreementManager am = AgreementManager.getAgreementManager();

            am.createAgreementInfo(at);
            refreshAfterCreate(at, at.getId());
            applyCreatePostFiltersTo(at);
            return true;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Same check; after the delete, the transaction is invalidated and its lock released.
     */
    public boolean deleteAgreementInfo(AgreementInfoTransaction at)
            throws PersistentStoreException, IllegalOperationException {
        try {
            if (!(at instanceof AgreementInfoImpl)) {
                throw new IllegalOperationException("deleteAgreement called with invalid implementation of Agreement");
            }

            applyDeleteFiltersTo(at);

            AgreementManager am = AgreementManager.getAgreementManager();
            am.deleteAgreementInfo(at);
            refreshAfterDelete(at);
            applyDeletePostFiltersTo(at);
            return true;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Removes the friendly link, then posts OBJECT_REMOVED_FROM with both publication keys, each
     * using its id as its own publication id.
     */
    public boolean deleteFriendlyPub(int pubId, int friendlyId) throws PersistentStoreException {

        try {
            PublicationManager.getPublicationManager().deleteFriendlyID(pubId, friendlyId);
            IOHashKey left = new IOHashKey(IOAtom.OBJECTTYPE_PUBLICATION, pubId, pubId);
            IOHashKey right = new IOHashKey(IOAtom.OBJECTTYPE_PUBLICATION, friendlyId, friendlyId);
            postEvent(new IOEvent(this, IOEvent.OBJECT_REMOVED_FROM, left, right));
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
        return true;
    }

    /**
     * Adds the friendly link and posts OBJECT_ADDED_TO with the same key shape.
     */
    public void addFriendlyPub(int pubId, int friendlyId) throws PersistentStoreException {
        try {
            PublicationManager.getPublicationManager().addFriendlyId(pubId, friendlyId);
            IOHashKey left = new IOHashKey(IOAtom.OBJECTTYPE_PUBLICATION, pubId, pubId);
            IOHashKey right = new IOHashKey(IOAtom.OBJECTTYPE_PUBLICATION, friendlyId, friendlyId);
            postEvent(new IOEvent(this, IOEvent.OBJECT_ADDED_TO, left, right));
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Depth-first over the virtual tree: it records which real sections the existing virtual
     * subsections mirror and recurses into each of them. Then every real subsection that is
     * flagged as a virtual source and not yet mirrored is checked in check-only mode or created
     * otherwise.
     */
    private void updateVirtualSectionTree(VirtualSection root, boolean checkOnly) throws IllegalOperationException {
        HashSet<Integer> map = new HashSet<Integer>();
        Section[] secs = root.getSubSections();
        for (Section sec : secs) {
            if (sec instanceof VirtualSection) {
                VirtualSection vSec = (VirtualSection) sec;
                map.add(vSec.getVirtualSource());
                updateVirtualSectionTree(vSec, checkOnly);
            }
        }

        Section realSec = getObjectLoader().getSection(root.getVirtualSource());
        secs = realSec.getSubSections();

        for (Section sec : secs) {
            // A real subsection is mirrored only if its id is not among the recorded virtual
            // sources and it is flagged as a virtual source.
            if (!map.contains(sec.getId()) && sec.getIsVirtualSource()) {
                if (checkOnly) {
                    verifyCreate(root, sec.getDirectoryName());
                } else {
                    createVirtualSection(root, sec, true);
                }
            }
        }
    }

    /**
     * Walks the whole tree twice: first in check-only mode, then creating the missing virtual
     * sections.
     */
    public void updateVirtualSectionTree(VirtualSection root) throws IllegalOperationException {
        updateVirtualSectionTree(root, true);
        updateVirtualSectionTree(root, false);
    }

    /**
     * Builds a single-key event of the given type and posts it.
     */
    private void postEvent(IOHashKey pKey, int pType) {
        postEvent(new IOEvent(this, pType, pKey));
    }

    /**
     * Every event in this class goes through the event manager set by setEventManager.
     */
    private void postEvent(IOEvent pEvent) {
        getEventManager().postEvent(pEvent);
    }

    /**
     * Registers a pre-filter; an existing filter with the same name is replaced.
     */
    public void addFilter(String filterName, TransactionFilter filter) {
        filters.put(filterName, filter);
    }

    public void removeFilter(String filterName) {
        filters.remove(filterName);
    }

    public void addPostFilter(String pFilterName, PostTransactionFilter pPostFilter) {
        mPostFilters.put(pFilterName, pPostFilter);
    }

    public void removePostFilter(String pPostFilterName) {
        mPostFilters.remove(pPostFilterName);
    }

    /**
     * Returns a read-only live view. Later additions and removals show through it.
     */
    public Map getFilterMap() {
        return Collections.unmodifiableMap(filters);
    }

    public Map getPostFilterMap() {
        return Collections.unmodifiableMap(mPostFilters);
    }

    /**
     * Each wrapper below picks one TransactionFilterType, so call sites cannot pass a mismatched
     * type.
     */
    protected void applyCreateFiltersTo(IOTransaction pTransaction) throws IllegalOperationException {
        applyFiltersTo(pTransaction, TransactionFilterType.CREATE);
    }

    protected void applyUpdateFiltersTo(IOTransaction pTransaction) throws IllegalOperationException {
        applyFiltersTo(pTransaction, TransactionFilterType.UPDATE);
    }

    protected void applyStagedUpdateFiltersTo(IOTransaction pTransaction) throws IllegalOperationException {
        applyFiltersTo(pTransaction, TransactionFilterType.STAGED_UPDATE);
    }

    protected void applyDeleteFiltersTo(IOTransaction pTransaction) throws IllegalOperationException {
        applyFiltersTo(pTransaction, TransactionFilterType.DELETE);
    }

    protected void applyCreatePostFiltersTo(IOTransaction pTransaction) throws IllegalOperationException {
        applyPostFiltersTo(pTransaction, TransactionFilterType.CREATE);
    }

    protected void applyUpdatePostFiltersTo(IOTransaction pTransaction) throws IllegalOperationException {
        applyPostFiltersTo(pTransaction, TransactionFilterType.UPDATE);
    }

    protected void applyStagedUpdatePostFiltersTo(IOTransaction pTransaction) throws IllegalOperationException {
        applyPostFiltersTo(pTransaction, TransactionFilterType.STAGED_UPDATE);
    }

    protected void applyDeletePostFiltersTo(IOTransaction pTransaction) throws IllegalOperationException {
        applyPostFiltersTo(pTransaction, TransactionFilterType.DELETE);
    }

    /**
     * Runs every enabled pre-filter in name order. A FilterException aborts the operation only
     * when the filter treats errors as fatal or the exception is marked fatal; it is then rethrown
     * with the filter's name. Every other Exception or Throwable is logged and the next filter
     * still runs. For example, with filters "a" and "b", a non-fatal error in "a" is logged and
     * "b" runs.
     */
    private void applyFiltersTo(IOTransaction pObject, TransactionFilterType pType) throws IllegalOperationException {
        if (filters.size() == 0) {
            return;
        }
        TransactionFilter filter;
        for (String filterName : filters.keySet()) {
            filter = filters.get(filterName);

            if (!filter.isEnabled()) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Ignoring disabled filter: " + filterName);
                }
                continue;
            }

            try {
                // STAGED_DELETE has no create-style wrapper; revertStagedArticle passes it
                // directly.
                switch (pType) {
                    case CREATE:
                        filter.doCreate(pObject);
                        break;
                    case UPDATE:
                        filter.doUpdate(pObject);
                        break;
                    case STAGED_UPDATE:
                        filter.doStagedUpdate(pObject);
                        break;
                    case STAGED_DELETE:
                        filter.doStagedDelete(pObject);
                        break;
                    case DELETE:
                        filter.doDelete(pObject);
                        break;
                    default:
                        throw new RuntimeException("applyFiltersTo called with incorrect type parameter: " + pType);
                }
            } catch (FilterException e) {
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("Filter Exception occurred while processing filter: " + e);
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Stack trace: ", e);
                    }
                }
                if (filter.getErrorsAreFatal() || e.isErrorFatal()) {
                    throw new FilterException(e, filterName);
                }
            } catch (Exception e) {
                mLogger.error("Uncaught exception occurred while processing filter " + filterName, e);
            } catch (Throwable e) {
                mLogger.error("Uncaught fatal error occurred while processing filter " + filterName, e);
            }
        }
    }

    /**
     * Runs every enabled post-filter in name order. Every failure, including fatal
     * FilterExceptions and Errors, is logged and swallowed, so post-filters can never fail an
     * operation that has already been written.
     */
    private void applyPostFiltersTo(IOTransaction pTransaction, TransactionFilterType pType) {
        if (mPostFilters.size() == 0) {
            return;
        }

        PostTransactionFilter filter;
        for (String postFilterName : mPostFilters.keySet()) {
            filter = mPostFilters.get(postFilterName);
            if (!filter.isEnabled()) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Ignoring disabled postfilter: " + postFilterName);
                }
                continue;
            }

            try {
                switch (pType) {
                    case CREATE:
                        filter.doPostCreate(pTransaction);
                        break;
                    case UPDATE:
                        filter.doPostUpdate(pTransaction);
                        break;
                    case STAGED_UPDATE:
                        filter.doPostStagedUpdate(pTransaction);
                        break;
                    case STAGED_DELETE:
                        filter.doPostStagedDelete(pTransaction);
                        break;
                    case DELETE:
                        filter.doPostDelete(pTransaction);
                        break;
                    default:
                        throw new RuntimeException("applyPostFiltersTo called with incorrect type parameter: " + pType);
                }
            } catch (FilterException e) {
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("PostFilter Exception occurred while processing postfilter: " + e);
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Stack trace: ", e);
                    }
                }
            } catch (Exception e) {
                mLogger.warn("Uncaught exception occurred while processing postfilter " + postFilterName);
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Stack trace: ", e);
                }
            } catch (Throwable e) {
                mLogger.warn("Uncaught fatal error occurred while processing postfilter " + postFilterName);
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Stack trace: ", e);
                }
            }
        }
    }

    /**
     * Event-instance operations always throw UnsupportedOperationException with the shared
     * message.
     */
    public void deleteEventInstances(int articleId) throws PersistentStoreException {
        throw new UnsupportedOperationException(EVENT_INSTANCE_NOT_SUPPORTED_MSG);
    }

    public void deleteEventInstance(int eventId) throws PersistentStoreException {
        throw new UnsupportedOperationException(EVENT_INSTANCE_NOT_SUPPORTED_MSG);
    }

    public int create(EventInstance eventInstance) throws PersistentStoreException {
        throw new UnsupportedOperationException(EVENT_INSTANCE_NOT_SUPPORTED_MSG);
    }

    public void update(EventInstance eventInstance) throws PersistentStoreException {
        throw new UnsupportedOperationException(EVENT_INSTANCE_NOT_SUPPORTED_MSG);
    }

    public void setPermissionChecker(PermissionChecker<IOObject> pPermissionChecker) {
        mPermissionChecker = pPermissionChecker;
    }

    public PermissionChecker getPermissionChecker() {
        return mPermissionChecker;
    }

    /**
     * Any exception the permission checker raises propagates unchanged and aborts the calling
     * operation.
     */
    void checkPermission(IOObject pObject, String pAction) {
        mPermissionChecker.checkPermission(pObject, pAction);
    }

    /**
     * Always false, since the field is final and initialized to false.
     */
    public boolean getStrictArticleValidation() {
        return mStrictArticleValidation;
    }

    /**
     * Only logs a warning when asked to enable strict validation. The stored value never changes.
     */
    public void setStrictArticleValidation(boolean strictArticleValidation) {
        if (strictArticleValidation) {
            mLogger.warn("Strict validation is no longer supported.");
        }
    }

    public final EventManager getEventManager() {
        return mEventManager;
    }

    public final void setEventManager(EventManager pEventManager) {
        mEventManager = pEventManager;
    }

    public final RelationUpdater getRelationUpdater() {
        return mRelationUpdater;
    }

    public final void setRelationUpdater(RelationUpdater pRelationUpdater) {
        mRelationUpdater = pRelationUpdater;
    }

    public final ObjectLoader getObjectLoader() {
        return mObjectLoader;
    }

    public final void setObjectLoader(ObjectLoader pObjectLoader) {
        mObjectLoader = pObjectLoader;
    }

    public final LockManager getLockManager() {
        return mLockManager;
    }

    public final void setLockManager(LockManager pLockManager) {
        mLockManager = pLockManager;
    }

    public final CacheManager getCacheManager() {
        return mCacheManager;
    }

    public final void setCacheManager(CacheManager pCacheManager) {
        mCacheManager = pCacheManager;
    }

    public final TypeManager getTypeManager() {
        return mTypeManager;
    }

    public final void setTypeManager(TypeManager pTypeManager) {
        mTypeManager = pTypeManager;
    }

    public final DatabaseIndexer getDatabaseIndexer() {
        return mDatabaseIndexer;
    }

    public final void setDatabaseIndexer(DatabaseIndexer pDatabaseIndexer) {
        mDatabaseIndexer = pDatabaseIndexer;
    }

    public final RelationLoader getRelationLoader() {
        return mRelationLoader;
    }

    public final void setRelationLoader(RelationLoader pRelationLoader) {
        mRelationLoader = pRelationLoader;
    }

    public final PresenceChecker getPresenceChecker() {
        return mPresenceChecker;
    }

    public final void setPresenceChecker(PresenceChecker pPresenceChecker) {
        mPresenceChecker = pPresenceChecker;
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

    public UserRealmsDao getUserRealmsDao() {
        return mUserRealmsDao;
    }

    public void setUserRealmsDao(UserRealmsDao pUserRealmsDao) {
        mUserRealmsDao = pUserRealmsDao;
    }

    public ContentBinaryRelationDAO getContentBinaryRelationDAO() {
        return mContentBinaryRelationDAO;
    }

    public void setContentBinaryRelationDAO(ContentBinaryRelationDAO pContentBinaryRelationDAO) {
        mContentBinaryRelationDAO = pContentBinaryRelationDAO;
    }

    protected ContentManager getContentManager() {
        return mContentManager;
    }

    /**
     * Reads the binary field named by the article type and returns the href of its Link value. If
     * there is no binary field or no link, it returns null.
     */
    private URI getBinaryURI(Article pArticle) {
        Field binaryField = pArticle.getArticleType().getBinaryField();
        if (binaryField != null) {
            Link binaryLink = (Link) pArticle.getFieldValue(binaryField.getName());
            if (binaryLink != null) {
                return binaryLink.getHref();
            }
        }
        return null;
    }

    /**
     * Keeps a relation unless it is an article-in-section relation to the given section.
     * CollectionUtils.filter uses it to drop relations for sections that addSection or a
     * home-section change already covers. For example, with section 9, an ArticleInSection
     * relation to section 9 is removed, while one to section 4 is kept.
     */
    private class SectionPredicate implements Predicate {
        private final int mSectionId;

        SectionPredicate(int pSectionId) {
            mSectionId = pSectionId;
        }

        public boolean evaluate(Object object) {
            IORelation relation = (IORelation) object;
            return relation.getCategory() != IORelation.ArticleInSection || relation.getRight().getObjectId() != mSectionId;
        }
    }

    /**
     * Inserts a new article within the caller's transaction: the row, the home section, local home
     * sections, the remaining relations, the binary link, tags and the log row. The section events
     * it produces are appended to the shared list.
     */
    private class ArticleTransactionOperation implements ReentrantTransactionOperation {
        private final ArticleTransaction mArticle;

        private final List mEvents;

        private final Set<Section> mLocalHomeSectionToBeAdded;

        public ArticleTransactionOperation(ArticleTransaction pArticle, List<IOEvent> pEvents,
                Set<Section> pLocalHomeSectionToBeAdded) {
            mArticle = pArticle;
            mEvents = pEvents;
            mLocalHomeSectionToBeAdded = pLocalHomeSectionToBeAdded;
        }

        public void execute(Transaction t) throws SQLException {
            mArticleManager.insertArticle(t, ((ArticleImpl) mArticle).getIOArticle(),
                    mArticle.getHomeSection().getOwnerPublicationId());
            // The refresh gives the transaction the new id. Every later step in this method
            // depends on that id.
            refreshAfterCreate(mArticle);
            // A home section id of 0 or less means no home section is set.
            if (mArticle.getHomeSectionId() > 0) {
                PersistentArticleMetaContent pa = mPersistentFactory.createArticleMetaContent();
                pa.setArticleID(mArticle.getId());
                int sectionID = mArticle.getHomeSectionId();
                mEvents.addAll(pa.addSection(t, sectionID, ArticleMetaContent.PRIORITY_HOMESECTION));
            }
            Set<IORelation> relationSetToAdd = ((ArticleTransactionImpl) mArticle).mRelationsToAdd;
            // Filters the transaction's pending set in place. Its relation to the home section is
            // dropped because addSection already stores it.
            CollectionUtils.filter(relationSetToAdd, new SectionPredicate(mArticle.getHomeSectionId()));
            if (mLocalHomeSectionToBeAdded != null) {
                PersistentArticleMetaContent pa = mPersistentFactory.createArticleMetaContent();
                pa.setArticleID(mArticle.getId());
                for (Section localHomeSection : mLocalHomeSectionToBeAdded) {
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Setting local home section " + localHomeSection.getId() + " of the article "
                                + pa.getArticleID());
                    }
                    int localHomeSectionID = localHomeSection.getId();
                    // Same in-place filtering for each local home section, which is added with the
                    // local home section priority.
                    CollectionUtils.filter(relationSetToAdd, new SectionPredicate(localHomeSection.getId()));
                    mEvents.addAll(pa.addSection(t, localHomeSectionID, ArticleMetaContent.PRIORITY_LOCALHOMESECTION));
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Local home section " + localHomeSection.getId() + " successfully set to the article "
                                + pa.getArticleID());
                    }
                }
            }

            final List<IORelation> relationsToAdd = new ArrayList<IORelation>();
            for (IORelation relation : relationSetToAdd) {
                // The left side is set now because the article's key exists only after the insert.
                relation.setLeft(mArticle.getHashKey());
                relationsToAdd.add(relation);
            }

            try {
                // Relations are created under doPrivileged. Any failure becomes
                // PersistentStoreException carrying the inner exception.
                AccessController.doPrivileged(new CreateRelationsPrivilegedExceptionAction(relationsToAdd));
            } catch (PrivilegedActionException pae) {
                throw new PersistentStoreException("Error while storing relations: " + pae.getException(), pae.getException());
            }

            URI binaryURI = getBinaryURI(mArticle);
            if (binaryURI != null) {
                mContentBinaryRelationDAO.createRelation(t, mArticle.getId(), binaryURI.toString());
            }

            List<TagRelation> tags = ((ArticleTransactionImpl) mArticle).mTags;
            if (tags != null) {
                // Tags are registered under the article key's URI form. A null tag list adds
                // nothing.
                mTaggingRegistry.addTagsForContent(mArticle.getHashKey().toURI(), tags);
            }

            insertArticleLog(((ArticleImpl) mArticle).getIOArticle());
        }

        private class CreateRelationsPrivilegedExceptionAction implements PrivilegedExceptionAction<Void> {

            private final List<IORelation> mRelationsToAdd;

            public CreateRelationsPrivilegedExceptionAction(final List<IORelation> pRelationsToAdd) {
                mRelationsToAdd = pRelationsToAdd;
            }

            public Void run() throws PersistentStoreException, IllegalOperationException, NoSuchObjectException {
                getRelationUpdater().createRelations(mRelationsToAdd.toArray(new IORelation[mRelationsToAdd.size()]));
                return null;
            }
        }
    }

    /**
     * Writes an update within the caller's transaction: the home section and relation changes,
     * then the row, then the binary link diff against the stored article, then the log row when
     * logging is on.
     */
    private class UpdateArticleTransactionOperation implements ReentrantTransactionOperation {
        private final ArticleTransaction mArticle;

        private final Set<Section> mLocalHomeSectionToBeAdded;

        private final neo.xredsys.content.article.Article mIoArticle;

        private final Article mOldArticle;

        public UpdateArticleTransactionOperation(ArticleTransaction pArticle, Set<Section> pLocalHomeSectionToBeAdded,
                neo.xredsys.content.article.Article pIoArticle, Article pOldArticle) {
            mArticle = pArticle;
            mOldArticle = pOldArticle;
            mLocalHomeSectionToBeAdded = pLocalHomeSectionToBeAdded;
            mIoArticle = pIoArticle;
        }

        public void execute(Transaction t) throws SQLException {
            // Read before the row changes, so the stored and new binary links can be compared
            // below.
            URI oldBinaryURI = getBinaryURI(mOldArticle);
            try {
                AccessController.doPrivileged(new UpdateArticlePrivilegedExceptionAction(mOldArticle.getHomeSectionId()));
            } catch (PrivilegedActionException pae) {
                throw new PersistentStoreException("Error while storing relations: " + pae.getException(), pae.getException());
            }

            mArticleManager.updateArticle(mIoArticle, mArticle.getHomeSection().getOwnerPublicationId(), true,
                    mArticle.getUpdateLastModified());

            URI binaryURI = getBinaryURI(mArticle);
            // EqualsBuilder compares the two links even when either is null. Stored null and new X
            // only creates a relation; stored X and new null only deletes; equal links leave the
            // relations untouched.
            if (!new EqualsBuilder().append(oldBinaryURI, binaryURI).isEquals()) {
                if (oldBinaryURI != null) {
                    mContentBinaryRelationDAO.deleteRelation(t, mArticle.getId(), oldBinaryURI.toString());
                }
                if (binaryURI != null) {
                    mContentBinaryRelationDAO.createRelation(t, mArticle.getId(), binaryURI.toString());
                }
            }

            if (mArticle.isLogging()) {
                insertArticleLog(mIoArticle);
            }
        }

        /**
         * Applies the home section and relation changes under privileges.
         */
        private class UpdateArticlePrivilegedExceptionAction implements PrivilegedExceptionAction<Void> {

            private int mOldHomeSectionId;

            public UpdateArticlePrivilegedExceptionAction(int pOldHomeSectionId) {
                mOldHomeSectionId = pOldHomeSectionId;
            }

            public Void run() throws PersistentStoreException, IllegalOperationException, NoSuchObjectException, SQLException {
                PersistentArticleMetaContent pa = mPersistentFactory.createArticleMetaContent();
                pa.setArticleID(mArticle.getId());
                Section homeSection = mArticle.getHomeSection();
                // -1 stands for no home section.
                int newHomeSectionId = homeSection != null ? homeSection.getId() : -1;

                // A new, positive home section that differs from the stored one is added and made
                // the home section, and the stored one is removed if positive. Otherwise the
                // stored home section id is kept for the filtering below.
                if (mOldHomeSectionId != newHomeSectionId && newHomeSectionId > 0) {
                    pa.addSection(newHomeSectionId);
                    pa.setHomeSection(newHomeSectionId);
                    if (mOldHomeSectionId > 0) {
                        pa.removeHomeSection(mOldHomeSectionId);
                    }
                } else {
                    newHomeSectionId = mOldHomeSectionId;
                }

                Set relationSetToAdd = ((ArticleTransactionImpl) mArticle).mRelationsToAdd;
                if (mLocalHomeSectionToBeAdded != null && mArticle instanceof ArticleImpl) {
                    ArticleTransactionImpl article = (ArticleTransactionImpl) mArticle;
                    // Local home sections already on the article are read so that re-adding is
                    // skipped and removals target only existing ones.
                    Set<Integer> existingLocalHomeSectionIds = article.getLocalHomeSectionIds();
                    for (Section localHomeSection : mLocalHomeSectionToBeAdded) {
                        if (!existingLocalHomeSectionIds.contains(localHomeSection.getId())) {
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug("Setting local home section " + localHomeSection.getId() + " of the article "
                                        + pa.getArticleID());
                            }
                            pa.addSection(localHomeSection.getId());
                            pa.setLocalHomeSection(localHomeSection.getId());
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug("Local home section " + localHomeSection.getId()
                                        + " successfully set to the article " + pa.getArticleID());
                            }
                        }
                        // Filtering happens for every requested local home section, including ones
                        // already present, so no duplicate in-section relation is created.
                        CollectionUtils.filter(relationSetToAdd, new SectionPredicate(localHomeSection.getId()));
                    }
                    Set<Section> localHomeSectionToBeRemoved = article.getRemovedLocalHomeSections();
                    for (Section section : localHomeSectionToBeRemoved) {
                        if (existingLocalHomeSectionIds.contains(section.getId())) {
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug("Removing local home section " + section.getId() + "the article "
                                        + pa.getArticleID());
                            }
                            pa.removeLocalHomeSection(section.getId());
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug("Local home section " + section.getId() + " successfully removed from the article "
                                        + pa.getArticleID());
                            }
                        }
                    }
                }

                // The removals are copied into a new set, leaving the transaction's own set
                // untouched. The additions set, by contrast, is filtered in place.
                Set relationSet = new HashSet(((ArticleTransactionImpl) mArticle).mRelationsToRemove);
                CollectionUtils.filter(relationSet, new SectionPredicate(newHomeSectionId));
                if (mLogger.isInfoEnabled()) {
                    mLogger.debug("to delete: " + relationSet);
                }
                IORelation[] relations = new IORelation[relationSet.size()];
                getRelationUpdater().deleteRelations((IORelation[]) relationSet.toArray(relations));

                CollectionUtils.filter(relationSetToAdd, new SectionPredicate(newHomeSectionId));
                if (mLogger.isInfoEnabled()) {
                    mLogger.debug("to create: " + relationSetToAdd);
                }
                relations = new IORelation[relationSetToAdd.size()];
                getRelationUpdater().createRelations((IORelation[]) relationSetToAdd.toArray(relations));

                // Modified relations are passed through unfiltered.
                relationSet = ((ArticleTransactionImpl) mArticle).mRelationsToModify;
                if (mLogger.isInfoEnabled()) {
                    mLogger.debug("to update: " + relationSet);
                }
                relations = new IORelation[relationSet.size()];
                getRelationUpdater().updateRelations((IORelation[]) relationSet.toArray(relations));

                List<TagRelation> tags = ((ArticleTransactionImpl) mArticle).mTags;
                if (tags != null) {
                    mTaggingRegistry.addTagsForContent(mArticle.getHashKey().toURI(), tags);
                }

                return null;
            }
        }
    }

    /**
     * Attaches the pool to its section within the caller's transaction and appends the events that
     * produces to the shared list.
     */
    private static class CreatePoolTransactionOperation implements ReentrantTransactionOperation {
        private final List<IOEvent> mEvents;

        private final neo.xredsys.Section mIoSection;

        private final PoolTransaction mOol;

        public CreatePoolTransactionOperation(final List<IOEvent> pEvents, final neo.xredsys.Section pIoSection,
                final PoolTransaction pOol) {
            mEvents = pEvents;
            mIoSection = pIoSection;
            mOol = pOol;
        }

        public void execute(Transaction t) throws SQLException {
            mEvents.addAll(mIoSection.addPool(t, mOol.getId()));
        }
    }

    /**
     * Runs the lock check, the transaction's own update and the refresh for a password change.
     */
    private class UpdateUserPasswordPrivilegedExceptionAction implements PrivilegedExceptionAction<Void> {

        private final PersonTransaction mTran;

        public UpdateUserPasswordPrivilegedExceptionAction(PersonTransaction pTran) {
            mTran = pTran;
        }

        public Void run() throws IllegalOperationException, PersistentStoreException, NoSuchObjectException {
            AbstractLockManager.checkObjectForUpdate(getLockManager(), mTran);
            mTran.update();
            refreshAfterUpdate(mTran);
            return null;
        }
    }

    /**
     * Posts one OBJECT_REMOVED_FROM per reverse relation, with the source article on the left and
     * the target on the right. Both keys use the deleted article's publication.
     */
    private class ExpireRelationsPrivilegedExceptionAction implements PrivilegedExceptionAction<Void> {

        private final ArticleRelation[] mRelations;

        private final int mPublicationId;

        public ExpireRelationsPrivilegedExceptionAction(final ArticleRelation[] pRelations, final int pPublicationId) {
            mRelations = pRelations;
            mPublicationId = pPublicationId;
        }

        public Void run() throws PersistentStoreException, NoSuchObjectException {
            for (ArticleRelation mRelation : mRelations) {
                IOHashKey left = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, mRelation.getSourceID(), mPublicationId);
                IOHashKey right = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, mRelation.getTargetID(), mPublicationId);

                postEvent(new IOEvent(this, IOEvent.OBJECT_REMOVED_FROM, left, right));
            }
            return null;
        }
    }

    /**
     * Reverts the staged changes of articles with a "published" variant, selected by
     * ArticleManager using the given day count. Each article is locked, reverted through
     * REVERT_STAGE and counted. A failure is logged and the batch moves on. Each lock is released
     * in finally. For example, three candidates with one failure return 2.
     */
    public int revertStagedArticles(int pNumberOfDaysSinceTheyWereModified) throws PersistentStoreException {
        try {
            int numberOfRevertedArticles = 0;
            List<Integer> stagedArticlesToRevert = mArticleManager.getArticlesWithVariants(
                    getTypeManager().getType(Type.ArticleVariant, "published").getId(), pNumberOfDaysSinceTheyWereModified);
            for (Integer articleID : stagedArticlesToRevert) {
                ArticleTransaction transaction = null;
                try {
                    Article article = getObjectLoader().getArticle(articleID.intValue());
                    transaction = (ArticleTransaction) article.lock();
                    transaction.update(ArticleTransaction.Transition.REVERT_STAGE);
                    mLogger.info("Staged variant of article with id=" + articleID + " was reverted");
                    numberOfRevertedArticles++;
                } catch (Exception e) {
                    mLogger.error("Could not revert staged variant of article with id=" + articleID, e);
                } finally {
                    if (transaction != null) {
                        try {
                            transaction.release();
                        } catch (IllegalOperationException ex) {
                            mLogger.error("Could not release lock on article with id=" + articleID, ex);
                        }
                    }
                }
            }
            return numberOfRevertedArticles;
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Runs the command under a default transaction with no policy.
     */
    public void execute(Command pCommand) throws SQLException {
        execute(pCommand, null);
    }

    /**
     * Creates the outer transaction, using the policy if one is given, and runs the command inside
     * a content-manager transaction. Any exception from the command is wrapped as an SQLException
     * cause. Commit happens only after the command finishes; an SQLException from either step
     * rolls back and is rethrown.
     */
    private void execute(final Command pCommand, final Policy pPolicy) throws SQLException {
        Validate.notNull(pCommand, "The command may not be null");
        neo.xredsys.transaction.Transaction transaction;
        if (pPolicy == null) {
            transaction = TransactionFactory.create();
        } else {
            transaction = TransactionFactory.create(pPolicy);
        }
        try {
            getContentManager().doTransaction(new TransactionOperation() {
                public void execute(Transaction t) throws SQLException {
                    try {
                        pCommand.execute();
                    } catch (Exception ex) {
                        throw new SQLException(ex);
                    }
                }
            });
            transaction.commit();
        } catch (SQLException ex) {
            transaction.rollback();
            throw ex;
        }
    }

    /**
     * Publication feature name read by checkUniqueSectionUrl. When the feature value is "true",
     * one publication may hold several sections with the same URL.
     */
    static String ALLOW_DUPLICATE_SECTION_URIS = "allowDuplicateSectionURIs";

}

/*
 * Loads and changes one section of a publication in the database: its pools, its articles, its
 * layouts, its parent and subsections, and the file, web, URI and preview paths built from them.
 * Most operations are small TransactionOperation inner classes. Each public method either hands
 * one to the shared ContentManager through doQuery or doTransaction, or runs it directly on a
 * caller's Transaction. The Transaction variants return their IOEvents for the caller to fire,
 * while the self-contained variants usually fire them through SectionManager themselves. Several
 * derived values are cached in instance fields after the first lookup. Paths and URLs are built by
 * recursing up the parent chain to the top-level section.
 */
package neo.xredsys.persistent;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.util.StringUtil;
import neo.xredsys.ArticleSection;
import neo.xredsys.Layout;
import neo.xredsys.Pool;
import neo.xredsys.Publication;
import neo.xredsys.Section;
import neo.xredsys.SectionLayout;
import neo.xredsys.SectionPool;
import neo.xredsys.SectionRelation;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.content.AbstractManager;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.PublicationManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.article.Article;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.layout.LayoutManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;
import neo.xredsys.services.fossil.Property;
import neo.xredsys.services.fossil.ResultSetProcessor;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.httpcache4j.util.URIBuilder;

/**
 * Adds database access to Section and implements FossilFactory through createFossil at the end of
 * the class, which describes how this object maps to the Section table.
 */
public class PersistentSection extends Section implements FossilFactory {
    /**
     * The logger is created per instance and named after the runtime class, so subclasses log
     * under their own name.
     */
    private Logger LOGGER = Logger.getLogger(getClass());
    /**
     * The manager singletons are looked up once, when the class loads, and are shared by every
     * instance and every inner action.
     */
    static ContentManager contentManager = ContentManager.getContentManager();
    static PublicationManager publicationManager = PublicationManager.getPublicationManager();
    static PoolManager poolManager = PoolManager.getPoolManager();
    static ArticleManager articleManager = ArticleManager.getArticleManager();
    static SectionManager sectionManager = SectionManager.getSectionManager();
    
    /**
     * Cached layouts bound to this section. Null means not looked up yet, or no layout of that
     * type is bound, in which case the next call queries again.
     */
    Layout sectionLayout; 
    Layout articleLayout;
    /**
     * Cached child section IDs, where null means not loaded. setSubSections fills the cache,
     * notifySubSectionChange clears it, and getSections loads it lazily.
     */
    private int[] subSectionIDs = null;
    /**
     * Cached parent section ID. Only values above zero count as known, so the initial -1 makes
     * getParent look it up.
     */
    private int parentID = -1;
    /**
     * Cached pool IDs, where -1 means not computed. addPool and removePool reset both, and
     * computing the active pool resets the draft ID.
     */
    int mActiveFrontpagePool = -1;
    private int mDraftpagePool = -1;
    
    /**
     * Cached directory path from getPath, filled on the first call by either overload.
     */
    String path; 
    /**
     * Cache used only by the no-argument getRelativePath, which means File.separator, publication
     * name included and no trailing separator.
     */
    private String mRelativePath;
    /**
     * Cached result of getSectionURI. Calls with and without a transaction share it.
     */
    private URI mURI;
    
    /**
     * Cached preview URL built from the parent chain. It is not set when the section's own URL is
     * returned instead.
     */
    private String mPreviewUrl;
    
    /**
     * If this is true, we assume the column uuid exists in the Section table.
     */
    private final boolean mDoWeHaveTheUuidColumn;

    public PersistentSection() {    
        this(true); // defaults to having the uuid column
    }
    
    /**
     * The flag only decides whether createFossil maps the UUID property to the uuid column. It is
     * final, so it cannot change after construction.
     */
    public PersistentSection(boolean pDoWeHaveTheUuidColumn) {    
        mDoWeHaveTheUuidColumn = pDoWeHaveTheUuidColumn;
    }
    
    /**
     * @see neo.xredsys.Section#expireSection()
     */
    public void expireSection() {
        // Expiry is delegated to SectionManager by section ID. PoolRemoveAction calls this before
        // it unlinks a pool.
        sectionManager.expireSection(getSectionID());
    }
    
    /**
     * Replaces the cached subsection IDs with the IDs of the given sections, so getSections and
     * getSectionCount use them without a query. An empty array caches zero subsections.
     */
    public void setSubSections(Section[] subSections) {        
        subSectionIDs = new int[subSections.length];
        for (int i = 0; i < subSections.length; i++) {
            subSectionIDs[i] = subSections[i].getSectionID();            
        }
    }
    
    protected boolean isTopLevelSection() throws SQLException {
        // A section counts as top level when its type code equals the 'frontpage' section type.
        // getParent relies on this to return null without a query.
        return sectionType == sectionManager.getSectionType("frontpage");                
    }
    
    protected boolean isTopLevelSection(Transaction t) throws SQLException {
        // Gives the same answer as the no-argument form; the transaction is not used for the type
        // lookup.
        return sectionType == sectionManager.getSectionType("frontpage");                
    }    
    
    public String getHtmlCacheFilename() throws SQLException {
        return getDefaultCacheFilename();
    }
    
    public String getDefaultCacheFilename() throws SQLException {
        // Reads the publication feature section.htmlCache.filename and falls back to index.html
        // when the feature is absent.
        Publication p = publicationManager.getPublication(getPublicationID());
        String tmp = p.getFeature("section.htmlCache.filename");
        return tmp == null ? "index.html" : tmp;
    }

    public boolean updateHtmlCache() throws SQLException {
        return updateHtmlCache(0);
    }

    public boolean updateHtmlCache(long timeout) throws SQLException {
        // Does no work and reports success whatever the timeout.
        return true;
    }

    public void notifySubSectionChange() {
        // Drops the cached subsection IDs so that the next getSections reloads them from
        // SectionManager.
        subSectionIDs = null;
    }
    
    /**
     * The active pool is the Pool that has the latest activateDate that is still <= now.
     * @param pools
     * @return
     */    
    protected Pool getActivePool(Pool[] pools) {
        Pool activePool = null;
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Keeps the pool whose activateDate is the latest one strictly before now. Example: with
        // dates of last week, yesterday and tomorrow, the last-week pool is taken first, then
        // replaced by yesterday's pool because that date is later, and tomorrow's pool is skipped,
        // so yesterday's pool wins.
        for (Pool pool : pools) {
            Timestamp activateDate = pool.getActivateDate();
            if (activateDate != null) {
                if (activateDate.before(now)) {
                    if (activePool == null) {
                        activePool = pool;
                    } else if (activateDate.after(activePool.getActivateDate())) {
                        activePool = pool;
                    }
                }
            }
            else {
                // A pool with no activateDate is never chosen by the loop.
                LOGGER.debug("Pool without activateDate");
            }
        }
        // A lone pool is accepted even when its date is in the future or missing. With two or more
        // pools and none qualifying, or with an empty array, the method throws
        // IllegalStateException below.
        if (pools.length == 1 && activePool == null) {
            // For the time being accept the only frontpage poll.
            activePool = pools[0];
        }
        if (activePool != null) {
            // The chosen pool is stamped with this section's ID and publication ID before it is
            // returned.
            activePool.setSectionID(getSectionID());
            activePool.setPublicationID(getPublicationID());
            return activePool;
        }
        else {
            throw new IllegalStateException("Section without Active Pool");
        }        
    }
    
    /**
     * Returns the active pool.
     * The active pool is the Pool that has the latest activateDate that is still <= now.
     * The active pool is chached locally.
     * @return the active pool Id
     * @throws SQLException
     */    
    public int getActivePoolId() throws SQLException {
        // Computed once and reused until addPool or removePool resets it. A section with no
        // frontpage pools returns -1 without caching anything, so the query runs again on the next
        // call.
        if (mActiveFrontpagePool == -1) {
            Pool[] pools = getFrontpagePools();
            if ((pools == null) || (pools.length == 0)) {
                return -1;
            }
            Pool activePool = getActivePool(pools);
            if (activePool != null) {
                mActiveFrontpagePool = activePool.getPoolID();
                // Recomputing the active pool also forces the draft pool ID to be looked up again.
                mDraftpagePool = -1;
            }
        }
        return mActiveFrontpagePool;
    }

    /**
     * Returns the active pool.
     * The active pool is the Pool that has the latest activateDate that is still <= now.
     * The active pool is chached locally.
     * @param pTransaction a transaction
     * @return the active pool Id
     * @throws SQLException
     */    
    public int getActivePoolId(Transaction pTransaction) throws SQLException {
        // There is no empty check here, so a section with no frontpage pools makes getActivePool
        // throw IllegalStateException.
        if (mActiveFrontpagePool == -1) {
            Pool[] pools = getFrontpagePools(pTransaction);
            mActiveFrontpagePool = getActivePool(pools).getPoolID();
            mDraftpagePool = -1;
        }
        return mActiveFrontpagePool;
    }
    
    public int getFrontpageDraftPoolId() throws SQLException {
        // A result of -1, meaning no draft pool, is not remembered, so a section without a draft
        // pool runs the query on every call.
        if (mDraftpagePool == -1) {
            GetFrontpageDraftAction frontpageDraftAction = new GetFrontpageDraftAction();
            contentManager.doQuery(frontpageDraftAction);
            mDraftpagePool = (frontpageDraftAction.mPool != null) ? frontpageDraftAction.mPool.getPoolID() : -1;
        }
        return mDraftpagePool;
    }
    
    public int getFrontpageDraftPoolId(Transaction pTransaction) throws SQLException {
        if (mDraftpagePool == -1) {
            GetFrontpageDraftAction frontpageDraftAction = new GetFrontpageDraftAction();
            frontpageDraftAction.execute(pTransaction);
            mDraftpagePool = (frontpageDraftAction.mPool != null) ? frontpageDraftAction.mPool.getPoolID() : -1;
        }
        return mDraftpagePool;
    }
    
    /**
     * Finds the pool linked to this section whose type is 'frontpageDraft'. Each row read
     * overwrites mPool, so the last match wins; mPool stays null when nothing matches.
     */
    private class GetFrontpageDraftAction implements TransactionOperation {
        private Pool mPool;
        public GetFrontpageDraftAction() {
        }
        
        public void execute(Transaction pTransaction) throws SQLException {
            String sql = "SELECT SectionPool.poolID from SectionPool, Pool WHERE SectionPool.poolID=Pool.poolID AND SectionPool.sectionID=? AND Pool.codeID=?";            
            PreparedStatement stmt = null;
            try {
                stmt = pTransaction.getConnection().prepareStatement(sql);                
                stmt.setBigDecimal(1, getSectionIDBD());                                
                stmt.setBigDecimal(2, BigDecimal.valueOf(poolManager.getPoolType(pTransaction, "frontpageDraft")));
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    mPool = poolManager.getPool(pTransaction, rs.getInt(1), getPublicationID());
                    mPool.setSectionID(getSectionID());
                }                                
            }
            finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }
    
    /**
     * Fetches the pools of this section, either only the preview pools
     * or all pools except the preview pools.
     */
    public class GetPoolsAction implements TransactionOperation {
        /**
         * True selects only pools of type frontpagePreview; false selects every other pool of the
         * section.
         */
        final boolean mGetPreviewPools;
        
        final static String sSql = "SELECT SectionPool.poolID FROM SectionPool, Pool WHERE SectionPool.sectionID=? AND SectionPool.poolID=Pool.poolID";
        Pool[] pools;
        
        public GetPoolsAction(boolean pGetPreviewPools) {
            mGetPreviewPools = pGetPreviewPools;
        }

        /**
         * @param t
         */
        public void execute(Transaction t) throws SQLException {
            List<Pool> poolsAsList = new ArrayList<Pool>();
            PreparedStatement stmt = null;
            String sql = sSql;
            // Both variants bind the same two parameters, so only the comparison operator differs
            // between them.
            if (mGetPreviewPools) {
                sql += " AND Pool.codeID=?";
            }
            else {
                sql += " AND Pool.codeID!=?";
            }
            try {                
                stmt = t.getConnection().prepareStatement(sql);
                stmt.setBigDecimal(1, getSectionIDBD());                
                stmt.setBigDecimal(2, BigDecimal.valueOf(poolManager.getPoolType(t, "frontpagePreview")));
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    Pool pool = poolManager.getPool(t, rs.getInt(1), getPublicationID());
                    pool.setSectionID(getSectionID());
                    poolsAsList.add(pool);
                }                                
            }
            finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
            pools = poolsAsList.toArray(new Pool[poolsAsList.size()]); 
            // The array is ordered by activateDate through the PoolManager sort rule before
            // callers see it.
            poolManager.sortByGivenRule(pools, "activateDate");            
        }        
    }
    
    public Pool[] getPools() throws SQLException {
        // Returns the non-preview pools inside a content-manager transaction. getPools(t) does the
        // same in the caller's transaction, and getPreviewPools(t) returns the preview pools
        // instead.
        GetPoolsAction gpa = new GetPoolsAction(false);
        contentManager.doTransaction(gpa);
        return gpa.pools;
    }
    
    public Pool[] getPools(Transaction t) throws SQLException {
        GetPoolsAction gpa = new GetPoolsAction(false);
        gpa.execute(t);
        return gpa.pools;        
    }
        
    public Pool[] getPreviewPools(Transaction t) throws SQLException {
        GetPoolsAction gpa = new GetPoolsAction(true);
        gpa.execute(t);
        return gpa.pools;        
    }

    
    /**
     * Fetches the frontpage pools of this section.
     */
    public class GetFrontpagePoolsAction implements TransactionOperation {
        Pool[] pools;
        public void execute(Transaction t) throws SQLException {
            // Reads this section's SectionPool link rows through the PersistentSectionPool
            // mapping, then loads each pool to learn its type.
            Fossil c = t.getIntrospector().getFossil(PersistentSectionPool.class);
            Dictionary selector = new Hashtable();
            selector.put("sectionIDBD", getSectionIDBD());
            Object[] sectionPools = c.select(selector, true, t.getConnection());
            List<Pool> v = new ArrayList<Pool>();
            // Save the type of the Pool table entries that contain "Frontpages"
            // in order to classify the Pools related with the given section as
            // Frontpage Pools or not.
            int typeCode = poolManager.getPoolType("frontpage");
            for (int i = 0; i < sectionPools.length; i++) {
                SectionPool sp = (SectionPool) sectionPools[i];
                Pool pool = poolManager.getPool(t, sp.getPoolID(), getPublicationID());
                // Identify and add the Frontpage Pools
                if (pool.getPoolType() == typeCode) {
                    v.add(pool);
                }
            }
            pools = v.toArray(new Pool[v.size()]);
            poolManager.sortByGivenRule(pools, "activateDate");            
        }
    }
    
    /* 
     * Gets an array of frontpage pools ordered by activateDate.
     */
    public Pool[] getFrontpagePools() throws SQLException {        
        GetFrontpagePoolsAction gpa = new GetFrontpagePoolsAction();
        contentManager.doQuery(gpa);
        return gpa.pools;
    }
    
    /**
     * Same as getFrontpagePools() but with a transaction.
     * @param t the transaction
     */
    public Pool[] getFrontpagePools(Transaction t) throws SQLException {
        GetFrontpagePoolsAction gpa = new GetFrontpagePoolsAction();
        gpa.execute(t);
        return gpa.pools;
    }
 
    /**
     * Builds a path from the top of the section tree down to this section, joined with separator.
     * The same three settings are passed unchanged to the parent, so each level recurses through
     * getRelativePath until it reaches a section with no parent.
     */
    public class GetRelativePathAction implements TransactionOperation {
        String path;
        String separator = File.separator;
        boolean includeRoot = true;
        boolean trailingSeparator = false;

        public void execute(Transaction t) throws SQLException {
            Section parent = getParent(t);
            if(parent == null) {
                // we're top level. The root directory is the dirname of the
                // publication.
                Publication p = publicationManager.getPublication(t, getPublicationID());
                // The top-level section contributes the publication name, or nothing when
                // includeRoot is false, and not its own directory name.
                path = includeRoot ? p.getPublicationName() : "" ;
            } else {
                // Example with '/', includeRoot false and trailingSeparator true for top-level T,
                // child news and grandchild sports. T gives "" and news gives "news/". For sports,
                // the parent path already ends in '/', so no separator is added; "sports" and then
                // "/" are appended, giving "news/sports/".
                path = parent.getRelativePath(t, separator, includeRoot, trailingSeparator);
                // The length check keeps an empty root from producing a leading separator.
                if(path.length() > 0 && !path.endsWith(separator)) {
                    path += separator;
                }
                path += getDirectoryName();
                if(trailingSeparator) {
                    path += separator;
                }
            }
        }
    }
    
    public String getRelativePath(Transaction t) throws SQLException {
        // Uses the defaults File.separator, root included and no trailing separator, and is not
        // cached, unlike getRelativePath().
        GetRelativePathAction gpa = new GetRelativePathAction();
        gpa.execute(t);
        return gpa.path;
    }
    
    public String getRelativePath(String separator, boolean includeRoot, boolean trailingSeparator) throws SQLException {
        GetRelativePathAction gpa = new GetRelativePathAction();
        gpa.separator = separator;
        gpa.includeRoot = includeRoot;
        gpa.trailingSeparator = trailingSeparator;
        contentManager.doQuery(gpa);
        return gpa.path;
    }
    
    public String getRelativePath(Transaction t, String separator, boolean includeRoot, boolean trailingSeparator) throws SQLException {
        GetRelativePathAction gpa = new GetRelativePathAction();
        gpa.separator = separator;
        gpa.includeRoot = includeRoot;
        gpa.trailingSeparator = trailingSeparator;
        gpa.execute(t);
        return gpa.path;
    }
    
    public String getRelativePath() throws SQLException {
        // The first result is stored in mRelativePath and returned as is on every later call.
        if(mRelativePath == null) {
            GetRelativePathAction gpa = new GetRelativePathAction();
            contentManager.doQuery(gpa);
            mRelativePath = gpa.path;
        }
        return mRelativePath;
    }

    public String getWebPath() throws SQLException {
        // Web form of the relative path: '/' separators, no publication name and a trailing '/'. A
        // top-level section yields an empty string.
        GetRelativePathAction gpa = new GetRelativePathAction();
        gpa.separator = "/";
        gpa.includeRoot = false;
        gpa.trailingSeparator = true;
        contentManager.doQuery(gpa);
        return gpa.path;
    }
    
    public String getWebPath(Transaction t) throws SQLException {
        GetRelativePathAction gpa = new GetRelativePathAction();
        gpa.separator = "/";
        gpa.includeRoot = false;
        gpa.trailingSeparator = true;
        gpa.execute(t);
        return gpa.path;
    }
    
    /**
     * Builds the directory path from the publication root, always ending in File.separator.
     * Example with root R: the top-level section gets R followed by one separator, and its child
     * news gets that path plus news and another separator.
     */
    public class GetPathAction implements TransactionOperation {
        String path;

        public void execute(Transaction t) throws SQLException {
            Section parent = getParent(t);
            if (parent == null) {
                // we're top level. The root directory is the root of the
                // publication.
                Publication p = publicationManager.getPublication(t, getPublicationID());
                path = p.getRoot();
                if (!path.endsWith(File.separator)) {
                    path += File.separator;
                }
            } else {
                path = parent.getPath(t) + getDirectoryName() + File.separator;
            }
        }
    }

    public String getPath(Transaction t) throws SQLException {
        // Both overloads share the path field, so whichever runs first decides the cached value.
        if(path != null) return path;
        GetPathAction gpa = new GetPathAction();
        gpa.execute(t);
        path = gpa.path;
        return path;
    }
    
    public String getPath() throws SQLException {
        if(path != null) return path;
        GetPathAction gpa = new GetPathAction();
        contentManager.doQuery(gpa);
        path = gpa.path;
        return path;

    }
    
    /**
     * Adds pPath to pURI as a path segment through URIBuilder and returns a new URI. java.net.URI
     * is immutable, so pURI itself is left as it was.
     */
    private URI appendPathToURI(URI pURI, String pPath) {                
        URIBuilder builder = URIBuilder.fromURI(pURI);
        builder = builder.addPath(new String[]{pPath});
        return builder.toURI();
    }
    
    public URI getSectionURI(Transaction t) throws SQLException {
        // Resolution order: the cached mURI, then the section's own URL if it is not blank, then
        // an empty URI for a section with no parent, and otherwise the parent's URI with this
        // directory name appended. A null transaction makes the parent lookup run through
        // getParent().
        if (mURI != null) {
            return mURI;
        }        
        Section parent = (t != null) ? getParent(t) : getParent();        
        URI uri = null;        
        if ((!StringUtils.isBlank(getSectionUrl()))) {
            uri = URI.create(getSectionUrl());
        }
        else if (parent == null) {
            uri = URI.create("");
        }
        else {
            // The recursion stops at the first ancestor that has its own URL or no parent, so a
            // URL set on an ancestor becomes the prefix of every descendant that has no URL of its
            // own.
            uri = appendPathToURI(parent.getSectionURI(t), getDirectoryName());
        }
        mURI = uri;
        return uri;
    }
    
    public String getUrl() throws SQLException {
        // Example: for a section with no own URL and no ancestor URL, the result is the
        // publication URL, then the section URI such as news/sports, then '/' unless the section
        // is top level. If an ancestor has a URL, the publication URL is left out because that URL
        // already starts the section URI.
        if (StringUtils.isNotBlank(getSectionUrl())) {
            return getSectionUrl();
        }
        String url = "";
        if (!hasDifferentRootUrl(this)) {// go up the hierarchy: an ancestor may have its own URL
            Publication pub = publicationManager.getPublication(getPublicationID());
            url = pub.getUrl();
        }
        
        return url + getSectionURI(null).toString() + (isTopLevelSection() ? "" : "/") ;
    }
    
    /**
     * Walks up the parent chain from pSection, pSection included, and returns true as soon as a
     * section with a non-blank URL is found. Reaching a null parent ends with false.
     */
    private boolean hasDifferentRootUrl(Section pSection) throws SQLException {
        if (pSection == null) {
            return false;
        }
        if (StringUtils.isNotBlank(pSection.getSectionUrl())) {
            return true;
        }
        return hasDifferentRootUrl(pSection.getParent());
    }
    
    public void addURIHistory(final Transaction t, final URI pNewURI) throws SQLException {
        // Applies the move to the subtree first. Each subsection without its own URL records its
        // history with pNewURI plus its directory name, recursing through its own subsections,
        // before this section records its own alias.
        Section[] subSections = getSections();
        for (Section sub : subSections) {
            if (StringUtils.isEmpty(sub.getSectionUrl())) {
                sub.addURIHistory(t, appendPathToURI(pNewURI, sub.getDirectoryName()));
            }
        }
        
        AddURIHistoryAction action = new AddURIHistoryAction(pNewURI);
        action.execute(t);
    }    
    
    /**
     * Writes an URIAlias row for this section after deleting any alias rows in the publication for
     * either the new URI or the section's current URI.
     */
    private class AddURIHistoryAction implements TransactionOperation {
        private final URI mNewURI;
        
        
        public AddURIHistoryAction(URI pNewURI) {
            mNewURI = pNewURI;
        }
        
        /**
         * Binds the publication ID and URI on the shared delete statement and returns the number
         * of rows removed.
         */
        private int executeDeleteSectionURI(PreparedStatement pStatement, URI pURI) throws SQLException {
            pStatement.setInt(1, getPublicationID());
            pStatement.setString(2, pURI.toString());
            return pStatement.executeUpdate();
        }
        
        public void execute(Transaction t) throws SQLException {
            // getSectionURI returns the cached mURI when it is set; otherwise it computes the URI
            // from the parent chain inside this transaction.
            URI uri = getSectionURI(t);
            PreparedStatement stmt = null;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("AddURIHistoryAction for old URI:" + uri.toString() + " new URI:" + mNewURI.toString());
            }
            try {
                // The same delete statement runs twice, once for the new URI and once for the
                // current one, and is closed before the insert statement replaces it.
                stmt = t.getConnection().prepareStatement("delete from URIAlias where publicationID = ? and URI = ?");                
                int deleted = executeDeleteSectionURI(stmt, mNewURI);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("AddURIHistoryAction deleted %s rows with publicID: %s, URI: %s.", deleted, getPublicationID(), mNewURI.toString()));
                }
                deleted = executeDeleteSectionURI(stmt, uri);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("AddURIHistoryAction deleted %s rows with publicID: %s, URI: %s.", deleted, getPublicationID(), uri.toString()));
                }
                stmt.close();
                stmt = t.getConnection().prepareStatement("insert into URIAlias (sectionID, publicationID, URI, lastModified) values (?, ?, ?, ?)");
                stmt.setInt(1, getSectionID());                
                stmt.setInt(2, getPublicationID());
                // When the section has an explicit URL, that URL is stored as the alias instead of
                // the computed URI.
                if (StringUtils.isEmpty(getSectionUrl())) {
                    stmt.setString(3, uri.toString()); 
                }else {
                    stmt.setString(3, getSectionUrl()); 
                }
                stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                stmt.executeUpdate();
            }
            finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }                    
    }
    
    /*
     * @see neo.xredsys.Section#getPreviewUrl()
     */
    public String getPreviewUrl() throws SQLException {
        // Returns the cache first, then the section's own URL when the feature allows it.
        // Otherwise it builds and caches the parent's preview URL followed by this URL-encoded
        // directory name and '/'.
        if(mPreviewUrl != null)  {
            return mPreviewUrl;
        }
        Publication p = publicationManager.getPublication(getPublicationID());
        // The feature publication.previewUsesSectionURL decides. When that feature is absent, the
        // default is true only if the publication has no publication.previewURL feature.
        boolean useSectionUrl = StringUtil.getBoolean(p.getFeature("publication.previewUsesSectionURL"), 
                                                      !p.getFeatures().containsKey("publication.previewURL"));
        if(useSectionUrl && (getSectionUrl() != null && getSectionUrl().trim().length() > 0)) {
            // This branch stores nothing in mPreviewUrl, so the feature and the URL are read again
            // on every call.
            return getSectionUrl();
        }
        Section parent = getParent();
        if(parent == null) {
            mPreviewUrl = p.getPreviewUrl() + "";
        }
        else {
            // URLEncoder.encode without a charset uses the platform default encoding. The
            // recursion ends at the top-level section, which uses the publication's preview URL.
            mPreviewUrl = parent.getPreviewUrl() + URLEncoder.encode(getDirectoryName()) + "/";
        }
        return mPreviewUrl;        
    }

    /**
     * Inserts a SectionPool link row for this section and poolID and records one OBJECT_ADDED_TO
     * event keyed by section and pool. The caller decides when the event fires.
     */
    public class PoolAddAction implements TransactionOperation {
        int poolID;
        public List events = new ArrayList();
        
        public PoolAddAction(int poolID) {
            this.poolID = poolID;
        }
        
        public void execute(Transaction t) throws SQLException {
            PersistentSectionPool psp = PersistentFactory.createSectionPool();
            Fossil c = t.getIntrospector().getFossil(psp.getClass());
            
            psp.setPoolID(poolID);
            psp.setSectionID(getSectionID());
            c.insert(psp, t.getConnection());
            events.add(new IOEvent(sectionManager, IOEvent.OBJECT_ADDED_TO, new IOHashKey(IOAtom.OBJECTTYPE_SECTION,getSectionID(), getPublicationID()), 
            new IOHashKey(IOAtom.OBJECTTYPE_POOL,poolID, getPublicationID())));
        }    
    }
    
    public void addPool(int poolID) throws SQLException {
        // Runs in its own transaction and fires the events after it completes. It then clears both
        // cached pool IDs so the new pool can be picked as the active or draft pool.
        PoolAddAction addAction = new PoolAddAction(poolID);
        contentManager.doTransaction(addAction);
        sectionManager.triggerEvents(addAction.events);
        mActiveFrontpagePool = -1;
        mDraftpagePool = -1;
    }
    
    public List addPool(Transaction t,int poolID) throws SQLException {
        // Inside a caller's transaction the events are returned rather than fired, so the caller
        // must trigger them, as addPool(int) does.
        PoolAddAction addAction = new PoolAddAction(poolID);
        addAction.execute(t);
        mActiveFrontpagePool = -1;
        mDraftpagePool = -1;
        return addAction.events;
    }
    
    
    /**
     * Expires the section, deletes the SectionPool link for this section and poolID, and records
     * an OBJECT_REMOVED_FROM event keyed by section and pool.
     */
    public class PoolRemoveAction implements TransactionOperation {
        int poolID;
        public List events = new ArrayList();
        
        public PoolRemoveAction(int poolID) {
            this.poolID = poolID;
        }
        
        public void execute(Transaction t) throws SQLException {
            expireSection();
            PersistentSectionPool psp = PersistentFactory.createSectionPool();
            Fossil c = t.getIntrospector().getFossil(psp.getClass());
            
            psp.setPoolID(poolID);
            psp.setSectionID(getSectionID()); 
            c.delete(psp, t.getConnection());
            events.add(new IOEvent(sectionManager, IOEvent.OBJECT_REMOVED_FROM, new IOHashKey(IOAtom.OBJECTTYPE_SECTION,getSectionID(), getPublicationID()), 
            new IOHashKey(IOAtom.OBJECTTYPE_POOL,poolID, getPublicationID())));
        }    
    }
        
    public void removePool(int poolID) throws SQLException {
        // The event handling and cache resets match addPool(int).
        PoolRemoveAction removeAction = new PoolRemoveAction(poolID);
        contentManager.doTransaction(removeAction);
        sectionManager.triggerEvents(removeAction.events);
        mActiveFrontpagePool = -1;
        mDraftpagePool = -1;
    }
    
    public List removePool(Transaction pTransaction,int poolID) throws SQLException {
        PoolRemoveAction removeAction = new PoolRemoveAction(poolID);
        removeAction.execute(pTransaction);
        mActiveFrontpagePool = -1;
        mDraftpagePool = -1;
        return removeAction.events;
    }
    
    /**
     * Creates the pool row through PoolManager and then links it to this section in the same
     * transaction. The events of both steps are collected in that order.
     */
    public class PoolInsertAction implements TransactionOperation {
        PersistentPool pool;
        List events = new ArrayList();
        
        public PoolInsertAction(PersistentPool pool) {
            this.pool = pool;
        }
        
        public void execute(Transaction t) throws SQLException {
            events.addAll(poolManager.insertPool(t, pool));
            // addPool(t, ...) also clears both cached pool IDs.
            events.addAll(addPool(t, pool.getPoolID()));
        }    
    }

    public void insertPool(PersistentPool pool) throws SQLException {
        PoolInsertAction insertAction = new PoolInsertAction(pool);
        contentManager.doTransaction(insertAction);
        sectionManager.triggerEvents(insertAction.events);
    }
    
    public List insertPool(Transaction t,PersistentPool pool) throws SQLException {
        PoolInsertAction insertAction = new PoolInsertAction(pool);
        
        insertAction.execute(t);
        return insertAction.events;
    }
    
    /**
     * Links an article to this section: it inserts an ArticleSection row, touches the section,
     * updates the list DB, and collects an OBJECT_ADDED_TO event followed by any events from
     * touchSection. A priority of -1 leaves setPriority uncalled.
     */
    public class ArticleAddAction implements ReentrantTransactionOperation {
        int articleID;
        int priority = -1;
        List<IOEvent> events = new ArrayList<IOEvent>();
        
        public ArticleAddAction(int articleID) {
            this.articleID = articleID;
        }
        public ArticleAddAction(int articleID, int priority) {
            this.articleID = articleID;
            this.priority = priority;
        }

        public void execute(Transaction t) throws SQLException {
            PersistentArticleSection pas = PersistentFactory.createArticleSection();
            Fossil c = t.getIntrospector().getFossil(pas.getClass());
            
            pas.setArticleID(articleID);
            pas.setSectionID(getSectionID());
            if (priority != -1) {
                pas.setPriority(priority);
            }
            c.insert(pas, t.getConnection());
            List sectionEvents = sectionManager.touchSection(t, getSectionID());
            AbstractManager.getListDBManager().addArticleToSection(t,getSectionID(),articleID);
            events.add(new IOEvent(this, IOEvent.OBJECT_ADDED_TO, new IOHashKey(IOAtom.OBJECTTYPE_SECTION,getSectionID(), getPublicationID()),
                    new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, articleID, getPublicationID())));
            // touchSection may return null, so its events are appended only when a list came back.
            if (sectionEvents != null) {
                events.addAll(sectionEvents);
            }
        }    
    }
    
    public void addArticle(int articleID) throws SQLException {
        // Fires the collected events after its own transaction; the Transaction overloads return
        // them instead.
        ArticleAddAction addAction = new ArticleAddAction(articleID);
        contentManager.doTransaction(addAction);
        sectionManager.triggerEvents(addAction.events);
    }

    public List addArticle(Transaction t, int articleID) throws SQLException {
        ArticleAddAction addAction = new ArticleAddAction(articleID);        
        addAction.execute(t);
        return addAction.events;
    }
    
    /**
     * Add an article to the section at a specific priority.
     * @param articleID Id of the article to add
     * @param priority Priority of the article
     * @throws SQLException
     */
    public List<IOEvent> addArticle(int articleID, int priority) throws SQLException {
        // Runs its own transaction but returns the events without firing them, unlike
        // addArticle(int).
        ArticleAddAction addAction = new ArticleAddAction(articleID, priority);
        contentManager.doTransaction(addAction);
        return addAction.events;
    }
    
    /**
     * Add article to the section using transaction at a specific priority. 
     * @param t Transaction used in the operation
     * @param articleID Id of the article
     * @param priority Priority of the article
     * @return List of IOEvents
     * @throws SQLException
     */
    public List addArticle(Transaction t, int articleID, int priority) throws SQLException {
        ArticleAddAction addAction = new ArticleAddAction(articleID, priority);
        addAction.execute(t);
        return addAction.events;
    }

    /**
     * Copies every article of a pool that is not yet in this section into it. The NOT IN subquery
     * keeps articles already linked from getting a second ArticleSection row.
     */
    public class AddArticlesInPoolAction implements TransactionOperation {
        int poolID;
        List events = new ArrayList();
        
        public AddArticlesInPoolAction(int poolID) {
            this.poolID = poolID;
        }
        
        public void execute ( Transaction t ) throws SQLException {
            String sql = "select articleID from PoolEntry where poolID=? and articleID not in (select articleID from ArticleSection where sectionID=?)";
            PreparedStatement stmt = null;
            try {
                stmt = t.getConnection().prepareStatement(sql);
                stmt.setBigDecimal(1, BigDecimal.valueOf(poolID));
                stmt.setBigDecimal(2, getSectionIDBD());
                ResultSet rs = stmt.executeQuery();
                ArrayList list = new ArrayList();
                while(rs.next()) {
                    PersistentArticleSection pas = PersistentFactory.createArticleSection();
                    pas.setArticleID(rs.getInt(1));
                    pas.setSectionID(getSectionID());
                    list.add(pas);
                }
                // All new links are inserted with one Fossil call, and an empty list skips the
                // insert entirely.
                if(list.size() > 0) {
                    Object[] articles = list.toArray();
                    Fossil c = t.getIntrospector().getFossil(PersistentArticleSection.class);
                    c.insert(articles, t.getConnection());
                }
                
                IOHashKey sKey = new IOHashKey(IOAtom.OBJECTTYPE_SECTION,getSectionID(), getPublicationID()); 
                if (list.size() > 1) {
                    events.add(new IOEvent(this, IOEvent.OBJECT_ADDED_TO, 
                            new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE,((ArticleSection)list.get(0)).getArticleID(), getPublicationID()),
                            sKey));
                }
                else if (list.size() == 1) {
                    IOHashKey[] akeys = new IOHashKey[list.size()];
                    int pos = 0;
                    for (Iterator it = list.iterator(); it.hasNext();) {
                        PersistentArticleSection pas = (PersistentArticleSection) it.next();
                        akeys[pos] = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE,pas.getArticleID(), getPublicationID());
                        pos++;
                    }
                    events.add(new IOEvent(this, IOEvent.OBJECT_ADDED_TO, 
                            akeys,sKey));                    
                }
            }
            finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
        
    }
    
    public void addArticlesInPool ( int poolID ) throws SQLException {
        AddArticlesInPoolAction action = new AddArticlesInPoolAction(poolID);
        contentManager.doTransaction(action); 
        sectionManager.triggerEvents(action.events);
    }
    
    public void removeArticle(final int articleID) throws SQLException {
        
        // The one-element array lets the anonymous operation hand its event back out of the
        // transaction, since captured locals must be final.
        final IOEvent[] event = new IOEvent[1];
        contentManager.doTransaction(new TransactionOperation() {
            public void execute(Transaction t) throws SQLException {
                PersistentArticleSection pas = PersistentFactory.createArticleSection();
                Fossil c = t.getIntrospector().getFossil(pas.getClass());
                
                pas.setArticleID(articleID);
                pas.setSectionID(getSectionID());
                int count = c.delete(pas, t.getConnection());
                AbstractManager.getListDBManager().removeArticleFromSection(t,getSectionID(),articleID);                
                // The event is raised only when exactly one row was deleted, so removing an
                // article that is not linked fires nothing.
                if (count == 1) {
                    event[0] = new IOEvent(this, IOEvent.OBJECT_REMOVED_FROM, 
                            new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE,articleID, getPublicationID()), 
                            new IOHashKey(IOAtom.OBJECTTYPE_SECTION,getSectionID(), getPublicationID()));
                }                    
            }
        });
        // The section is touched after the transaction in every case, whether or not a row was
        // deleted.
        sectionManager.touchSection(getSectionID());
        if (event[0] != null) {
            sectionManager.triggerEvent(event[0]);
        }
    }    

    /**
     * Finds child sections of this one through Sec_Ref, with this section as sr.sectionID. A child
     * matches when its sectionName equals the given name or, when a directory name is given, when
     * its directoryName equals that name.
     */
    public class GetSectionAction implements TransactionOperation {
        String sectionName, directoryName;
        Section[] section = null;
        
        public GetSectionAction(String sectionName) {
            this.sectionName = sectionName;
        }
        
        public GetSectionAction(String sectionName,String directoryName) {
            this.sectionName = sectionName;
            this.directoryName = directoryName;
        }

        public void execute(Transaction t) throws SQLException {
            String sql = "select s.sectionID from Section s, Sec_Ref sr where s.sectionID=sr.Sec_sectionID and sr.sectionID=? and (sectionName=?";
            // The directory clause and its third parameter are added under the same condition, so
            // the placeholders always match the bindings.
            if(directoryName!=null) {
                sql += " or directoryName=?";
            }
            sql += ")";
            
            ArrayList list = null;
            PreparedStatement ps = null;
            try {
                ps = t.getConnection().prepareStatement(sql);
                ps.setBigDecimal(1, new BigDecimal(getSectionID()));
                ps.setString(2, sectionName);
                if(directoryName != null) {
                    ps.setString(3, directoryName);
                }
                list = new ArrayList();
                ResultSet rs = ps.executeQuery();
                while(rs.next()) {
                    list.add(SectionManager.getSectionManager().getSection(rs.getInt(1)));
                }
            }
            finally {
                if (ps != null) {
                    ps.close();
                }
            }
            section = new Section[list.size()];
            if(list != null) {
                section = (Section[])list.toArray(section);
            }
        }        
    }    
    
    public Section getSection(String sectionName) throws SQLException {
        // Returns the first match in result order, or null when there is none.
        Section[] sections = getSection(sectionName, null);
        if(sections != null && sections.length > 0) {
            return sections[0];
        }
        return null;
    }
    
    public Section[] getSection(String sectionName, String directoryName) throws SQLException {
        GetSectionAction getSection = new GetSectionAction(sectionName, directoryName);
        contentManager.doTransaction(getSection);
        return getSection.section;
    }
    
    /**
     * Loads the SectionRelation rows whose destination is this section and takes the source of the
     * first row as the parent. With no rows, section stays null.
     */
    public class ParentSectionAction implements TransactionOperation {
        Section section = null;
        
        public ParentSectionAction() {
        }

        public void execute(Transaction t) throws SQLException {
            SectionRelation sr = PersistentFactory.createSectionRelation();
            Fossil c = t.getIntrospector().getFossil(sr.getClass());
            Hashtable where = new Hashtable();
            where.put("destIDBD", getSectionIDBD());
            Object[] o1 = c.select(where, true, t.getConnection());
            if (o1.length == 0) {
                return;
            }
            SectionRelation rel = (SectionRelation) o1[0];
            section = sectionManager.getSection(t, rel.getSourceID());
        }        
    }
    
    public Section getParent() throws SQLException {
        // Lookup order: the cached parentID, then null for a top-level section without any query,
        // then a relation lookup whose result ID is cached. A non-top-level section with no
        // relation returns null and queries again on later calls.
        if(parentID > 0) {
            return sectionManager.getSection(parentID);
        }
        
        if (isTopLevelSection()) {
            return null;
        }                
        ParentSectionAction parentSection = new ParentSectionAction();
        contentManager.doQuery(parentSection);
        if (parentSection.section != null) {
            parentID = parentSection.section.getSectionID();
        }
        return parentSection.section;        
    }

    public void setParent(Section s) {
        // A null argument leaves the cached parent ID unchanged rather than clearing it.
        if (s != null) {
            this.parentID = s.getSectionID();
        }
    }
    
    public Section getParent(Transaction t) throws SQLException {
        // Uses the same lookup order as getParent(), inside the given transaction.
        if (parentID > 0) {
            return sectionManager.getSection(t, parentID);
        }

        if (isTopLevelSection()) {
            return null;
        }
        ParentSectionAction parentSection = new ParentSectionAction();
        parentSection.execute(t);
        if (parentSection.section != null) {
            parentID = parentSection.section.getSectionID();
        }
        return parentSection.section;
    }    
    
    public boolean hasSubSection() {
        // Database errors are swallowed and reported as having no subsections.
        try {
            if (getSections() == null || getSections().length <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException dbe) {
            return false;
        }
    }
    
    public Section[] getSections() throws SQLException {
        // Only the ID list is cached. Each Section object is fetched from SectionManager again on
        // every call.
        if(subSectionIDs == null) {                        
            subSectionIDs = sectionManager.getSubSectionIds(getSectionID());
        }
        Section[] subSections = new Section[subSectionIDs.length];
        for (int i = 0; i < subSectionIDs.length; i++) {
            subSections[i] = sectionManager.getSection(subSectionIDs[i]);                
        }
        return subSections;                        
    }
    
    public int getSectionCount() throws SQLException {
        // With no cache this loads it through getSections, which also fetches every section
        // object.
        if(subSectionIDs == null) {
            return getSections().length;
        } else {
            return subSectionIDs.length;
        }
    }    
    
    /**
     * Loads a small set of article fields for this section from ArticleMetaContent. Results are
     * limited to publishDate between fromDate and toDate, both inclusive, only when both bounds
     * are non-null.
     */
    public class GetArticlesAction implements TransactionOperation {
        Article[] articles;   
        Timestamp fromDate = null;
        Timestamp toDate = null; 
        
        public GetArticlesAction() {
            
        }
        
        public GetArticlesAction(Timestamp fromDate, Timestamp toDate) {
            this.fromDate = fromDate;
            this.toDate = toDate;
        }
        
        public void execute(Transaction t) throws SQLException {
            ResultSetProcessor rsp = new ResultSetProcessor();
            // The ten properties follow the order of the ten columns selected below: articleType
            // comes from codeID, printed from isPrinted, and articleState from Art_codeID. Keep
            // both lists in step when adding a field.
            rsp.addProperty(new Property(Article.class, "articleID"));
            rsp.addProperty(new Property(Article.class, "layoutID"));
            rsp.addProperty(new Property(Article.class, "articleType"));
            rsp.addProperty(new Property(Article.class, "stateChange"));
            rsp.addProperty(new Property(Article.class, "priority"));
            rsp.addProperty(new Property(Article.class, "printed"));
            rsp.addProperty(new Property(Article.class, "publishDate"));
            rsp.addProperty(new Property(Article.class, "expireDate"));
            rsp.addProperty(new Property(Article.class, "activateDate"));
            rsp.addProperty(new Property(Article.class, "articleState"));
            
            PreparedStatement ps = null;
            try {
                String columns = "am.articleID,am.layoutID,am.codeID,am.stateChange,am.priority,am.isPrinted,am.publishDate,am.expireDate,am.activateDate,am.Art_codeID";
                String sql = "select "+columns+"  from ArticleMetaContent am, ArticleSection ase where ase.sectionID = ? and ase.articleID = am.articleID";
                String sqlDate = "select "+columns+" from ArticleMetaContent am, ArticleSection ase where ase.sectionID = ? and ase.articleID = am.articleID and " +
                		                                 " am.publishDate >= ? and am.publishDate <= ?";
                
                if (fromDate!=null && toDate!=null) {
                    ps = t.getConnection().prepareStatement(sqlDate);
                    ps.setTimestamp(2, fromDate);
                    ps.setTimestamp(3, toDate);
                } else {
                    ps = t.getConnection().prepareStatement(sql);
                }
                // The section ID is parameter 1 in both SQL variants, so it is bound after the
                // branch.
                ps.setBigDecimal(1, getSectionIDBD());
                ResultSet rs = ps.executeQuery();
                Object[] rows = rsp.processResultSet(rs);
                // The rows are copied into a typed Article array, and an empty result gives an
                // empty array rather than null.
                this.articles = new Article[rows.length];
                if(rows.length > 0) {
                    System.arraycopy(rows,0,articles,0,rows.length);
                }
            }
            finally {
                if(ps != null) {
                    ps.close();
                }
            }
        }        
    }
    
    /**
     * Gets all articles related to this section
     * @return Article[]
     */
    public Article[] getArticles() throws SQLException {
        GetArticlesAction gas = new GetArticlesAction();
        contentManager.doQuery(gas);
        return gas.articles;
    }
    
    public Article[] getArticles(Transaction t) throws SQLException {
        GetArticlesAction gas = new GetArticlesAction();
        gas.execute(t);
        return gas.articles;
    }
    
    
    public Article[] getArticles(Timestamp fromDate, Timestamp toDate) throws SQLException {
        GetArticlesAction gas = new GetArticlesAction(fromDate,toDate);
        contentManager.doQuery(gas);
        return gas.articles;
    }
    
    /**
     * Builds a UNION of two queries over this section's articles, both leaving out articles of
     * type 'section' and articles in the 'deleted' state. The first half returns articles that
     * appear as ArticleRelation.Art_articleID but never as ArticleRelation.articleID. The second
     * half returns articles that appear in neither column.
     */
    public class GetUnrelatedArticleIDsAction implements TransactionOperation {
        Integer[] articles;
        boolean getAll = false;
        
        public GetUnrelatedArticleIDsAction(boolean getAll) {
            this.getAll = getAll;
        }
        
        public void execute(Transaction t) throws SQLException {
            int sectionType = articleManager.getArticleType("section"); 
            int deletedState = articleManager.getStateType("deleted");
            int draftState = articleManager.getStateType("draft");
            int submittedState = articleManager.getStateType("submitted");
            int approvedState = articleManager.getStateType("approved");

            
            StringBuilder sql = new StringBuilder();
            sql.append("select a.articleID from ArticleRelation ar, ArticleMetaContent amc, ArticleSection a where ar.Art_articleID not in (select articleID from ArticleRelation) " +
                    "and ar.Art_articleID = a.articleID " +
                    " and amc.articleID = a.articleID and a.sectionID = "+Integer.toString(getSectionID())+
                    " and amc.codeID != "+sectionType+" and amc.Art_codeID != "+deletedState);
            // Without getAll, each half also drops draft, submitted and approved articles and
            // keeps only those where activateDate <= now <= expireDate.
            if (!getAll) {
                sql.append(" and amc.Art_codeID != "+draftState);
                sql.append(" and amc.Art_codeID != "+submittedState);
                sql.append(" and amc.Art_codeID != "+approvedState);
                sql.append(" and amc.activateDate <= ?  and amc.expireDate >=  ? ");
            }
            sql.append(" union "+
                "select a.articleID from ArticleSection a,ArticleMetaContent amc where  amc.codeID != "+sectionType+" and amc.Art_codeID != "+deletedState+" and amc.articleID = a.articleID "+
                " and a.sectionID="+Integer.toString(getSectionID())+" and a.articleID not in (select Art_articleID from ArticleRelation) " +
                "and a.articleID not in (select articleID from ArticleRelation)  ");
            if (!getAll) {
                sql.append(" and amc.Art_codeID != "+draftState);
                sql.append(" and amc.Art_codeID != "+submittedState);
                sql.append(" and amc.Art_codeID != "+approvedState);
                sql.append(" and amc.activateDate <= ?  and amc.expireDate >=  ? ");
             }
            List<Integer> v = new ArrayList<Integer>();
            PreparedStatement stmt = null;
            try {
                stmt = t.getConnection().prepareStatement(sql.toString());
                
                // Each filtered half adds two placeholders, making four in all, and every one is
                // bound to the same current time.
                if (!getAll) {                                        
                    Timestamp today = new Timestamp(new Date().getTime());
                    stmt.setTimestamp(1,today);
                    stmt.setTimestamp(2,today);
                    stmt.setTimestamp(3,today);
                    stmt.setTimestamp(4,today);
                }
                ResultSet rs = stmt.executeQuery();
                while(rs.next()) {
                    v.add(rs.getInt(1));
                }
            }
            finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
            // SQL UNION removes IDs that both halves return, and the list is then copied into an
            // Integer array.
            articles = new Integer[v.size()];
            for (int i = 0; i < v.size(); i++) {
                this.articles[i] = v.get(i);
            }
        }        
    }

    /**
     * Gets ArticleSections if you specify a priority
     * @return ArticleSection[]
     * @param priority 
     */    
    public ArticleSection[] getArticleRelations(int priority) throws SQLException {
        GetArticleRelationsAction gar = new GetArticleRelationsAction(priority);
        contentManager.doQuery(gar);
        return gar.articleSections;
    }

    /**
     * Selects the ArticleSection rows for this section with exactly the given priority through the
     * Fossil mapping. No match gives an empty array.
     */
    class GetArticleRelationsAction implements TransactionOperation {
        int priority = -1;
        public GetArticleRelationsAction(int priority) {
            this.priority = priority;
        }

        ArticleSection[] articleSections = null;
        public void execute(Transaction t) throws SQLException {
            ArticleSection as = PersistentFactory.createArticleSection();
            Fossil cas = t.getIntrospector().getFossil(as.getClass());
            Hashtable where = new Hashtable();
            where.put("sectionIDBD", getSectionIDBD());
            where.put("priority", BigDecimal.valueOf(priority));
            Object[] selected = cas.select(where, true, t.getConnection());
            articleSections = new ArticleSection[selected.length];
            for (int i=0; i<selected.length; i++) {
                articleSections[i] = (ArticleSection)selected[i];
            }
        }    
        
    }
    
    /**
     * Sets contains to true when at least one ArticleSection row links this section to the article
     * ID.
     */
    class ContainsArticleAction implements TransactionOperation {
        int articleId = -1;
        boolean contains = false;
        public ContainsArticleAction(int articleId) {
            this.articleId = articleId;
        }

        ArticleSection[] articleSections = null;
        public void execute(Transaction t) throws SQLException {
            ArticleSection as = PersistentFactory.createArticleSection();
            Fossil cas = t.getIntrospector().getFossil(as.getClass());
            Hashtable where = new Hashtable();
            where.put("sectionIDBD", getSectionIDBD());
            where.put("articleIDBD", BigDecimal.valueOf(articleId));
            Object[] selected = cas.select(where, true, t.getConnection());
            articleSections = new ArticleSection[selected.length];
            
            for (int i=0; i<selected.length; i++) {
                articleSections[i] = (ArticleSection)selected[i];
            }
            if (articleSections != null && articleSections.length > 0) {
                contains = true;
            }
        }    
        
    }
    
    public boolean containsArticle(int articleId) throws SQLException {
        ContainsArticleAction caa = new ContainsArticleAction(articleId);
        contentManager.doQuery(caa);
        return caa.contains;
    }    
        
    /**
     * Gets IDs of articles related to this section but not a relation of another article in this section.
     * @return array of IDs
     */
    public Integer[] getUnrelatedArticleIDs(boolean getAll) throws SQLException {
        GetUnrelatedArticleIDsAction gas = new GetUnrelatedArticleIDsAction(getAll);
        contentManager.doQuery(gas);
        return gas.articles;
    }

    /**
     * Gets a Vector of the Layouts bound to this section.
     * @param layoutType the layout type to be fetched
     */
    public Vector getLayouts(Transaction t, int layoutType) throws SQLException {
        // Column names come from the Fossil mappings. The query selects the Layout columns where
        // the layout type matches and the layout ID is bound to this section in SectionLayout.
        Vector layouts=new Vector();
        PersistentLayout lhandle = PersistentFactory.createLayout();
        SectionLayout shandle = PersistentFactory.createSectionLayout();
        
        Fossil c = t.getIntrospector().getFossil(lhandle.getClass());
        Fossil c2 = t.getIntrospector().getFossil(shandle.getClass());
        String codeIDColumn = c.getColumnNameFromProperty("layoutTypeBD");
        String layoutIDColumn = c.getColumnNameFromProperty("layoutIDBD");
        String layoutIDColumn2 = c2.getColumnNameFromProperty("layoutIDBD");
        String sectionIDColumn = c2.getColumnNameFromProperty("sectionIDBD");
        StringBuilder sql = new StringBuilder(c.getSelectStatement());
        sql.append(" WHERE ");
        sql.append(codeIDColumn);
        sql.append(" = ? AND ");
        sql.append(layoutIDColumn);
        sql.append(" in (SELECT ");
        sql.append(layoutIDColumn2);
        sql.append(" FROM SectionLayout WHERE ");
        sql.append(sectionIDColumn);        
        sql.append(" = ?)");
        
        PreparedStatement stmt = null;
        try {
            stmt = t.getConnection().prepareStatement(sql.toString());            
            stmt.setBigDecimal(1, BigDecimal.valueOf(layoutType));
            stmt.setBigDecimal(2, getSectionIDBD());
            Object[] layoutObjects = c.processResultSet(stmt.executeQuery());
            
            for(int i=0; i<layoutObjects.length; i++) {
                layouts.addElement(layoutObjects[i]);
            }
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return layouts;
    }

    /**
     * Gets the first matching Layout bound to this Section.
     * @param layoutType the type of layout to be fetched
     */
 	public Layout getLayout(Transaction t, int layoutType) throws SQLException {
 	    // Returns the first layout of the requested type in query order, or null when the section
 	    // has none.
 	    Vector v = getLayouts(t, layoutType);
 	    if (v.size() == 0) {
            return null;
        }
        Enumeration e = v.elements();
        while (e.hasMoreElements()){
            Layout tmp = (Layout) e.nextElement();
            if(tmp.getLayoutType() == layoutType) {
                return tmp;
            }
        }
		return null;
    }
	
	/**
	 * The method is protected and non-static, so a subclass can supply another LayoutManager for
	 * the layout-type lookups below.
	 */
	protected LayoutManager getLayoutManager() {
		return LayoutManager.getLayoutManager();
	}
	
	/**
	 * A convenience method that fetches a layout of type 'articlelayout'
	 * bound to this section.
	 * @throws SQLException
	 * @return the articleLayout or null if none is bound.
	 */
	public Layout getArticleLayout(Transaction t) throws SQLException {
		// A bound layout is cached. When none is bound the field stays null and the lookup runs
		// again next time.
		if(articleLayout != null) {
			return articleLayout;
		}
		int layoutType = getLayoutManager().getLayoutType("article");
		articleLayout = getLayout(t, layoutType);
		return articleLayout;
 	}

	/**
	 * Holder that lets the anonymous TransactionOperations below pass a layout out, since captured
	 * locals must be final.
	 */
	class Result {
		Layout l;
	}
	
	/**
	 * A convenience method that fetches a layout of type 'articlelayout'
	 * bound to this section.
	 * @throws SQLException
	 * @return the articleLayout or null if none is bound.
	 */
	public Layout getArticleLayout() throws SQLException {
		if(articleLayout != null) {
			return articleLayout;
		}
		final Result res = new Result();
		// The transaction only wraps getArticleLayout(t), which fills the cache itself when a
		// layout is bound.
		contentManager.doTransaction(new TransactionOperation() {
			public void execute(Transaction t) throws SQLException {
				res.l = getArticleLayout(t);
			}
		});
		articleLayout = res.l;
		return res.l;
 	}
	
	/**
	 * A convenience method that fetches a layout of type 'sectionlayout'
	 * bound to this section.
	 * @throws SQLException
	 * @return the sectionLayout or null if none is bound.
	 */
	public Layout getSectionLayout() throws SQLException {
		if(sectionLayout != null) {
			return sectionLayout;
		}
		final Result res = new Result();
		contentManager.doTransaction(new TransactionOperation() {
			public void execute(Transaction t) throws SQLException {
				res.l = getSectionLayout(t);
			}
		});
		sectionLayout = res.l;
 		return res.l;
    }
	
	/**
	 * A convenience method that fetches a layout of type 'sectionlayout'
	 * bound to this section.
	 * @throws SQLException
	 * @return the sectionLayout or null if none is bound.
	 */
	public Layout getSectionLayout(Transaction t) throws SQLException {
		if(sectionLayout != null) {
			return sectionLayout;
		}
		int layoutType = getLayoutManager().getLayoutType("section");
		sectionLayout = getLayout(t, layoutType);
 		return sectionLayout;
	}
	
	/**
	 * Sets the sectionLayout on the section.
	 */
	public void setSectionLayout(final Layout layout) throws SQLException {
		// The cache is set before the transaction runs, and the type check happens inside
		// setSectionLayout(t, layout).
		sectionLayout = layout;
		contentManager.doTransaction(new TransactionOperation() {
			public void execute(Transaction t) throws SQLException {
				setSectionLayout(t, layout);
			}
		});
	}
	
	/**
	 * Sets the articleLayout on the section.
	 */
	public void setArticleLayout(final Layout layout) throws SQLException {
		// This calls setLayout directly, so the binding that gets replaced is the one of the given
		// layout's own type.
		articleLayout = layout;
		contentManager.doTransaction(new TransactionOperation() {
			public void execute(Transaction t) throws SQLException {
				setLayout(t, layout);
			}
		});
	}
	
	/**
	 * Sets the sectionLayout on the section.
	 * @throws SQLException
	 */
	public void setSectionLayout(Transaction t, Layout layout) throws SQLException {
		// A layout whose type is not the 'section' type is rejected with an SQLException naming
		// the layout, before the cache or the database changes.
		int layoutType = getLayoutManager().getLayoutType("section");
		if(layout.getLayoutType() != layoutType) {
			throw new SQLException("Layout is not of type section. type = " + layout.getName());
		}
		sectionLayout = layout;
		setLayout(t, layout);		
	}
	
	/**
	 * Sets the default articleLayout for the section.
	 * @throws SQLException
	 */
	public void setArticleLayout(Transaction t, Layout layout) throws SQLException {
		// A layout whose type is not the 'article' type is rejected the same way, before the cache
		// or the database changes.
		int layoutType = getLayoutManager().getLayoutType("article");
		if(layout.getLayoutType() != layoutType) {
			throw new SQLException("Error setting default article layout: Layout is not of type article. type = " + layout.getName());
		}
		articleLayout = layout;
		setLayout(t, layout);		
	}
	
	/**
	 * Replaces the binding for the layout's type in the caller's transaction: the first bound
	 * layout of that type, if any, is unlinked, and then the new one is linked. If several layouts
	 * of that type are bound, only the first is removed.
	 */
	protected void setLayout(Transaction t, Layout layout) throws SQLException {
		LOGGER.info("setting layout to: " + layout.getLayoutID());
		Layout oldLayout = getLayout(t, layout.getLayoutType());
		if(oldLayout != null) {
		    LOGGER.info("removing old layout: " + layout.getLayoutID());
		    removeLayout(t, oldLayout.getLayoutID());
		}
	    LOGGER.info("adding new layout: " + layout.getLayoutID());
		addLayout(t, layout.getLayoutID());
	}

	/**
	 * Deletes the SectionLayout row keyed by this section and layoutID through the Fossil mapping.
	 */
	public void removeLayout(Transaction t, int layoutID) throws SQLException {
	    SectionLayout s = PersistentFactory.createSectionLayout();
	    Fossil c = t.getIntrospector().getFossil(s.getClass());
	    s.setLayoutID(layoutID);
	    s.setSectionID(getSectionID());
	    c.delete(s, t.getConnection());
 	}

	/**
	 * Inserts a SectionLayout row for this section and layoutID. setLayout removes the old binding
	 * of the same type before calling this.
	 */
	public void addLayout(Transaction t, int layoutID) throws SQLException {
	    SectionLayout s = PersistentFactory.createSectionLayout();
	    Fossil c = t.getIntrospector().getFossil(s.getClass());
	    s.setLayoutID(layoutID);
	    s.setSectionID(getSectionID());
	    c.insert(s, t.getConnection());
 	}
	
	public int getLayoutID() {
	    // When the stored ID is 0, this falls back to the bound section layout and copies its ID
	    // into the superclass. On an SQLException the error is logged and 0 is returned.
	    if(super.getLayoutID() == 0) {
	        try {
	            if(getSectionLayout() != null) {
	                super.setLayoutID(getSectionLayout().getLayoutID());
	            }
	        }
	        catch(SQLException dbe) {
	            LOGGER.info("Error when getting sectionlayout of section with id:"+getSectionID());
	            if(LOGGER.isDebugEnabled()) {
	                LOGGER.debug("StackTrace:", dbe);
	            }
	        }
	    }
	    return super.getLayoutID();
	}
	
	public Layout getLayout() throws SQLException {
		// Builds a new layout that carries this section's layout ID and fills in only its file
		// name from the matching Layout row. If no row matches, the returned object has just the
		// ID.
		final Layout l = new PersistentLayout();
		contentManager.doTransaction(new TransactionOperation() {
			public void execute(Transaction t) throws SQLException {
				l.setLayoutID(getLayoutID());
				Connection conn = t.getConnection();
		        Fossil c = t.getIntrospector().getFossil(PersistentLayout.class);		        
		        Layout res = (Layout) c.select(l, conn);
				if (res != null) {
					l.setFileName(res.getFileName());
				}
			}
		});
		return l;
	}

	public Fossil createFossil() {
		// Maps bean properties of this class to columns of the Section table, with sectionIDBD as
		// the key.
		Fossil c = new Fossil();
		c.addColumnProperty(new ColumnProperty(getClass(), "addService", "Section", "addService"));
		c.addColumnProperty(new ColumnProperty(getClass(), "removeService", "Section",  "removeService"));
		c.addColumnProperty(new ColumnProperty(getClass(), "agreementRequired", "Section", "agreementRequired"));
		c.addColumnProperty(new ColumnProperty(getClass(), "agreementID", "Section", "agreementID"));
		
		c.addColumnProperty(new ColumnProperty(getClass(), "priority", "Section", "priority"));
		c.addColumnProperty(new ColumnProperty(getClass(), "aproveMessages", "Section", "aproveMessages"));	
		c.addColumnProperty(new ColumnProperty(getClass(), "askToJoin", "Section", "askToJoin"));
		c.addColumnProperty(new ColumnProperty(getClass(), "maxArticlesInPools", "Section", "maxArticlesInPools"));
		
		// Several property names differ from their columns, for example sectionTypeBD to codeID,
		// publicationIDBD to referenceID, creationDate to dateCreated and sectionUrl to url. SQL
		// written by hand elsewhere in this class uses the column names.
		c.addColumnProperty(new ColumnProperty(getClass(), "sectionIDBD", "Section", "sectionID"));
		c.addColumnProperty(new ColumnProperty(getClass(), "sectionTypeBD", "Section", "codeID"));
		c.addColumnProperty(new ColumnProperty(getClass(), "sectionCategoryBD", "Section", "Sec_codeID"));
		c.addColumnProperty(new ColumnProperty(getClass(), "publicationIDBD", "Section", "referenceID"));
		c.addColumnProperty(new ColumnProperty(getClass(), "edition", "Section", "edition"));
		c.addColumnProperty(new ColumnProperty(getClass(), "sectionName", "Section", "sectionName"));
		c.addColumnProperty(new ColumnProperty(getClass(), "creationDate", "Section", "dateCreated"));
		c.addColumnProperty(new ColumnProperty(getClass(), "stateBD", "Section", "currentState"));
		c.addColumnProperty(new ColumnProperty(getClass(), "keyword", "Section", "sectionKeyword"));
		c.addColumnProperty(new ColumnProperty(getClass(), "publishDate", "Section", "publishDate"));
		c.addColumnProperty(new ColumnProperty(getClass(), "directoryName", "Section", "directoryName"));
		c.addColumnProperty(new ColumnProperty(getClass(), "htmlCache", "Section", "htmlCache"));
		c.addColumnProperty(new ColumnProperty(getClass(), "sectionUrl", "Section", "url"));
		c.addColumnProperty(new ColumnProperty(getClass(), "source", "Section", "source"));
		c.addColumnProperty(new ColumnProperty(getClass(), "sourceID", "Section", "sourceID"));
		c.addColumnProperty(new ColumnProperty(getClass(), "uniqueName", "Section", "uniqueName"));
		c.addColumnProperty(new ColumnProperty(getClass(), "inheritAccess", "Section", "inheritAccess"));
		c.addColumnProperty(new ColumnProperty(getClass(), "firstPublished", "Section", "firstPublished"));
                c.addColumnProperty(new ColumnProperty(getClass(), "lastModified", "Section", "lastChanged"));
		c.addColumnProperty(new ColumnProperty(getClass(), "isVirtualSource", "Section", "isVirtualSource"));
		c.addColumnProperty(new ColumnProperty(getClass(), "virtualSourceBD", "Section", "virtualSource"));
                                
        // The uuid column is mapped only when the constructor flag is true.
        if ( mDoWeHaveTheUuidColumn ) {                                
            c.addColumnProperty(new ColumnProperty(getClass(), "UUID", "Section", "uuid"));
        }
		c.addKey("sectionIDBD");
		// Registers eceSection as the table alias for Section in this mapping.
		c.setTableAlias("Section", "eceSection");
		return c;
	}
}

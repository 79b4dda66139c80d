/*
 * Maintains a SearchIndex table that records, per object id and type, the update time, the deleted
 * and tail flags, the protection domain and a misc text. Writes either run directly inside a
 * caller's transaction or go through an in-memory queue. A single-threaded scheduled executor
 * drains that queue on a fixed delay, deleting and reinserting each bean. Bulk jobs such as full
 * reindex, section reindex, cleanup and purge run as tasks on the same executor, and each task
 * takes a cluster-wide resource lock before touching the table. Read methods run paged queries
 * keyed on documentID and return beans in descending documentID order. startRegistry must run
 * before any task is queued, because it creates both the executor and the History its hooks write
 * to.
 */
package com.drasatia.search.index;

import com.drasatia.common.util.ExecutorUtil;
import com.drasatia.common.util.thread.SafeRunnable;
import com.drasatia.nursery.Inject;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import neo.dbaccess.DBUtil;
import neo.dbaccess.PreparedStatementTransactionOperation;
import neo.dbaccess.QueryTransactionOperation;
import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.util.NameThreadFactory;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.api.AlreadyLockedException;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.ProtectionDomain;
import neo.xredsys.api.ResourceLockManager;
import neo.xredsys.api.Section;
import neo.xredsys.api.services.AbstractServiceRegistry;
import neo.xredsys.content.ContentManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Registered services are IndexBeanProviders; getServices() supplies them to the full reindex, tag
 * reindex and missing-entry passes.
 */
public class DatabaseIndexer extends AbstractServiceRegistry<IndexBeanProvider> implements Indexer {
    protected final Logger mLogger = Logger.getLogger(getClass());

    /**
     * codeID of the Articletype row whose codeText is 'section', set by HasSectionArticleAction on
     * the executor thread. It stays 0 until that task has run, and ReIndexSectionAction only
     * excludes section articles when it is positive.
     */
    private int mSectionArticleType;

    /**
     * Number of beans written per commit in batch inserts and cleanups, and the page size
     * requested from providers during a provider sync.
     */
    private final int BATCH_SIZE = 50;

    /**
     * Built in startRegistry with one core thread, so queued tasks and the periodic drain run one
     * at a time and never touch the table concurrently from this instance.
     */
    private ScheduledExecutorService mExecutor;

    /**
     * Holds the most recent task runs for getHistory; filled by the executor's beforeExecute and
     * afterExecute hooks.
     */
    private History mHistory;

    private int mSecondsToKeepBackgroundSync = 57;

    private int mSecondsToWaitBetweenSyncs = 5;

    /**
     * Read by PurgeDeletedObjectsAction as the age cutoff in days; with the default 0 the cutoff
     * is the current moment.
     */
    private int mNumberOfDaysToKeepDeletedItemsInIndex;

    /**
     * Filled by insertSearchContent(List) and emptied by DrainQueueTask; it is unbounded, so
     * addAll never blocks a caller.
     */
    private BlockingQueue<IndexBean> mQueueOfItemsToBeInserted = new LinkedBlockingQueue<IndexBean>();

    /**
     * Used twice: as the fixed delay between DrainQueueTask runs and as the poll timeout inside
     * each run. scheduleWithFixedDelay rejects a delay of zero or less, so startRegistry fails
     * unless this is set to a positive value first.
     */
    private int mMilliSecondsToWaitBetweenDrainingQueue;

    /**
     * Upper bound in milliseconds for the random pause between lock attempts in lock(); with 0 the
     * attempts follow each other without sleeping.
     */
    private int mMaxDelayBetweenLockAttempts;

    private ResourceLockManager mResourceLockManager;

    /**
     * The single resource every task locks; this initializer is why the constructor declares
     * URISyntaxException.
     */
    private URI mLockURI = new URI("/com/drasatia/searchIndex");

    private ACLManager mACLManager;

    private ThreadFactory threadFactory = new NameThreadFactory(getClass(), "DatabaseIndexer");

    private ContentManager mContentManager;

    /**
     * When true, the protection-domain and publication queries add an objectType != ? filter bound
     * to the list-pool type, so list-pool rows are left out.
     */
    @Inject
    private boolean mExcludeListPools;

    /**
     * Declares URISyntaxException only because of the mLockURI field initializer.
     */
    public DatabaseIndexer() throws URISyntaxException {
    }

    public ContentManager getContentManager() {
        return this.mContentManager;
    }

    public void setContentManager(ContentManager pContentManager) {
        this.mContentManager = pContentManager;
    }

    public int getMilliSecondsToWaitBetweenDrainingQueue() {
        return mMilliSecondsToWaitBetweenDrainingQueue;
    }

    public void setMilliSecondsToWaitBetweenDrainingQueue(int mMilliSecondsToWaitBetweenDrainingQueue) {
        this.mMilliSecondsToWaitBetweenDrainingQueue = mMilliSecondsToWaitBetweenDrainingQueue;
    }

    public int getMaxDelayBetweenLockAttempts() {
        return mMaxDelayBetweenLockAttempts;
    }

    public void setMaxDelayBetweenLockAttempts(int mMaxDelayBetweenLockAttempts) {
        this.mMaxDelayBetweenLockAttempts = mMaxDelayBetweenLockAttempts;
    }

    public String getHistory() {
        // Locks the same monitor as History's synchronized startTask and endTask, so the list is
        // not read while the worker is changing it; mHistory exists only after startRegistry.
        synchronized (mHistory) {
            return mHistory.mTasks.toString();
        }
    }


    public int getSecondsToWaitBetweenSyncs() {
        return mSecondsToWaitBetweenSyncs;
    }

    public void setSecondsToWaitBetweenSyncs(int pSecondsToWaitBetweenSyncs) {
        mSecondsToWaitBetweenSyncs = pSecondsToWaitBetweenSyncs;
    }

    public int getSecondsToKeepBackgroundSync() {
        return mSecondsToKeepBackgroundSync;
    }

    public void setSecondsToKeepBackgroundSync(int pSecondsToKeepBackgroundSync) {
        mSecondsToKeepBackgroundSync = pSecondsToKeepBackgroundSync;
    }

    public int getNumberOfDaysToKeepDeletedItemsInIndex() {
        return mNumberOfDaysToKeepDeletedItemsInIndex;
    }

    public void setNumberOfDaysToKeepDeletedItemsInIndex(int mNumberOfDaysToKeepDeletedItemsInIndex) {
        this.mNumberOfDaysToKeepDeletedItemsInIndex = mNumberOfDaysToKeepDeletedItemsInIndex;
    }

    public ResourceLockManager getResourceLockManager() {
        return mResourceLockManager;
    }

    public void setResourceLockManager(ResourceLockManager pResourceLockManager) {
        mResourceLockManager = pResourceLockManager;
    }

    /**
     * Alias of getMaxDelayBetweenLockAttempts; both pairs of accessors read and write the same
     * field.
     */
    public int getMaxDelay() {
        return mMaxDelayBetweenLockAttempts;
    }

    public void setMaxDelay(int mMaxDelay) {
        this.mMaxDelayBetweenLockAttempts = mMaxDelay;
    }

    public ACLManager getACLManager() {
        return mACLManager;
    }

    public void setACLManager(ACLManager pACLManager) {
        mACLManager = pACLManager;
    }

    @Override
    protected void startRegistry() {
        // Checked before anything is created, so a missing ACLManager stops startup before the
        // executor thread exists.
        Validate.notNull(mACLManager, "ACLManager was null, cannot continue");
        mHistory = new History();
        // The hooks run on the worker thread around every task, including each periodic drain run,
        // so History sees every execution.
        mExecutor = new ScheduledThreadPoolExecutor(1, threadFactory) {
            protected void beforeExecute(Thread t, Runnable r) {
                mHistory.startTask(r);
                super.beforeExecute(t, r);
            }

            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                mHistory.endTask(r);
            }
        };

        // Queued right away so the section article type is known as early as possible; until it
        // has run, mSectionArticleType is still 0.
        executeTask(new SingleTask("Fetching section articletype", new HasSectionArticleAction()));
        // The same DrainQueueTask instance is reused for every run; a run starts only after the
        // previous one has finished plus this delay.
        mExecutor.scheduleWithFixedDelay(new DrainQueueTask(),
                this.mMilliSecondsToWaitBetweenDrainingQueue,
                this.mMilliSecondsToWaitBetweenDrainingQueue, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void stopRegistry() {
        // Shuts down the executor through ExecutorUtil; beans still waiting in
        // mQueueOfItemsToBeInserted are not written by this method.
        ExecutorUtil.shutdown(mExecutor, 10, mLogger, this.getClass());
    }

    void addMeAgain(TransactionOperation pOperation) {
        // Wraps the given operation in a locked SingleTask, so it runs later on the worker thread
        // in its own transaction.
        executeTask(new SingleTask("Indexing missing entries", pOperation));
    }

    /**
     * Reads only the first matching row; if no row matches, mSectionArticleType keeps its previous
     * value.
     */
    class HasSectionArticleAction implements TransactionOperation {
        public void execute(Transaction t) throws SQLException {
            Statement stmt = null;
            try {
                stmt = t.getConnection().createStatement();
                ResultSet rs = stmt.executeQuery("Select codeID From Articletype Where codeText='section'");
                if (rs.next()) {
                    mSectionArticleType =  rs.getInt(1);
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Deletes all data from the index and indexes all IndexBeanProvider's data.
     */
    public void reIndex() throws PersistentStoreException {
        // Both steps run under one lock, each in its own transaction. The provider sync only
        // queues beans, so right after this task the table is empty until DrainQueueTask has
        // inserted the queued rows.
        executeTask(new MultiTask(
                "Reindex",
                new TransactionOperation[] { new DeleteAllAction(), new IndexBeansFromProvidersSyncAction() }));
    }

    public void sync() throws PersistentStoreException {
    };

    public void purgeDeletedItems() throws PersistentStoreException {
        // Runs as a locked single task on the worker thread, so the purge happens asynchronously
        // after this call returns.
        executeTask(new SingleTask("PurgeDeletedItems", new PurgeDeletedObjectsAction()));
    };

    /**
     * Base for the paged read queries: subclasses add the where clause and bind its parameters,
     * and process turns each row into an IndexBean keyed by documentID.
     */
    private abstract class GetIndexBeansAction extends QueryTransactionOperation {

        protected final int mStartId;
        protected final IndexBoundary mBoundary;
        protected final int mRows;
        private Map<Integer, IndexBean> mResultBeans;

        protected GetIndexBeansAction(int pStartId, IndexBoundary pBoundary, int pRows) {
            this.mStartId = pStartId;
            this.mBoundary = pBoundary;
            this.mRows = pRows;
        }

        @Override
        protected String createSQL() {
            char idSign;
            String order;

            // AFTER pages forward, taking ids above the start ascending; any other boundary pages
            // backward, taking ids below the start descending. In both cases the rows taken are
            // the ones nearest to the start id.
            switch (mBoundary) {
            case AFTER:
                idSign = '>';
                order = "ASC";
                break;
            default:
                idSign = '<';
                order = "DESC";
                break;
            }

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder
                    .append(
                            "SELECT SearchIndex.documentID, SearchIndex.objectID, SearchIndex.objectType, SearchIndex.protectionDomainID, SearchIndex.isDeleted, SearchIndex.isTail, SearchIndex.entryUpdated, SearchIndex.misc ")
                    .append("from SearchIndex");

            // appendWhereSQL must open a where clause and end with a space, because the optional
            // documentID condition is appended with a leading "and".
            appendWhereSQL(sqlBuilder);

            // A start id of zero or less drops the documentID bound, so the query begins at the
            // highest id (or the lowest id for AFTER). For example, start 100 with AFTER and 20
            // rows selects documentID > 100 ascending, which gives 101 to 120.
            if (mStartId > 0) {
                sqlBuilder.append("and documentID ").append(idSign).append(" ? ");
            }

            sqlBuilder.append("ORDER BY documentID ").append(order);

            // DBUtil.addMaxRows caps the result at mRows rows.
            return DBUtil.addMaxRows(sqlBuilder.toString(), mRows);
        }

        protected abstract void appendWhereSQL(StringBuilder pSqlBuilder);

        @Override
        protected final void process(ResultSet pResultSet) throws SQLException {
            try {
                // A LinkedHashMap keeps the row order of the result set, and the reversal below
                // relies on that order.
                mResultBeans = new LinkedHashMap<Integer, IndexBean>();

                while (pResultSet.next()) {
                    int documentId = pResultSet.getInt(1);

                    int objectId = pResultSet.getInt(2);
                    String objectType = pResultSet.getString(3);
                    int protectionDomain = pResultSet.getInt(4);
                    boolean isDeleted = pResultSet.getBoolean(5);
                    boolean isTail = pResultSet.getBoolean(6);
                    Timestamp entryUpdated = pResultSet.getTimestamp(7);

                    String comment = pResultSet.getString(8);

                    // getInt returns 0 for a SQL NULL, so both a NULL column and id 0 give a bean
                    // with no protection domain.
                    ProtectionDomain domain = protectionDomain == 0 ? null : mACLManager
                            .getProtectionDomain(protectionDomain);

                    IndexBean bean = new IndexBean(objectId, objectType, entryUpdated, isTail,
                            isDeleted, domain, comment);

                    mResultBeans.put(documentId, bean);
                }

                // After the reversal both boundaries hand back descending documentIDs; for
                // example, AFTER from 100 reads 101, 102, 103 and returns 103, 102, 101.
                if (mBoundary == IndexBoundary.AFTER) {
                    // the query returned ascending order; reverse it into descending order
                    List<Map.Entry<Integer, IndexBean>> entries = new ArrayList<Map.Entry<Integer, IndexBean>>(
                            mResultBeans.entrySet());
                    Collections.reverse(entries);
                    mResultBeans.clear();
                    for (Map.Entry<Integer, IndexBean> entry : entries) {
                        mResultBeans.put(entry.getKey(), entry.getValue());
                    }
                }
            } finally {
                // The result set is closed even when building a bean or resolving a domain throws.
                pResultSet.close();
            }
        }

        /**
         * Null until process has run, and an empty map when the query matched nothing.
         */
        public final Map<Integer, IndexBean> getResultBeans() {
            return mResultBeans;
        }
    }

    /**
     * Selects rows either for an explicit list of protection domains or for every domain of one
     * publication; an empty domain list switches to the publication mode.
     */
    private class GetIndexBeansForProtectionDomainsAction extends GetIndexBeansAction {

        private List<ProtectionDomain> mProtectionDomains;
        private int mPublicationId;

        public GetIndexBeansForProtectionDomainsAction(List<ProtectionDomain> pProtectionDomains,
                int pStartId, IndexBoundary pBoundary, int pRows) {
            // Publication id -1 marks domain mode for the validation and SQL below.
            this(pProtectionDomains, -1, pStartId, pBoundary, pRows);
        }

        public GetIndexBeansForProtectionDomainsAction(int pPublicationId, int pStartId,
                IndexBoundary pBoundary, int pRows) {
            // The empty list makes appendWhereSQL and populate take the publication branch.
            this(Collections.<ProtectionDomain> emptyList(), pPublicationId, pStartId, pBoundary,
                    pRows);
        }

        public GetIndexBeansForProtectionDomainsAction(List<ProtectionDomain> pProtectionDomains,
                int pPublicationId, int pStartId, IndexBoundary pBoundary, int pRows) {
            super(pStartId, pBoundary, pRows);

            // Rejects only a call that gives both a non-empty domain list and a non-negative
            // publication id.
            Validate.isTrue(pProtectionDomains == null || pProtectionDomains.isEmpty() || pPublicationId < 0,
                    "Either Protection domains or publicationId must be defined!");
            Validate.notNull(pBoundary, "Boundary must be specified!");
            Validate.isTrue(pRows > 0, "Rows must be positive!");

            // Lists.transform returns a lazy view, so getPersistentProtectionDomain is called
            // again each time the list is iterated, as populate does, rather than once here.
            mProtectionDomains = Lists.transform(pProtectionDomains, new ToPersistentDomain());
            mPublicationId = pPublicationId;
        }

        @Override
        protected void appendWhereSQL(StringBuilder pSQLBuilder) {
            // Parameter order set here must match populate: the list-pool type first when
            // excluded, then the domain ids or the publication id, then the optional start id.
            if (mProtectionDomains.size() > 0) {
                pSQLBuilder.append(" where ");
                if (mExcludeListPools) {
                    pSQLBuilder.append("objectType != ? and ");
                }
                pSQLBuilder.append("protectionDomainID in (");
                // Emits n-1 "?, " followed by "?)", for example three domains give
                // "protectionDomainID in (?, ?, ?) ".
                int size = mProtectionDomains.size() - 1;
                for (int i = 0; i < size; i++) {
                    pSQLBuilder.append("?, ");
                }
                pSQLBuilder.append("?) ");
            } else {
                // Publication mode joins ProtectionDomain so rows can be filtered by that table's
                // publicationID; the leading comma extends the from clause built in createSQL.
                pSQLBuilder.append(", ProtectionDomain where ");
                if (mExcludeListPools) {
                    pSQLBuilder.append("SearchIndex.objectType != ? and ");
                }
                pSQLBuilder.append("SearchIndex.protectionDomainID = ProtectionDomain.protectionDomainID");
                pSQLBuilder.append(" and ProtectionDomain.publicationID = ? ");
            }
        }

        @Override
        protected void populate(PreparedStatement pStatement) throws SQLException {
            // Indexes advance in exactly the order appendWhereSQL placed the markers.
            int placeholder = 1;

            if (mExcludeListPools) {
                pStatement.setString(placeholder++, IndexBean.IndexBeanType.LIST_POOL.getValue());
            }

            if (mProtectionDomains.size() > 0) {
                for (ProtectionDomain mProtectionDomain : mProtectionDomains) {
                    pStatement.setInt(placeholder++, mProtectionDomain.getId());

                }
            } else {
                pStatement.setInt(placeholder++, mPublicationId);
            }

            // The start id is the last marker, matching the documentID condition appended after
            // the where clause.
            if (mStartId > 0) {
                pStatement.setInt(placeholder, mStartId);
            }
        }

        /**
         * Swaps each domain for its persistent counterpart from the ACLManager, so the ids bound
         * in populate come from the persistent domains.
         */
        private class ToPersistentDomain implements Function<ProtectionDomain, ProtectionDomain> {
            public ProtectionDomain apply(ProtectionDomain from) {
                return mACLManager.getPersistentProtectionDomain(from);
            }
        }
    }

    /**
     * Returns the index rows for the pool object itself, stored under either the given pool type
     * or the list-pool type, together with the article rows whose articles belong to the pool
     * through PoolEntry.
     */
    private class GetIndexBeansForPoolAction extends GetIndexBeansAction {

        private final String mPoolType;
        private final int mPoolId;

        public GetIndexBeansForPoolAction(String pPoolType, int pPoolId, int pStartId,
                IndexBoundary pBoundary, int pRows) {
            super(pStartId, pBoundary, pRows);

            mPoolType = pPoolType;
            mPoolId = pPoolId;
        }

        /**
         * Replaces the base SQL builder entirely, because the two-part UNION cannot be expressed
         * as a single where clause.
         */
        @Override
        protected final String createSQL() {
            char idSign;
            String order;

            switch (mBoundary) {
            case AFTER:
                idSign = '>';
                order = "ASC";
                break;
            default:
                idSign = '<';
                order = "DESC";
                break;
            }

            String columns = "SearchIndex.documentID, SearchIndex.objectID, SearchIndex.objectType, SearchIndex.protectionDomainID, SearchIndex.isDeleted, SearchIndex.isTail, SearchIndex.entryUpdated, SearchIndex.misc";

            StringBuilder sqlBuilder = new StringBuilder();

            sqlBuilder.append("SELECT ").append(columns).append(
                    " from SearchIndex where SearchIndex.objectType in (?, ?) and SearchIndex.objectID = ?");

            if (mStartId > 0) {
                sqlBuilder.append(" and documentID ").append(idSign).append(" ?");
            }

            // UNION merges the two selects and drops duplicate rows; the trailing ORDER BY sorts
            // the combined result by documentID.
            sqlBuilder.append(" UNION ");

            sqlBuilder.append("SELECT ").append(columns).append(" from SearchIndex, PoolEntry ")
                    .append(
                            "where SearchIndex.objectType = 'article' and SearchIndex.objectId = PoolEntry.articleID and PoolEntry.poolID = ?");

            if (mStartId > 0) {
                sqlBuilder.append(" and documentID ").append(idSign).append(" ?");
            }

            sqlBuilder.append(" ORDER BY documentID ").append(order);

            return DBUtil.addMaxRows(sqlBuilder.toString(), mRows);
        }

        /**
         * Never called, since this class overrides createSQL.
         */
        @Override
        protected void appendWhereSQL(StringBuilder pSqlBuilder) {
            // do nothing
        }

        @Override
        protected void populate(PreparedStatement pStatement) throws SQLException {
            // Binds pool type, list-pool type and pool id for the first select, then the pool id
            // for the second. With a start id each select also gets it, which gives six parameters
            // instead of four.
            int placeholder = 1;

            pStatement.setString(placeholder++, mPoolType);
            pStatement.setString(placeholder++, IndexBean.IndexBeanType.LIST_POOL.getValue());
            pStatement.setInt(placeholder++, mPoolId);

            if (mStartId > 0) {
                pStatement.setInt(placeholder++, mStartId);
            }

            pStatement.setInt(placeholder++, mPoolId);

            if (mStartId > 0) {
                pStatement.setInt(placeholder, mStartId);
            }
        }
    }

    @Override
    public Map<Integer, IndexBean> getIndexBeansForProtectionDomain(int pStartRow, int pRows,
            IndexBoundary pBoundary, ProtectionDomain... pProtectionDomains) {
        // The varargs array is wrapped as a list, and the delegating constructor passes
        // publication id -1.
        return doQuery(new GetIndexBeansForProtectionDomainsAction(Arrays.asList(pProtectionDomains), pStartRow,
                pBoundary, pRows));
    }

    @Override
    public Map<Integer, IndexBean> getIndexBeansForPublication(int pStartRow, int pRows,
            IndexBoundary pBoundary, int pPublicationId) {
        return doQuery(new GetIndexBeansForProtectionDomainsAction(pPublicationId, pStartRow,
                pBoundary, pRows));
    }

    @Override
    public Map<Integer, IndexBean> getIndexBeansForPool(int pStartRow, int pRows,
            IndexBoundary pBoundary, String pPoolType, int pPoolId) {
        return doQuery(new GetIndexBeansForPoolAction(pPoolType, pPoolId, pStartRow, pBoundary,
                pRows));
    }

    /**
     * The action fills its map while the content manager runs it. A SQLException is logged and
     * rethrown as an unchecked IllegalStateException, so callers receive either a map or an
     * exception.
     */
    private Map<Integer, IndexBean> doQuery(GetIndexBeansAction pAction) {
        try {
            getContentManager().doQuery(pAction);
        } catch (SQLException e) {
            mLogger.error("Could not fetch index beans: " + e.getMessage(), e);
            throw new IllegalStateException("Could not fetch result!");
        }
        return pAction.getResultBeans();
    }

    public void doCleanup() {
        // The four cleanups run in order under one lock, each in its own transaction; if one
        // fails, the ones after it in the array do not run.
        executeTask(new MultiTask("Deleted objects cleanup",
                new TransactionOperation[] { new DeletedArticlesCleanupAction(),
                        new DeletedEntitiesCleanupAction(), new DeletedInboxCleanupAction(),
                        new DeletedListCleanupAction() }));
    }

    public void indexMissingEntries() {
        // A null timestamp makes each provider use getMissingBeans() without a time argument.
        indexMissingEntries(null);
    }


    public void indexMissingEntries(Timestamp pTimestamp) {
        // The operation runs later on the worker thread, and the beans it finds go through the
        // queue.
        executeTask(new MultiTask("Indexing missing entries",
                new TransactionOperation[] { new IndexMissingBeansFromProvidersAction(pTimestamp) }));
    }

    public void add(IndexBean pBean) {
        try {
            // Only queues the bean, so the row appears after the next DrainQueueTask run rather
            // than when this method returns.
            insertSearchContent(Collections.singletonList(pBean));
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }

    }

    public void update(IndexBean pBean) {
        try {
            // The old rows are deleted in a transaction that commits at once, while the new row is
            // only queued, so until the drain runs the object has no index row.
            updateSearchIndex(pBean);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Same path as update; a deleted entry results only when the bean's own isDeleted flag is set.
     */
    public void delete(IndexBean pBean) {
        // store an indexbean that indicates the published article is deleted
        update(pBean);
    }

    /**
     * Deletes and reinserts directly in the caller's transaction without the queue, so the change
     * commits or rolls back together with that transaction.
     */
    void markAsDeleted(Transaction pTransaction, List<IndexBean> pBeans) throws SQLException {
        new DeleteBeansAction(pBeans).execute(pTransaction);
        insertSearchContent(pTransaction, pBeans);
    }

    public void reIndex(Section pSection) throws PersistentStoreException {
        // Descends into all subsections regardless of their access settings.
        reIndex(pSection, false);
    }

    public void reIndex(Section pSection, boolean pOnlySameProtectionDomain)
            throws PersistentStoreException {
        // When pOnlySameProtectionDomain is true, only subsections that inherit access are
        // descended into.
        executeTask(new SingleTask("Reindex content for section " + pSection.getId(),
                new ReIndexSectionAction(pSection, pOnlySameProtectionDomain)));
    }

    public void reIndexTag() throws PersistentStoreException {
        // Like reIndex, the delete runs in its own transaction and the provider beans only reach
        // the table through the queue.
        executeTask(new MultiTask(
                "Reindex only Tag",
                new TransactionOperation[] { new DeleteAllTagAction(),
                        new TagIndexBeansFromProvidersSyncAction() }));
    }

    public String lock() {
        // Makes at most five attempts. Each asks for a lock held for 5000 ms, and after every
        // failed attempt it sleeps a random 0 to mMaxDelayBetweenLockAttempts-1 ms; with a bound
        // of 200 the sleeps total under one second. null means all five attempts failed.
        int count = 0;
        while (count < 5) {
            try {
                // Any exception other than AlreadyLockedException leaves this method at once.
                return getResourceLockManager().obtainLock(mLockURI, null,
                        TimeUnit.SECONDS.toMillis(5), "Search index resource lock");
            } catch (AlreadyLockedException e) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("The resource is probably locked by another server. Will try again in a few milliseconds");
                }
            }

            try {
                Thread.sleep((int) (Math.random() * mMaxDelayBetweenLockAttempts));
            } catch (InterruptedException ie) {
            }
            ++count;
        }
        return null;
    }

    /*
     * Utility methods
     */

    void invokeTransaction(TransactionOperation pOperation) {
        // Runs the operation in a fresh transaction from the content manager. A SQLException
        // becomes the unchecked PersistentStoreException, so callers such as MultiTask stop at the
        // first failure.
        try {
            getContentManager().doTransaction(pOperation);
        } catch (SQLException sqle) {
            throw new PersistentStoreException(sqle);
        }
    }

    /**
     * Inserts search index rows for the given beans within the given transaction.
     */
    void add(Transaction t, List<IndexBean> pBeans) throws SQLException {
        // Writes directly in the caller's transaction and skips the queue; BatchAction uses this
        // path so its per-batch commits cover the inserted rows.
        new InsertSearchContentAction(pBeans).execute(t);

    }

    /**
     * Empties the whole table in one statement; reIndex runs it before repopulating the table.
     */
    class DeleteAllAction implements ReentrantTransactionOperation {
        public void execute(Transaction pTransaction) throws SQLException {
            Statement stmt = null;
            try {
                stmt = pTransaction.getConnection().createStatement();
                stmt.execute("DELETE FROM SearchIndex");
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    class DeleteAllTagAction implements ReentrantTransactionOperation {
        public void execute(Transaction pTransaction) throws SQLException {
            Statement stmt = null;
            try {
                stmt = pTransaction.getConnection().createStatement();
                // The tag type's value is concatenated into the SQL as a literal, so only rows of
                // that type are removed.
                stmt.execute("DELETE FROM SearchIndex WHERE objectType='"
                        + IndexBean.IndexBeanType.TAG.getValue() + "'");
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Any bean, including null entries, goes into the queue; DrainQueueTask later writes it with
     * delete plus insert.
     */
    public void insertSearchContent(List<IndexBean> pBeans) throws SQLException {
        // throws the search content into the queue in order to be picked up and inserted by the thread
        // running 'DrainQueueTask'
        mQueueOfItemsToBeInserted.addAll(pBeans);
    }

    public void insertSearchContent(Transaction pTransaction, List<IndexBean> pBeans)
            throws SQLException {
        // Inserts immediately in the given transaction; rows already present for these objects are
        // not removed first.
        InsertSearchContentAction ixaa = new InsertSearchContentAction(pBeans);
        ixaa.execute(pTransaction);
    }

    /**
     * Live article beans use an INSERT ... SELECT that writes a row only when the article exists
     * in ArticleMetaContent in a state other than 'preview'; otherwise it inserts zero rows
     * without error. Other types and deleted beans use a plain VALUES insert.
     */
    class InsertSearchContentAction implements ReentrantTransactionOperation {
        List<IndexBean> mBeans = null;

        public InsertSearchContentAction(List<IndexBean> pBeans) {
            this.mBeans = pBeans;
        }

        public void execute(Transaction t) throws SQLException {
            String sql = "insert into SearchIndex "
                    + "(objectType, entryUpdated, isDeleted, isTail, protectionDomainID, misc, objectID) ";
            // Both statements bind the same seven parameters in the same order; in this one the
            // seventh filters articleID, in the other it fills objectID.
            String contentItemSql = sql
                    + "select ?, ?, ?, ?, ?, ?, articleID from ArticleMetaContent amc, ArticleState state "
                    + "where amc.Art_codeID = state.codeID and state.codeText != 'preview' and articleID = ?";
            String personOrTagOrDeletedSql = sql + "values (?,?,?,?,?,?,?)";
            PreparedStatement contentItemStmt = null;
            PreparedStatement personOrTagOrDeletedStmt = null;
            try {
                contentItemStmt = t.getConnection().prepareStatement(contentItemSql);
                personOrTagOrDeletedStmt = t.getConnection().prepareStatement(
                        personOrTagOrDeletedSql);

                // A null list inserts nothing, and null entries in the list are skipped.
                if (mBeans != null) {
                    for (IndexBean bean : mBeans) {
                        if (bean == null) {
                            continue;
                        }

                        PreparedStatement stmt = personOrTagOrDeletedStmt;
                        // A deleted article takes the VALUES path, so its deleted row is written
                        // even when the article itself no longer exists.
                        if (IndexBean.IndexBeanType.ARTICLE.getValue().equals(bean.getObjectType())
                                && !bean.isDeleted()) {
                            stmt = contentItemStmt;
                        }

                        // Runs one extra lookup query per bean to check that the domain row
                        // exists.
                        int protectionDomainId = getProtectionDomainId(t, bean);

                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug(String.format(
                                    "About to insert object with id %s and type %s",
                                    bean.getObjectId(), bean.getObjectType()));
                        }

                        stmt.setString(1, bean.getObjectType());
                        stmt.setTimestamp(2, bean.getEntryUpdated());
                        stmt.setBoolean(3, bean.isDeleted());
                        stmt.setBoolean(4, bean.isTail());

                        // Domain id 0 stands for no domain or an unknown domain and is stored as
                        // SQL NULL.
                        if (protectionDomainId == 0) {
                            stmt.setNull(5, Types.INTEGER);
                        } else {
                            stmt.setInt(5, protectionDomainId);
                        }

                        stmt.setString(6, bean.getComment());
                        // Bound as BigDecimal for the numeric objectID or articleID column.
                        stmt.setBigDecimal(7, BigDecimal.valueOf(bean.getObjectId()));

                        int updated = stmt.executeUpdate();

                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug(String.format("Inserted %s objects", updated));
                        }

                        // Clears parameters so the shared statement starts the next bean with no
                        // leftover values.
                        stmt.clearParameters();
                    }
                }
            } finally {
                if (contentItemStmt != null) {
                    contentItemStmt.close();
                }

                if (personOrTagOrDeletedStmt != null) {
                    personOrTagOrDeletedStmt.close();
                }
            }
        }

        /**
         * Returns the bean's domain id only when a ProtectionDomain row with that id exists, and
         * otherwise returns 0, which becomes NULL. The result set is closed together with the
         * statement in the finally block.
         */
        private int getProtectionDomainId(Transaction pTransaction, IndexBean pIndexBean)
                throws SQLException {
            ProtectionDomain protectionDomain = pIndexBean.getProtectionDomain();
            if (protectionDomain == null) {
                return 0;
            }

            int protectionDomainId = protectionDomain.getId();
            if (protectionDomainId == 0) {
                return 0;
            }

            String sql = "select * from ProtectionDomain where protectionDomainID = ?";

            PreparedStatement statement = null;

            try {
                statement = pTransaction.getConnection().prepareStatement(sql);
                statement.setInt(1, protectionDomainId);

                ResultSet resultSet = statement.executeQuery();

                if (resultSet.next()) {
                    return protectionDomainId;
                }

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(String.format("No protection domain found with id %s. "
                            + "Will set protectionDomainID to null.", protectionDomainId));
                }

                return 0;

            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }


    public void updateSearchIndex(Transaction pTransaction, IndexBean pIndexBean)
            throws SQLException {
        // Only the delete is part of pTransaction; the reinsert is queued and happens later,
        // outside that transaction.
        deleteBeans(pTransaction, Collections.singletonList(pIndexBean));
        insertSearchContent(Collections.singletonList(pIndexBean));
    }



    private void deleteBeans(Transaction pTransaction, List<IndexBean> pBeans) throws SQLException {
        DeleteBeansAction deleteAction = new DeleteBeansAction(pBeans);
        deleteAction.execute(pTransaction);
    }

    public void updateSearchIndex(IndexBean pIndexBean) throws SQLException {
        // Unlike the overload above, the delete commits in its own transaction right away.
        invokeTransaction(new DeleteBeansAction(Collections.singletonList(pIndexBean)));
        insertSearchContent(Collections.singletonList(pIndexBean));
    }


    /**
     * Removes every row matching a bean's objectID and objectType, whatever their flags. A failure
     * is logged and rethrown, so the beans after it in the list are not processed.
     */
    class DeleteBeansAction implements ReentrantTransactionOperation {
        private List<IndexBean> mBeans;

        public DeleteBeansAction(List<IndexBean> pBeans) {
            mBeans = pBeans;
        }

        public void execute(Transaction t) throws SQLException {
            PreparedStatement stmt = null;

            try {
                String sql = "delete from SearchIndex where objectID=? and objectType=?";
                stmt = t.getConnection().prepareStatement(sql);

                if (mBeans != null) {
                    for (IndexBean bean : mBeans) {
                        if (bean == null) {
                            continue;
                        }

                        int updated = 0;

                        try {
                            stmt.setBigDecimal(1, BigDecimal.valueOf(bean.getObjectId()));
                            stmt.setString(2, bean.getObjectType());
                            updated = stmt.executeUpdate();
                        } catch (SQLException e) {
                            mLogger.warn("Exception while updating SearchIndex table: " + e);
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug("stack trace", e);
                            }
                            throw e;
                        }

                        stmt.clearParameters();

                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("updated " + updated + " rows in Search table");
                        }
                    }
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Rebuilds index rows for the articles of a section tree. Because it is built with
     * delete-before-add, each batch first removes existing rows for those articles.
     */
    class ReIndexSectionAction extends BatchAction implements ReentrantTransactionOperation {

        private Section mSection;

        private boolean mOnlySameProtectionDomain;

        private String mSQL;

        private ProtectionDomain mCurrentProtectionDomain;

        public ReIndexSectionAction(Section pSection, boolean pOnlySameProtectionDomain) {
            super(true);
            mSection = pSection;
            mOnlySameProtectionDomain = pOnlySameProtectionDomain;

            // section articles themselves are excluded when their article type is known
            mSQL =
                    "SELECT amc.articleID "
                    + "FROM ArticleMetaContent amc, ArticleSection asa, ArticleState ast "
                    + "WHERE amc.articleID=asa.articleID "
                    + "AND amc.Art_codeID=ast.codeID "
                    + "AND ast.codeText!='preview' "
                    + "AND asa.sectionID=? "
                    + (mSectionArticleType > 0 ? " AND amc.codeID!=" + mSectionArticleType : "")
                    + " "
                    + "AND asa.priority=? "
                    + "ORDER BY amc.lastModified DESC";
        }

        public void execute(Transaction pTransaction) throws SQLException {
            recursiveReIndex(pTransaction, mSection);
        }

        /**
         * Sets the section's persistent domain before the batch so every bean of this section
         * carries it; a child's recursion overwrites it, after the parent's batch has finished.
         */
        void recursiveReIndex(Transaction pTransaction, Section pSection) throws SQLException {
            if (mLogger.isInfoEnabled()) {
                mLogger.info("Reindexes articles in section " + pSection.getId());
            }

            mCurrentProtectionDomain = mACLManager.getPersistentProtectionDomain(pSection
                    .getProtectionDomain());
            doBatchInsert(pTransaction, pSection);

            if (mLogger.isInfoEnabled()) {
                mLogger.info("Finished reindexing articles in section " + pSection.getId());
            }

            for (Section child : pSection.getSubSections()) {
                // All children are visited when the flag is false, and only children that inherit
                // access when it is true; a skipped child's whole subtree is skipped too.
                if (!mOnlySameProtectionDomain
                        || (mOnlySameProtectionDomain && child.getInheritAccess())) {
                    recursiveReIndex(pTransaction, child);
                }
            }
        }

        @Override
        IndexBean createIndexBean(ResultSet rs) throws SQLException {
            // Argument order matches the constructor use in process: id, type, entryUpdated,
            // isTail=true, isDeleted=false, domain. The row is stamped with the current time.
            return new IndexBean(rs.getInt(1), "article", new Timestamp(System.currentTimeMillis()),
                    true, false, mCurrentProtectionDomain);
        }

        private void doBatchInsert(Transaction pTransaction, Section pSection) throws SQLException {
            ResultSet rs = null;
            PreparedStatement stmt = null;

            try {
                stmt = pTransaction.getConnection().prepareStatement(mSQL);

                stmt.setInt(1, pSection.getId());
                // Only ArticleSection rows with priority 1 are reindexed.
                stmt.setInt(2, 1);

                rs = stmt.executeQuery();
                batchAdd(pTransaction, rs);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Streams a result set into index rows in batches through createIndexBean. The constructors
     * choose either delete-before-add or a Head that advances with each batch; none of them sets
     * both.
     */
    abstract class BatchAction implements TransactionOperation {

        protected Head mHead;

        private boolean mDeleteBeforeAdd = false;

        public BatchAction() {

        }

        public BatchAction(boolean pDeleteBeforeAdd) {
            mDeleteBeforeAdd = pDeleteBeforeAdd;
        }

        public BatchAction(Head pHead) {
            mHead = pHead;
        }

        abstract IndexBean createIndexBean(ResultSet pResultSet) throws SQLException;

        /**
         * Commits the connection after every full batch, so earlier batches stay written if a
         * later one fails. For 120 rows it commits at rows 51 and 101, logs "Committed 50" and
         * "Committed 100", and leaves the last 20 to the surrounding transaction.
         */
        protected void batchAdd(Transaction pTransaction, ResultSet rs) throws SQLException {
            List<IndexBean> beans = new ArrayList<IndexBean>(BATCH_SIZE);
            int inserted = 0;
            while (rs.next()) {
                if (beans.size() >= BATCH_SIZE) {
                    addBeans(pTransaction, beans);
                    beans.clear();
                    pTransaction.getConnection().commit();

                    if (mLogger.isInfoEnabled()) {
                        mLogger.info("Committed " + BATCH_SIZE * ++inserted);
                    }
                }

                // A row whose bean cannot be built is logged and skipped, and the batch continues.
                try {
                    beans.add(createIndexBean(rs));
                } catch (Exception e) {
                    mLogger.error("Exception while syncing SearchContent: ", e);
                }
            }

            addBeans(pTransaction, beans);

            rs.close();
        }

        /**
         * An empty batch neither writes anything nor moves the head.
         */
        private void addBeans(Transaction pTransaction, List<IndexBean> pBeans) throws SQLException {
            if (pBeans.size() > 0) {
                if (mDeleteBeforeAdd) {
                    deleteBeans(pTransaction, pBeans);
                }

                add(pTransaction, pBeans);
                // The head advances to the last bean's entryUpdated, so a later sync starts from
                // there.
                updateHead(pBeans.get(pBeans.size() - 1).getEntryUpdated());
            }
        }

        void updateHead(Timestamp pHead) {
            if (mHead != null) {
                mHead.setHead(pHead);
            }
        }
    }

    /**
     * Finds content changed since the Head timestamp and indexes it in batches; subclasses name
     * the object types and build the change query.
     */
    abstract class SyncAction extends BatchAction {
        public SyncAction(Head pHead) {
            super(pHead);
        }

        abstract List<String> getObjectTypes();

        /**
         * @param pTransaction
         * @param pHeadTime
         * @return A <code>PreparedStatement</code> that finds search
         *         objectId for create, edit and delete
         * @throws SQLException
         */
        abstract PreparedStatement findContent(Transaction pTransaction, Timestamp pHeadTime)
                throws SQLException;


        /**
         * For types article and person the SQL is "... objectType in('article','person')", with
         * the trailing comma removed. max() returns one row, which is NULL when nothing matches,
         * so the result is null for an empty index.
         */
        Timestamp findHead(Transaction pTransaction) throws SQLException {
            Statement stmt = null;
            try {
                stmt = pTransaction.getConnection().createStatement();
                StringBuilder sql = new StringBuilder(
                        "SELECT max(entryUpdated) FROM SearchIndex WHERE objectType in(");

                for (String type : getObjectTypes()) {
                    sql.append("'").append(type).append("',");
                }
                sql.delete(sql.length() - 1, sql.length());
                sql.append(")");

                ResultSet rs = stmt.executeQuery(sql.toString());

                if (rs.next()) {
                    return rs.getTimestamp(1);
                } else {
                    return null;
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }

        public void execute(Transaction pTransaction) throws SQLException {
            // A missing head is recovered from the newest indexed row of this action's types.
            if (mHead.getHead() == null) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Trying to syncronize, but head was null. Attempting find real head.");
                }
                mHead.setHead(findHead(pTransaction));
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("New head is " + mHead.getHead());
                }
            }

            if (mLogger.isInfoEnabled()) {
                mLogger.info("Finds changed content using head '" + mHead.getHead() + "'");
            }

            ResultSet rs = null;
            PreparedStatement stmt = null;
            try {
                stmt = findContent(pTransaction, mHead.getHead());
                rs = stmt.executeQuery();
                batchAdd(pTransaction, rs);
            } finally {
                if (rs != null) {
                    rs.close();
                }

                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Pages each provider by entryUpdated in batches of BATCH_SIZE until a page comes back empty.
     * Beans are only queued, so the transaction itself writes nothing.
     */
    class IndexBeansFromProvidersSyncAction implements TransactionOperation {
        public void execute(Transaction pTransaction) throws SQLException {
            Head beanHead = new Head();
            List<IndexBean> beans;
            for (IndexBeanProvider ibp : getIndexBeanProviders()) {
                // The loop ends with the head at null, so each provider starts from a null head.
                do {
                    beans = getBeans(ibp, beanHead);
                    if (!beans.isEmpty()) {
                        index(beans);
                        // The next page is requested from the last bean's entryUpdated.
                        beanHead.setHead(beans.get(beans.size() - 1).getEntryUpdated());
                    } else {
                        beanHead.setHead(null);
                    }
                } while (beanHead.getHead() != null);
            }
        }

        protected List<IndexBean> getBeans(IndexBeanProvider pProvider, Head pHead) {
            return pProvider.getBeans(pHead.getHead(), true, BATCH_SIZE);
        }

        protected List<IndexBeanProvider> getIndexBeanProviders() {
            return getServices();
        }

        protected void index(List<IndexBean> pIndexBeans) throws SQLException {
            insertSearchContent(pIndexBeans);
        }

    }

    /**
     * Same paging, but only over providers whose bean type is TAG.
     */
    class TagIndexBeansFromProvidersSyncAction extends IndexBeansFromProvidersSyncAction {
        @Override
        protected List<IndexBeanProvider> getIndexBeanProviders() {
            List<IndexBeanProvider> indexBeanProviders = new ArrayList<IndexBeanProvider>();
            // Uses the outer registry's services directly, since this method replaces the parent's
            // getIndexBeanProviders.
            for (IndexBeanProvider beanProvider : DatabaseIndexer.this.getServices()) {
                if (beanProvider.getIndexBeanType() == IndexBean.IndexBeanType.TAG) {
                    indexBeanProviders.add(beanProvider);
                }
            }
            return indexBeanProviders;
        }
    }

    class IndexMissingBeansFromProvidersAction implements TransactionOperation {
        private Timestamp mTimestamp;

        public IndexMissingBeansFromProvidersAction(Timestamp pTimestamp) {
            mTimestamp = pTimestamp;
        }

        /**
         * Asks every provider for beans missing from the index and queues any it returns.
         */
        public void execute(Transaction pTransaction) throws SQLException {
            for (IndexBeanProvider indexBeanProvider : getServices()) {
                List<IndexBean> missingBeans =
                        mTimestamp == null
                                ? indexBeanProvider.getMissingBeans()
                                : indexBeanProvider.getMissingBeans(mTimestamp);

                if (mLogger.isInfoEnabled()) {
                    mLogger.info(indexBeanProvider + " found " + missingBeans.size()
                        + " missing beans");
                }

                if (missingBeans.size() > 0) {
                    insertSearchContent(missingBeans);
                }
            }
        }
    }

    /**
     * Purges an object from the SearchIndex table if the entry has been marked as deleted for longer
     * than X days. X is the configured number of days to keep deleted items in the index.
     */
    class PurgeDeletedObjectsAction implements TransactionOperation {
        public void execute(Transaction pTransaction) throws SQLException {
            PreparedStatement stmt = null;

            try {
                Calendar calendar = Calendar.getInstance();
                // Subtracts the configured days from now in the default calendar; with 30 days,
                // deleted rows whose entryUpdated is more than 30 days old are removed.
                calendar.add(Calendar.DATE, -mNumberOfDaysToKeepDeletedItemsInIndex);
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("Removing items deleted before "
                            + DateFormat.getDateInstance().format(calendar.getTime())
                            + " from SearchIndex");
                }

                stmt = pTransaction.getConnection().prepareStatement(
                        "DELETE FROM SearchIndex where isDeleted=? AND entryUpdated<?");

                // Only rows flagged deleted are purged; live rows are kept however old they are.
                stmt.setBoolean(1, true);
                stmt.setTimestamp(2, new Timestamp(calendar.getTime().getTime()));

                int numberOfDeletedItems = stmt.executeUpdate();
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("Removed " + numberOfDeletedItems + " from index");
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Marks as deleted the live index rows that the given select finds. The select must end inside
     * a where clause and return objectID, objectType and protectionDomainID in that order.
     */
    class DeletedItemsCleanupAction implements TransactionOperation {
        private String mSql;

        public DeletedItemsCleanupAction(String pSql) {
            mSql = pSql;
        }

        public void execute(Transaction pTransaction) throws SQLException {
            PreparedStatement stmt = null;
            ResultSet resultSet = null;

            try {
                // For the article case the SQL ends with "... NOT In( SELECT articleID from
                // ArticleMetaContent) AND isDeleted=?", bound to false so rows already marked
                // deleted are not reprocessed.
                stmt = pTransaction.getConnection().prepareStatement(mSql + " AND isDeleted=?");
                stmt.setBoolean(1, false);
                resultSet = stmt.executeQuery();
                List<IndexBean> beans = new ArrayList<IndexBean>(BATCH_SIZE);

                while (resultSet.next()) {
                    // Every 50 beans are replaced by deleted rows and committed, as in
                    // BatchAction.batchAdd.
                    if (beans.size() >= BATCH_SIZE) {
                        markAsDeleted(pTransaction, beans);
                        beans.clear();
                        pTransaction.getConnection().commit();
                    }
                    beans.add(createIndexBean(resultSet));
                }

                if (beans.size() > 0) {
                    markAsDeleted(pTransaction, beans);
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }

                if (stmt != null) {
                    stmt.close();
                }
            }
        }

        /**
         * Builds a bean flagged tail and deleted, stamped with the current time. That timestamp
         * starts the retention period PurgeDeletedObjectsAction measures, and the deleted flag
         * sends it through the VALUES insert.
         */
        IndexBean createIndexBean(ResultSet rs) throws SQLException {
            int domain = rs.getInt(3);
            ProtectionDomain protectionDomain =
                    domain == 0 ? null : mACLManager.getProtectionDomain(domain);

            return new IndexBean(rs.getInt(1), rs.getString(2), new Timestamp(System
                    .currentTimeMillis()), true, true, protectionDomain);
        }
    }

    /**
     * Article rows whose articleID no longer appears in ArticleMetaContent.
     */
    class DeletedArticlesCleanupAction extends DeletedItemsCleanupAction {
        public DeletedArticlesCleanupAction() {
            super(
                    "SELECT objectID, objectType, protectionDomainID from SearchIndex where objectType='article'"
                    + " AND objectID NOT In( SELECT articleID from ArticleMetaContent)");
        }
    }

    /**
     * 'list' rows whose pool id no longer appears in Pool.
     */
    class DeletedListCleanupAction extends DeletedItemsCleanupAction {
        public DeletedListCleanupAction() {
            super(
                    "SELECT objectID, objectType, protectionDomainID from SearchIndex where objectType='list' "
                    + "AND objectID NOT In( SELECT poolID from Pool)");
        }
    }

    /**
     * 'inbox' rows whose pool id no longer appears in Pool.
     */
    class DeletedInboxCleanupAction extends DeletedItemsCleanupAction {
        public DeletedInboxCleanupAction() {
            super(
                    "SELECT objectID, objectType, protectionDomainID from SearchIndex where objectType='inbox' "
                    + "AND objectID NOT In( SELECT poolID from Pool)");
        }
    }

    /**
     * 'person' rows whose objectID is not among the referenceIDs returned by the subquery.
     */
    class DeletedEntitiesCleanupAction extends DeletedItemsCleanupAction {
        public DeletedEntitiesCleanupAction() {
            super(
                    "SELECT objectID, objectType, protectionDomainID from SearchIndex WHERE objectType in ('person') "
                    + "and objectID NOT IN(SELECT ReferenceEntity.referenceID FROM ReferenceEntity, EntityType WHERE EntityType.codeText in ('Person'))");
        }
    }


    /**
     * Keeps the newest task at index 0. Trimming happens only when the list already holds more
     * than MAX_SIZE entries, so it grows to at most eleven.
     */
    class History {
        final int MAX_SIZE = 10;

        List<TaskInfo> mTasks = new ArrayList<TaskInfo>(MAX_SIZE);

        synchronized void startTask(Runnable pRunnable) {
            if (mTasks.size() > MAX_SIZE) {
                mTasks.remove(mTasks.size() - 1);
            }

            mTasks.add(0, new TaskInfo(pRunnable));
        }

        synchronized void endTask(Runnable pRunnable) {
            // Marks the entry at index 0 as finished; with one worker thread that is the task that
            // has just run.
            mTasks.get(0).taskFinished(pRunnable);
        }
    }


    /**
     * Records one run: the start time is taken when the entry is created, the end time when
     * taskFinished is called.
     */
    class TaskInfo {
        long mStartTime = System.currentTimeMillis();
        String mTaskName;

        long mEndTime;

        public TaskInfo(Runnable pRunnable) {
            // Uses the runnable's toString, which for Task is its description.
            mTaskName = pRunnable.toString();
        }

        void taskFinished(Runnable pTask) {
            mEndTime = System.currentTimeMillis();
        }

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(mTaskName);
            builder.append(" started at: ");
            builder.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(mStartTime)));
            builder.append(" and used ");
            builder.append(mEndTime - mStartTime);
            builder.append("ms");
            return builder.toString();
        }
    }

    /**
     * Common base for executor work; the description is what History shows.
     */
    abstract class Task extends SafeRunnable {

        protected String mDescription;

        Task(String pDescription) {
            mDescription = pDescription;
        }

        public String toString() {
            return mDescription;
        }
    }


    class SingleTask extends Task {
        TransactionOperation mOperation;

        SingleTask(String pDescription, TransactionOperation pOperation) {
            super(pDescription);
            mOperation = pOperation;
        }

        /**
         * Without the lock, a fresh copy is submitted behind the tasks already waiting, so they
         * run before the retry. The lock is released even when the operation fails.
         */
        protected void safeRun() {
            String lock = lock();
            if (lock == null) {
                mLogger.warn(String.format(
                        "Could not obtain search index lock. Will run task '%s' again later.",
                        mDescription));
                executeTask(new SingleTask(mDescription, mOperation));
                return;
            }

            try {
                invokeTransaction(mOperation);
            } finally {
                getResourceLockManager().release(lock);
            }
        }
    }

    class MultiTask extends Task {
        TransactionOperation[] mOperations;

        MultiTask(String pDescription, TransactionOperation[] pOperations) {
            super(pDescription);
            mOperations = pOperations;
        }

        /**
         * Operations run in array order, each in its own transaction. A failure stops the rest,
         * and after a failed lock attempt the retry runs every operation again from the first.
         */
        protected void safeRun() {
            String lock = lock();
            if (lock == null) {
                mLogger.warn(String.format(
                        "Could not obtain search index lock. Will run task '%s' again later.",
                        mDescription));
                executeTask(new MultiTask(mDescription, mOperations));
                return;
            }

            try {
                for (TransactionOperation op : mOperations) {
                    invokeTransaction(op);
                }


            } finally {
                getResourceLockManager().release(lock);
            }
        }
    }

    /**
     * mExecutor is created in startRegistry, so tasks can only be submitted after it has run.
     */
    void executeTask(Task pTask) {

        mExecutor.execute(pTask);
    }

    public IndexBean getIndexBean(int pObjectId, String pObjectType) {
        // Returns null when no row matches, and the first row read when several do.
        GetIndexBeanAction action = new GetIndexBeanAction(pObjectId, pObjectType);
        try {
            getContentManager().doQuery(action);
        } catch (SQLException e) {
            mLogger.error(e.getMessage(), e);
            throw new IllegalStateException("Could not fetch result!");
        }
        return action.mIndexBean;
    }

    private class GetIndexBeanAction implements TransactionOperation {

        private int mObjectId;

        private String mObjectType;

        private IndexBean mIndexBean;

        GetIndexBeanAction(int pObjectId, String pObjectType) {
            // Zero or negative ids and blank types are rejected before any query runs.
            if (pObjectId <= 0) {
                throw new IllegalArgumentException("Invalid object id provided");
            }
            if (StringUtils.isBlank(pObjectType)) {
                throw new IllegalArgumentException("Invalid objcet type provided");
            }
            mObjectId = pObjectId;
            mObjectType = pObjectType;
        }

        public void execute(Transaction t) throws SQLException {
            final String sql = "select objectID, objectType, entryUpdated, "
                    + "isDeleted, isTail, protectionDomainID, misc "
                    + "from SearchIndex where objectID = ? and objectType = ?";

            Connection conn = t.getConnection();
            PreparedStatement stmt = null;

            try {
                stmt = conn.prepareStatement(sql);
                stmt.setLong(1, mObjectId);
                stmt.setString(2, mObjectType);
                ResultSet res = stmt.executeQuery();

                if (res.next()) {
                    int objectId = res.getInt(1);
                    String objectType = res.getString(2);
                    Timestamp entryUpdated = res.getTimestamp(3);
                    boolean isDeleted = res.getBoolean(4);
                    boolean isTail = res.getBoolean(5);
                    int protectedDomain = res.getInt(6);
                    ProtectionDomain domain =
                            protectedDomain == 0 ? null : mACLManager
                                    .getProtectionDomain(protectedDomain);
                    String comment = res.getString(7);

                    mIndexBean =
                            new IndexBean(objectId, objectType, entryUpdated, isTail, isDeleted,
                                    domain, comment);
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * One instance is scheduled repeatedly. Each run waits up to the drain interval for a bean,
     * takes the lock, drains the rest of the queue, and rewrites each distinct bean. With a delay
     * of d ms an idle cycle takes about 2d: the delay plus the empty poll.
     */
    class DrainQueueTask extends Task {
        Set<IndexBean> mBeans = new HashSet<IndexBean>();

        DrainQueueTask () {
            super("Drains backend queue");
        }

        protected void safeRun () {
            IndexBean bean;
            try {
                bean = mQueueOfItemsToBeInserted.poll(mMilliSecondsToWaitBetweenDrainingQueue, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (bean == null) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(String.format("no beans found when waited for: %s milliseconds, nothing to drain", mMilliSecondsToWaitBetweenDrainingQueue));
                }
                return;
            }

            String lock = lock();
            // Without the lock, the polled bean goes back to the tail of the queue and the next
            // run tries again.
            if (lock == null) {
                mLogger.warn("Could not obtain search index lock. Will try again later");
                mQueueOfItemsToBeInserted.add(bean);
            } else {
                try {
                    // A mutable list, because drainTo appends the remaining queued beans to it.
                    List<IndexBean> queued = new ArrayList<IndexBean>(Collections.singletonList(bean));
                    mQueueOfItemsToBeInserted.drainTo(queued);
                    // The set merges beans that IndexBean equality treats as equal, keeping the
                    // first, except that a deleted bean replaces a live one queued before it.
                    // Iteration follows hash order, not queue order.
                    for (IndexBean next : queued) {
                        if (!mBeans.add(next) && next.isDeleted()) {
                            mBeans.remove(next);
                            mBeans.add(next);
                        }
                    }
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug(mBeans.size() + " bean(s) is waiting to be updated");
                    }
                    for (IndexBean beanToBeInserted : mBeans) {
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("Adding '" + beanToBeInserted.getObjectType() + "' with id '" + beanToBeInserted.getObjectId() + "'");
                        }
                        try {
                            // Delete and insert commit in separate transactions, so a failed
                            // insert leaves the object without a row until the requeued bean is
                            // written by a later run.
                            invokeTransaction(new DeleteBeansAction(Collections.singletonList(beanToBeInserted)));
                            invokeTransaction(new InsertSearchContentAction(Collections.singletonList(beanToBeInserted)));
                        } catch(Exception pCaught) {
                            mLogger.error("Adding '" + beanToBeInserted.getObjectType() + "' with id '" + beanToBeInserted.getObjectId() + "' failed", pCaught);
                            mQueueOfItemsToBeInserted.add(beanToBeInserted);
                        }
                    }
                } finally {
                    // mBeans is a field reused across runs, so it is cleared even when a run
                    // fails.
                    mBeans.clear();
                    getResourceLockManager().release(lock);
                }
            }
        }
    }

    /**
     * Runs directly in the caller's transaction and removes every row stored under that domain id.
     */
    public void delete(Transaction pTransaction, ProtectionDomain pProtectionDomain)
            throws SQLException {
        Validate.notNull(pTransaction, "Transaction may not be null");
        Validate.notNull(pProtectionDomain, "The protection domain may not be null");
        new DeleteProtectionDomainAction(pProtectionDomain).execute(pTransaction);
    }

    /**
     * Supplies the SQL, the single parameter and the update step for a
     * PreparedStatementTransactionOperation.
     */
    class DeleteProtectionDomainAction extends PreparedStatementTransactionOperation {

        private ProtectionDomain mProtectionDomain;

        DeleteProtectionDomainAction(ProtectionDomain pProtectionDomain) {
            mProtectionDomain = pProtectionDomain;
        }

        protected void execute(PreparedStatement pStatement) throws SQLException {
            int deleted = pStatement.executeUpdate();
            if (mLogger.isInfoEnabled()) {
                mLogger.info("deleted " + deleted + " rows from SearchIndex where protectionDomainID="
                        + mProtectionDomain.getId());
            }
        }

        protected void populate(PreparedStatement pStatement) throws SQLException {
            pStatement.setLong(1, mProtectionDomain.getId());
        }

        protected String createSQL() {
            return "DELETE FROM SearchIndex where protectionDomainID=?";
        }
    }

    /**
     * Runs directly in the caller's transaction, recursing into subsections that inherit access.
     */
    public void delete(Transaction pTransaction, Section pSection) throws SQLException {
        new DeleteBeansFromSectionAction(pSection).execute(pTransaction);
    }

    /**
     * Removes article rows linked to the section through ArticleSection at any priority, then
     * repeats for each child that inherits access. Children that do not inherit access are never
     * visited, and their subtrees are skipped too.
     */
    class DeleteBeansFromSectionAction implements ReentrantTransactionOperation {

        private Section mSection;

        private String mSQL;

        public DeleteBeansFromSectionAction(Section pSection) {
            mSection = pSection;
            mSQL =
                    "DELETE FROM SearchIndex where SearchIndex.objectType='article' AND SearchIndex.objectID in "
                            + "( SELECT articleID FROM ArticleSection WHERE ArticleSection.sectionID=?)";
        }

        public void execute(Transaction pTransaction) throws SQLException {
            recursiveDelete(pTransaction, mSection);
        }

        void recursiveDelete(Transaction pTransaction, Section pSection) throws SQLException {
            PreparedStatement stmt = null;
            try {
                // Each section gets its own statement, which is closed before recursing, so only
                // one statement is open at a time.
                stmt = pTransaction.getConnection().prepareStatement(mSQL);

                stmt.setInt(1, pSection.getId());

                int numberOfDeletedBeans = stmt.executeUpdate();
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("Removed " + numberOfDeletedBeans + " index beans from section "
                            + pSection.getId());
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

            for (Section child : pSection.getSubSections()) {
                if (child.getInheritAccess()) {
                    recursiveDelete(pTransaction, child);
                }
            }
        }
    }
}

package neo.xredsys.api;

import com.drasatia.search.index.DatabaseIndexer;
import com.drasatia.search.index.IndexBean;

import java.math.BigDecimal;
import java.security.AccessController;
import java.security.Permission;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import neo.dbaccess.CompositeTransactionOperation;
import neo.dbaccess.DBUtil;
import neo.dbaccess.DatabaseSchema;
import neo.dbaccess.PreparedStatementTransactionOperation;
import neo.dbaccess.QueryTransactionOperation;
import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.PoolEntry;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.persistent.GetHandlesAction;
import neo.xredsys.transaction.TransactionFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * This class has functionality to handle pool entries
 */
abstract class PoolEntryContentList implements EditableContentList {
    protected final Logger mLogger = Logger.getLogger(getClass());
    protected ContentManager mContentManager;
    protected PoolManager mPoolManager;
    protected DatabaseIndexer mIndexer;
    protected ACLManager mACLManager;

    /**
     * Column used to order the pool entries when finding the ones to remove while trimming the pool.
     */
    private String mOrderBy;

    /**
     * The pool I add content to
     */
    protected ListPool mPool;

    protected int mPoolId;
    protected int mSectionId;
    protected Version mVersion;
	private final int mMaxSize;
	private final int mPublicationId;

    /**
     * Constructor with which will initialize the needed objects
     *
     * @param pContentManager to fetch stuff like articles and pools
     * @param pPoolManager to add stuff to pools and remove objects from pools
     * @param pIndexer to insert search content for the pool
     * @param pACLManager for permission checking
     * @param pPool container for the content
     * @param pMaxSize the maximum number of items in the pool
     * @param pOrderBy the column used to order the items in the pool
     * @throws SQLException if the operation fails
     */
    public PoolEntryContentList(ContentManager pContentManager,
                                PoolManager pPoolManager,
                                DatabaseIndexer pIndexer,
                                ACLManager pACLManager,
                                ListPool pPool,
                                int pMaxSize, String pOrderBy)
        throws SQLException {
        mContentManager = pContentManager;
        mPoolManager = pPoolManager;
        mIndexer = pIndexer;
        mACLManager = pACLManager;
        mOrderBy = pOrderBy;

        mPool = pPool;
        mPoolId = pPool.getId();
		mPublicationId = pPool.getHashKey().getPublicationId();
        mSectionId = pPool.getSectionId();
        // Reads the version from the database during construction. An SQLException here aborts
        // construction.
        mVersion = findVersion();
		mMaxSize = pMaxSize;
    }

    void checkPermission() {
		AccessController.checkPermission(createPermission());
	}

	abstract Permission createPermission();

	/**
     * Prepend items to the beginning of a pool
     *
     * @param pItems to prepend
     * @return returns a list of handles
     */
    @Override
    public Collection<EditableContentList.Handle> prepend(Collection<IOHashKey> pItems) {
        // A null handle makes findRealPoolEntryId return -1.
        return append(pItems, null);
    }

    public int getMaxSize() {
		return mMaxSize;
	}

	@Override
    public Collection<EditableContentList.Handle> append(Collection<IOHashKey> pItems, EditableContentList.Handle pHandle) {
    	checkPermission();
        AbstractAddItemsAction action = createAddItemsAction(pHandle, pItems);
        invokeAndWrapSQLException(action);
        triggerPoolModifiedEvent();

        return action.getResultingHandles();
    }

    @Override
    public Version remove(Collection<EditableContentList.Handle> pHandles) {
    	checkPermission();
        RemoveHandlesAction action = new RemoveHandlesAction(pHandles);
        invokeAndWrapSQLException(action);
        // Remove events and the pool modified event are posted only after the transaction has
        // committed.
        mPoolManager.triggerEvents(action.articleRemovedFromPoolEvents);
        triggerPoolModifiedEvent();

        // Null when nothing was removed, since the action sets its version only after a deletion.
        return action.getVersion();
    }

    private void triggerPoolModifiedEvent() {
        // Called by append and remove only after their transaction has committed.
        IOAPI.getAPI().getEventManager().postEvent(new IOEvent(this, IOEvent.OBJECT_MODIFIED, new IOHashKey(IOAtom.OBJECTTYPE_POOL,
                mPoolId, mPublicationId)));
    }

	@Override
    public EditableContentList.Value getItems() {
        GetHandlesAction action = createGetHandlesAction();
        GetVersionAction getVersionAction = new GetVersionAction();
        try {
            // The version and the handles are read in one query call, so they describe the same
            // state.
            mContentManager.doQuery(new CompositeTransactionOperation(getVersionAction, action));
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
        return new EditableContentList.Value(action.getAllHandles(), getVersionAction.version);
    }

    @Override
    public void setItems(List<IOHashKey> pItems) {
        throw new UnsupportedOperationException("Not implemented");
    }

    protected String getDatabaseName() {
        // Null when the system property is unset.
        return System.getProperty("databaseProductName");
    }

    protected abstract GetHandlesAction createGetHandlesAction();

    protected abstract AbstractAddItemsAction createAddItemsAction(EditableContentList.Handle pHandle, Collection<IOHashKey> pItems);

    protected Version findVersion() throws SQLException {
        GetVersionAction va = new GetVersionAction();
        mContentManager.doTransaction(va);
        return va.version;
    }

    protected Version findVersion(Transaction pTransaction) throws SQLException {
        GetVersionAction va = new GetVersionAction();
        va.execute(pTransaction);
        return va.version;
    }

    @Override
    public Version getVersion() {
        return mVersion;
    }

    /**
     * Invokes the provide operation and wrap any exception with a PersistentStoreException.
     * @param pOperation the operation to invoke
     */
    void invokeAndWrapSQLException(TransactionOperation pOperation) {
        neo.xredsys.transaction.Transaction transaction = TransactionFactory.create();
        try {
            mContentManager.doTransaction(pOperation);
            transaction.commit();
        } catch (Exception e) {
            transaction.rollback();
            throw new PersistentStoreException(e);
        }
    }

    /**
     *
     * @param pHandle the handle after which we should insert stuff
     * @param pItems the items to insert
     * @param pTransaction with the connection
     * @param pPredicate to filter out some elements
     * @param pFactory for the pool entries
     * @param pPinned if the pool entries should be pinned
     * @return a list of handles to the newly added pool entries
     * @throws SQLException if some sql operation fails
     */
    List<Handle> addPoolEntries(Handle pHandle, Collection<IOHashKey> pItems, final Transaction pTransaction,
								Predicate pPredicate, PoolEntryFactory pFactory, boolean pPinned) throws SQLException {
        if (mLogger.isInfoEnabled()) {
            mLogger.info("Adds " + pItems.size() + " to pool " + mPoolId);
        }

        List<PoolEntry> entries = new ArrayList<PoolEntry>(pItems.size());
        List<Integer> articleIds = new ArrayList<Integer>(pItems.size());
        for (IOHashKey hashKey : pItems) {
            // Items rejected by the predicate are dropped and get no handle, so the returned list
            // can be shorter than pItems.
            if (pPredicate.evaluate(hashKey)) {
                int articleId = hashKey.getObjectId();
                // Each entry's priority comes from the factory at creation, in input order.
                PoolEntry entry = pFactory.createPoolEntry(articleId, mPoolId);
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Adding article " + entry.getArticleID() + " to pool " + mPoolId);
                }
                articleIds.add(articleId);
                entries.add(entry);
            }
        }
        neo.xredsys.Pool pool = mPoolManager.getPool(pTransaction, mPoolId, -1);

		long poolEntryId = findRealPoolEntryId(pHandle, pTransaction, pPinned, articleIds);

		mPoolManager.triggerEvents(pool.addPoolentries(pTransaction, poolEntryId, entries.toArray(new
				PoolEntry[entries.size()]),
				pPinned));

        if (mLogger.isInfoEnabled()) {
            mLogger.info(pItems.size() + " items added to pool " + mPoolId);
        }
        insertSearchContentForListPool();

        List<EditableContentList.Handle> handles = new ArrayList<EditableContentList.Handle>();
        // Handles are built from the same PoolEntry objects handed to addPoolentries, in the
        // filtered input order.
        for (PoolEntry entry : entries) {
            handles.add(new EditableContentList.Handle(entry.getArticleID(), entry.getPoolEntryID(),
					entry.isPinned(),
                    entry.getPriority()));
        }

		// Only a pinned add refreshes mVersion here, reading it inside the same transaction.
		if (pPinned) {
			GetVersionAction versionAction = new GetVersionAction();
			versionAction.execute(pTransaction);
			mVersion = versionAction.version;
		}
        return handles;
    }

	/**
	 * Works out which pool entry the new items go after. -1 is passed on when there is no handle,
	 * when the entry is gone, or when no suitable neighbour is found. If the anchor already has
	 * the requested pinned state, it is used as is. Otherwise a neighbour of the requested kind is
	 * picked from the current list read through getItems().
	 */
	private long findRealPoolEntryId(Handle pHandle, Transaction pTransaction, boolean pPinned, Collection<Integer> pItems) throws SQLException {
		if (pHandle == null) {
			return -1;
		}
		PoolEntry entry = mPoolManager.getPoolEntry(pHandle.getPoolEntryId(), pTransaction);
		if (entry == null) {
			return -1;
		}
		if (entry.isPinned() == pPinned) {
			return entry.getPoolEntryID();
		} else {
			List<Handle> handles = new ArrayList<Handle>(getItems().getHandles());
			ListIterator<Handle> iterator = findHandle(handles, entry.getPoolEntryID());
			if (iterator == null) {
				return -1;
			}
			if (pPinned) {
				int index = iterator.previousIndex();
				// The count is how many of the items being added already sit at or before the
				// anchor. That many unpinned handles are then stepped over going forward. Example:
				// the anchor is at index 4 and two of the new articles appear in indexes 0..4, so
				// the walk stops on the second unpinned handle after the anchor.
				int count = findToBeMovedPinnedCountBeforeIndex(handles, index, pItems);
				while (iterator.hasNext() && count > 0) {
					Handle handle = iterator.next();
					if (!handle.isPinned()) {
						count--;
					}
				}
				if (count == 0) {
					// previous() returns the handle last returned by next(). When the count was
					// already 0, that is the anchor itself.
					return iterator.previous().getPoolEntryId();
				} else {
					// There are not enough unpinned handles ahead, so rewind to just after the
					// anchor and search backwards for the nearest pinned handle.
					while (iterator.hasPrevious() && iterator.previousIndex() > index) {
						iterator.previous();
					}
					while (iterator.hasPrevious()) {
						Handle handle = iterator.previous();
						if (handle.isPinned()) {
							return handle.getPoolEntryId();
						}
					}
					return -1;
				}
			} else {
				// The anchor is pinned here, so the first previous() call returns it and it is
				// skipped. The nearest earlier unpinned handle becomes the anchor.
				while (iterator.hasPrevious()) {
					Handle handle = iterator.previous();
					if (!handle.isPinned()) {
						return handle.getPoolEntryId();
					}
				}
				return -1;
			}
		}
	}

	private ListIterator<Handle> findHandle(List<Handle> pHandles, long pPoolEntryId) {
		// On a match the iterator is returned positioned just after it. previous() then yields the
		// match and previousIndex() its index. Returns null when the id is absent.
		ListIterator<Handle> iterator = pHandles.listIterator();
		while (iterator.hasNext()) {
			Handle handle = iterator.next();
			if (handle.getPoolEntryId() == pPoolEntryId) {
				return iterator;
			}
		}
		return null;
	}

	private int findToBeMovedPinnedCountBeforeIndex(List<Handle> pHandles, int pIndex, Collection<Integer> pItems) {
		int count = 0;
		// Counts handles at positions 0..pIndex inclusive whose article id is among the new items.
		// Example: articles [7, 9, 4], index 1 and items {9, 12} give 1. Article ids are narrowed
		// to int for the lookup.
		for (Handle handle : pHandles.subList(0, pIndex+1)) {
			int articleId = (int) handle.getArticleId();
			if (pItems.contains(articleId)) {
				count++;
			}
		}
		return count;
	}

	/**
     * Inserts search content for the list pool through the DatabaseIndexer.
     *
     * @throws SQLException indicates that the operation failed
     */
    private void insertSearchContentForListPool() throws SQLException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        ProtectionDomain protectionDomain = mPool.getProtectionDomain();
        // The pool's protection domain is converted to its persistent form before it is indexed.
        protectionDomain = mACLManager.getPersistentProtectionDomain(protectionDomain);

        IndexBean indexBean = new IndexBean(mPoolId, IndexBean.IndexBeanType.LIST_POOL.getValue(), now,
                protectionDomain);
        mIndexer.insertSearchContent(Collections.singletonList(indexBean));
    }

    /**
     * Builds a version fingerprint: the MD5 hex of "maxId x count" for each row, with one row per
     * pinned group when the schema supports pinning. Example: one row with max id 42 and 5 entries
     * hashes "42x5". With two groups the pairs are concatenated, e.g. "42x540x2". Inserts and
     * deletes change the version, while an update of priority alone does not.
     */
    class GetVersionAction implements TransactionOperation {
		Version version;

		@Override
		public void execute(Transaction t) throws SQLException {
			Connection conn = t.getConnection();
			PreparedStatement stmt = null;
			try {
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT max(poolEntryID), count(*) from PoolEntry where poolID=?");
				if (supportsPinning()) {
					sql.append(" group by pinned order by pinned");
				}
				stmt = conn.prepareStatement(sql.toString());
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPoolId));

				ResultSet resultSet = stmt.executeQuery();
				StringBuilder builder = new StringBuilder();
                // There might be no rows in the db if the pool is empty. That is
                // ok as long as the hash code is the same.
				while (resultSet.next()) {
					//if the max poolentryid is "null" it will turn to "0" and that is ok
                    builder.append(resultSet.getInt(1)).append("x").append(resultSet.getInt(2));
				}
				// An empty pool returns no rows when grouped and is hashed as "0x0". That is the
				// same string the single row of null max and zero count gives when not grouped.
				version = new Version(DigestUtils.md5Hex((builder.length() > 0) ? builder.toString() : "0x0"));
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
     * Trim pool so it does not contain more than {@link #getMaxSize()} items.
     *
     * The entries removed are the first ones when ordered ascending by the order by column.
     *
     * @param pTransaction the transaction in which the operation occurs
     * @throws SQLException raise when an error occurs
     */
    protected void trimToMaxSize(Transaction pTransaction) throws SQLException {

        GetNumberOfItemsInPoolTransactionOperation sizeTransactionOperation = new
                GetNumberOfItemsInPoolTransactionOperation();
        sizeTransactionOperation.execute(pTransaction);

        // Nothing is removed when the count is at or below the maximum. Example: 12 entries with a
        // maximum of 10 selects the 2 entries that sort first ascending by the order column and
        // deletes them.
        int numberOfItemsToRemove = sizeTransactionOperation.getNumberOfItemsInPool() - getMaxSize();

        if (numberOfItemsToRemove > 0) {
            List<BigDecimal> poolEntryIDs = new ArrayList<BigDecimal>();
            FindItemsToBeRemovedTransactionOperation itemsToBeRemovedTransactionOperation =
                    new FindItemsToBeRemovedTransactionOperation(poolEntryIDs, numberOfItemsToRemove);
            itemsToBeRemovedTransactionOperation.execute(pTransaction);

            // The query may return fewer ids than requested. An empty list skips the delete, so no
            // empty IN clause is built.
            if (poolEntryIDs.size() > 0) {
                RemovePoolEntriesTransactionOperation removePoolEntriesTransactionOperation = new
                        RemovePoolEntriesTransactionOperation(poolEntryIDs);
                removePoolEntriesTransactionOperation.execute(pTransaction);

                if (mLogger.isInfoEnabled()) {
                    mLogger.info("Deleted " + numberOfItemsToRemove + " from pool with poolid=" + mPoolId);
                }
            }
        }
    }

    /**
     * Use this class for all actions that might cause the pool version to change.
     *
     */
    protected abstract static class AbstractPoolEntryAction implements ReentrantTransactionOperation {
        private Version mVersion;

        public Version getVersion() {
            return mVersion;
        }

        protected void setVersion(Version pVersion) {
            mVersion = pVersion;
        }
    }

    protected abstract class AbstractAddItemsAction implements ReentrantTransactionOperation {
        protected final EditableContentList.Handle mHandle;
        protected Collection<IOHashKey> mItems;
        protected Collection<EditableContentList.Handle> mResultingHandles;

        public AbstractAddItemsAction(EditableContentList.Handle pHandle, Collection<IOHashKey> pItems) {
            mHandle = pHandle;
            mItems = pItems;
        }

        /**
         * The order is add, then the subclass cleanup, then trim, all in one transaction. Trimming
         * therefore counts the newly added entries and may remove some of them if they sort first.
         */
        @Override
        public final void execute(Transaction pTransaction) throws SQLException {
            mResultingHandles = addItemsToPool(mItems, pTransaction);
            cleanup(pTransaction);
            trimToMaxSize(pTransaction);
        }

        protected abstract void cleanup(Transaction pTransaction) throws SQLException;

        protected abstract List<Handle> addItemsToPool(Collection<IOHashKey> pItems, Transaction pTransaction) throws SQLException;

        public Collection<Handle> getResultingHandles() {
            return mResultingHandles;
        }
    }

    /**
     * Checks if the loaded schema supports '{@link ListPool}' pinning.
     *
     * This method will performs a cheap check to see if the loaded schema
     * contains <code>pinned</code> column.
     *
     * @return <code>true</code> if the schema supports pinning
     *
     */
    protected final boolean supportsPinning() {
        // Pinning is taken as present only on schemas after TWENTY_SIX. The version query and
        // pushHandlesUp change their SQL on this.
        return mPoolManager.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX);
    }

    /**
     * Predicate that accepts every item.
     *
     */
    protected class TruePredicate implements Predicate {
        @Override
        public boolean evaluate(Object input) {
            return true;
        }
    }

	abstract class AbstractPoolEntryFactory implements PoolEntryFactory {
		@Override
		public final PoolEntry createPoolEntry(int pArticleId, int pPoolId) {
			PoolEntry entry = new PoolEntry();
			entry.setArticleID(pArticleId);
			entry.setPoolID(pPoolId);
			// getNextPriority is called once per created entry.
			entry.setPriority(getNextPriority());
			return entry;
		}

		protected abstract int getNextPriority();
	}

	private class RemoveHandlesAction extends AbstractPoolEntryAction {
		private final Collection<Handle> mHandles;
		private List<IOEvent> articleRemovedFromPoolEvents = new ArrayList<IOEvent>();

		public RemoveHandlesAction(Collection<Handle> pHandles) {
            mHandles = pHandles;
        }

		@Override
		public void execute(Transaction t) throws SQLException {
			for (Handle handle : mHandles) {
				// The entry is loaded before its row is deleted, because its priority is needed
				// afterwards to push the remaining entries up.
				PoolEntry entry = mPoolManager.getPoolEntry(handle.getPoolEntryId());
				if (removeHandle(handle, entry, t)) {
					pushHandlesUp(entry, t);
				}
			}
			// Reindexing and the new version happen only when at least one row was deleted.
			// Otherwise getVersion() on this action returns null.
			if (articleRemovedFromPoolEvents.size() > 0) {
				insertSearchContentForListPool();
				setVersion(findVersion(t));
			}
		}

		/**
		 * This will remove the handle and return boolean indicating if the the pool version should be updated or not.
		 *
		 * @param pHandle      The handle that should be removed.
		 * @param pPoolEntry   The poolentry
		 * @param pTransaction the transaction where the pool entry should be removed
		 * @return true if the handle was removed or false if it did not exist
		 * @throws SQLException if the delete operation fails
		 */
		private boolean removeHandle(Handle pHandle, PoolEntry pPoolEntry, Transaction pTransaction) throws SQLException {
			if (pPoolEntry == null) {
				return false; // The pool entry no longer exists
			}
			PreparedStatement stmt = null;
			try {
				stmt = pTransaction.getConnection().prepareStatement("delete from PoolEntry where poolEntryID = ?");
				stmt.setBigDecimal(1, BigDecimal.valueOf(pHandle.getPoolEntryId()));
				// Returns false when no row matched, for instance a handle listed twice, so no
				// remove event is recorded for it.
				if (stmt.executeUpdate() > 0) {
					articleRemovedFromPoolEvents.add(createRemoveEvent(mPoolId,
									pHandle.getArticleId()));
					return true;
				}
				return false;
			} finally {
				DBUtil.closeQuietly(stmt);
			}
		}

		/**
		 * Increments the priority of the unpinned entries in the pool whose priority is positive and
		 * not above the priority of the given pool entry.
		 *
		 * @param pAppendAfter the pool entry to start the pushing on.
		 * @param pTransaction the transaction we should do everything in
		 * @throws SQLException if it all fails.
		 */
		private void pushHandlesUp(PoolEntry pAppendAfter, Transaction pTransaction) throws SQLException {
			// Example: the removed entry had priority 3. Unpinned entries with priority 1 and 2
			// become 2 and 3. Entries at 0 or below, above 3, or pinned (when the schema has the
			// column) are untouched.
			int priority = pAppendAfter.getPriority();
			Connection connection = pTransaction.getConnection();
			PreparedStatement statement = null;
			try {
				statement = connection.prepareStatement("update PoolEntry set priority = priority + 1 where priority <= ? and " +
						"poolID " +
						"= ? and " +
						"priority > 0 " + (supportsPinning() ?
								"and pinned = ?" : ""));
				statement.setInt(1, priority);
				statement.setInt(2, pAppendAfter.getPoolID());
				if (supportsPinning()) {
					statement.setBoolean(3, false); // Only push unpinned content
				}
				statement.executeUpdate();
			} finally {
				DBUtil.closeQuietly(statement);
			}
		}
	}
	private IOEvent createRemoveEvent(int pPoolId, long pArticleId) {
		// The article id is narrowed to int for the hash key.
		return new IOEvent(this, IOEvent.OBJECT_REMOVED_FROM,
				new IOHashKey(IOAtom.OBJECTTYPE_POOL, pPoolId, mPublicationId),
            new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE,
					(int)pArticleId,
                mPublicationId));
	}

    /**
     * The transaction to remove the findings from {@code FindItemsToBeRemovedTransactionOperation}.
     *
     */
    class RemovePoolEntriesTransactionOperation extends PreparedStatementTransactionOperation {

        private List<BigDecimal> mPoolEntryIDs;

        /**
         * @param pPoolEntryIDs all poolEntries to be removed
         */
        public RemovePoolEntriesTransactionOperation(List<BigDecimal> pPoolEntryIDs) {
            mPoolEntryIDs = pPoolEntryIDs;
        }

        /**
         * This method executes the SQL statement.
         *
         * @param pStatement to execute
         * @throws SQLException if there was a problem removing the poolEntries
         */
        @Override
        protected void execute(PreparedStatement pStatement) throws SQLException {
            pStatement.executeUpdate();
        }

        @Override
        protected void populate(PreparedStatement pStatement) throws SQLException {
        }

        @Override
        protected String createSQL() {
            return "DELETE FROM PoolEntry WHERE poolEntryID IN " + DBUtil.createINClause(mPoolEntryIDs);
        }
    }

    /**
     * This transaction operation which finds the items to be removed.
     * The first items when ordered ascending by mOrderBy are the ones to be removed.
     *
     */
    class FindItemsToBeRemovedTransactionOperation extends QueryTransactionOperation {

        List<BigDecimal> mPoolEntryIDs;
        private int mNumberOfItemsToRemove;

        /**
         * @param pPoolEntryIds            The list that receives the ids of the pool entries to be removed
         * @param pNumberOfItemsToRemove The number of items to be removed
         *
         */
        public FindItemsToBeRemovedTransactionOperation(List<BigDecimal> pPoolEntryIds,
                                                        int pNumberOfItemsToRemove) {
            mPoolEntryIDs = pPoolEntryIds;
            mNumberOfItemsToRemove = pNumberOfItemsToRemove;
        }

        /**
         * This method executes the query and the result is retrieved in this method.
         *
         * @param pResultSet The result set from the executed query
         * @throws SQLException if it is not possible to retrieve the result as requested
         */
        @Override
        protected void process(ResultSet pResultSet) throws SQLException {
            while (pResultSet.next()) {
                mPoolEntryIDs.add(pResultSet.getBigDecimal("poolEntryID"));
            }
        }

        /**
         * This method populate the query with the pool id.
         *
         * @param pStatement to execute
         * @throws SQLException if it is not possible to populate the query with the right information
         */
        @Override
        protected void populate(PreparedStatement pStatement) throws SQLException {
            pStatement.setBigDecimal(1, BigDecimal.valueOf(mPoolId));
        }

        /**
         * @return the query as a String
         */
        @Override
        protected String createSQL() {
            // mOrderBy is placed directly into the SQL text, so it must be an expression valid in
            // ORDER BY.
            return DBUtil.addMaxRows("SELECT poolEntryID FROM PoolEntry WHERE poolID=? ORDER BY " + mOrderBy + " asc",
                    mNumberOfItemsToRemove);
        }
    }

    /**
     * This transaction operation get the number of items in the pool.
     *
     */
    class GetNumberOfItemsInPoolTransactionOperation extends QueryTransactionOperation {

        private int mNumberOfItemsInPool;

        /**
         * This method executes the query and the result is retrieved in this method.
         *
         * @param pResultSet The result set from the executed query
         * @throws SQLException if it is not possible to retrieve the result as requested
         */
        @Override
        protected void process(ResultSet pResultSet) throws SQLException {
            // Stays 0 if the query returns no row.
            if (pResultSet.next()) {
                mNumberOfItemsInPool = pResultSet.getInt(1);
            }
        }

        /**
         * This method populate the query with right parameters.
         *
         * @param pStatement to execute
         * @throws SQLException if it is not possible to populate the query with the right information
         */
        @Override
        protected void populate(PreparedStatement pStatement) throws SQLException {
            pStatement.setBigDecimal(1, BigDecimal.valueOf(mPoolId));
        }

        /**
         * @return the query as a String
         */
        @Override
        protected String createSQL() {
            return "select count(*) from PoolEntry where poolID=?";
        }

        /**
         * Get the number of items in the pool.
         *
         * @return the number of items in the pool
         */
        int getNumberOfItemsInPool() {
            return mNumberOfItemsInPool;
        }
    }

	@Override
	public Version pin(final Handle pHandle, final int pPosition) {
		// Arguments are validated before the permission check, so bad input fails with
		// IllegalArgumentException whatever the caller's permissions.
		Validate.isTrue(pPosition > 0, "Position must be larger than 0");
		Validate.notNull(pHandle, "Handle may not be null");
        checkPermission();
		final AtomicReference<PoolEntry> poolEntry = new AtomicReference<PoolEntry>();
		final AtomicLong position = new AtomicLong();

		GetVersionAction versionAction = new GetVersionAction();
		CompositeTransactionOperation composite = new CompositeTransactionOperation();
		// These steps run in order inside one transaction. The entry must exist, no pinned entry
		// may hold the position, and the article must not already be pinned. Then comes the
		// update, then the version read. Any SQLException rolls all of it back.
		composite.add(new TransactionOperation() {
						@Override
						public void execute(Transaction pTransaction) throws SQLException {
							PoolEntry entry = mPoolManager.getPoolEntry(pHandle.getPoolEntryId(), pTransaction);
							if (entry == null) {
								throw new SQLException("The given handle no longer exist");
							}
							poolEntry.set(entry);
						}
					}
		);
		// throw an exception if an article is already pinned at that position
		position.set(pPosition);
		composite.add(new QueryTransactionOperation() {
			@Override
			protected void process(ResultSet pResultSet) throws SQLException {
				if (pResultSet.next()) {
					throw new SQLException("An article is already pinned at position " + position.get());
				}
			}

			@Override
			protected void populate(PreparedStatement pStatement) throws SQLException {
				pStatement.setInt(1, mPoolId);
				pStatement.setBoolean(2, true);
				pStatement.setLong(3, position.get());
			}

			@Override
			protected String createSQL() {
				return "SELECT * FROM PoolEntry where poolID = ? and pinned = ? and priority = ?";
			}
		});
		// Throw an exception if the article is already pinned
		composite.add(new QueryTransactionOperation() {
			@Override
			protected void process(ResultSet pResultSet) throws SQLException {
				if (pResultSet.next()) {
					throw new SQLException("The article is already pinned");
				}
			}

			@Override
			protected void populate(PreparedStatement pStatement) throws SQLException {
				pStatement.setInt(1, mPoolId);
				pStatement.setBoolean(2, true);
				pStatement.setLong(3, pHandle.getArticleId());
			}

			@Override
			protected String createSQL() {
				return "SELECT * FROM PoolEntry where poolID = ? and pinned = ? and articleID = ?";
			}
		});
		composite.add(new PinTransactionOperation(pHandle.getPoolEntryId(), position, true));
		composite.add(versionAction);
		invokeAndWrapSQLException(composite);
		// The version was read inside the same transaction as the update, so it reflects the pin.
		mVersion = versionAction.version;
		return mVersion;
	}

	@Override
	public Version unpin(final Handle pHandle) {
        checkPermission();
		// Set by the first operation below and read by PinTransactionOperation when it runs, so
		// the order of the composite matters.
		final AtomicLong priority = new AtomicLong();
		GetVersionAction versionAction = new GetVersionAction();
		invokeAndWrapSQLException(new CompositeTransactionOperation(
				new TransactionOperation() {
					@Override
					public void execute(Transaction pTransaction) throws SQLException {
						GetHandlesAction action = createGetHandlesAction();
						action.execute(pTransaction);
						// Find the given handle and the handle before it
						Handle previous = null;
						for (Iterator<Handle> i = action.getAllHandles().iterator(); i.hasNext(); ) {
							Handle handle = i.next();
							if (handle.getPoolEntryId() == pHandle.getPoolEntryId()) {
								// The handle is first in the list or right after a pinned entry.
								// It takes one above the priority of the next unpinned entry, or 1
								// if there is none. Example: the next unpinned entry has priority
								// 5, so this entry gets 6.
								if (previous == null || previous.isPinned()) {
									while (i.hasNext()) {
										Handle unpinned = i.next();
										if (!unpinned.isPinned()) {
											priority.set(unpinned.getPriority() + 1);
											return;
										}
									}
									// Seems that it should be the first item
									priority.set(1);
								} else {
									// Push up all other entries
									neo.xredsys.Pool pool = mPoolManager.getPool(pTransaction, mPoolId, -1);
									pool.makeRoomForEntries((int)previous.getPriority(), 1, 
											pTransaction);
									priority.set(previous.getPriority());
								}
								return;
							}
							previous = handle;
						}
						// Raised when the handle is not in the list. invokeAndWrapSQLException
						// then rolls back and rethrows it as PersistentStoreException.
						throw new SQLException("Handle no longer exist");
					}
				},
				new PinTransactionOperation(pHandle.getPoolEntryId(), priority, false),
				versionAction
		));
		mVersion = versionAction.version;
		return mVersion;
	}

	class PinTransactionOperation extends PreparedStatementTransactionOperation {
		private final long mPoolEntryId;
		/**
		 * Held as a shared AtomicLong and read only in populate. This lets an earlier operation in
		 * the same composite set the value after this object is built (see unpin).
		 */
		private AtomicLong mPosition;
		private final boolean mPinned;

		public PinTransactionOperation(long pPoolEntryId, AtomicLong pPosition, boolean pPinned) {
            mPoolEntryId = pPoolEntryId;
            mPosition = pPosition;
			mPinned = pPinned;
        }

		@Override
        protected void execute(PreparedStatement pStatement) throws SQLException {
            pStatement.executeUpdate();
			// The list pool is reindexed right after each priority and pinned update, inside the
			// same transaction.
			insertSearchContentForListPool();
        }

        @Override
        protected void populate(PreparedStatement pStatement) throws SQLException {
            pStatement.setLong(1, mPosition.get());
			pStatement.setBoolean(2, mPinned);
			pStatement.setLong(3, mPoolEntryId);
        }

        @Override
        protected String createSQL() {
            return "UPDATE PoolEntry set priority = ?, pinned = ? WHERE poolEntryID = ?";
        }
	}

	
	interface PoolEntryFactory {
		PoolEntry createPoolEntry(int pArticleId, int pPoolId);
	}
}

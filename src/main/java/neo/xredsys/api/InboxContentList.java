package neo.xredsys.api;

import com.drasatia.search.index.DatabaseIndexer;

import java.math.BigDecimal;
import java.security.Permission;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import neo.dbaccess.Transaction;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.auth.PoolPermission;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.persistent.GetHandlesAction;

/**
 * A content list that can be used for Inbox pools.
 */
class InboxContentList extends PoolEntryContentList
{
    private int mSectionId;
    private int mPoolType;
    private PoolEntryFactory mPoolEntryFactory;

    /**
     * Create a content list using the given pool.
     *
     * @param pPoolManager The pool manager
     * @param pContentManager The content manager
     * @param pIndexer The database indexer.
     * @param pACLManager The ACL manager
     * @param pPool The pool
     * @param pMaxSize   The maximum size of this list, use <code>-1</code> for no
     * maximum size.
     * @throws SQLException If an error occurs when accessing the database.
     */
    InboxContentList(final PoolManager pPoolManager,
                     final ContentManager pContentManager,
                     final DatabaseIndexer pIndexer,
                     final ACLManager pACLManager, final ListPool pPool,
                     final int pMaxSize) throws SQLException
    {
        // "poolEntryID" is handed to the base list as is; this class never reads it.
        super(pContentManager, pPoolManager, pIndexer,
                pACLManager, pPool, pMaxSize, "poolEntryID");

        // Section and pool type are cached once here, because ensureArticleExistsInOnePoolOnly
        // binds them on every add.
        mSectionId = pPool.getSectionId();
        mPoolType = pPool.getType().getId();
        mPoolEntryFactory = new InboxPoolEntryFactory();
    }

    /**
     * The permission is keyed by the section id as a string, with the action "addRelation_desked".
     */
    Permission createPermission()
    {
        return new PoolPermission(String.valueOf(mSectionId),
                "addRelation_desked");
    }

    @Override
	protected AbstractAddItemsAction createAddItemsAction(
            final EditableContentList.Handle pHandle,
            final Collection<IOHashKey> pItems)
    {
        return new AddItemsAction(pHandle, pItems);
    }

    @Override
	protected GetHandlesAction createGetHandlesAction()
    {
        return new GetHandlesAction(BigDecimal.valueOf(mPoolId), false);
    }

    /**
     * Ensures that each item only exists in one inbox for the current section.
     *
     * @param pTransaction The current transaction.
     * @throws SQLException If an error occurs when accessing the database.
     */
    void ensureArticleExistsInOnePoolOnly(final Transaction pTransaction)
            throws SQLException
    {
        // Removes each article in this pool from every other pool of the same type (Pool.codeID)
        // in the same section. Entries in this pool are kept because of the poolID != test. An
        // empty pool deletes nothing.
        if (mLogger.isInfoEnabled())
        {
            mLogger.info("Ensures articles only exist in one inbox for a " +
                    "given section");
        }
        PreparedStatement stmt = null;

        try
        {
            final StringBuffer sql = new StringBuffer();
            // MySQL gets a multi-table DELETE join instead of the subquery form, since MySQL
            // rejects a DELETE whose subquery reads the table being deleted from. Both forms take
            // the same four parameters in the same order.
            if ("MySQL".equals(getDatabaseName()))
            {
            	sql.append("DELETE PoolEntry FROM PoolEntry");
            	sql.append(" INNER JOIN SectionPool ON");
            	sql.append(" PoolEntry.poolID = SectionPool.poolID");
                sql.append(" JOIN Pool ON");
                sql.append(" SectionPool.poolID = Pool.poolID");
                sql.append(" JOIN PoolEntry pe on");
                sql.append(" PoolEntry.articleID = pe.articleID");
                sql.append(" WHERE SectionPool.sectionID=?");
                sql.append(" AND Pool.poolID!=?");
                sql.append(" AND Pool.codeID=?");
                sql.append(" AND pe.poolID=?");
            }
            else
            {
                sql.append("DELETE FROM PoolEntry");
                sql.append(" WHERE poolID IN (");
                sql.append(" SELECT SectionPool.poolID FROM SectionPool, Pool");
                sql.append(" WHERE SectionPool.sectionID=?");
                sql.append(" AND Pool.poolID!=?");
                sql.append(" AND SectionPool.poolID=Pool.poolID");
                sql.append(" AND Pool.codeID=?");
                sql.append(")");
                sql.append(" AND articleID IN");
                sql.append(" (SELECT articleID FROM PoolEntry WHERE poolID=?)");
            }
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Ensuring article exists in one pool only " +
                        "using sql:" + sql);
            }
            // Parameter order is section, the pool to skip, pool type and source pool. This pool's
            // id fills both the second and the fourth slot.
            stmt = pTransaction.getConnection().prepareStatement(sql.toString());
            stmt.setBigDecimal(1, BigDecimal.valueOf(mSectionId));
            stmt.setBigDecimal(2, BigDecimal.valueOf(mPoolId));
            stmt.setBigDecimal(3, BigDecimal.valueOf(mPoolType));
            stmt.setBigDecimal(4, BigDecimal.valueOf(mPoolId));
            
            final int numberOfDeletedEntries = stmt.executeUpdate();
            if (mLogger.isInfoEnabled())
            {
                mLogger.info("Deleted " + numberOfDeletedEntries +
                        " from PoolEntry");
            }
        }
        finally
        {
            // The statement is closed even when the delete fails. The connection belongs to the
            // transaction and stays open.
            if (stmt != null)
            {
                stmt.close();
            }
        }
    }

    /**
     * A pool entry factory that gives every new pool entry priority 0.
     */
    class InboxPoolEntryFactory extends AbstractPoolEntryFactory
    {
        /**
         * Every inbox entry gets the same priority, so no new item is ranked above another.
         */
        protected int getNextPriority()
        {
            return 0;
        }
    }

    /**
     * Adds new items to the list as specified by the user.
     */
    class AddItemsAction extends AbstractAddItemsAction
    {
        /**
         * Creates a new <code>AddItemsAction</code>.
         *
         * @param pHandle The current handle.
         * @param pItems  The items to add to the list.
         */
        public AddItemsAction(final Handle pHandle,
                              final Collection<IOHashKey> pItems)
        {
            super(pHandle, pItems);
        }

        /**
         * Runs inside the caller's transaction, so the removal from other inboxes commits or rolls
         * back together with the add.
         */
        protected void cleanup(final Transaction pTransaction)
                throws SQLException
        {
            ensureArticleExistsInOnePoolOnly(pTransaction);
        }

        protected List<Handle> addItemsToPool(
                final Collection<IOHashKey> pItems,
                final Transaction pTransaction) throws SQLException
        {
            // TruePredicate lets every item through. Entries are built by the inbox factory and so
            // get priority 0.
            return addPoolEntries(mHandle, pItems, pTransaction,
                    new TruePredicate(), mPoolEntryFactory, false);
        }
    }
}

/*
 * Provides index beans for pools whose type code is inbox or list, read from the Pool, SectionPool
 * and PoolType tables, and tags every bean as list-pool whatever type is configured. getBeans runs
 * GetIndexBeansAction through the content manager to page these pools by last-modified date.
 * createMissingBeansAction builds a query for such pools that have no list-pool row in
 * SearchIndex. Each bean's protection domain comes from its section, resolved through the ACL
 * manager. A type must be set before start, although both queries use fixed inbox, list and
 * list-pool values.
 */
package com.drasatia.search.index;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import neo.dbaccess.DBUtil;
import neo.dbaccess.QueryTransactionOperation;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.ProtectionDomain;
import neo.xredsys.api.Section;

/**
 * Inbox and lists are poolable.
 *
 */
public class ListPoolIndexBeanProvider extends AbstractIndexBeanProvider {
    /**
     * The IndexBeanType.
     */
    private IndexBean.IndexBeanType mIndexBeanType;

	@Override
	public IndexBean.IndexBeanType getIndexBeanType() {
		return mIndexBeanType;
	}

	/**
	 * Sets the index bean type for this object instance.
	 * 
	 * @param pIndexBeanType
	 */
	public void setIndexBeanType(IndexBean.IndexBeanType pIndexBeanType) {
		mIndexBeanType = pIndexBeanType;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void startService()
            throws Exception {
        // The parent start runs first. Start then fails if no type was set, even though nothing in
        // this class's queries reads it.
        super.startService();
        validateNotNull(getIndexBeanType(), "indexBeanTypeString");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IndexBean> getBeans(Timestamp pForm, boolean pAscending, int pCount) {
        // Replaced by the action's list on success. On SQLException the error is logged and
        // rethrown unchecked, so no partial list is returned.
        List<IndexBean> beans = new ArrayList<IndexBean>();
        try {
            GetIndexBeansAction action = new GetIndexBeansAction(pForm, pAscending, pCount);
            // The action gathers beans in its own list, which is read back once doQuery returns.
            getContentManager().doQuery(action);

            beans = action.getBeans();
        } catch (SQLException e) {
            mLogger.error("Error while retrieving existing bean." + e);
            throw new RuntimeException("Error while retrieving existing bean.", e);
        }

        return beans;
    }

    /**
     * Action for retrieving IndexBeans.
     *
     */
    private class GetIndexBeansAction extends QueryTransactionOperation {

        /**
         * FROM capability.
         */
        private Timestamp mFrom;

        /**
         * Should data be ordered ascending?
         */
        private boolean mAscending;

        /**
         * Number of IndexBeans to return.
         */
        private int mCount;

        /**
         * Holder for the beans retrieved.
         */
        private List<IndexBean> mBeans;

        /*
         * A weak hashmap holder for protection domains for given section IDs.
         */
        WeakHashMap<Integer, ProtectionDomain> mSectionProtectionDomain = new WeakHashMap<Integer, ProtectionDomain>();

        /**
         * Construct a new instance.
         *
         * @param pFrom
         * @param pAscending
         * @param pCount
         */
        public GetIndexBeansAction(Timestamp pFrom, boolean pAscending, int pCount) {
            // A null from drops the date filter from both createSQL and populate; count is the row
            // limit passed to DBUtil.addMaxRows.
            mFrom = pFrom;
            mAscending = pAscending;
            mCount = pCount;

            mBeans = new ArrayList<IndexBean>();
        }

        @Override
        protected void process(ResultSet rs) throws SQLException {

            // SELECT Pool.poolID, Pool.lastModifiedDate, SectionPool.sectionID FROM ...

            while (rs.next()) {
                // Column 3 is SectionPool.sectionID, column 1 the pool id and column 2 its
                // last-modified date, matching the select order in createSQL.
                Integer sectionId = rs.getInt(3);
                Section section = IOAPI.getAPI().getObjectLoader().getSection(sectionId);
                ProtectionDomain protectionDomain;
                // Optimized: Find Protection domain for section only once for
                // each section
                if (mSectionProtectionDomain.containsKey(sectionId)) {
                    protectionDomain = mSectionProtectionDomain.get(sectionId);
                } else {
                    protectionDomain = getACLManager().getPersistentProtectionDomain(section.getProtectionDomain());
                    mSectionProtectionDomain.put(sectionId, protectionDomain);
                }

                // the object type returned is "list-pool" (IndexBeanType.LIST_POOL)
                mBeans.add(
                        new IndexBean(rs.getInt(1), IndexBean.IndexBeanType.LIST_POOL.getValue(), rs.getTimestamp(2),
                                protectionDomain));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void populate(PreparedStatement pStatement) throws SQLException {
            // Binding order must follow createSQL: inbox and list fill the IN list, then the
            // timestamp is bound only when the date clause was added. A null mFrom binds two
            // values; otherwise three are bound.
            int placeHolder = 1;
            pStatement.setString(placeHolder++, IndexBean.IndexBeanType.INBOX.getValue());
            pStatement.setString(placeHolder++, IndexBean.IndexBeanType.LIST.getValue());
            if (mFrom != null) {
                pStatement.setTimestamp(placeHolder, mFrom);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String createSQL() {
            // The date filter is strictly greater than mFrom, so a pool modified exactly at mFrom
            // is left out. The ordering direction comes from mAscending, and the row limit is
            // applied by DBUtil.addMaxRows to the finished statement.
            StringBuilder sqlBuf = new StringBuilder();
            sqlBuf.append("SELECT Pool.poolID, Pool.lastModifiedDate, SectionPool.sectionID");
            sqlBuf.append(" FROM Pool, SectionPool, PoolType");
            sqlBuf.append(" WHERE Pool.poolID = SectionPool.poolID"
                    + " AND Pool.codeID = PoolType.codeID and PoolType.codeText in (?, ?)");

            /* see if second where clause should be added */
            if (mFrom != null)
                sqlBuf.append(" AND Pool.lastModifiedDate > ?");

            /* check sort order */
            if (mAscending)
                sqlBuf.append(" ORDER BY Pool.lastModifiedDate ASC");
            else
                sqlBuf.append(" ORDER BY Pool.lastModifiedDate DESC");

            /* add maxrows ? */
            return DBUtil.addMaxRows(sqlBuf.toString(), mCount);
        }

        /**
         * Returns a list of the beans found.
         *
         * @return a list of IndexBeans
         */
        public List<IndexBean> getBeans() {
            return mBeans;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DetectMissingBeansAction createMissingBeansAction(final Timestamp pModifiedAfter) {

        // Unlike GetIndexBeansAction, no protection-domain cache is kept here, so each row loads
        // its section and resolves its domain again.
        return new DetectMissingBeansAction() {

            @Override
            protected IndexBean createBean(ResultSet pResult) throws SQLException {
                Integer sectionId = pResult.getInt(3);
                Section section = IOAPI.getAPI().getObjectLoader().getSection(sectionId);

                return new IndexBean(pResult.getInt(1), IndexBean.IndexBeanType.LIST_POOL.getValue(), pResult.getTimestamp(2),
                        getACLManager().getPersistentProtectionDomain(section.getProtectionDomain()));
            }

            @Override
            protected void populate(PreparedStatement pStatement) throws SQLException {
                // Binds inbox, list, the timestamp when present, and then list-pool for the
                // SearchIndex subquery, in the order the placeholders appear in createSQL: four
                // values with a date, three without.
                int placeHolder = 1;
                pStatement.setString(placeHolder++, IndexBean.IndexBeanType.INBOX.getValue());
                pStatement.setString(placeHolder++, IndexBean.IndexBeanType.LIST.getValue());
                if (pModifiedAfter != null) {
                    pStatement.setTimestamp(placeHolder++, pModifiedAfter);
                }
                pStatement.setString(placeHolder, IndexBean.IndexBeanType.LIST_POOL.getValue());
            }

            @Override
            protected String createSQL() {
                // Pools already indexed under objectType list-pool are excluded. There is no
                // ordering or row limit, so every missing pool matching the filter is returned.
                return "SELECT Pool.poolID, Pool.lastModifiedDate, SectionPool.sectionID"
                        + " FROM Pool, SectionPool, PoolType"
                        + " WHERE Pool.poolID = SectionPool.poolID"
                        + " AND Pool.codeID = PoolType.codeID and PoolType.codeText in (?, ?)"
                        + (pModifiedAfter == null ? "" : " AND Pool.lastModifiedDate > ?")
                        + " AND Pool.poolID NOT IN (SELECT objectID FROM SearchIndex WHERE objectType = ?)";
            }
        };
    }
}

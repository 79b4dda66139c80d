/*
 * Provides index beans for pools of one configured type, matching PoolType.codeText to that type's
 * value and tagging each bean with it. getBeans pages these pools by last-modified date through
 * GetIndexBeansAction. createMissingBeansAction finds pools of the type that have no SearchIndex
 * row under the same type. Protection domains come from each pool's section through the ACL
 * manager. Every query reads the configured type, so it must be set before start.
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
public class PoolIndexBeanProvider extends AbstractIndexBeanProvider {
    /**
     * The IndexBeanType.
     */
    private IndexBean.IndexBeanType mIndexBeanType;

    @Override
    public IndexBean.IndexBeanType getIndexBeanType()  {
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
        super.startService();
        // Start fails without a type, because every query below calls
        // getIndexBeanType().getValue().
        validateNotNull(getIndexBeanType(), "indexBeanTypeString");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IndexBean> getBeans(Timestamp pForm, boolean pAscending, int pCount) {
        List<IndexBean> beans = new ArrayList<IndexBean>();
        try {
            GetIndexBeansAction action = new GetIndexBeansAction(pForm, pAscending, pCount);
            // SQL errors are logged and rethrown as RuntimeException, so callers face no checked
            // exception.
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
    class GetIndexBeansAction extends QueryTransactionOperation {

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
            // A null from leaves out the date clause; count is handed to DBUtil.addMaxRows as the
            // row limit.
            mFrom = pFrom;
            mAscending = pAscending;
            mCount = pCount;

            mBeans = new ArrayList<IndexBean>();
        }

        @Override
        protected void process(ResultSet rs)
                throws SQLException {

            // SELECT Pool.poolID, Pool.lastModifiedDate, SectionPool.sectionID FROM ...
            
            while (rs.next()) {
                // Columns follow the select in createSQL: 1 is the pool id, 2 the last-modified
                // date and 3 the section id.
                Integer sectionId = rs.getInt(3);
                Section section = IOAPI.getAPI().getObjectLoader().getSection(sectionId);
                ProtectionDomain protectionDomain;
                // Optimized: Find Protection domain for section only once for each section
                if (mSectionProtectionDomain.containsKey(sectionId)) { 
                    protectionDomain = mSectionProtectionDomain.get(sectionId);
                } else {
                    protectionDomain = getACLManager().getPersistentProtectionDomain(section.getProtectionDomain());
                    mSectionProtectionDomain.put(sectionId, protectionDomain);
                }
                
                // The bean carries the configured type's value. With INBOX it is "inbox", which
                // getIOHashKey maps to a pool key.
                mBeans.add(new IndexBean(rs.getInt(1), getIndexBeanType().getValue(), rs.getTimestamp(2), protectionDomain));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void populate(PreparedStatement pStatement)
                throws SQLException {
            // Slot 1 is always the type, and slot 2 the timestamp only when createSQL added the
            // date clause. Both methods test mFrom the same way, so they stay in step.
            pStatement.setString(1, getIndexBeanType().getValue());
            if (mFrom != null)
                pStatement.setTimestamp(2, mFrom);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String createSQL() {
            StringBuilder sqlBuf = new StringBuilder();
            sqlBuf.append("SELECT Pool.poolID, Pool.lastModifiedDate, SectionPool.sectionID");
            sqlBuf.append(" FROM Pool, SectionPool, PoolType");
            // Exact match on the type's value; with a null mFrom every pool of that type is
            // eligible, up to the row limit.
            sqlBuf.append(" WHERE Pool.poolID = SectionPool.poolID AND Pool.codeID = PoolType.codeID and PoolType.codeText = ?");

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

        // No per-section cache here, so each row loads its section and resolves its domain again.
        return new DetectMissingBeansAction() {

            @Override
            protected IndexBean createBean(ResultSet pResult) throws SQLException {
                Integer sectionId = pResult.getInt(3);
                Section section = IOAPI.getAPI().getObjectLoader().getSection(sectionId);

                return new IndexBean(pResult.getInt(1), getIndexBeanType().getValue(), pResult.getTimestamp(2),
                                getACLManager().getPersistentProtectionDomain(section.getProtectionDomain()));
            }

            @Override
            protected void populate(PreparedStatement pStatement) throws SQLException {
                // The type is bound twice, for PoolType and for the SearchIndex subquery, with the
                // timestamp between them when present. Type list with a date binds list, date,
                // list.
                int index = 1;
                pStatement.setString(index++, getIndexBeanType().getValue());
                if (pModifiedAfter != null) {
                    pStatement.setTimestamp(index++, pModifiedAfter);
                }
                pStatement.setString(index, getIndexBeanType().getValue());

            }

            @Override
            protected String createSQL() {
                // Excludes pools already present in SearchIndex under the same type string. There
                // is no ordering or row limit, so all missing pools are returned.
                return "SELECT Pool.poolID, Pool.lastModifiedDate, SectionPool.sectionID"
                + " FROM Pool, SectionPool, PoolType"
                + " WHERE Pool.poolID = SectionPool.poolID AND Pool.codeID = PoolType.codeID and PoolType.codeText = ?"
                + (pModifiedAfter == null ? "" : " AND lastModifiedDate > ?")
                + " AND Pool.poolID NOT IN(SELECT objectID FROM SearchIndex WHERE objectType=?)";
            }
        };
    }
}

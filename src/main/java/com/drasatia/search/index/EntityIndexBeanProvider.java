/*
 * Supplies search-index beans for person entities, and needs an entity manager as well as the
 * content and ACL managers that the base class checks. getBeans runs a GetEntityAction through the
 * content manager. Its query selects entities of type 'Person', optionally only those changed
 * after a timestamp, ordered by change time, and each row becomes an IndexBean with a protection
 * domain cached per publication. createMissingBeansAction gives the base class a query for persons
 * not yet in SearchIndex, resolving each one's domain from the loaded person.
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
import neo.xredsys.ReferenceEntity;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.ProtectionDomain;
import neo.xredsys.content.entity.EntityManager;

public class EntityIndexBeanProvider extends AbstractIndexBeanProvider {

    /**
     * Entity Manager.
     */
    private EntityManager mEntityManager;

    /**
     * Gets entity manager.
     */
    public EntityManager getEntityManager() {
        return mEntityManager;
    }

    /**
     * Sets entity manager.
     */
    public void setEntityManager(EntityManager pEntityManager) {
        mEntityManager = pEntityManager;
    }

    @Override
    protected void startService() throws Exception {

        // The base checks run first, so a missing content or ACL manager is reported before a
        // missing entity manager.
        super.startService();

        validateNotNull(getEntityManager(), "entityManager");
    }

    /**
     * {@linkplain IndexBeanProvider#getBeans(Timestamp, boolean, int)}
     */
    public List<IndexBean> getBeans(Timestamp pForm, boolean pAscending, int pCount) {

        List<IndexBean> beans = new ArrayList<IndexBean>();
        try {
            GetEntityAction action = new GetEntityAction(pForm, pAscending, pCount);
            getContentManager().doQuery(action);
            beans = action.getBeans();
        } catch (SQLException e) {
            // The error is logged and rethrown unchecked, so callers receive no list when the
            // query fails.
            mLogger.error("Error while retrieving existing bean." + e);
            throw new RuntimeException("Error while retrieving existing bean.", e);
        }

        return beans;
    }

    /**
     * {@linkplain IndexBeanProvider#getIndexBeanType()}
     */
    public IndexBean.IndexBeanType getIndexBeanType() {
        // PERSON is also the objectType used to find the SearchIndex rows that already exist.
        return IndexBean.IndexBeanType.PERSON;
    }

    /**
     * {@linkplain QueryTransactionOperation} implementation for query for
     * type person.
     */
    class GetEntityAction extends QueryTransactionOperation {

        private Timestamp mFrom;
        private boolean mAscending;
        private int mCount;
        private List<IndexBean> mBeans;
        /**
         * Map of publications with {@link ProtectionDomain}, cached per
         * publication id while processing the result.
         */
        WeakHashMap<Integer, ProtectionDomain> mPublicationProtectionDomain;
        {
            // Protection domains are cached by publication id for the life of this action.
            mPublicationProtectionDomain = new WeakHashMap<Integer, ProtectionDomain>();
        }

        public GetEntityAction(Timestamp pFrom, boolean pAscending, int pCount) {
            super();
            mFrom = pFrom;
            mAscending = pAscending;
            mCount = pCount;
            mBeans = new ArrayList<IndexBean>();
        }

        @Override
        protected void process(ResultSet rs) throws SQLException {

            while (rs.next()) {

                // The columns follow createSQL: 1 is the entity id, 2 the type code text (never
                // read), 3 the last-changed time and 4 the publication id.
                int entityId = rs.getInt(1);
                int publicationId = rs.getInt(4);
                ProtectionDomain protectionDomain;
                // The domain is keyed by publication but taken from the first entity seen in it.
                // If entities 7 and 9 share publication 2 and 7 comes first, entity 9 gets the
                // domain resolved from entity 7.
                if (mPublicationProtectionDomain.containsKey(publicationId)) {
                    protectionDomain = mPublicationProtectionDomain.get(publicationId);
                } else {

                    // The entity is loaded only on a cache miss.
                    ReferenceEntity referenceEntity = getEntityManager().getReferenceEntity(entityId);
                    protectionDomain = getACLManager().getPersistentProtectionDomain(referenceEntity.getProtectionDomain());
                    mPublicationProtectionDomain.put(publicationId, protectionDomain);
                }

                mBeans.add(new IndexBean(entityId, getIndexBeanType().getValue(), rs.getTimestamp(3), protectionDomain));
            }
        }

        @Override
        protected void populate(PreparedStatement pStatement) throws SQLException {
            // The timestamp is bound only when mFrom is set, matching the conditional placeholder
            // in createSQL.
            if (mFrom != null) {
                pStatement.setTimestamp(1, mFrom);
            }
        }

        @Override
        protected String createSQL() {

            StringBuilder sqlBuf = new StringBuilder();
            sqlBuf.append("SELECT ReferenceEntity.referenceID, EntityType.codeText, ReferenceEntity.lastChanged, ReferenceEntity.publicationID ");
            sqlBuf.append(" FROM ReferenceEntity, EntityType");
            // Only the 'Person' entity type is selected.
            sqlBuf.append(" WHERE EntityType.codeText in ('Person')");
            sqlBuf.append(" AND ReferenceEntity.codeID=EntityType.codeID");
            
            if (mFrom != null) {
                // The comparison is strict, so an entity changed exactly at mFrom is skipped.
                sqlBuf.append(" AND lastChanged > ?");
            }
            if (mAscending) {
                sqlBuf.append(" ORDER BY lastChanged ASC");
            } else {
                sqlBuf.append(" ORDER BY lastChanged DESC");
            }
            // mCount goes to DBUtil.addMaxRows after ORDER BY is appended, so any cap applies to
            // rows already sorted by lastChanged.
            return DBUtil.addMaxRows(sqlBuf.toString(), mCount);
        }

        public List<IndexBean> getBeans() {
            return mBeans;
        }
    }

    @Override
    protected com.drasatia.search.index.AbstractIndexBeanProvider.DetectMissingBeansAction createMissingBeansAction(
            final Timestamp pModifiedAfter) {
        
        return new AbstractIndexBeanProvider.DetectMissingBeansAction() {

            @Override
            protected IndexBean createBean(ResultSet pResult) throws SQLException {
                // Each row loads its person to read the protection domain, with no caching. If
                // this throws, the base class logs the error and leaves the row out.
                return new IndexBean(pResult.getInt(1), IndexBean.IndexBeanType.PERSON.getValue(),
                        pResult.getTimestamp(2), getACLManager().getPersistentProtectionDomain(
                                IOAPI.getAPI().getObjectLoader().getPerson(pResult.getInt(1),-1).getProtectionDomain()));
            }

            @Override
            protected void populate(PreparedStatement pStatement) throws SQLException {
                // A running index keeps the bindings in step with the optional timestamp. Without
                // a timestamp the objectType goes to placeholder 2, and with one it goes to
                // placeholder 3.
                int index = 1;
                pStatement.setString(index++, "Person");
                if (pModifiedAfter != null) {
                    pStatement.setTimestamp(index++, pModifiedAfter);
                }
                // objectType for the SearchIndex subquery
                pStatement.setString(index, IndexBean.IndexBeanType.PERSON.getValue());
            }

            @Override
            protected String createSQL() {
                StringBuilder sqlBuf = new StringBuilder();
                sqlBuf.append("SELECT");
                sqlBuf.append(" ReferenceEntity.referenceID, ReferenceEntity.lastChanged FROM ReferenceEntity, EntityType");
                sqlBuf.append(" WHERE  ReferenceEntity.codeID=EntityType.codeID AND EntityType.codeText=? ");
                // The fragment ends with a space so that it joins cleanly to the AND that follows.
                sqlBuf.append(pModifiedAfter == null ? "" : " AND  ReferenceEntity.lastChanged > ? ");

                sqlBuf.append("AND");
                sqlBuf.append(" ReferenceEntity.referenceID ");
                // Persons already indexed under the PERSON type are excluded. This placeholder is
                // always the last one, which is why populate binds it last.
                sqlBuf.append("NOT IN(SELECT objectID from SearchIndex where objectType=?) ");
                return sqlBuf.toString();
            }
        };
    }
}

/*
 * Supplies search-index beans for articles from the database. getBeans runs a GetArticleAction
 * through the content manager. That action builds a query over article metadata, state and
 * section, binds the optional lower timestamp, and turns each row into an IndexBean holding the
 * article id, its last-modified time and the persistent protection domain of its section.
 * createMissingBeansAction supplies the query the base class runs to find articles absent from
 * SearchIndex, taking each bean's domain from the article itself. Both queries leave out articles
 * whose state is 'preview'.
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

public class ArticleIndexBeanProvider extends AbstractIndexBeanProvider {

    /**
     * {@linkplain IndexBeanProvider#getBeans(Timestamp, boolean, int)}
     */
    public List<IndexBean> getBeans(Timestamp pForm, boolean pAscending, int pCount) {
        List<IndexBean> beans = new ArrayList<IndexBean>();
        try {

            GetArticleAction action = new GetArticleAction(pForm, pAscending, pCount);
            getContentManager().doQuery(action);
            beans = action.getBeans();
        } catch (SQLException e) {
            mLogger.error("Error while retrieving existing bean." + e);
            throw new RuntimeException("Error while retrieving existing bean.", e);
        }
        
        return beans;
    }

    /**
     * {@linkplain IndexBeanProvider#getIndexBeanType()}
     */
    public IndexBean.IndexBeanType getIndexBeanType() {
        return IndexBean.IndexBeanType.ARTICLE;
    }

    /**
     * {@linkplain QueryTransactionOperation} implementation for query for
     * type article.
     */
    class GetArticleAction extends QueryTransactionOperation {
        private Timestamp mFrom;
        private boolean mAscending;
        private int mCount;
        private List<IndexBean> mBeans;
        /**
         * Map of sections with {@link ProtectionDomain}, cached per section
         * id while processing the result.
         */
        WeakHashMap<Integer, ProtectionDomain> mSectionProtectionDomain;
        {
            // Section protection domains are cached by section id for the life of this action, so
            // each distinct section costs one ACL lookup however many of its articles appear.
            mSectionProtectionDomain = new WeakHashMap<Integer, ProtectionDomain>();
        }

        public GetArticleAction(Timestamp pFrom, boolean pAscending, int pCount) {
            super();
            mFrom = pFrom;
            mAscending = pAscending;
            mCount = pCount;
            mBeans = new ArrayList<IndexBean>();
        }

        @Override
        protected void process(ResultSet rs) throws SQLException {
            while (rs.next()) {

                // The columns follow createSQL: 1 is the article id, 2 the last-modified time and
                // 3 the section id.
                Integer sectionId = rs.getInt(3);
                // The section is loaded on every row, even when its domain is already cached.
                Section section = IOAPI.getAPI().getObjectLoader().getSection(sectionId.intValue());
                ProtectionDomain protectionDomain;
                if (mSectionProtectionDomain.containsKey(sectionId)) {
                    protectionDomain = mSectionProtectionDomain.get(sectionId);
                } else {
                    protectionDomain = getACLManager().getPersistentProtectionDomain(section.getProtectionDomain());
                    mSectionProtectionDomain.put(sectionId, protectionDomain);
                }

                // The type value comes from getIndexBeanType, which is ARTICLE.
                mBeans.add(new IndexBean(rs.getInt(1), getIndexBeanType().getValue(), rs.getTimestamp(2),
                        protectionDomain));
            }
        }

        @Override
        protected void populate(PreparedStatement pStatement) throws SQLException {
            // The placeholder exists only when mFrom is set, so this check must match the one in
            // createSQL.
            if (mFrom != null) {
                pStatement.setTimestamp(1, mFrom);
            }
        }

        @Override
        protected String createSQL() {
            StringBuilder sqlBuf = new StringBuilder();

            sqlBuf.append("SELECT ArticleMetaContent.articleID, ArticleMetaContent.lastModified, ArticleSection.sectionID ");
            sqlBuf.append(" FROM ArticleMetaContent, ArticleState, ArticleSection");
            sqlBuf.append(" WHERE ArticleMetaContent.Art_codeID=ArticleState.codeID");
            sqlBuf.append(" AND ArticleState.codeText!='preview'");
            sqlBuf.append(" AND ArticleMetaContent.articleID=ArticleSection.articleID ");
            // Only the section row with priority 1 is joined, and that section supplies the
            // article's protection domain.
            sqlBuf.append(" AND ArticleSection.priority=1 ");
            if (mFrom != null) {
                // The comparison is strict, so an article modified exactly at mFrom is not
                // returned again.
                sqlBuf.append(" AND ArticleMetaContent.lastModified > ?");
            }
            if (mAscending) {
                sqlBuf.append(" ORDER BY ArticleMetaContent.lastModified ASC");
            } else {
                sqlBuf.append(" ORDER BY ArticleMetaContent.lastModified DESC");
            }
            // mCount is passed to DBUtil.addMaxRows with the finished statement, so any cap
            // applies to rows already ordered by lastModified in the direction mAscending selects.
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
                // Unlike getBeans, this takes the domain from the article itself, loaded by id on
                // every row with no caching. If this throws, the base class's process catches it,
                // logs it and leaves the row out.
                return new IndexBean(pResult.getInt(1), IndexBean.IndexBeanType.ARTICLE.getValue(),
                        pResult.getTimestamp(2), getACLManager().getPersistentProtectionDomain(
                                IOAPI.getAPI().getObjectLoader().getArticle(pResult.getInt(1)).getProtectionDomain()));
            }

            @Override
            protected void populate(PreparedStatement pStatement) throws SQLException {
                // Placeholder 1 is the SearchIndex objectType. The timestamp, when present, is
                // placeholder 2, matching the order in createSQL.
                pStatement.setString(1, IndexBean.IndexBeanType.ARTICLE.getValue());
                if (pModifiedAfter != null) {
                    pStatement.setTimestamp(2, pModifiedAfter);
                }
            }

            @Override
            protected String createSQL() {
                StringBuilder sqlBuf = new StringBuilder();
                sqlBuf.append("SELECT");
                sqlBuf.append(" articleID, lastModified FROM  ArticleMetaContent, ArticleState");
                sqlBuf.append(" WHERE");
                // Articles already indexed under the ARTICLE type are excluded, which is what
                // makes the rest count as missing.
                sqlBuf.append("    articleID NOT IN(SELECT objectID FROM SearchIndex WHERE objectType=?) ");
                sqlBuf.append(" AND");
                sqlBuf.append("    Art_codeID = ArticleState.codeID ");
                sqlBuf.append(" AND");
                sqlBuf.append("    codeText != 'preview'");
                sqlBuf.append(pModifiedAfter == null ? "" : " AND  lastModified > ?");
                sqlBuf.append(" AND");
                // Article variants are left out as well, so only articles that are not listed as a
                // variant are reported.
                sqlBuf.append("    ArticleMetaContent.articleID not in (SELECT articleVariantID from ArticleVariant)");

                return sqlBuf.toString();
            }
        };
    }
}

package com.drasatia.search.index;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * Supplies IndexBeans of one IndexBeanType from the database. Each implementation reports its type
 * through getIndexBeanType.
 */
public interface IndexBeanProvider {
    /**
     * Returns a list of IndexBean, based on the type. This method performs a raw JDBC query.
     * Browse available IndexBeanProvider service implementations for details.
     * 
     * @param pFrom
     *            Timestamp that must be older (less than) than the lastModified timestamp of
     *            the IndexBeans returned
     * @param pAscending
     *            <code>true</code> if data should be sorted by ascending order,
     *            <code>false</code> if sorted by descending order.
     * @param pCount
     *            number of IndexBeans to return
     * @return List of IndexBeans
     */
    List<IndexBean> getBeans(Timestamp pFrom, boolean pAscending, int pCount);

    /**
     * Returns a list off all items that aren't present in the search index.
     * 
     * @return List of IndexBeans
     * @throws java.sql.SQLException
     */
    List<IndexBean> getMissingBeans() throws SQLException;

    /**
     * Returns a list off all items modified after the given date that aren't present in the
     * search index.
     * 
     * @param pModifiedAfter
     *            date
     * @return List of IndexBeans
     * @throws java.sql.SQLException
     */
    List<IndexBean> getMissingBeans(Timestamp pModifiedAfter) throws SQLException;

    /**
     * The type of bean this provider produces. The shown pool providers take it from configuration
     * and refuse to start without it.
     */
    IndexBean.IndexBeanType getIndexBeanType();
}

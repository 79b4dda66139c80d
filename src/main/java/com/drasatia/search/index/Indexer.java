package com.drasatia.search.index;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import neo.dbaccess.Transaction;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.ProtectionDomain;
import neo.xredsys.api.Section;

/**
 * The indexer interface.
 *
 */
public interface Indexer {
    /**
     * Completely re-indexes everything.
     *
     * @throws neo.xredsys.api.PersistentStoreException
     */
    public void reIndex()
            throws PersistentStoreException;

    /**
     * Synchronizes the search index with content in the database.
     * @throws PersistentStoreException 
     */
    public void sync() throws PersistentStoreException;

    /**
     * Deletes given IndexBean from the model and the index.
     *
     * @param pIndexBean
     * @throws neo.xredsys.api.PersistentStoreException
     */
    public void delete(IndexBean pIndexBean)
            throws PersistentStoreException;

    /**
     * Adds an index bean to the index.
     *
     * @param pIndexBean
     * @throws neo.xredsys.api.PersistentStoreException
     */
    public void add(IndexBean pIndexBean)
            throws PersistentStoreException;

    /**
     * Updates an index bean in the model and the index.
     *
     * @param pIndexBean
     * @throws neo.xredsys.api.PersistentStoreException
     */
    public void update(IndexBean pIndexBean)
            throws PersistentStoreException;

    /**
     * Re-index this section, it's lists and inbox.
     * 
     * @param pSection
     * @throws neo.xredsys.api.PersistentStoreException
     */
    public void reIndex(Section pSection) throws PersistentStoreException;

    /**
     * Re-index given section, and it's pools.
     * 
     * @param pSection
     * @param pRecursively Flag for indicating if objects in the section should be re-indexed as well.
     * @throws PersistentStoreException
     */
    public void reIndex(Section pSection, boolean pRecursively)
            throws PersistentStoreException;

    /**
     * Re-indexes all tags found in the database.
     *
     * @throws neo.xredsys.api.PersistentStoreException
     */
    public void reIndexTag()
            throws PersistentStoreException;

    /**
     * Purges all index entries that are flagged as deleted.
     * 
     * @throws PersistentStoreException
     */
    public void purgeDeletedItems() throws PersistentStoreException;

    /**
     * Indexes all entries for all supported types that's not present in the index.
     */
    void indexMissingEntries();

    /**
     * Indexes all entries modified after given date for all supported types that's not present in the index.
     * 
     * @param pTimestamp
     */
    void indexMissingEntries(Timestamp pTimestamp);

    /**
     * Gets a selection of beans for the given protection domains, limited by the count
     * from a given offset.
     *
     * @param pOffset where to start
     * @param pProtectionDomains List of protection domains
     * @param pCount number of id's to return
     * @param pBoundary
     * @return map of bean id's
     */
    public Map<Integer, IndexBean> getIndexBeansForProtectionDomain(int pOffset,
                                                                    int pCount,
                                                                    IndexBoundary pBoundary,
                                                                    ProtectionDomain... pProtectionDomains);

    /**
     * Retrieves a list of index beans for given publication.
     *
     * @param pOffset list offset
     * @param pCount number of items to return
     * @param pBoundary fetch before or after the offset
     * @param pPublicationId owner publication
     * @return map of bean id's
     */
    Map<Integer, IndexBean> getIndexBeansForPublication(int pOffset, int pCount, IndexBoundary pBoundary, int pPublicationId);

    /**
     * Retrieves a list of index beans for given pool.
     *
     * @param pOffset list offset
     * @param pCount number of items to return
     * @param pBoundary fetch before or after the offset
     * @param pSearchType the search type
     * @param pSectionId owner section ID
     * @return map of bean id's
     */
    Map<Integer, IndexBean> getIndexBeansForPool(int pOffset, int pCount, IndexBoundary pBoundary, String pSearchType, int pSectionId);

    /**
     * Updates the search index for an existing index bean.
     *
     * @param pIndexBean
     */
    public void updateSearchIndex(IndexBean pIndexBean)
            throws Exception;

    /**
     * Same as updateSearchIndex(IndexBean), but runs inside the caller's transaction, so the work
     * commits or rolls back with it.
     */
    public void updateSearchIndex(Transaction pTransaction, IndexBean pIndexBean)
            throws Exception;

    /**
     * Inserts a list of IndexBeans into the index.
     *
     * @param pIndexBeans List of IndexBeans to add
     * @throws java.sql.SQLException
     */
    public abstract void insertSearchContent(List<IndexBean> pIndexBeans)
            throws SQLException;

    /**
     * Transactional form of insertSearchContent. The caller owns the transaction and decides when
     * it commits.
     */
    public abstract void insertSearchContent(Transaction pTransaction, List<IndexBean> pIndexBeans)
            throws SQLException;


    /**
     * Returns an indexBean for a given object.
     *
     * @param pObjectId
     * @param pIndexBeanType
     * @return an IndexBean corresponding to the type and id
     */
    IndexBean getIndexBean(int pObjectId, String pIndexBeanType);

    /**
     * Index boundary mode: fetch entries before or after the given offset.
     */
    public enum IndexBoundary {
        /**
         * Direction of paging relative to the offset in the getIndexBeansFor methods. BEFORE
         * fetches entries before the offset and AFTER fetches entries after it.
         */
        BEFORE, AFTER
    }

    /**
     * Removes entries for the given protection domain within the caller's transaction. SQL errors
     * propagate to the caller.
     */
    public void delete(Transaction pTransaction, ProtectionDomain pProtectionDomain) throws SQLException;

    /**
     * Removes entries for the given section within the caller's transaction. As with the
     * protection-domain overload, SQL errors propagate.
     */
    void delete(Transaction pTransaction, Section pSection) throws SQLException;
}

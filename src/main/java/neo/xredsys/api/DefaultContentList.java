package neo.xredsys.api;

import com.drasatia.search.index.DatabaseIndexer;

import java.math.BigDecimal;
import java.security.Permission;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import neo.dbaccess.DBUtil;
import neo.dbaccess.Transaction;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.auth.PoolPermission;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.persistent.GetHandlesAction;

/** 
 * ContentList backed by pool entries that are ordered by priority.
 */
class DefaultContentList extends PoolEntryContentList {

  /** 
   * Creates a DefaultContentList
   * 
   * @param pPoolManager - the {@link neo.xredsys.content.pool.PoolManager}
   * @param pContentManager - the {@link neo.xredsys.content.ContentManager}
   * @param pIndexer - the {@link com.drasatia.search.index.DatabaseIndexer}
   * @param pACLManager - the {@link neo.xredsys.acl.ACLManager}
   * @param pPool - the {@link neo.xredsys.api.ListPool} 
   * @param pMaxSize - the maximum number of manual list items per {@link neo.xredsys.content.ContentList} 
   * @throws SQLException - if an error occurs
   */
  DefaultContentList(PoolManager pPoolManager, ContentManager pContentManager, DatabaseIndexer pIndexer, ACLManager pACLManager, ListPool pPool, int pMaxSize) throws SQLException {
    super(pContentManager, pPoolManager, pIndexer, pACLManager, pPool, pMaxSize, "priority");
  }

  /** {@inheritDoc} */
  Permission createPermission() {
    // The permission is named by the section id, not the pool id, with the action
    // "addRelation_published".
    return new PoolPermission(String.valueOf(mSectionId), // name
        "addRelation_published"); // action
  }

  /**
   * {@inheritDoc}
   */
  protected GetHandlesAction createGetHandlesAction() {
    return new GetHandlesAction(BigDecimal.valueOf(mPoolId), supportsPinning());
  }
  
  /** {@inheritDoc} */
  protected AbstractAddItemsAction createAddItemsAction(Handle pHandle, Collection<IOHashKey> pItems) {
    return new AddItemsAction(pHandle, pItems);
  }
  
  /** 
   * Finds the highest starting priority for the pool referenced by this
   * object.
   * 
   * @param pTransaction - the transaction
   * @return the highest starting priority
   * @throws SQLException - if an error occurs
   */
  int findStartPriority(Transaction pTransaction) throws SQLException {
    //we have to know what is the biggest priority
    //of all the pool items so when we add more 
    //things they become the highest priority value
    PreparedStatement stmt = null;
    try {
      // The pool id is bound as a parameter, not concatenated into the statement text.
      stmt = pTransaction.getConnection().prepareStatement(
          "SELECT max(priority) FROM PoolEntry"
          + " WHERE poolID=?");
      stmt.setBigDecimal(1, BigDecimal.valueOf(mPoolId));
      ResultSet set = stmt.executeQuery();
      // An aggregate query always returns one row. With no entries, max is SQL NULL and getInt
      // reads it as 0, so the first added entry gets priority 1.
      if (!set.next()) {
        return 0;
      }
      return set.getInt(1);
    } finally {
      if (stmt != null) {
        stmt.close();
      }
    }
  }

  /** 
   * Priority generator that increases the priority for each new entry.
   */
  class PriorityPoolEntryFactory extends PoolEntryContentList.AbstractPoolEntryFactory {
    /** The current priority. */
    private int mPriority;
    
    /** 
     * Constructs a PriorityPoolEntryFactory
     * 
     * @param pTransaction - the transaction
     * @throws SQLException - if an error occurs
     */
    PriorityPoolEntryFactory(Transaction pTransaction) throws SQLException {
      // The starting priority is read once per factory, inside the same transaction the entries
      // are added in.
      mPriority = findStartPriority(pTransaction);
    }
    
    /** {@inheritDoc} */
    protected int getNextPriority() {
      // Pre-increment moves each entry above the stored maximum: with a maximum of 7, three new
      // items get 8, 9 and 10.
      return ++mPriority;
    }
  }

  /** The add items implementation. */
  class AddItemsAction extends PoolEntryContentList.AbstractAddItemsAction {

    /** 
     * Constructs an AddItemsAction
     * 
     * @param pHandle - the handle
     * @param pItems - the items
     */
    public AddItemsAction(final Handle pHandle, final Collection<IOHashKey> pItems) {
      super(pHandle, pItems);
    }

    /** {@inheritDoc} */
    @Override
    protected void cleanup(Transaction pTransaction) throws SQLException {
    }

    /** {@inheritDoc} */
    @Override
    protected List<Handle> addItemsToPool(final Collection<IOHashKey> pItems, final Transaction pTransaction) throws SQLException {
      return addPoolEntries(mHandle, pItems, pTransaction, new TruePredicate(), new PriorityPoolEntryFactory(pTransaction), areEntriesPinned(pTransaction, pItems));
    }
  }

  /**
   * Checks if all given entries are pinned in this pool.
   *
   * @param pTransaction the transaction
   * @param pItems the entries to check.  A mixed set is a not allowed -- all or none.
   * @return a boolean.
   * @throws SQLException if applicable.
   */
  private boolean areEntriesPinned(final Transaction pTransaction,
                                   final Collection<IOHashKey> pItems) throws SQLException {

    // Without pinning support no query is run and the items count as unpinned.
    if (!supportsPinning()) {
      return false;
    }

    // pItems must hold at least one key; with none, substring(1) on the empty builder throws
    // StringIndexOutOfBoundsException.
    final StringBuilder articleIDs = new StringBuilder();
    for (IOHashKey item : pItems) {
      articleIDs.append(",")
          .append(item.getObjectId());
    }
    PreparedStatement statement = null;
    try {
      statement = pTransaction.getConnection()
          .prepareStatement(String.format("SELECT count(*) from PoolEntry WHERE " +
              "PoolEntry.poolID = ? AND PoolEntry.articleID in (%s) and " +
              "PoolEntry.pinned = ?", articleIDs.substring(1)));
      statement.setInt(1, mPoolId);
      statement.setBoolean(2, true);
      ResultSet result = null;
      try {
        result = statement.executeQuery();
        if (result.next()) {
          // A count of zero means none are pinned and a count equal to the number of items means
          // all are. Anything in between is rejected with an SQLException.
          if (result.getInt(1) == 0) {
            // not pinned
            return false;
          } else if (result.getInt(1) != pItems.size()) {
            throw new SQLException("Mixed set of pinned and unpinned entries");
          } else {
            // all entries are pinned
            return true;
          }
        }
      } finally {
        DBUtil.closeQuietly(result);
      }
    } finally {
      DBUtil.closeQuietly(statement);
    }
    return false;
  }

}

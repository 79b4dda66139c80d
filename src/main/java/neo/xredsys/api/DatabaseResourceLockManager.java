/*
 * Stores resource locks in two tables: one ResourceLock row per lock, holding owner, message,
 * acquired and expiry times, and one LockFragment row per locked fragment, keyed by lockID and
 * identifier. Each public operation builds a TransactionOperation inner class, passes it to the
 * ContentManager through doTransaction or doQuery, and then reads the outcome from that
 * operation's fields. Handles given to callers are the numeric lockID written in base 36, and the
 * refresh, delete and get actions parse them back with the same radix. getLock and getLocks ignore
 * rows whose expiry has passed; expired rows are deleted for one URI before each insert, and for
 * all URIs by deleteStaleLocks.
 */
package neo.xredsys.api;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import neo.dbaccess.DBUtil;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.content.ContentManager;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Provides a database backed resource locking scheme for resources locking.
 * <p>
 * To configure as a bean, refer to following example, where we assume that the
 * content  manager has already been configured.
 * <pre>
 *    &lt;bean id="thing"
 *       class="neo.xredsys.api.DatabaseResourceLockManager"&gt;
 *      &lt;property name="staleLockTimeMillis" value="300000"/&gt;
 *      &lt;property name="contentManager" ref="contentManager"/&gt;
 *    &lt;/bean&gt;
 * </pre>
 *
 * <p>To let the lock manager to remove locks that have expired,
 * enable following cleanup that will remove locks that have expired at an interval
 * of 30 seconds after a 1 minute delay.</p>
 * <pre>
 * 	&lt;bean id="lockCleanupService" class="neo.xredsys.api.DatabaseResourceLockManagerCleanupService"&gt;
 *    &lt;property name="resourceLockManager" ref="resourceLockManager" /&gt;
 *    &lt;property name="initialDelay" value="60000" /&gt;
 *    &lt;property name="delay" value="30000" /&gt;
 * 	&lt;/bean&gt;
 * </pre>
 *
 * @see neo.xredsys.api.DatabaseResourceLockManagerCleanupService
 */
public class DatabaseResourceLockManager implements
		 ResourceLockManager
{
  /**
   * Fragment value stored for a whole-resource lock. The read actions drop it so callers never see
   * it in a lock's fragment list, and the SQL in InsertLockAction repeats it as a literal, so both
   * places must change together.
   */
  static final String API_LOCK = "com.drasatia.api-lock";
  /**
   * Shared list that InsertLockAction compares by reference, not by equals, to tell an exclusive
   * request from a fragment request. An equal copy would not be recognised as exclusive.
   */
  static final List<String> API_LOCK_FRAGMENTS =
	 Arrays.asList(new String[] { DatabaseResourceLockManager.API_LOCK });

  /**
   * Must be set before any lock call, because every operation runs through it.
   */
  private ContentManager mContentManager = null;

  protected final Logger mLogger = Logger.getLogger(getClass());

  /**
   * Default is 10 * 60 * 1000 = 600000 ms; it is exposed as the staleLockTimeMillis bean property.
   */
  private long mStaleTime = 10 * 60 * 1000l; // 10 minutes

  public DatabaseResourceLockManager()
  {
  }

  public void setContentManager(ContentManager pContentManager)
  {
    mContentManager = pContentManager;
  }

  public ContentManager getContentManager()
  {
    return mContentManager;
  }

  public void setStaleLockTimeMillis(long pTime)
  {
    mStaleTime = pTime;
  }

  public long getStaleLockTimeMillis()
  {
    return mStaleTime;
  }

  /**
   * Called on the insert's own connection right after the ResourceLock insert to obtain the new
   * lockID, which is then written into every LockFragment row of that lock.
   */
  int getIdentity(Connection pConnection) throws
	 SQLException
  {
    return DBUtil.getIdentity(pConnection, "ResourceLock");
  }

  /**
   * A null result makes InsertLockAction store a NULL personID and "System" as lockedBy.
   */
  Person getCurrentUser()
  {
    return APIUtil.getCurrentUser();
  }

  /**
   * Inserts one lock with its fragments inside a single transaction, then runs a conflict query.
   * The outcome is left in mLockID, where -1 means no lock was granted.
   */
  private class InsertLockAction implements
	 TransactionOperation
  {
    /**
     * Held by reference without copying; it is read only in execute, to validate the handles it
     * names.
     */
    private final List<String> mLockHandles;
    String mUri = null;
    List<String> mFragments = null;
    Timestamp mExpires = null;
    String mMessage = null;
    Person mPerson;
    /**
     * Stays -1 on conflict or SQL error; obtainLock turns -1 into AlreadyLockedException.
     */
    int mLockID = -1;

    public InsertLockAction(String pUri, List<String> pFragments,
	  List<String> pLockHandles, Timestamp pExpires, String pMessage,
	  Person pPerson)
    {
      if (pFragments != null)
      {
        Validate.noNullElements(pFragments,
	     "Fragment list may not contain null elements");
      }
      if (pLockHandles != null)
      {
        Validate.noNullElements(pLockHandles,
	     "LockHandle list may not contain null elements");
      }
      mUri = pUri;
      mExpires = pExpires;
      mMessage = pMessage;
      mPerson = pPerson;
      // A null or empty list selects the shared API_LOCK_FRAGMENTS, which marks an exclusive lock;
      // a non-empty list is copied, so later caller changes do not affect the insert.
      if (pFragments != null && !pFragments.isEmpty())
      {
        mFragments = new ArrayList<String>(pFragments);
      }
      else
      {
        mFragments = API_LOCK_FRAGMENTS;
      }
      mLockHandles = pLockHandles;
    }

    @Override
    public void execute(Transaction t) throws SQLException
    {
      String resourceSql =
	 "insert into " + "ResourceLock"
	  + " (identifier, personID, lockedBy, expires, acquired, message) values (?,?,?,?,?,?)";

      String fragmentSql =
	 "insert into " + "LockFragment"
	  + " (lockID, identifier, fragment) values (?,?,?)";
      String delete =
	 "delete from " + "ResourceLock" + " where identifier = ?"
	  + " and expires < ?";
      // Conflict query for a fragment lock: any whole-resource lock already on the URI rejects it.
      // Because the new fragment rows never hold the API_LOCK value, this query cannot match them.
      String select =
	 "select lockID from " + "LockFragment"
	  + " where identifier = ?" + " and fragment = 'com.drasatia.api-lock'";
      if (mFragments == API_LOCK_FRAGMENTS)
      {
        // When handles are given, each must name a live lock on the same URI, or Validate throws
        // IllegalArgumentException before any SQL runs. The conflict query is then skipped, so the
        // exclusive lock is granted alongside those locks.
        if (mLockHandles != null && mLockHandles.size() > 0)
        {
          for (String handle : mLockHandles)
          {
            ResourceLock lock = getLock(handle);
            Validate.notNull(lock,
		 "Lock handle is not present");
            Validate.isTrue(mUri.equals(lock.getURI().toString()),
		 "Lock handles must originate from same resource");
          }
          select = null;
        }
        else
        {
          // an exclusive lock fails if any fragment lock is already present
          select =
		 "select lockID from " + "LockFragment"
		  + " where identifier = ?" + " and fragment != 'com.drasatia.api-lock'";
        }
      }
      Connection conn = null;
      PreparedStatement stmt = null;
      try
      {
        conn = t.getConnection();

        // Delete all locks with expirty time before now
        stmt = conn.prepareStatement(delete);
        // Removing this URI's expired locks first keeps them from blocking the new one. The delete
        // runs in the same transaction, so a later rollback restores them.
        stmt.setString(1,
	     mUri);
        stmt.setTimestamp(2,
	     new Timestamp(System.currentTimeMillis()));
        stmt.executeUpdate();
        stmt.close();

        stmt = conn.prepareStatement(resourceSql);
        stmt.setString(1,
	     mUri);
        // A system-held lock gets a NULL personID, which is why the column is bound with an
        // explicit SQL type.
        if (mPerson == null)
        {
          stmt.setNull(2,
		 Types.INTEGER);
          stmt.setString(3,
		 "System");
        }
        else
        {
          stmt.setInt(2,
		 mPerson.getId());
          stmt.setString(3,
		 mPerson.getName());
        }
        stmt.setTimestamp(4,
	     mExpires);
        stmt.setTimestamp(5,
	     new Timestamp(System.currentTimeMillis()));
        stmt.setString(6,
	     mMessage);
        stmt.executeUpdate();
        // The identity must be read before the fragment inserts, because insertFragment writes
        // mLockID into each row.
        mLockID = getIdentity(conn);

        stmt.close();

        stmt = conn.prepareStatement(fragmentSql);
        for (String fragment : mFragments)
        {
          insertFragment(stmt,
		 fragment);
        }
        stmt.close();
        // The conflict check runs after the inserts, so a hit rolls back the lock rows and the
        // expired-lock delete together. Example: an exclusive request on a URI that holds a live
        // "title" fragment lock finds that row, rolls back, sets -1, and obtainLock throws
        // AlreadyLockedException.
        if (select != null)
        {
          stmt = conn.prepareStatement(select);
          stmt.setString(1,
		 mUri);
          ResultSet result = stmt.executeQuery();
          if (result.next())
          {
            conn.rollback();
            mLockID = -1;
          }
        }
      }
      catch (SQLException e)
      {
        // SQL errors are not rethrown here. After rollback they surface only as mLockID = -1,
        // which callers receive as AlreadyLockedException.
        if (mLogger.isDebugEnabled())
        {
          mLogger.debug("Error while inserting lock",
	       e);
        }
        if (conn != null)
        {
          conn.rollback();
        }
        mLockID = -1;
      }
      finally
      {
        if (stmt != null)
        {
          stmt.close();
          stmt = null;
        }
      }
    }

    /**
     * Reuses one prepared statement for all fragments, rebinding all three parameters on each
     * call. A null fragment would be written as SQL NULL.
     */
    private void insertFragment(PreparedStatement pStmt, String fragment)
	 throws SQLException
    {
      pStmt.setInt(1,
	   mLockID);
      pStmt.setString(2,
	   mUri);
      if (fragment == null)
      {
        pStmt.setNull(3,
	     Types.VARCHAR);
      }
      else
      {
        pStmt.setString(3,
	     fragment);
      }
      pStmt.executeUpdate();
    }
  }

  /**
   * Sets a new expiry on the row whose lockID is the handle decoded from base 36; for example,
   * "1z" is 1*36 + 35 = 71. mUpdated counts the rows changed, and the update does not check
   * whether the lock has already expired. A non-numeric handle throws NumberFormatException.
   */
  private static class RefreshLockAction implements TransactionOperation
  {
    String mLockHandle;
    Timestamp mExpires;
    int mUpdated = 0;

    public RefreshLockAction(String pLockHandle, Timestamp pExpires)
    {
      mLockHandle = pLockHandle;
      mExpires = pExpires;
    }

    public void execute(Transaction t) throws SQLException
    {
      String resourceSql =
	 "update " + "ResourceLock" + " set expires=?"
	  + " where lockID=?";

      PreparedStatement stmt = null;
      try
      {
        Connection conn = t.getConnection();
        stmt = conn.prepareStatement(resourceSql);
        stmt.setTimestamp(1,
	     mExpires);
        stmt.setInt(2,
	     Integer.parseInt(mLockHandle, Character.MAX_RADIX));
        mUpdated = stmt.executeUpdate();
      }
      finally
      {
        if (stmt != null)
        {
          stmt.close();
        }
      }
    }
  }

  /**
   * Removes the ResourceLock row for the base-36 handle; deleted counts the rows removed. Only the
   * ResourceLock table is touched here.
   */
  private static class DeleteLockAction implements TransactionOperation
  {
    String mLockHandle;
    int deleted = 0;

    public DeleteLockAction(String pLockHandle)
    {
      mLockHandle = pLockHandle;
    }

    public void execute(Transaction t) throws SQLException
    {
      String resourceSql = "delete from " + "ResourceLock"
	  + " where " + "ResourceLock" + ".lockID=?";
      PreparedStatement stmt = null;
      try
      {
        Connection conn = t.getConnection();
        stmt = conn.prepareStatement(resourceSql);
        stmt.setInt(1,
	     Integer.parseInt(mLockHandle, Character.MAX_RADIX));
        deleted = stmt.executeUpdate();
      }
      finally
      {
        if (stmt != null)
        {
          stmt.close();
        }
      }
    }
  }

  /**
   * A null handle returns false without touching the database. The result is true only when a row
   * was removed, and SQL errors are wrapped in PersistentStoreException.
   */
  private boolean deleteLock(String pLockHandle)
  {
    if (pLockHandle == null)
    {
      return false;
    }
    try
    {
      DeleteLockAction delete = new DeleteLockAction(pLockHandle);
      mContentManager.doTransaction(delete);
      return delete.deleted > 0;
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  /**
   * Joins the lock with its fragments, which yields one row per fragment. The first row supplies
   * the lock's fields, and every row contributes its fragment except API_LOCK. An exclusive lock
   * therefore comes back with an empty fragment list, while an expired or unknown handle yields no
   * rows and leaves mLock null.
   */
  private static class GetLockAction implements TransactionOperation
  {
    ResourceLock mLock = null;
    String mLockHandle;

    public GetLockAction(String pLockHandle)
    {
      mLockHandle = pLockHandle;
    }

    public void execute(Transaction t) throws SQLException
    {
      String sql =
	 "select rl." + "lockID" + ", rl." + "identifier"
	  + ", fragment" + ", expires" + ", message"
	  + ", lockedBy" + ", personID" + ", acquired" + " from "
	  + "ResourceLock" + " rl, " + "LockFragment"
	  + " lf where rl.lockID = lf.lockID"
	  + " and rl.identifier = lf.identifier" + " and rl.lockID = ?"
	  + " and expires > ?";

      PreparedStatement stmt = null;
      try
      {
        Connection conn = t.getConnection();
        stmt = conn.prepareStatement(sql);

        stmt.setInt(1,
	     Integer.parseInt(mLockHandle, Character.MAX_RADIX));
        stmt.setTimestamp(2,
	     new Timestamp(System.currentTimeMillis()));

        ResultSet rs = stmt.executeQuery();
        int row = 0;
        String identifier = null;
        String message = null;
        String lockedBy = null;
        int personId = -1;
        Timestamp expires = null;
        Timestamp acquired = null;
        List<String> fragments = new ArrayList<String>();
        while (rs.next())
        {
          if (row++ == 0)
          {
            identifier = rs.getString(2);
            expires = rs.getTimestamp(4);
            message = rs.getString(5);
            lockedBy = rs.getString(6);
            // JDBC getInt returns 0 for SQL NULL, so a lock held by "System" reports personId 0.
            personId = rs.getInt(7);
            acquired = rs.getTimestamp(8);
          }
          // TODO: how to null handle?
          String fragment = rs.getString(3);
          if (API_LOCK.equals(fragment))
          {
            // skip
          }
          else
          {
            fragments.add(fragment);
          }
        }
        // We have something from database.
        if (row > 0)
        {
          try
          {
            mLock =
		 new ResourceLock(mLockHandle, new URI(
		      identifier), fragments, message, personId, lockedBy,
		   acquired == null ? null : new Date(acquired.getTime()),
		   expires == null ? null : new Date(expires.getTime()));
          }
          catch (URISyntaxException e)
          {
            // A stored identifier that is not a valid URI is reported as SQLException, which
            // getLock wraps in PersistentStoreException.
            throw new SQLException(e.getMessage());
          }
        }
      }
      finally
      {
        if (stmt != null)
        {
          stmt.close();
          stmt = null;
        }
      }
    }
  }

  /**
   * Runs through doQuery and returns null when there is no live lock. InsertLockAction uses it to
   * validate handles, and get turns null into an exception.
   */
  private ResourceLock getLock(String pLockHandle)
  {
    try
    {
      GetLockAction get = new GetLockAction(pLockHandle);
      mContentManager.doQuery(get);
      return get.mLock;
    }
    catch (SQLException sqle)
    {
      throw new PersistentStoreException(
	   "Error while retrieving locked by for object: " + pLockHandle,
	   sqle);
    }
  }

  /**
   * Rows are ordered by lockID so each lock's fragments arrive together; a change of id flushes
   * the previous group into a ResourceLock. Example: rows (5,"a"), (5,"b"), (7,API_LOCK) give lock
   * 5 with [a, b] and lock 7 with [].
   */
  private static class GetLocksAction implements
	 TransactionOperation
  {
    List<ResourceLock> mLocks = new ArrayList<ResourceLock>();
    String mUri;

    public GetLocksAction(String pUri)
    {
      mUri = pUri;
    }

    public void execute(Transaction t) throws SQLException
    {
      String sql =
	 "select rl." + "lockID" + ", rl." + "identifier"
	  + ", fragment" + ", expires" + ", message" + ", lockedBy"
	  + ", personID" + ", acquired" + " from " + "ResourceLock"
	  + " rl, " // full lock
	  + "LockFragment" + " lf" // actual fragments
	  + " where rl.lockID = lf.lockID"
	  + " and lf.identifier = ? "
	  + " and expires > ?" + " order by rl.lockID"; // group response
      // into rows
      PreparedStatement stmt = null;
      try
      {
        Connection conn = t.getConnection();
        stmt = conn.prepareStatement(sql);

        stmt.setString(1,
	     mUri);
        stmt.setTimestamp(2,
	     new Timestamp(System.currentTimeMillis()));

        ResultSet rs = stmt.executeQuery();
        String identifier = null;
        String message = null;
        String lockedBy = null;
        int personId = -1;
        Timestamp expires = null;
        Timestamp acquired = null;
        List<String> fragments = null;
        int oldId = -1;
        int id = -1;
        while (rs.next()) // for each row
        {
          id = rs.getInt(1); // get ID from row

          if (id != oldId)
          {
            // oldId is -1 only for the first group, when there is nothing to flush yet.
            if (oldId != -1)
            {
              try
              {
                ResourceLock lock =
			 new ResourceLock(Integer.toString(oldId, Character.MAX_RADIX), new URI(
			      identifier), fragments, message, personId,
			   lockedBy,
			   acquired == null ? null : new Date(acquired.getTime()),
			   expires == null ? null : new Date(
				expires.getTime()));
                mLocks.add(lock);
              }
              // TODO: determine if this can occur
              catch (URISyntaxException e)
              {
              }
            }
            oldId = id;
            identifier = rs.getString(2);
            expires = rs.getTimestamp(4);
            message = rs.getString(5);
            lockedBy = rs.getString(6);
            personId = rs.getInt(7);
            acquired = rs.getTimestamp(8);
            fragments = new ArrayList<String>();
          }
          // TODO: how to null handle?
          String fragment = rs.getString(3);
          if (API_LOCK.equals(fragment))
          {
            // skip
          }
          else
          {
            fragments.add(fragment);
          }
        }
        // We have something from database.
        if (id > 0)
        {
          // Flushes the last group, which the loop never reaches. When there are no rows, id stays
          // -1 and the list stays empty; a lock whose stored identifier is not a valid URI is left
          // out.
          try
          {
            ResourceLock lock =
		 new ResourceLock(Integer.toString(id, Character.MAX_RADIX), new URI(
		      identifier), fragments, message, personId, lockedBy,
		   acquired == null ? null : new Date(acquired.getTime()),
		   expires == null ? null : new Date(expires.getTime()));
            mLocks.add(lock);
            oldId = id;
          }
          // TODO: determine if this can occur
          catch (URISyntaxException e)
          {
          }
        }
      }
      finally
      {
        if (stmt != null)
        {
          stmt.close();
          stmt = null;
        }
      }
    }
  }

  /**
   * Passing null fragments makes InsertLockAction use API_LOCK. Handles of existing locks on the
   * same URI let the lock be taken without the conflict query.
   */
  @Override
  public String obtainExclusiveLock(URI pURI,
	 List<String> pLockHandles, long pMillisToLive, String pMessage)
	 throws AlreadyLockedException, IllegalArgumentException
  {
    return obtainLock(pURI, null, pLockHandles, pMillisToLive,
	 pMessage);
  }

  /**
   * A null or empty fragment list behaves like an exclusive request without handles.
   */
  @Override
  public String obtainLock(URI pUri, List<String> pFragments,
	 long pMillisToLive, String pMessage)
	 throws AlreadyLockedException, IllegalArgumentException
  {
    return obtainLock(pUri, pFragments, null, pMillisToLive, pMessage);
  }

  /**
   * Expiry is now plus pMillisToLive, so 300000 gives five minutes from now. Any SQL failure or a
   * -1 result becomes AlreadyLockedException, with "ALL" in the message when fragments are null.
   * The handle returned is base 36, so lockID 71 becomes "1z".
   */
  private String obtainLock(URI pUri, List<String> pFragments,
	 List<String> pLockHandles, long pMillisToLive, String pMessage)
	 throws AlreadyLockedException, IllegalArgumentException
  {
    Timestamp expires =
	   new Timestamp(System.currentTimeMillis() + pMillisToLive);
    InsertLockAction insert =
	   new InsertLockAction(pUri.toString(), pFragments,
		pLockHandles, expires, pMessage, getCurrentUser());
    try
    {
      mContentManager.doTransaction(insert);
    }
    catch (SQLException e)
    {
      // a failed insert is reported through mLockID below
      insert.mLockID = -1;
    }
    if (insert.mLockID == -1)
    {
      throw new AlreadyLockedException("resource " + pUri
	   + " and fragment "
	   + (pFragments != null ? pFragments.toString() : "ALL")
	   + " already locked.");
    }
    return Integer.toString(insert.mLockID, Character.MAX_RADIX);
  }

  /**
   * Throws IllegalOperationException both for unknown handles and for locks that have expired.
   */
  @Override
  public ResourceLock get(String pLockHandle)
	 throws IllegalOperationException
  {
    ResourceLock lock = getLock(pLockHandle);
    if (lock == null)
    {
      throw new IllegalOperationException("No lock with identifier "
	   + pLockHandle);
    }
    return lock;
  }

  /**
   * SQL errors are logged rather than thrown; an error that prevents the update leaves mUpdated at
   * 0, which is reported as IllegalOperationException like a missing lock.
   */
  @Override
  public void refresh(String pLockHandle, long pMillisToLive)
	 throws IllegalOperationException
  {
    Timestamp expires =
	   new Timestamp(System.currentTimeMillis() + pMillisToLive);
    RefreshLockAction refresh =
	   new RefreshLockAction(pLockHandle, expires);
    try
    {
      mContentManager.doTransaction(refresh);
    }
    catch (SQLException e)
    {
      mLogger.error("Error while refreshing lock. ", e);
    }
    if (refresh.mUpdated == 0)
    {
      throw new IllegalOperationException("No lock with identifier "
	   + pLockHandle);
    }
  }

  @Override
  public boolean release(String pLockHandle)
  {
    return deleteLock(pLockHandle);
  }

  /**
   * Uses doTransaction rather than doQuery. Errors are logged and then wrapped, and the action's
   * own list is returned, empty when the URI has no live locks.
   */
  @Override
  public List<ResourceLock> getLocks(URI pUri)
  {
    GetLocksAction get = new GetLocksAction(pUri.toString());
    try
    {
      mContentManager.doTransaction(get);
    }
    catch (SQLException e)
    {
      mLogger.error("Error in getLocks ", e);
      throw new PersistentStoreException(e);
    }
    return get.mLocks;
  }

  /**
   * Releases by the lock's id alone, without comparing the current user to the holder.
   */
  @Override
  public boolean forceRelease(ResourceLock pResourceLock)
  {
    return release(pResourceLock.mId);
  }






  /**
   * Deletes every expired ResourceLock row across all URIs; an error while closing the statement
   * is ignored.
   */
  private class DeleteStaleFullLocksAction implements
	 TransactionOperation
  {
    int deleted = 0;

    @Override
    public void execute(Transaction t) throws SQLException
    {
      String resourceSql = "delete from " + "ResourceLock"
      + " where expires < ?";
      PreparedStatement stmt = null;
      try
      {
        Connection conn = t.getConnection();
        stmt = conn.prepareStatement(resourceSql);
        stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
        deleted = stmt.executeUpdate();
        if(mLogger.isDebugEnabled()) {
        	mLogger.debug(String.format("Deleted %s resources", deleted));
        }
      }
      finally
      {
        if (stmt != null)
        {
        	try {
				stmt.close();
			} catch (SQLException e) {
			}
        }
      }
    }

  }

  /**
   * Invoked by DatabaseResourceLockManagerCleanupService on each run. SQL errors are logged as
   * warnings and never reach that caller.
   */
  void deleteStaleLocks() {
	  try {
		  DeleteStaleFullLocksAction deleteAction = new DeleteStaleFullLocksAction();
		  mContentManager.doTransaction(deleteAction);
		  mLogger.debug(String.format("%s Locks deleted", deleteAction.deleted));
	  } catch (SQLException e) {
		  mLogger.warn("An error has occured in deleteStaleLocks() ", e);
	  }
  }

	/**
	 * True as soon as any LockFragment row exists for the URI. Every lock stores at least one
	 * fragment row (API_LOCK for exclusive locks), but the expiry is not checked, so an expired
	 * lock that has not been deleted yet still counts.
	 */
	@Override
	public boolean isLocked(URI pURI) {
        IsLockedAction get = new IsLockedAction(pURI);
        try {
			mContentManager.doQuery(get);
		} catch (SQLException e) {
			throw new PersistentStoreException(e);
		};
        return get.locked;
	}

	private class IsLockedAction implements TransactionOperation {

		URI mURI = null;
		boolean locked = false;

		public IsLockedAction(URI pURI) {
			mURI = pURI;
		}

		@Override
		public void execute(Transaction t) throws SQLException {

			String sql = "select lockID from LockFragment"
					+ " where identifier = ?";

			Connection conn = null;
			PreparedStatement statement = null;
			try {
				conn = t.getConnection();
				statement = conn.prepareStatement(sql);
				statement.setString(1, mURI.toString());
				ResultSet result = statement.executeQuery();
				if (result.next()) {
					locked = true;
				}
			} finally {
				if (statement != null) {
					statement.close();
				}

			}
		}

	}
}

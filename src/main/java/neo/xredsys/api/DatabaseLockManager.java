package neo.xredsys.api;

import com.drasatia.nursery.Inject;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import neo.dbaccess.DatabaseSchema;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.config.ServerConfig;

import org.apache.commons.lang.Validate;

/**
 * Lock manager that assumes locks are held forever unless the server which holds
 * a lock crashes.
 * <p/>
 * <p/>
 * The database is used for retrieving locks at startup.
 * <p/>
 * <p/>
 * It is assumed that the locks are globally updated by calling updateLockPing.
 * When locks are older than mStaleTime they will be considered broken
 * and deleted.
 * </p>
 */
public class DatabaseLockManager extends AbstractLockManager
{
	// Configuration parameters
	private long mStaleTime = 600000;

	// Other fields
	private LockSupport mLockSupport;

	@Inject
	protected ServerConfig mServerConfig;

	/**
	 * Default construction required for use in Nursery.
	 */
	public DatabaseLockManager()
	{
	}

	/**
	 * Package level constructor taking the server config directly.
	 *
	 * @param pServerConfig Server config for the server using this lock manager.
	 */
	DatabaseLockManager(ServerConfig pServerConfig)
	{
		mServerConfig = pServerConfig;
	}

	/**
	 * Set the time in millis that is used to detect a stale lock.
	 *
	 * @param pTime the stale lock time in millis.
	 */
	public void setStaleLockTimeMillis(long pTime)
	{
		mStaleTime = pTime;
	}

	/**
	 * Get the time in millis that is used to detect a stale lock.
	 */
	public long getStaleLockTimeMillis()
	{
		return mStaleTime;
	}

	/**
	 * Initialization.
	 *
	 */
	@Override
	protected void startService() throws Exception
	{
		super.startService();
		// The server config must be checked before use: the schema check and the legacy
		// server-name lookup both depend on it.
		validateNotNull(mServerConfig, "serverConfig");

		// Pick the lock support that matches the database schema
		mLockSupport = mServerConfig.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX) ? new DefaultLockSupport() : new LegacyLockSupport();
		// For the legacy store, this removes rows that this server left in the database, so it
		// must run before any lock is taken.
		mLockSupport.initialize();
	}

	/**
	 * Updates the lock ping times for all of the active locks.
	 */
	protected void updateLockPing() throws SQLException
	{
		mLockSupport.updateLockPing();
	}

	/**
	 * Gets the old locks and delete them.
	 *
	 */
	protected void deleteOldLocks() throws IllegalOperationException
	{
		// Only the legacy store returns anything here; the default store always returns an empty
		// list.
		List<LockInfo> locks = mLockSupport.getStaleLocks();
		for (LockInfo lock : locks)
		{
			// A lock-broken event is sent only when the release succeeded. Failures are logged and
			// the loop goes on with the next lock.
			if (!releaseLock(lock, true))
			{
				mLogger.warn("Could not delete old lock: " + lock);
			} else
			{
				triggerLockBrokenEvent(lock.getKey());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean deleteLockImpl(IOHashKey pHashKey, boolean pLocal)
	{
		return mLockSupport.deleteLock(pHashKey, pLocal);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected LockInfo getLockInfoImpl(IOHashKey pKey)
	{
		return mLockSupport.getLockInfoImpl(pKey);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IOTransaction lockImpl(IOObject pObject, IOLockKeeper pLockKeeper, List<String> pLockHandles)
			throws IllegalArgumentException, IllegalOperationException
	{
		// Objects without an id are not locked
		return pObject.getId() == IOAtom.ID_INVALID ?
				pObject.createTransaction() : mLockSupport.lock(pObject, pLockKeeper, pLockHandles);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final IOTransaction lockImpl(IOObject pObject, IOLockKeeper pLockKeeper, String pHandle)
			throws IllegalArgumentException, IllegalOperationException
	{
		// Objects without an id are not locked
		return pObject.getId() == IOAtom.ID_INVALID ? pObject.createTransaction() : mLockSupport.lock(pObject, pLockKeeper, pHandle);
	}


	@Override
	protected String obtainResourceLockImpl(URI pURI, IOLockKeeper pLockKeeper, List<String> pLockHandles, String pMessage) throws AlreadyLockedException
	{
		return mLockSupport.obtainResourceLock(pURI, pLockKeeper, pLockHandles, pMessage);
	}

	/**
	 * Create a new transaction but make sure that we don't
	 * get stale locks if we fail.
	 */
	@Override
	protected IOTransaction createTransaction(IOObject pObject) throws IllegalOperationException
	{
		// If creating the transaction throws or returns null, the lock recorded for the object's
		// key on this server is deleted. This stops a row inserted just before from outliving the
		// failed lock. A null result is still returned to the caller.
		IOTransaction transaction = null;
		try
		{
			transaction = pObject.createTransaction();
			return transaction;
		} finally
		{
			if (transaction == null)
			{
				deleteLockImpl(pObject.getHashKey(), true);
			}
		}
	}

	@Override
	protected final void refreshLockImpl(IOTransaction pTransaction, String pHandle)
	{
		mLockSupport.refreshLock(pTransaction, pHandle);
	}

	/**
	 * This implementation does as little as possible, since locks are kept forever anyway
	 */
	private class DefaultLockSupport implements LockSupport
	{

		@Override
		public void initialize()
		{
			// No initialization
		}

		private int getTTL()
		{
			// The cast applies to the stale time before doubling. With the default 600000 ms, the
			// TTL passed to the resource lock manager is 1200000 ms.
			return (int) DatabaseLockManager.this.getStaleLockTimeMillis() * 2;
		}

		@Override
		public void updateLockPing() throws SQLException
		{
			for (Map.Entry<IOHashKey, LockElement> lockEntry : DatabaseLockManager.this.getActiveLocks())
			{
				if (lockEntry.getValue().lockHandle != null)
				{
					try
					{
						// Each in-memory lock that has a resource handle gets its TTL pushed
						// forward by twice the stale time.
						mResourceLockManager.refresh(lockEntry.getValue().lockHandle, getTTL());
					} catch (IllegalOperationException e)
					{
						// A vanished handle is logged at debug level only, so one missing handle
						// does not stop the rest from being refreshed.
						DatabaseLockManager.this.mLogger.debug("Resource lock with handle '" + lockEntry.getValue().lockHandle + "' no longer exists", e);
					}
				}
			}
		}

		/**
		 * Nothing is stored outside memory here, so there is nothing to delete and the result is
		 * always true.
		 */
		@Override
		public boolean deleteLock(IOHashKey pHashKey, boolean pLocal)
		{
			// refreshLock will always add the lock,
			// therefore we can be certain that it exists in memory
			return true;
		}

		@Override
		public String obtainResourceLock(URI pURI, IOLockKeeper pLockKeeper, List<String> pLockHandles, String pMessage) throws AlreadyLockedException
		{
			// The resource lock lives for twice the stale time and has to be kept alive by
			// updateLockPing.
			return mResourceLockManager.obtainExclusiveLock(pURI, pLockHandles, getTTL(), pMessage);
		}

		@Override
		public IOTransaction lock(IOObject pObject, IOLockKeeper pLockKeeper, List<String> pLockHandles) throws IllegalOperationException
		{
			return DatabaseLockManager.this.lock(pObject, pLockKeeper, pLockHandles);
		}

		@Override
		public IOTransaction lock(IOObject pObject, IOLockKeeper pLockKeeper, String pHandle) throws IllegalOperationException
		{
			// createTransaction clears the lock itself if no transaction can be made.
			IOTransaction transaction = createTransaction(pObject);
			addActiveLock(transaction, pLockKeeper, pHandle);
			if (!pObject.isPreview())
			{
				Person user = APIUtil.getCurrentUser();
				triggerLockedEvent(pObject.getHashKey(), user != null ? user.getUserName() : null);
			}
			return transaction;
		}


		@Override
		public List<LockInfo> getStaleLocks()
		{
			return Collections.emptyList();
		}

		@Override
		public void refreshLock(IOTransaction pTransaction, String pHandle)
		{
			// This only records the lock in memory, with no keeper.
			addActiveLock(pTransaction, null, pHandle);
		}

		/**
		 * This implementation does not use the database, so it returns 'null' rather than keeping track
		 * of any locks from the past,
		 */
		@Override
		public LockInfo getLockInfoImpl(IOHashKey pKey)
		{
			return null;
		}


	}

	/**
	 * Keeps most of the old functionallity with the database backend
	 */
	private class LegacyLockSupport implements LockSupport
	{
		/**
		 * This holds "null" until initialize sets the real server name.
		 */
		private String mServer = "null";

		LegacyLockSupport()
		{
		}

		@Override
		public void initialize()
		{
			// The server name is written into every lock row, and it is used to find this server's
			// rows at startup and when pinging. The order is the drasatia.server property, then the
			// host name, then "localhost".
			mServer = System.getProperty("drasatia.server");
			if (mServer == null)
			{
				try
				{
					InetAddress localHost = InetAddress.getLocalHost();
					mServer = localHost.getHostName();
				} catch (UnknownHostException ue)
				{
					mServer = "localhost";
				}
				mLogger.warn("System property drasatia.server is not set. Defaulting to " + mServer + ".");
			}

			try
			{
				// Nothing is in memory yet, so any row for this server is from an earlier run. A
				// failure here becomes a PersistentStoreException and stops startup.
				deleteLocalLocks();
			} catch (IllegalOperationException e)
			{
				throw new PersistentStoreException("Error while removing old locks from database", e);
			}

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void refreshLock(IOTransaction pTransaction, String pHandle)
		{
			Person user = APIUtil.getCurrentUser();
			// The lock goes into memory only if the row was inserted. A failed insert is logged,
			// not thrown.
			if (insertLock(pTransaction, user, pHandle))
			{
				addActiveLock(pTransaction, null, pHandle);
			} else
			{
				mLogger.warn("Could not refresh lock for object " + pTransaction + ".");
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IOTransaction lock(IOObject pObject, IOLockKeeper pLockKeeper, List<String> pLockHandles) throws IllegalOperationException
		{
			// The handle list is ignored, and the row is stored with a null handle.
			return lock(pObject, pLockKeeper, (String) null);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String obtainResourceLock(URI pURI, IOLockKeeper pLockKeeper, List<String> pLockHandles, String pMessage)
				throws AlreadyLockedException
		{
			// Keeper and handles are ignored. The TTL of Integer.MAX_VALUE means the lock never
			// needs refreshing.
			return mResourceLockManager.obtainLock(pURI, null, Integer.MAX_VALUE, pMessage);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IOTransaction lock(IOObject pObject, IOLockKeeper pLockKeeper, String pHandle) throws IllegalOperationException
		{
			final Person user = APIUtil.getCurrentUser();
			// Any failed insert, not just a duplicate, is reported as "already locked".
			if (!insertLock(pObject, user, pHandle))
			{
				throw new IllegalOperationException("The object " + pObject.getHashKey() +
						" is already locked.");
			}

			// createTransaction deletes the row just inserted when it cannot make a transaction.
			IOTransaction transaction = createTransaction(pObject);
			if (transaction == null)
			{
				throw new IllegalOperationException("The object " + pObject.getHashKey() +
						" can't be locked.");
			}
			// Put it in the list of active locks.
			addActiveLock(transaction, pLockKeeper, pHandle);

			// Send key and user for event
			if (pObject.getHashKey() != null && !pObject.isPreview())
			{
				mLogger.info("Sending event");
				triggerLockedEvent(pObject.getHashKey(),
						user != null ? user.getUserName() : null);
			}
			return transaction;
		}

		/**
		 * Deletes all old locks for this server. Used at startup.
		 *
		 * @throws IllegalOperationException
		 *          if a lock could not be released
		 */
		private void deleteLocalLocks() throws IllegalOperationException
		{
			List<LockInfo> locks = getLocalLocks();
			for (LockInfo lock : locks)
			{
				if (!releaseLock(lock, true))
				{
					mLogger.warn("Could not delete local lock: " + lock);
				} else
				{
					triggerLockBrokenEvent(lock.getKey());
				}
			}
		}

		/**
		 * Returns the locks held by the local server.
		 *
		 * @return a list containing <code>LockInfo</code> that a heldby the local server.
		 */
		private List<LockInfo> getLocalLocks()
		{
			try
			{
				// Passing -1 turns off age filtering, so this selects every row owned by this
				// server.
				GetLockInfoAction get = new GetLockInfoAction(null, mServer, -1);
				mContentManager.doQuery(get);
				return get.mLockInfos;
			} catch (SQLException sqle)
			{
				throw new PersistentStoreException("Error while retrieving" +
						" locked by for server: " + mServer, sqle);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public List<LockInfo> getStaleLocks()
		{
			try
			{
				// This selects rows of all servers whose ping is older than now minus the stale
				// time. With the default of 600000 ms, that means no ping in the last 10 minutes.
				GetLockInfoAction get = new GetLockInfoAction(null, null, getStaleLockTimeMillis());
				mContentManager.doQuery(get);
				return get.mLockInfos;
			} catch (SQLException sqle)
			{
				throw new PersistentStoreException("Error while retrieving" +
						" locked by for server: " + mServer, sqle);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void updateLockPing() throws SQLException
		{
			UpdateLockPingAction update = new UpdateLockPingAction();
			mContentManager.doTransaction(update);
		}

		/**
		 * Transaction to update the ping for all locks.
		 */
		private class UpdateLockPingAction implements TransactionOperation
		{
			/**
			 * Execute the transaction on the database.
			 * <p/>
			 *
			 * @param t a transaction object, handed over by
			 *          the <code>ContentManager</code>
			 * @throws SQLException if the transaction fails
			 */
			@Override
			public void execute(Transaction t) throws SQLException
			{
				// This refreshes every row owned by this server, not only the locks held in
				// memory.
				String updateSql = "update ECELocks set ping=? where server=?";
				PreparedStatement stmt = null;
				try
				{
					Connection conn = t.getConnection();
					stmt = conn.prepareStatement(updateSql);
					stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
					stmt.setString(2, mServer);
					int updated = stmt.executeUpdate();
					if (mLogger.isDebugEnabled())
					{
						mLogger.debug("Updated ping time for " + updated + " locks for server " + mServer + ".");
					}
				} finally
				{
					if (stmt != null)
					{
						stmt.close();
					}
				}
			}
		}

		/**
		 * Deletes a lock from the database.
		 *
		 * @param pHashKey the key of the document for which there is a lock.
		 * @param pLocal   if <code>true</code> we delete only locally held locks.
		 * @return <code>true</code> if the lock was deleted, <code>false</code> if not.
		 * @see LockManager#deleteLock(neo.xredsys.api.IOHashKey, boolean)
		 */
		@Override
		public boolean deleteLock(IOHashKey pHashKey, boolean pLocal)
		{
			DeleteLockAction delete = new DeleteLockAction(pHashKey, pLocal);
			try
			{
				mContentManager.doTransaction(delete);
			} catch (SQLException e)
			{
				throw new PersistentStoreException(e);
			}
			return delete.deleted > 0;
		}

		/**
		 * Delete the lock for a given <code>IOHashKey</code> from the database
		 */
		private class DeleteLockAction implements TransactionOperation
		{
			// Parameters
			IOHashKey mHashKey = null;
			boolean mLocal = true;
			// Return value
			int deleted = 0;

			public DeleteLockAction(IOHashKey pHashKey, boolean pLocal)
			{
				mHashKey = pHashKey;
				mLocal = pLocal;
			}

			/**
			 * Execute the transaction on the database.
			 * <p/>
			 *
			 * @param t a transaction object, handed over by
			 *          the <code>ContentManager</code>
			 * @throws SQLException if the transaction fails
			 */
			@Override
			public void execute(Transaction t) throws SQLException
			{
				StringBuilder sql = new StringBuilder("delete from ECELocks where identifier=?");
				// When pLocal is false, the row is deleted whichever server holds it.
				if (mLocal)
				{
					sql.append(" and server=?");
				}
				PreparedStatement stmt = null;
				try
				{
					Connection conn = t.getConnection();
					stmt = conn.prepareStatement(sql.toString());
					// mHashKey must not be null.
					String key = mHashKey.toURI().toString();
					stmt.setString(1, key);
					if (mLocal)
					{
						stmt.setString(2, mServer);
					}
					deleted = stmt.executeUpdate();
				} finally
				{
					if (stmt != null)
					{
						stmt.close();
					}
				}
			}
		}


		/**
		 * Insert a lock for an object into the database.
		 */
		private class InsertLockAction implements TransactionOperation
		{
			// Return value
			boolean mGotLock = false;
			// Parameters
			private final IOObject mObject;
			private final Person mUser;
			private final String mHandle;

			/**
			 * Constructor
			 *
			 * @param pObject the object to lock.
			 */
			public InsertLockAction(IOObject pObject, Person pUser, String pHandle)
			{
				mObject = pObject;
				mUser = pUser;
				mHandle = pHandle;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void execute(Transaction t) throws SQLException
			{
				// acquired and ping both start at the current time, so a new lock is not stale
				// until a full stale time has passed.
				String sql = "insert into ECELocks (identifier, resourceLockHandle, server, lockedBy, acquired, ping) values (?,?,?,?,?,?)";
				PreparedStatement stmt = null;

				try
				{
					Connection conn = t.getConnection();
					stmt = conn.prepareStatement(sql);
					stmt.setString(1, mObject.getHashKey().toURI().toString());
					stmt.setString(2, mHandle);
					stmt.setString(3, mServer);
					// A lock taken with no current user is recorded as held by "unknown".
					stmt.setString(4, mUser != null ? mUser.getUserName() : "unknown");
					stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
					stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
					stmt.executeUpdate();
					mGotLock = true;
				} catch (SQLException e)
				{
					// An insert failure is swallowed here: mGotLock stays false and the statement
					// is still closed.
					mLogger.debug("Could not insert lock:", e);
				} finally
				{
					if (stmt != null)
					{
						stmt.close();
					}
				}
			}
		}

		/**
		 * @return <code>true</code> if successful locks the object, <code>false</code> if not locked for some reason.
		 */
		private boolean insertLock(IOObject pObject, Person pUser, String pHandle)
		{
			InsertLockAction insert = new InsertLockAction(pObject, pUser, pHandle);
			try
			{
				mContentManager.doTransaction(insert);
			} catch (SQLException sqle)
			{
				// A failure of the transaction itself is only logged, so insertLock returns false
				// rather than throwing.
				mLogger.error("", sqle);
			}
			return insert.mGotLock;
		}

		/**
		 * Get information about locks from the database, selected by identifier,
		 * otherwise by server, otherwise by ping age.
		 * <p/>
		 */
		private class GetLockInfoAction implements TransactionOperation
		{
			// Parameters
			private final IOHashKey mIdentifier;
			@SuppressWarnings({"UnusedDeclaration"})
			private final int mLockId = -1;
			private final String mServer;
			// Return value
			List<LockInfo> mLockInfos = null;
			// Age filtering
			private Timestamp mAge;

			/**
			 * Constructor
			 *
			 * @param pIdentifier      of the object for which to get lock info.
			 * @param pServer          if different from <code>null</code> it limits the locks retrieved to this server only.
			 * @param pStaleTimeMillis if different from a negative value the locks retrivied will be limted to those whose ping is older than pStaleTimeMillis.
			 */
			GetLockInfoAction(IOHashKey pIdentifier, String pServer, long pStaleTimeMillis)
			{
				// At least one filter is required, because the query ends in "where " and needs a
				// condition after it.
				Validate.isTrue(pIdentifier != null || pServer != null || pStaleTimeMillis >= 0);
				mIdentifier = pIdentifier;
				mServer = pServer;
				if (pStaleTimeMillis >= 0)
				{
					// The cutoff is fixed when the action is built, not when it runs.
					mAge = new Timestamp(System.currentTimeMillis() - pStaleTimeMillis);
				}
			}

			@Override
			public void execute(Transaction t) throws SQLException
			{
				// Only the first filter that is set is used: identifier wins over server, and
				// server wins over age.
				StringBuilder sql = new StringBuilder("select lockID,identifier,resourceLockHandle,server,lockedBy,acquired from ECELocks where ");
				if (mIdentifier != null)
				{
					sql.append("identifier=?");
				} else if (mServer != null)
				{
					sql.append("server=?");
				} else if (mAge != null)
				{
					sql.append("ping<?");
				}
				PreparedStatement stmt = null;
				try
				{
					Connection conn = t.getConnection();
					stmt = conn.prepareStatement(sql.toString());
					if (mIdentifier != null)
					{
						stmt.setString(1, mIdentifier.toURI().toString());
					} else if (mServer != null)
					{
						stmt.setString(1, mServer);
					} else if (mAge != null)
					{
						stmt.setTimestamp(1, mAge);
					}
					ResultSet rs = stmt.executeQuery();
					// The list is created only once the query has run. If the query throws,
					// mLockInfos stays null.
					mLockInfos = new ArrayList<LockInfo>();
					while (rs.next())
					{
						mLockInfos.add(new LockInfo(rs.getInt(1), createHashKeyFromString(rs.getString(2)), rs.getString(3), rs.getString(4), rs.getString(5), rs.getDate(6)));
					}
				} finally
				{
					if (stmt != null)
					{
						stmt.close();
					}
				}
			}

			private IOHashKey createHashKeyFromString(String pString) throws SQLException
			{
				try
				{
					URI uri = new URI(pString);
					// An unparsable identifier becomes IOHashKey(-1, -1, -1), so one bad row does
					// not abort the whole list.
					return IOHashKey.valueOf(uri);
				} catch (URISyntaxException e)
				{
					// Unparsable identifiers get an invalid key
					return new IOHashKey(-1, -1, -1);
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public LockInfo getLockInfoImpl(IOHashKey pKey)
		{
			try
			{
				// This filters by identifier only and returns the first matching row, or null when
				// there is none.
				GetLockInfoAction get = new GetLockInfoAction(pKey, null, -1);
				mContentManager.doQuery(get);
				// We should only find one lock
				return get.mLockInfos.size() > 0 ? get.mLockInfos.get(0) : null;
			} catch (SQLException sqle)
			{
				throw new PersistentStoreException("Error while retrieving" +
						" locked by for object: " + pKey, sqle);
			}
		}

	}

	/**
	 * Interface that abstracts pluggable methods for how locks are saved
	 */
	private interface LockSupport
	{
		/**
		 * @see DatabaseLockManager#updateLockPing()
		 */
		void updateLockPing() throws SQLException;

		/**
		 * @see DatabaseLockManager#deleteOldLocks()
		 */
		List<LockInfo> getStaleLocks();

		/**
		 * @see DatabaseLockManager#lockImpl(neo.xredsys.api.IOObject, neo.xredsys.api.IOLockKeeper, java.util.List)
		 */
		IOTransaction lock(IOObject pObject, IOLockKeeper pLockKeeper, List<String> pLockHandles) throws IllegalOperationException;

		/**
		 * @see DatabaseLockManager#lockImpl(neo.xredsys.api.IOObject, neo.xredsys.api.IOLockKeeper, String)
		 */
		IOTransaction lock(IOObject pObject, IOLockKeeper pLockKeeper, String pHandle) throws IllegalOperationException;

		/**
		 * @see DatabaseLockManager#obtainResourceLockImpl(java.net.URI, neo.xredsys.api.IOLockKeeper, java.util.List, String)
		 */
		String obtainResourceLock(URI pURI, IOLockKeeper pLockKeeper, List<String> pLockHandles, String pMessage) throws AlreadyLockedException;

		/**
		 * @see DatabaseLockManager#refreshLockImpl(neo.xredsys.api.IOTransaction, String)
		 */
		void refreshLock(IOTransaction pTransaction, String pHandle);

		/**
		 * @see DatabaseLockManager#deleteLockImpl(IOHashKey, boolean)
		 */
		boolean deleteLock(IOHashKey pHashKey, boolean pLocal);

		/**
		 * Called upon manager startup
		 */
		void initialize();

		/**
		 * Should return null if for example the database could not acquire a lock.
		 *
		 * @see DatabaseLockManager#getLockInfoImpl(neo.xredsys.api.IOHashKey)
		 */
		LockInfo getLockInfoImpl(IOHashKey pKey);


	}
}

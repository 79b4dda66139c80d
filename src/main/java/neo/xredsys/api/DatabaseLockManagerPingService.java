package neo.xredsys.api;

import java.sql.SQLException;

import neo.xredsys.api.services.SingleThreadedExecutor;

import org.apache.commons.lang.Validate;

/**
 * Service used by the DatabaseLockManager to ping that it is alive in the database
 * and delete locks that have not had any ping within the stale time.
 */
public class DatabaseLockManagerPingService extends SingleThreadedExecutor
{
	DatabaseLockManager mLockManager = null;

	/**
	 * Set the LockManager to monitor
	 *
	 * @param pLockManager the lock manager to monitor.
	 */
	public void setLockManager(LockManager pLockManager)
	{
		// Any other lock manager type is ignored and mLockManager stays null, so startExecutor
		// will refuse to start.
		if (pLockManager instanceof DatabaseLockManager)
		{
			mLockManager = (DatabaseLockManager) pLockManager;
		} else
		{
			mLogger.warn("DatabaseLockManagerPingService only supports lock managers of type DatabaseLockManager" +
					", lock manager was of type " + pLockManager.getClass());
		}
	}


	/**
	 * Get the Lock Manager to monitor.
	 *
	 * @return the lock manager
	 */
	public LockManager getLockManager()
	{
		return mLockManager;
	}

	/**
	 * Execute the ping action for the lock manager.
	 */
	@Override
	protected void singleExecute()
	{
		// Nothing is done while no DatabaseLockManager has been set.
		if (mLockManager != null)
		{
			try
			{
				// The ping runs first, so this server's rows are fresh before the stale sweep. The
				// two steps have separate try blocks, so a failed ping does not skip the sweep.
				mLockManager.updateLockPing();
			} catch (SQLException e)
			{
				mLogger.error("Failed to update locks in database ", e);
			}

			try
			{
				mLockManager.deleteOldLocks();
			} catch (IllegalOperationException e)
			{
				mLogger.error("Failed to delete stale locks from database ", e);
			}
		}
	}

	/**
	 * Called before the service starts.
	 *
	 * @throws Exception if there is a problem during start of the service.
	 */
	@Override
	protected void startExecutor() throws Exception
	{
		// Validate.notNull throws IllegalArgumentException, which keeps the service from starting
		// without a DatabaseLockManager.
		Validate.notNull(getLockManager(),
				"Lock Manager is not set, will not start the '" + getClass().getName() + "' service");
	}

	/**
	 * Called before the service stops.
	 *
	 * @throws Exception if there is a problem during stop of the service.
	 */
	@Override
	protected void stopExecutor() throws Exception
	{
		// Nothing to do
	}

}

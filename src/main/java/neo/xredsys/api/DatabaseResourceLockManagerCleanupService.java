package neo.xredsys.api;

import neo.xredsys.api.services.SingleThreadedMutexExecutor;

import org.apache.commons.lang.Validate;

/**
 * As a default, the
 * {@link neo.xredsys.api.DatabaseResourceLockManager} does not clean out
 * locks by itself. This cleanup service cleans out stale locks after a period
 * of time, and does so every given delay.
 *
 * <p>To enable this automatic on-going clean up of locks that have exceeded
 * their expiration time, declare the following bean in your application
 * context below the declaration of the
 * {@link neo.xredsys.api.DatabaseResourceLockManager} bean.  Make sure that
 * you provide a reference that points to your resource lock manager:</p>
 *
 * <pre>
 * 	&lt;bean id="lockCleanupService" class="neo.xredsys.api.DatabaseResourceLockManagerCleanupService"&gt;
 *    &lt;property name="resourceLockManager" ref="resourceLockManager" /&gt;
 *    &lt;property name="initialDelay" value="60000" /&gt;
 *    &lt;property name="delay" value="30000" /&gt;
 * 	&lt;/bean&gt;
 * </pre>
 *
 * @see neo.xredsys.api.DatabaseResourceLockManager
 */
public class DatabaseResourceLockManagerCleanupService extends
		SingleThreadedMutexExecutor {

	/**
	 * Cast holds once startMutexExecutor has validated the manager's type.
	 */
	private DatabaseResourceLockManager getLockManager() {

		return (DatabaseResourceLockManager) this.getResourceLockManager();
	}

	/**
	 * Each scheduled run deletes every expired lock through the package-private deleteStaleLocks.
	 */
	@Override
	protected void singleExecute() {
		DatabaseResourceLockManager lockManager = this.getLockManager();
		lockManager.deleteStaleLocks();
	}

	@Override
	protected void startMutexExecutor() throws Exception {
		// Fails startup for any other lock manager, since deleteStaleLocks exists only on this
		// class.
		Validate.isTrue(this.getResourceLockManager() instanceof DatabaseResourceLockManager,
				"Resource Lock Manager must be an instance of '"
						+ DatabaseResourceLockManager.class.getName()
						+ "', will not start the '"
						+ this.getClass().getName() + "' service");

	}

	@Override
	protected void stopMutexExecutor() throws Exception {
	}

}

/*
 * Periodically deletes RemoteNotification rows older than a configured number of minutes, running
 * the delete through the injected ContentManager each time the executor calls singleExecute. Both
 * properties must be set before start, which refuses to run without a content manager or with an
 * age under five minutes.
 */
package com.drasatia.event;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import neo.dbaccess.PreparedStatementTransactionOperation;
import neo.xredsys.api.services.SingleThreadedMutexExecutor;
import neo.xredsys.content.ContentManager;

import org.apache.commons.lang.Validate;

public class RemoteNotificationCleanupService extends SingleThreadedMutexExecutor {
	private ContentManager mContentManager;
	private int mAgeInMinutes;

	public RemoteNotificationCleanupService() {
	}

	public ContentManager getContentManager() {
		return mContentManager;
	}

	public void setContentManager(ContentManager pContentManager) {
		mContentManager = pContentManager;
	}

	public int getAgeInMinutes() {
		return mAgeInMinutes;
	}

	public void setAgeInMinutes(int pAgeInMinutes) {
		this.mAgeInMinutes = pAgeInMinutes;
	}

	protected void startMutexExecutor() throws Exception {
		Validate.notNull(getContentManager(),
		                 "Content Manager is not set, will not start the '" + getClass().getName() + "' service");
		Validate.isTrue(getAgeInMinutes() > 4,
		                "Age in Minutes must be at least 5 minutes, will not start the '" +
				                getClass().getName() + "' service");
	}

	protected void stopMutexExecutor() throws Exception {
	}

	/**
	 * A SQL failure is logged instead of being thrown out of singleExecute.
	 */
	protected void singleExecute() {
		try {
			getContentManager().doQuery(new PreparedStatementTransactionOperation() {
				@Override
				protected void execute(PreparedStatement pStatement) throws SQLException {
					int deleted = pStatement.executeUpdate();

					if (mLogger.isInfoEnabled()) {
						mLogger.info(String.format("deleted %s rows from RemoteNotification.", deleted));
					}
				}

				@Override
				protected void populate(PreparedStatement pStatement) throws SQLException {
					// The cutoff is now minus the age in milliseconds, computed in long
					// arithmetic; with an age of 10 the cutoff lies 600000 ms before now, and
					// every row with an earlier timestamp is deleted.
					pStatement.setTimestamp(1, new Timestamp(
							System.currentTimeMillis() - (getAgeInMinutes() * 1000L * 60)));
				}

				@Override
				protected String createSQL() {
					return "DELETE FROM RemoteNotification WHERE timestamp < ?";
				}
			});
		} catch (SQLException pCaught) {
			mLogger.error("Error while deleting old remote notifications from database", pCaught);
		}
	}
}

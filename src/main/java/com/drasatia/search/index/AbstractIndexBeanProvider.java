package com.drasatia.search.index;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import neo.dbaccess.QueryTransactionOperation;
import neo.nursery.AbstractNurseryService;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.content.ContentManager;

/**
 * Implementation of {@linkplain IndexBeanProvider}.
 */
public abstract class AbstractIndexBeanProvider extends AbstractNurseryService implements IndexBeanProvider {

	/** ContentManager. */
	private ContentManager mContentManager;

	/** ACLManager. */
	private ACLManager mACLManager;

	/** Gets content manager. */
	public ContentManager getContentManager() {
		return mContentManager;
	}

	/** Sets content manager. */
	public void setContentManager(ContentManager pContentManager) {
		mContentManager = pContentManager;
	}

	/** Gets ACL manager. */
	public ACLManager getACLManager() {
		return mACLManager;
	}

	/** Sets ACL manager. */
	public void setACLManager(ACLManager pACLManager) {
		mACLManager = pACLManager;
	}

	/**
	 * Start-up fails unless both managers are injected, since every query and protection-domain
	 * lookup goes through them.
	 */
	protected void startService() throws Exception {
		validateNotNull(getContentManager(), "contentManager");
		validateNotNull(getACLManager(), "aclManager");
	}

	protected void stopService() throws Exception {
	}

	/**
	 * Gets list of IndexBean's that should exist in the table but does not.
	 * 
	 * @return List of {@link IndexBean} for missing objects at the persistence
	 *         layer.
	 */
	public List<IndexBean> getMissingBeans() throws SQLException {
		// A null timestamp puts no lower bound on the modification time.
		return doQuery(createMissingBeansAction(null));
	}

	/**
	 * Creates the query action for {@linkplain #getMissingBeans() }
	 */
	protected abstract DetectMissingBeansAction createMissingBeansAction(Timestamp pModifiedAfter);

	/**
	 * Gets missing beans modified after the specified date.
	 * 
	 * @param pModifiedAfter
	 *            get missing beans after specified timestamp.
	 * @return see {@link IndexBeanProvider#getMissingBeans()}
	 */
	public List<IndexBean> getMissingBeans(Timestamp pModifiedAfter) throws SQLException {
		return doQuery(createMissingBeansAction(pModifiedAfter));
	}

	/** Does the query collecting the missing records. */
	private List<IndexBean> doQuery(DetectMissingBeansAction pAction) throws SQLException {
		getContentManager().doQuery(pAction);

		// Returns the list that process filled while the query ran.
		return pAction.mMissingBeans;
	}

	// ////////////////////////////////////////
	// Inner class(es)
	// ////////////////////////////////////////

	protected abstract class DetectMissingBeansAction extends QueryTransactionOperation {

		private List<IndexBean> mMissingBeans;

		/**
		 * The list is recreated on each call. A row whose bean cannot be built is logged and
		 * skipped, so one bad row does not abort the scan and the result may be shorter than the
		 * row count.
		 */
		protected void process(ResultSet pResultSet) throws SQLException {
			mMissingBeans = new ArrayList<IndexBean>();
			while (pResultSet.next()) {
				try {
					mMissingBeans.add(createBean(pResultSet));
				} catch (Exception e) {
					mLogger.error("Could not create index bean.", e);
				}
			}

			// The guard avoids building the message when debug logging is off.
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Found " + mMissingBeans.size() + " missing entries");
			}
		}

		protected abstract IndexBean createBean(ResultSet pResult) throws SQLException;
	}
}

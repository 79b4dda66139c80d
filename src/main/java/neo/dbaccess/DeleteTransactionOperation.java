package neo.dbaccess;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Convenience superclass for transactions deleting a row.
 * <p>
 * Constructs a PreparedStatement, populates it, executes it and records
 * whether a delete was successful. This should contain
 * one PreparedStatement. If several statements are run in a single transaction, 
 * they should be separately bundled in a single TransactionOperation. 
 */
public abstract class DeleteTransactionOperation extends PreparedStatementTransactionOperation {

	/**
	 * Stays false until execute runs, so an earlier isSuccess call reports no delete.
	 */
	private boolean         mSuccess         = false;

	@Override
	protected final void execute(PreparedStatement pStatement) throws SQLException {
		pStatement.execute();
		// An update count of zero means no row matched, so the delete counts as failed.
		mSuccess= pStatement.getUpdateCount() > 0;
		// Runs after the flag is set, so afterExecute may read isSuccess.
		afterExecute(pStatement);
	}

	/**
     * Do this after executing statement.
     * OPTIONAL.
     * @param pStatement jdbc statement
     */
	protected void afterExecute(PreparedStatement pStatement) {
	}

	/**
     * Get whether were able to successfully delete the row. THIS IS AVAILABLE
     * ONLY AFTER execute().
     * @return true if deleted, false if doesn't exist
     */
	public boolean isSuccess() {
		return mSuccess;
	}

}

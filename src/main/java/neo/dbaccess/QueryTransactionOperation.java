package neo.dbaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Convenience superclass for transactions performing a query.
 * Typically, they have the form of:
 * <ul>
 * <li>Create SQL
 * <li>Create prepared statement
 * <li>Populate it
 * <li>Execute it
 * <li>Process results
 * </ul>
 */
public abstract class QueryTransactionOperation extends PreparedStatementTransactionOperation{

	/**
	 * Subclasses implement only process. The result set is closed after process returns or throws,
	 * so process must not keep it.
	 */
	@Override
	protected final void execute(PreparedStatement pStatement) throws SQLException {

		ResultSet resultSet = null;

		try {
			resultSet = pStatement.executeQuery();
			process(resultSet);
		} finally {
			cleanup(resultSet);
		}

	}

	/**
	 * Clean up after execute
	 * @param pResultSet result to work with
	 */
	private void cleanup(ResultSet pResultSet) {
		// Null when executeQuery threw.
		if (pResultSet != null)
			try {
				// Logged, not thrown, so it cannot hide an exception from process.
				pResultSet.close();
			} catch (Exception e) {
				// Swallow exception
				mLogger.error("Could not close resultset", e);
			}
	}

	/**
	 * Process the result set and get whatever is returned by the transaction
	 * 
	 * @param pResultSet
	 *            resultset from query
	 * @throws SQLException 
	 */
	protected abstract void process(ResultSet pResultSet) throws SQLException;
}

package neo.dbaccess;

import java.sql.SQLException;

/**
 * Runs transaction operations against a database. The connector takes a
 * connection, hands it to the operation inside a {@link Transaction}, commits
 * or rolls back the work and releases the connection again.
 */
public interface DataConnector
{

	/**
	 * Runs the operation on a connection of its own. Unless auto-commit is on,
	 * the work is committed when the operation returns and rolled back when it
	 * throws; the exception is passed on to the caller.
	 * 
	 * @param pOperation the operation to run
	 * @throws SQLException if no connection can be had, or the operation fails
	 */
	void doTransaction(TransactionOperation pOperation) throws SQLException;

	/**
	 * @param pAutoCommit true to let every statement commit by itself
	 */
	void setAutoCommit(boolean pAutoCommit);

	/**
	 * @return true if every statement commits by itself
	 */
	boolean getAutoCommit();
}

package neo.dbaccess;

import java.sql.Connection;
import java.sql.SQLException;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.services.fossil.FossilIntrospector;
import neo.xredsys.services.fossil.FossilIntrospectorImpl;

/**
 * Runs transaction operations on connections that a subclass creates and frees.
 * <p>
 * Each transaction gets a connection of its own, wrapped in a {@link Transaction}
 * together with the connector's Fossil introspector. Unless the connection is in
 * auto-commit mode, the work is committed when the operation returns and rolled
 * back when it throws. The connection is freed in either case.
 */
public abstract class AbstractDataConnector extends AbstractNurseryService implements DataConnector
{
	/**
	 * Shared by all transactions of this connector, so each fossil is built once.
	 */
	private final FossilIntrospector	mIntrospector= new FossilIntrospectorImpl();

	/**
	 * @return a connection, in the auto-commit mode of this connector
	 * @throws SQLException if no connection can be had
	 */
	protected abstract Connection createConnection() throws SQLException;

	/**
	 * Releases a connection that {@link #createConnection()} returned.
	 * 
	 * @param pConnection the connection to release
	 * @throws SQLException if the connection could not be released
	 */
	protected abstract void freeConnection(Connection pConnection) throws SQLException;

	@Override
	public void doTransaction(TransactionOperation pOperation) throws SQLException
	{
		Connection connection= createConnection();
		try
		{
			Transaction transaction= new Transaction();
			transaction.setConnection(connection);
			transaction.setIntrospector(mIntrospector);
			pOperation.execute(transaction);
			if (!connection.getAutoCommit())
			{
				connection.commit();
			}
		}
		catch (Throwable e)
		{
			rollback(connection);
			throw e;
		}
		finally
		{
			// The operation may have replaced the transaction's connection with a wrapper
			// (ContentManager's logging wrapper), so the connection taken here is the one freed.
			try
			{
				freeConnection(connection);
			}
			catch (SQLException e)
			{
				mLogger.error("Could not free the connection", e);
			}
		}
	}

	/**
	 * Rolls back the work of a failed operation. A failing rollback is logged, so that
	 * the operation's own exception reaches the caller.
	 */
	private void rollback(Connection pConnection)
	{
		try
		{
			if (!pConnection.getAutoCommit())
			{
				pConnection.rollback();
			}
		}
		catch (SQLException e)
		{
			mLogger.error("Could not roll back the transaction", e);
		}
	}
}

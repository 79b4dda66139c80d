package neo.dbaccess;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Convenience superclass for transactions operating on prepared statements.
 * <p>
 * Constructs a PreparedStatement from createSQL(), populates it, executes
 * it and closes it afterwards. This should contain
 * one PreparedStatement. If several statements are run in a single transaction, 
 * they should be separately bundled in a single TransactionOperation. 
 */
public abstract class PreparedStatementTransactionOperation extends AbstractTransactionOperation
{

	/**
	 * Template step: the subclass supplies SQL, binds parameters and runs. The statement is closed
	 * even if preparing, populating or executing throws.
	 */
	@Override
	public final void execute(Transaction pTransaction) throws SQLException
	{
		PreparedStatement statement= null;
		try
		{
			statement= pTransaction.getConnection().prepareStatement(createSQL());
			populate(statement);
			execute(statement);
		} finally {
			// If prepareStatement throws, statement is still null and cleanup does nothing.
			cleanup(statement);
		}
	}

	protected abstract void execute(PreparedStatement pStatement) throws SQLException;

	private void cleanup(PreparedStatement pStatement)
	{
		if (pStatement != null)
		{
			try
			{
				// Close failures are logged, not thrown, so they never replace an exception from
				// execute.
				pStatement.close();
			} catch (Exception e)
			{
				// Swallow exception
				mLogger.error("Could not close statement", e);
			}
		}
	}

	protected abstract void populate(PreparedStatement pStatement) throws SQLException;
	protected abstract String createSQL();
}

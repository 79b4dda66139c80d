package neo.dbaccess;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Runs several operations one after another in the same transaction. The first
 * operation that throws stops the rest, and the data connector then rolls the
 * whole transaction back.
 */
public class CompositeTransactionOperation implements TransactionOperation
{
	private final List<TransactionOperation>	mOperations= new ArrayList<TransactionOperation>();

	/**
	 * @param pOperations the operations to run, in order
	 */
	public CompositeTransactionOperation(TransactionOperation... pOperations)
	{
		addAll(Arrays.asList(pOperations));
	}

	/**
	 * Adds an operation to run after those already added.
	 */
	public void add(TransactionOperation pOperation)
	{
		mOperations.add(pOperation);
	}

	/**
	 * Adds operations to run, in the order of the collection, after those already added.
	 */
	public void addAll(Collection<? extends TransactionOperation> pOperations)
	{
		mOperations.addAll(pOperations);
	}

	@Override
	public void execute(Transaction pTransaction) throws SQLException
	{
		for (TransactionOperation operation : mOperations)
		{
			operation.execute(pTransaction);
		}
	}
}

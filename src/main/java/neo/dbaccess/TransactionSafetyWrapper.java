package neo.dbaccess;

import java.sql.SQLException;

/**
 * Ensure that transaction handle is cleaned up.
 * Any service that uses the {@link Transaction} ThreadLocal 
 * should wrap  the object's method in a {@link TransactionSafetyWrapper}
 * to preserve invariant 
 */
public class TransactionSafetyWrapper implements TransactionOperation {
	

	/**
	 * A thread-local instance of Transaction.
	 */

	protected final static ThreadLocal mTransactions = new ThreadLocal();

	TransactionOperation mWrapped= null;


	public TransactionSafetyWrapper(TransactionOperation to) {
		mWrapped= to;
	}

	/**
	 * @return current transaction
	 */
	public static Transaction getTransaction(){
		// Null outside a wrapped execute on this thread.
		return (Transaction) mTransactions.get();
	}

	/**
	 * @see neo.dbaccess.TransactionOperation#execute(Transaction)
	 */
	@Override
	public void execute(Transaction t) throws SQLException {
		Object previous = mTransactions.get();
		try {
			// Set before delegating, so code inside the wrapped operation can reach t through
			// getTransaction.
			mTransactions.set(t);
			mWrapped.execute(t);
		} finally {
			// Restored even on failure (cleared at the outermost level), so a reused thread never sees a stale transaction.
			mTransactions.set(previous);
		}
   
	}
}

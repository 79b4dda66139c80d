/*
 * Same behaviour as TransactionSafetyWrapper; it only adds the ReentrantTransactionOperation
 * marker.
 */
package neo.dbaccess;

public class ReentrantTransactionSafetyWrapper 
extends TransactionSafetyWrapper
implements ReentrantTransactionOperation
{

	public ReentrantTransactionSafetyWrapper(TransactionOperation to) {
		super(to);
	}

}

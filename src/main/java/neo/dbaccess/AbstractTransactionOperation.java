package neo.dbaccess;

import org.apache.log4j.Logger;

/**
 * Base of the transaction operations: gives them a logger named after the
 * concrete class.
 */
public abstract class AbstractTransactionOperation implements TransactionOperation
{
	protected final Logger	mLogger= Logger.getLogger(getClass());
}

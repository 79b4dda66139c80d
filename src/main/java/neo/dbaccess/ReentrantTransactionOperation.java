package neo.dbaccess;

/**
 * Marker interface for Transaction Operations 
 * that call another transaction operation.
 */
public interface ReentrantTransactionOperation extends TransactionOperation
{
}

/*
 * One unit of database work run with a Transaction.
 */
package neo.dbaccess;

import java.sql.SQLException;

public interface TransactionOperation
{
	
	void execute(Transaction t) throws SQLException;
	
}

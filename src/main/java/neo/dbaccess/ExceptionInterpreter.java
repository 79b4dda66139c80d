/*
 * Classifies a SQLException by its SQLState: 40001 counts as retryable, and any numeric state from
 * 23000 to 23999 counts as a constraint violation.
 */
package neo.dbaccess;

import java.sql.SQLException;

public class ExceptionInterpreter
{
	public static boolean isRetryable(SQLException pException)
	{
		String sqlState= pException.getSQLState();
		return sqlState != null && sqlState.equals("40001");
	}
	
	public static boolean isConstraintViolation(SQLException pException)
	{
		String sqlState= pException.getSQLState();
		try
		{
			// A null or non-numeric state makes parseInt throw, giving false.
			int state= Integer.parseInt(sqlState);
			return (state >= 23000 && state < 24000);
		}
		catch (NumberFormatException pToBeIgnored)
		{
			return false;
		}
	}
}

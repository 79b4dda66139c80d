package neo.dbaccess;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Proxy handler around a Statement: logs the SQL of each execute call and answers getConnection
 * with the connection given to the constructor.
 */
public class DebugStatement implements InvocationHandler
{
	Statement		mStatement			= null;
	Connection		mConnection			= null;

	public DebugStatement(Statement pStatement, Connection pConnection)
	{
		mStatement= pStatement;
		mConnection= pConnection;
	}
	
	/**
	* @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
	*/
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		String name= method.getName();
		// executeBatch and executeLargeBatch take no SQL argument. Statement's other execute methods take the SQL text
		// as their first argument.
		if(name.startsWith("execute") && !name.endsWith("Batch"))
		{
			DebugConnection.SQL_LOGGER.info(args[0]);
			DebugConnection.dumpStack((String) args[0]);
		}
		else if("getConnection".equals(name)){
			// Returned directly; the wrapped statement is not asked.
			return mConnection;
		}
		try
		{
			return method.invoke(mStatement, args);
		}
		catch(InvocationTargetException pCaught)
		{
			// The Reflection API wraps the underlying exception in an
			// InvocationTargetException, so pass on its cause
			throw new SQLException(pCaught.getCause());
		}
	}

}

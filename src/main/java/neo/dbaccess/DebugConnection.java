package neo.dbaccess;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Proxy handler around a Connection that logs the SQL run on it to {@link #SQL_LOGGER}.
 * <p>
 * At level INFO the logger gets each statement's SQL; at DEBUG also the stack that
 * ran it. Plain statements are wrapped in a {@link DebugStatement}, which logs the
 * SQL given to their execute methods; prepared statements and calls are logged when
 * they are prepared, since their SQL is given then.
 */
public class DebugConnection implements InvocationHandler
{
	/**
	 * The logger of the SQL statements.
	 */
	public static final Logger	SQL_LOGGER	= Logger.getLogger(DebugConnection.class);

	Connection					mConnection	= null;
	Connection					mProxy		= null;

	DebugConnection(Connection pConnection)
	{
		mConnection= pConnection;
	}

	/**
	 * @param pConnection the connection to log the SQL of
	 * @return a connection that logs the SQL and passes every call on to pConnection
	 */
	public static Connection newInstance(Connection pConnection)
	{
		DebugConnection handler= new DebugConnection(pConnection);
		handler.mProxy= (Connection) Proxy.newProxyInstance(DebugConnection.class.getClassLoader(),
				new Class[] { Connection.class }, handler);
		return handler.mProxy;
	}

	/**
	 * @return true if the SQL is logged with the stack that ran it
	 */
	public static boolean isDebugEnabled()
	{
		return SQL_LOGGER.isDebugEnabled();
	}

	/**
	 * @return true if the SQL is logged
	 */
	public static boolean isInfoEnabled()
	{
		return SQL_LOGGER.isInfoEnabled();
	}

	/**
	 * Logs the current stack at level DEBUG, to show where the SQL was run from.
	 * 
	 * @param pSQL the SQL about to run
	 */
	public static void dumpStack(String pSQL)
	{
		if (SQL_LOGGER.isDebugEnabled())
		{
			SQL_LOGGER.debug("Stack of: " + pSQL, new Throwable());
		}
	}

	/**
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		String name= method.getName();
		if (name.equals("prepareStatement") || name.equals("prepareCall"))
		{
			SQL_LOGGER.info(args[0]);
			dumpStack((String) args[0]);
		}
		Object result;
		try
		{
			result= method.invoke(mConnection, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
		if (name.equals("createStatement"))
		{
			return Proxy.newProxyInstance(DebugConnection.class.getClassLoader(), new Class[] { Statement.class },
					new DebugStatement((Statement) result, mProxy));
		}
		return result;
	}
}

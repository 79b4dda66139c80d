package neo.dbaccess;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * SQL that differs between the database products the engine runs on: MySQL (also
 * what the MySQL driver reports for MariaDB), Oracle, Microsoft SQL Server, Sybase,
 * PostgreSQL, DB2 (and Derby) and Cache.
 * <p>
 * Without a connection at hand, the product is the system property
 * "databaseProductName" that the ServerConfig sets at start.
 */
public class DBUtil
{
	private static final Logger	LOGGER= Logger.getLogger(DBUtil.class);

	/**
	 * The products with their own SQL, found from the name the driver reports or
	 * the name the engine stores ("MsSQL", "Postgres", "DB2" for Derby, ...).
	 */
	enum Product
	{
		MYSQL, ORACLE, MSSQL, SYBASE, POSTGRES, DB2, CACHE, OTHER;

		static Product forName(String pProductName)
		{
			if (pProductName == null)
			{
				return OTHER;
			}
			String name= pProductName.trim().toLowerCase();
			if (name.startsWith("mysql") || name.startsWith("mariadb"))
			{
				return MYSQL;
			}
			if (name.startsWith("oracle"))
			{
				return ORACLE;
			}
			if (name.startsWith("mssql") || name.startsWith("microsoft sql server"))
			{
				return MSSQL;
			}
			if (name.startsWith("sybase") || name.startsWith("adaptive server"))
			{
				return SYBASE;
			}
			if (name.startsWith("postgres"))
			{
				return POSTGRES;
			}
			if (name.startsWith("db2") || name.startsWith("apache derby"))
			{
				return DB2;
			}
			if (name.equals("cache"))
			{
				return CACHE;
			}
			return OTHER;
		}

		static Product current()
		{
			return forName(System.getProperty("databaseProductName"));
		}
	}

	/**
	 * Reads the identity that the last insert on this connection generated.
	 * <p>
	 * The value belongs to the connection's session, so other connections inserting
	 * at the same time do not disturb it. On Oracle, which has no such function, it
	 * is the current value of the table's sequence, named &lt;table&gt;_SEQ.
	 * 
	 * @param pConnection the connection the insert ran on
	 * @param pTableName the table inserted into
	 * @return the generated identity
	 * @throws SQLException if the value can not be read
	 */
	public static int getIdentity(Connection pConnection, String pTableName) throws SQLException
	{
		String sql;
		Product product= Product.forName(pConnection.getMetaData().getDatabaseProductName());
		switch (product)
		{
		case MYSQL:
			sql= "SELECT LAST_INSERT_ID()";
			break;
		case MSSQL:
		case SYBASE:
			sql= "SELECT @@IDENTITY";
			break;
		case POSTGRES:
			sql= "SELECT LASTVAL()";
			break;
		case DB2:
			sql= "VALUES IDENTITY_VAL_LOCAL()";
			break;
		case CACHE:
			sql= "SELECT LAST_IDENTITY()";
			break;
		case ORACLE:
			sql= "SELECT " + pTableName + "_SEQ.CURRVAL FROM DUAL";
			break;
		default:
			throw new SQLException("Can not read the identity of the last insert into " + pTableName + " on "
					+ pConnection.getMetaData().getDatabaseProductName());
		}

		Statement statement= pConnection.createStatement();
		ResultSet resultSet= null;
		try
		{
			resultSet= statement.executeQuery(sql);
			if (!resultSet.next())
			{
				throw new SQLException("No identity of the last insert into " + pTableName);
			}
			return resultSet.getInt(1);
		}
		finally
		{
			closeQuietly(resultSet);
			closeQuietly(statement);
		}
	}

	/**
	 * Limits a query to its first rows, in the form of the running database product.
	 * Products without a form of their own get the SQL standard's FETCH FIRST.
	 * 
	 * @param pSQL a SELECT statement
	 * @param pMaxRows the number of rows to return at most
	 * @return the limited statement
	 */
	public static String addMaxRows(String pSQL, int pMaxRows)
	{
		switch (Product.current())
		{
		case MYSQL:
		case POSTGRES:
			return pSQL + " LIMIT " + pMaxRows;
		case ORACLE:
			return "SELECT * FROM (" + pSQL + ") WHERE ROWNUM <= " + pMaxRows;
		case MSSQL:
		case SYBASE:
		case CACHE:
			return addTop(pSQL, pMaxRows);
		default:
			return pSQL + " FETCH FIRST " + pMaxRows + " ROWS ONLY";
		}
	}

	/**
	 * Puts "TOP n" behind the leading SELECT, or SELECT DISTINCT.
	 */
	private static String addTop(String pSQL, int pMaxRows)
	{
		String sql= pSQL.trim();
		String lower= sql.toLowerCase();
		int index;
		if (lower.startsWith("select distinct"))
		{
			index= "select distinct".length();
		}
		else if (lower.startsWith("select"))
		{
			index= "select".length();
		}
		else
		{
			throw new IllegalArgumentException("Not a SELECT statement: " + pSQL);
		}
		return sql.substring(0, index) + " TOP " + pMaxRows + sql.substring(index);
	}

	/**
	 * Builds the list of an IN condition, "(1, 2, 3)" or "('a', 'b')": numbers as they
	 * are, other values as quoted string literals. The caller must not pass an empty
	 * collection.
	 * 
	 * @param pValues the values to list
	 * @return the list in parentheses
	 */
	public static String createINClause(Collection<?> pValues)
	{
		boolean backslashEscapes= Product.current() == Product.MYSQL;
		StringBuilder builder= new StringBuilder("(");
		for (Iterator<?> i= pValues.iterator(); i.hasNext();)
		{
			Object value= i.next();
			if (value instanceof Number)
			{
				builder.append(value);
			}
			else
			{
				String text= String.valueOf(value);
				if (backslashEscapes)
				{
					text= text.replace("\\", "\\\\");
				}
				builder.append('\'').append(text.replace("'", "''")).append('\'');
			}
			if (i.hasNext())
			{
				builder.append(", ");
			}
		}
		return builder.append(')').toString();
	}

	/**
	 * @param pExpression a column, parameter marker or other string expression
	 * @return the expression in upper case
	 */
	public static String upper(String pExpression)
	{
		return "UPPER(" + pExpression + ")";
	}

	/**
	 * Closes a statement, logging instead of throwing a failure. Null is allowed.
	 */
	public static void closeQuietly(Statement pStatement)
	{
		if (pStatement != null)
		{
			try
			{
				pStatement.close();
			}
			catch (SQLException e)
			{
				LOGGER.warn("Could not close statement", e);
			}
		}
	}

	/**
	 * Closes a result set, logging instead of throwing a failure. Null is allowed.
	 */
	public static void closeQuietly(ResultSet pResultSet)
	{
		if (pResultSet != null)
		{
			try
			{
				pResultSet.close();
			}
			catch (SQLException e)
			{
				LOGGER.warn("Could not close resultset", e);
			}
		}
	}
}

/*
 * Holds a JDBC Connection and a FossilIntrospector for one unit of work.
 * TransactionOperation.execute receives it; both fields start null and are not checked.
 */
package neo.dbaccess;

import java.sql.Connection;

import neo.xredsys.services.fossil.FossilIntrospector;

public class Transaction
{

	Connection conn;
	FossilIntrospector introspector;
   
	public Connection getConnection()
	{
		return conn;
	}

	public FossilIntrospector getIntrospector()
	{
		return introspector;
	}

	public void setConnection(Connection conn)
	{
		this.conn= conn;
	}

	public void setIntrospector(FossilIntrospector introspector)
	{
		this.introspector= introspector;
	}
}

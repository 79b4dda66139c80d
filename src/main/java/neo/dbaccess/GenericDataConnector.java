/*
 * Connector that gets JDBC connections from a javax.sql.DataSource, which can be set directly or
 * looked up through JNDI. startService does the lookup only when no DataSource was set, using the
 * configured factory and URL when they are not blank. createConnection then asks that DataSource
 * for a connection and applies the stored auto-commit flag to it. freeConnection closes the
 * connection. Unless a DataSource has been set or found, createConnection throws SQLException.
 */
package neo.dbaccess;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

public class GenericDataConnector extends AbstractDataConnector
{
	private InitialContext initialContext;
	private String		dataSourceName;
	private DataSource	dataSource;
	/**
	 * Defaults to false and is applied to each new connection in createConnection, not to
	 * connections already handed out.
	 */
	private boolean		autoCommit		= false;

	private String		initialContextUrl;
	private String		initialContextFactory;

	private String		dataSourceUserID;
	private String		dataSourcePassword;

	public String getDataSourceName()
	{
		return dataSourceName;
	}

	public void setDataSourceName(String name)
	{
		dataSourceName= name;
	}

	public void setDataSourceUserID(String dataSourceUserID)
	{
		this.dataSourceUserID= dataSourceUserID;
	}

	public void setDataSourcePassword(String dataSourcePassword)
	{
		this.dataSourcePassword= dataSourcePassword;
	}

	public String getInitialContextFactory()
	{
		return initialContextFactory;
	}

	public void setInitialContextFactory(String v)
	{
		initialContextFactory= v;
	}

	public String getInitialContextUrl()
	{
		return initialContextUrl;
	}

	public void setInitialContextUrl(String v)
	{
		initialContextUrl= v;
	}

	public DataSource getDataSource()
	{
		return dataSource;
	}

	public void setDataSource(DataSource dataSource)
	{
		this.dataSource= dataSource;
	}

	@Override
	public boolean getAutoCommit()
	{
		return autoCommit;
	}

	@Override
	public void setAutoCommit(boolean autoCommit)
	{
		this.autoCommit= autoCommit;
	}

	protected void startService() throws Exception
	{
		// A DataSource given through setDataSource wins: no JNDI context is built and
		// dataSourceName is ignored.
		if (getDataSource() == null) { // only if no DataSource has already been configured programmatically
			Properties props= new Properties();

			if (StringUtils.isNotBlank(getInitialContextFactory()))
			{
				props.put("java.naming.factory.initial", getInitialContextFactory());
			}

			if (StringUtils.isNotBlank(getInitialContextUrl()))
			{
				props.put("java.naming.provider.url", getInitialContextUrl());
			}

			if (mLogger.isDebugEnabled())
				mLogger.debug(props);

			// With neither factory nor URL set, null is passed so InitialContext falls back to its
			// default environment instead of an empty one.
			if (props.size() == 0)
			{
				props= null;
			}

			try
			{
				initialContext= new InitialContext(props);
			}
			catch (NamingException e)
			{
				throw new IllegalStateException("initial context failed " + props, e);
			}

			// obtain the data source from the initialContext
			try
			{
				// The name is used as given; a bound object that is not a DataSource fails the
				// cast with ClassCastException rather than IllegalStateException.
				dataSource= (DataSource) initialContext.lookup(dataSourceName);
			}
			catch (NamingException e)
			{
				throw new IllegalStateException("Error while looking up " + dataSourceName + ".", e);
			}

		}
	}

	protected void stopService() throws Exception{
	}

	@Override
	protected Connection createConnection() throws SQLException
	{
		if (getDataSource() == null) 
		{
			mLogger.error("not configured with Data Source");
			throw new SQLException("No data source configured");
		}

		Connection conn;

		// Request a connection from the datasource.

		if (!StringUtils.isBlank(dataSourceUserID) && !StringUtils.isBlank(dataSourcePassword))
		{
			// Credentials are passed only when both user ID and password are non-blank; if either
			// is blank, the no-argument getConnection is used.
			conn= getDataSource().getConnection(dataSourceUserID, dataSourcePassword);
		}
		else
		{
			conn= getDataSource().getConnection();
		}

		if (conn == null)
		{
			mLogger.error("Could not get database connection from " + dataSourceName
					+ " Data Source. Increase the number of JDBC connections in your application server's connection pool");
			throw new SQLException("All available database connections were busy.");
		}
		// Overrides whatever auto-commit default the DataSource gives, so every connection from
		// this connector follows getAutoCommit().
		conn.setAutoCommit(autoCommit);
		return conn;
	}

	@Override
	protected void freeConnection(Connection pConnection) throws SQLException
	{
		pConnection.close();
	}

}

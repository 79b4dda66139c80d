/*
 * Connector backed by the shared SimpleDBPool instance, with every pool call keyed by the
 * configured pool name. startService checks that a config was set and registers it with the pool.
 * After that, createConnection borrows connections and freeConnection returns them. Auto-commit is
 * read from and written to the config object.
 */
package neo.dbaccess;

import java.sql.Connection;
import java.sql.SQLException;

import neo.util.dbpool.SimpleDBPool;
import neo.util.dbpool.SimpleDBPoolConfig;

import org.apache.commons.lang.Validate;

public class SimpleDBPoolDataConnector extends AbstractDataConnector {

	private SimpleDBPoolConfig config;

	@Override
	protected Connection createConnection() throws SQLException {
		// Passes 30000L to the pool's getConnection; a null result is treated as pool exhaustion.
		Connection conn = SimpleDBPool.getInstance().getConnection(config.getName(), 30000L);
		
		if (conn == null) {
			mLogger.error("Could not get database connection from " + config.getName()
					+ " connector. Increase '/neo/io/connector/SimpleDBPoolConfig.prop.max' in your local configuration layer");
			throw new SQLException("Using "+config.getName()+" connector: All available database connections were busy.");
		}
		
		return conn;
	}

	@Override
	protected void freeConnection(Connection pConnection) throws SQLException {
		// Returns the connection to the pool under the same name it was borrowed from; it is not
		// closed here.
		SimpleDBPool.getInstance().freeConnection(config.getName(), pConnection);
	}

	@Override
	public boolean getAutoCommit() {
		return config.getAutoCommit();
	}

	@Override
	public void setAutoCommit(boolean pAutoCommit) {
		config.setAutoCommit(pAutoCommit);
	}

	public void setConfig(SimpleDBPoolConfig config) {
		this.config = config;
	}

	public SimpleDBPoolConfig getConfig() {
		return config;
	}

	protected void startService() throws Exception {
		// Fails with IllegalArgumentException before configuring the pool if no config was set.
		Validate.notNull(getConfig(),"No configuration defined");
		SimpleDBPool.getInstance().configure(config);
	}

	protected void stopService() throws Exception {
		
	}

}

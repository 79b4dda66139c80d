package neo.util.dbpool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Keeps named pools of JDBC connections, each configured from a {@link SimpleDBPoolConfig}.
 * <p>
 * The pool reads these properties of its configuration: "url" (required), "driver" (a JDBC
 * driver class to load first, optional) and "max" (the most connections handed out at once;
 * 0 means no limit). All other properties, such as "user" and "password", go to the driver
 * when a connection is opened. Each connection handed out is put in the configuration's
 * auto-commit mode.
 */
public class SimpleDBPool {
  private static final Logger LOGGER = Logger.getLogger(SimpleDBPool.class);

  private static final SimpleDBPool INSTANCE = new SimpleDBPool();

  /**
   * Seconds to wait for a free connection to answer whether it still works.
   */
  private static final int VALIDATION_TIMEOUT = 5;

  private final Map<String, Pool> mPools = new HashMap<String, Pool>();

  public static SimpleDBPool getInstance() {
    return INSTANCE;
  }

  /**
   * Sets up the pool named by the configuration, or gives an existing pool of that name the
   * new configuration. Idle connections of an existing pool are closed, so that new ones are
   * opened with the new settings.
   *
   * @param pConfig the configuration
   * @throws ClassNotFoundException if the driver class can not be loaded
   */
  public void configure(SimpleDBPoolConfig pConfig) throws ClassNotFoundException {
    Validate.notNull(pConfig.getName(), "The pool has no name");
    Validate.notEmpty(pConfig.getProp("url"), "The pool '" + pConfig.getName() + "' has no url");
    getMax(pConfig);
    String driver = pConfig.getProp("driver");
    if (StringUtils.isNotBlank(driver)) {
      Class.forName(driver.trim());
    }

    Pool pool;
    synchronized (mPools) {
      pool = mPools.get(pConfig.getName());
      if (pool == null) {
        mPools.put(pConfig.getName(), new Pool(pConfig));
        return;
      }
    }
    pool.setConfig(pConfig);
  }

  /**
   * Borrows a connection from a pool: an idle one that still works, or a new one while the
   * pool is below its maximum. Otherwise waits for one to be freed.
   *
   * @param pName the name of the pool
   * @param pWaitMillis how long to wait for a connection to be freed
   * @return the connection, or null if none was freed in time
   * @throws SQLException if there is no such pool, or a connection can not be opened
   */
  public Connection getConnection(String pName, long pWaitMillis) throws SQLException {
    return getPool(pName).getConnection(pWaitMillis);
  }

  /**
   * Returns a borrowed connection to its pool. A closed connection leaves the pool.
   *
   * @param pName the name of the pool the connection came from
   * @param pConnection the connection
   * @throws SQLException if there is no such pool
   */
  public void freeConnection(String pName, Connection pConnection) throws SQLException {
    getPool(pName).freeConnection(pConnection);
  }

  /**
   * @return the most connections the pool hands out at once; 0 means no limit
   */
  static int getMax(SimpleDBPoolConfig pConfig) {
    String max = pConfig.getProp("max");
    try {
      return Integer.parseInt(max.trim());
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("The pool '" + pConfig.getName() + "' has no number as max: " + max, e);
    }
  }

  private Pool getPool(String pName) throws SQLException {
    Pool pool;
    synchronized (mPools) {
      pool = mPools.get(pName);
    }
    if (pool == null) {
      throw new SQLException("No connection pool named '" + pName + "' is configured");
    }
    return pool;
  }

  /**
   * The connections of one name.
   */
  private static class Pool {
    private SimpleDBPoolConfig mConfig;
    private final LinkedList<Connection> mFree = new LinkedList<Connection>();
    private int mCheckedOut = 0;

    Pool(SimpleDBPoolConfig pConfig) {
      mConfig = pConfig;
    }

    synchronized void setConfig(SimpleDBPoolConfig pConfig) {
      mConfig = pConfig;
      while (!mFree.isEmpty()) {
        close(mFree.removeFirst());
      }
      notifyAll();
    }

    synchronized Connection getConnection(long pWaitMillis) throws SQLException {
      long deadline = System.currentTimeMillis() + pWaitMillis;
      while (true) {
        while (!mFree.isEmpty()) {
          Connection connection = mFree.removeFirst();
          if (connection.isValid(VALIDATION_TIMEOUT)) {
            return checkOut(connection);
          }
          LOGGER.info("Dropped a connection of the pool '" + mConfig.getName() + "' that no longer works");
          close(connection);
        }
        int max = getMax(mConfig);
        if (max <= 0 || mCheckedOut < max) {
          return checkOut(open());
        }
        long wait = deadline - System.currentTimeMillis();
        if (wait <= 0) {
          return null;
        }
        try {
          wait(wait);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return null;
        }
      }
    }

    private Connection checkOut(Connection pConnection) throws SQLException {
      try {
        pConnection.setAutoCommit(mConfig.getAutoCommit());
      } catch (SQLException e) {
        close(pConnection);
        throw e;
      }
      mCheckedOut++;
      return pConnection;
    }

    private Connection open() throws SQLException {
      Properties properties = new Properties();
      for (Iterator i = mConfig.getProperties().entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        if (!"url".equals(entry.getKey()) && !"driver".equals(entry.getKey()) && !"max".equals(entry.getKey())
            && entry.getValue() != null) {
          properties.put(entry.getKey(), entry.getValue());
        }
      }
      return DriverManager.getConnection(mConfig.getProp("url").trim(), properties);
    }

    synchronized void freeConnection(Connection pConnection) {
      mCheckedOut--;
      try {
        if (!pConnection.isClosed()) {
          mFree.addFirst(pConnection);
        }
      } catch (SQLException e) {
        close(pConnection);
      }
      notifyAll();
    }

    private void close(Connection pConnection) {
      try {
        pConnection.close();
      } catch (SQLException e) {
        LOGGER.warn("Could not close a connection of the pool '" + mConfig.getName() + "'", e);
      }
    }
  }
}

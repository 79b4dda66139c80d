/*
 * Runs SimpleDBPoolDataConnector transactions against a per-run table and checks what they leave
 * behind. The cases are a committed insert with its identity, and a rollback that leaves no row
 * and frees the connection. They also cover a query operation's bind and read steps, DBUtil's IN
 * clause and row limit, and a one-connection pool that a second request times out on. Before each
 * test the table is emptied and a new connector started; the checks read on separate DriverManager
 * connections, which see only committed rows.
 */
package neo.dbaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import neo.util.dbpool.SimpleDBPool;
import neo.util.dbpool.SimpleDBPoolConfig;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs transaction operations against MariaDB through a SimpleDBPoolDataConnector, in auto-commit
 * off as the ContentManager sets it. What a transaction left behind is read on a connection of
 * its own.
 */
public class SimpleDBPoolDataConnectorTest
{
	/**
	 * Connection settings come from system properties, with a local server as the default.
	 */
	private static final String	URL			= System.getProperty("test.jdbc.url", "jdbc:mysql://127.0.0.1:3306/test");
	private static final String	USER		= System.getProperty("test.jdbc.user", "root");
	private static final String	PASSWORD	= System.getProperty("test.jdbc.password", "");
	/**
	 * A name of this run's own, so that runs at the same time on one database do not meet.
	 */
	private static final String	TABLE		= "dbaccess_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	/**
	 * The name shared by the connector's config and the direct SimpleDBPool calls in the waiting
	 * test.
	 */
	private static final String	POOL		= "dbaccessConnectorTest";

	private SimpleDBPoolDataConnector	mConnector;

	@BeforeClass
	public static void createTable() throws SQLException
	{
		update("DROP TABLE IF EXISTS " + TABLE);
		// InnoDB is needed because it supports transactions; the rollback test depends on it.
		update("CREATE TABLE " + TABLE + " (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64) NOT NULL) ENGINE=InnoDB");
	}

	@AfterClass
	public static void dropTable() throws SQLException
	{
		update("DROP TABLE IF EXISTS " + TABLE);
	}

	@Before
	public void startConnector() throws Exception
	{
		// DELETE keeps the auto-increment counter, so ids keep rising across tests and no test
		// assumes a starting id.
		update("DELETE FROM " + TABLE);
		SimpleDBPoolConfig config= new SimpleDBPoolConfig();
		config.setName(POOL);
		config.addProp("url", URL);
		config.addProp("user", USER);
		config.addProp("password", PASSWORD);
		// One connection only: the rollback test shows it came back, and the waiting test needs it
		// to be held.
		config.addProp("max", "1");
		mConnector= new SimpleDBPoolDataConnector();
		mConnector.setConfig(config);
		mConnector.doStartService();
		mConnector.setAutoCommit(false);
	}

	@Test
	public void testInsertWithIdentityIsCommitted() throws SQLException
	{
		final AtomicInteger id= new AtomicInteger();
		mConnector.doTransaction(new TransactionOperation()
		{
			@Override
			public void execute(Transaction t) throws SQLException
			{
				assertNotNull(t.getIntrospector());
				insert(t.getConnection(), "first");
				insert(t.getConnection(), "second");
				// Read on the transaction's connection right after the second insert, so the name
				// expected for this id is second.
				id.set(DBUtil.getIdentity(t.getConnection(), TABLE));
			}
		});

		// Read outside the pool; finding both rows there means the transaction committed.
		assertEquals(Arrays.asList("second"), namesElsewhere("SELECT name FROM " + TABLE + " WHERE id = ?", id.get()));
		assertEquals(2, namesElsewhere("SELECT name FROM " + TABLE, null).size());
	}

	@Test
	public void testFailureAfterInsertLeavesNothing() throws SQLException
	{
		try
		{
			mConnector.doTransaction(new TransactionOperation()
			{
				@Override
				public void execute(Transaction t) throws SQLException
				{
					insert(t.getConnection(), "lost");
					// An unchecked exception after the insert, which must reach the caller with
					// its message while the insert is rolled back.
					throw new IllegalStateException("fails after the insert");
				}
			});
			fail("the failure must reach the caller");
		}
		catch (IllegalStateException e)
		{
			assertEquals("fails after the insert", e.getMessage());
		}

		// No row is found, so the insert was not committed.
		assertEquals(0, namesElsewhere("SELECT name FROM " + TABLE, null).size());
		// The only connection of the pool went back after the failure.
		mConnector.doTransaction(insertOperation("kept"));
		assertEquals(Arrays.asList("kept"), namesElsewhere("SELECT name FROM " + TABLE, null));
	}

	@Test
	public void testQueryReadsRowsBack() throws SQLException
	{
		// Three inserts in the order given, so ORDER BY id returns a1 before a2.
		mConnector.doTransaction(new CompositeTransactionOperation(insertOperation("a1"), insertOperation("b"),
				insertOperation("a2")));

		final List<String> names= new ArrayList<String>();
		mConnector.doTransaction(new QueryTransactionOperation()
		{
			@Override
			protected String createSQL()
			{
				return "SELECT name FROM " + TABLE + " WHERE name LIKE ? ORDER BY id";
			}

			@Override
			protected void populate(PreparedStatement pStatement) throws SQLException
			{
				// The pattern a% matches a1 and a2 but not b.
				pStatement.setString(1, "a%");
			}

			@Override
			protected void process(ResultSet pResultSet) throws SQLException
			{
				while (pResultSet.next())
				{
					names.add(pResultSet.getString(1));
				}
			}
		});

		assertEquals(Arrays.asList("a1", "a2"), names);
	}

	@Test
	public void testMaxRowsAndINClauseOnMySQL() throws SQLException
	{
		String productName= System.getProperty("databaseProductName");
		// The DBUtil calls run with the property set to MySQL. The old value is saved above and
		// then restored or cleared in finally.
		System.setProperty("databaseProductName", "MySQL");
		try
		{
			// Values with a quote and a backslash must still match exactly through the IN clause
			// createINClause builds.
			mConnector.doTransaction(new CompositeTransactionOperation(insertOperation("o'brien"),
					insertOperation("back\\slash"), insertOperation("other")));
			String sql= "SELECT name FROM " + TABLE + " WHERE name IN "
					+ DBUtil.createINClause(Arrays.asList("o'brien", "back\\slash")) + " ORDER BY id";

			assertEquals(Arrays.asList("o'brien", "back\\slash"), namesElsewhere(sql, null));
			// With a limit of one row, only the first match by id is left.
			assertEquals(Arrays.asList("o'brien"), namesElsewhere(DBUtil.addMaxRows(sql, 1), null));
		}
		finally
		{
			if (productName == null)
			{
				System.clearProperty("databaseProductName");
			}
			else
			{
				System.setProperty("databaseProductName", productName);
			}
		}
	}

	@Test
	public void testPoolWaitsForAFreeConnectionThenGivesUp() throws SQLException
	{
		final AtomicReference<Connection> second= new AtomicReference<Connection>();
		mConnector.doTransaction(new TransactionOperation()
		{
			@Override
			public void execute(Transaction t) throws SQLException
			{
				// The transaction holds the pool's only connection.
				second.set(SimpleDBPool.getInstance().getConnection(POOL, 200L));
			}
		});
		// Null, because the request gave up while the transaction held the only connection.
		assertNull(second.get());

		// Once the transaction has ended, the same request gets the connection. It is handed back
		// so the pool stays whole.
		Connection connection= SimpleDBPool.getInstance().getConnection(POOL, 200L);
		assertNotNull(connection);
		SimpleDBPool.getInstance().freeConnection(POOL, connection);
	}

	private static TransactionOperation insertOperation(final String pName)
	{
		return new TransactionOperation()
		{
			@Override
			public void execute(Transaction t) throws SQLException
			{
				insert(t.getConnection(), pName);
			}
		};
	}

	private static void insert(Connection pConnection, String pName) throws SQLException
	{
		PreparedStatement statement= pConnection.prepareStatement("INSERT INTO " + TABLE + " (name) VALUES (?)");
		try
		{
			statement.setString(1, pName);
			statement.executeUpdate();
		}
		finally
		{
			statement.close();
		}
	}

	/**
	 * Reads the names a query selects, on a connection outside the pool.
	 */
	private static List<String> namesElsewhere(String pSQL, Integer pId) throws SQLException
	{
		Connection connection= DriverManager.getConnection(URL, USER, PASSWORD);
		try
		{
			PreparedStatement statement= connection.prepareStatement(pSQL);
			// Only queries with a parameter get one bound, always at position 1.
			if (pId != null)
			{
				statement.setInt(1, pId);
			}
			ResultSet resultSet= statement.executeQuery();
			List<String> names= new ArrayList<String>();
			while (resultSet.next())
			{
				names.add(resultSet.getString(1));
			}
			return names;
		}
		finally
		{
			connection.close();
		}
	}

	private static void update(String pSQL) throws SQLException
	{
		// Each call opens and closes a connection of its own.
		Connection connection= DriverManager.getConnection(URL, USER, PASSWORD);
		try
		{
			Statement statement= connection.createStatement();
			statement.executeUpdate(pSQL);
		}
		finally
		{
			connection.close();
		}
	}
}

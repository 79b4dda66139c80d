/*
 * Base class for data access objects that run SQL through the content manager. Most helpers come
 * in two forms: one wraps its work in a TransactionOperation, hands it to doQuery for reads or
 * doTransaction for writes, and carries the result out through an AtomicReference; the other takes
 * the caller's Transaction and does the JDBC work directly. Reads prepare a statement, let a
 * Selector bind its parameters, and turn each row into a value with a ReadableMapper or into a
 * key/value entry with a ReadableMapMapper. Writes bind parameters with a WriteableMapper and
 * execute an update. The content manager must be set before startService, which checks for it.
 */
package neo.xredsys.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import neo.dbaccess.DBUtil;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.nursery.AbstractNurseryService;
import neo.nursery.NurseryService;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.content.ContentManager;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/** Abstract superclass for Data Access Objects
 */

public abstract class AbstractDao extends AbstractNurseryService implements NurseryService
{

	/**
	 * Every wrapper method calls doQuery or doTransaction on this, so it must be set before any
	 * query runs.
	 */
	protected ContentManager		mContentManager;
	/**
	 * getClass() gives each concrete subclass a logger under its own class name.
	 */
	protected Logger							mLogger	= Logger.getLogger(getClass());

	public void setContentManager(ContentManager pContentManager)
	{
		mContentManager = pContentManager;
	}

	public ContentManager getContentManager()
	{
		return mContentManager;
	}
	
	@Override
	public void startService() throws Exception
	{
		// Validate.notNull throws IllegalArgumentException with this message when the setter was
		// never called.
		Validate.notNull(mContentManager, "No Content Manager set");

	}

	@Override
	public void stopService() throws Exception
	{
	}

	/** Return the name of the table for this DAO. 
	 * For example "content"
	 * 
	 * @return The name of the table for this DAO.
	 */
	abstract protected String getTableName();

	protected <T> T selectOne(final String pSQL, final Selector pSelector, final ReadableMapper<T> pMapper) throws SQLException
	{
		// The anonymous operation can only capture final locals, so this holder carries the result
		// out of execute; get() returns whatever execute stored.
		final AtomicReference<T> reference = new AtomicReference<T>();

		TransactionOperation operation = new TransactionOperation()
		{
			@Override
			public void execute(Transaction pTransaction) throws SQLException
			{
				reference.set(selectOne(pTransaction, pSQL, pSelector, pMapper));
			}
		};

		mContentManager.doQuery(operation);

		return reference.get();
	}

	protected <T> T selectOne(Transaction pTransaction, final String pSQL, final Selector pSelector,
			final ReadableMapper<T> pMapper) throws SQLException
	{
		// Exactly one row is required. Zero rows logs the SQL and selector at debug level and
		// throws NoSuchObjectException. Two or more rows throw PersistentStoreException with the
		// count, for example "was 3".
		List<T> list = select(pTransaction, pSQL, pSelector, pMapper);
		if (list.isEmpty())
		{
			mLogger.debug(String.format("No results for provided query '%s': %s", pSQL, pSelector.toString())
					);
			throw new NoSuchObjectException(String.format("No results for provided query (Enable debug on neo.xredsys.dao to see sql statement in log)"));
		} else if (list.size() == 1)
		{
			return list.get(0);
		} else
		{
			throw new PersistentStoreException(String.format("More than 1 results for selection found, was %s", list.size()));
		}
	}

	protected long count(Transaction pTransaction, final String pSQL, final Selector pSelector)
			throws SQLException
	{
		// Reads column 1 of each row as a long and applies the same exactly-one-row rule as
		// selectOne, so the SQL must return a single row such as a COUNT(*).
		List<Long> list = select(pTransaction, pSQL, pSelector, new LongReadableMapper());
		if (list.isEmpty())
		{
			mLogger.debug(String.format("No results for provided query '%s'", pSQL));
			throw new NoSuchObjectException(String.format("No results for provided query (Enable debug on neo.xredsys.dao to see sql statement in log)"));
		} else if (list.size() == 1)
		{
			return list.get(0);
		} else
		{
			throw new PersistentStoreException(String.format("More than 1 results for selection found, was %s", list.size()));
		}
	}

	protected long count(final String pSQL, final Selector pSelector)
			throws SQLException
	{
		// Starts at 0L rather than null, so the unboxing on return never sees null even if execute
		// never stored a value.
		final AtomicReference<Long> reference = new AtomicReference<Long>(0L);

		TransactionOperation operation = new TransactionOperation()
		{
			@Override
			public void execute(Transaction pTransaction) throws SQLException
			{
				reference.set(count(pTransaction, pSQL, pSelector));
			}
		};

		mContentManager.doQuery(operation);
		return reference.get();
	}

	protected <K, V> Map<K, List<V>> select(final String pSQL, final Selector pSelector, final ReadableMapMapper<K, V> pMapper)
			throws SQLException
	{
		final AtomicReference<Map<K, List<V>>> reference = new AtomicReference<Map<K, List<V>>>();

		TransactionOperation operation = new TransactionOperation()
		{
			@Override
			public void execute(Transaction pTransaction) throws SQLException
			{
				reference.set(select(pTransaction, pSQL, pSelector, pMapper));
			}
		};

		mContentManager.doQuery(operation);

		return reference.get();
	}

	protected <K, V> Map<K, List<V>> select(Transaction pTransaction, String pSQL, Selector pSelector,
			ReadableMapMapper<K, V> pMapper) throws SQLException
	{
		// Rows that share a key are appended in row order to one list. For example, rows (1,5),
		// (1,7), (2,5) give {1=[5,7], 2=[5]}. No rows give an empty map, and key order follows
		// HashMap.
		Map<K, List<V>> map = new HashMap<K, List<V>>();

    PreparedStatement stmt = null;
    try
    {
	    // If this throws, stmt is still null and the finally block has nothing to close;
	    // prepareStatement closes its own statement on a binding failure.
	    stmt = prepareStatement(pTransaction, pSQL, pSelector);

	    ResultSet rs = stmt.executeQuery();

	    while (rs.next())
	    {
	    	ReadableMapMapper.Entry<K, V> entry = pMapper.read(rs);
	    	List<V> values = map.get(entry.key);
	    	if (values == null)
	    	{
	    		values = new ArrayList<V>();
	    		map.put(entry.key, values);
	    	}
	    	values.add(entry.value);
	    }
    }
    finally
    {
    	// Closing the statement also closes the ResultSet it produced, under JDBC rules, so rs is
    	// never closed separately.
    	DBUtil.closeQuietly(stmt);
    }

		return map;
	}

	protected <T> List<T> select(final String pSQL, final Selector pSelector, final ReadableMapper<T> pMapper)
			throws SQLException
	{
		final AtomicReference<List<T>> reference = new AtomicReference<List<T>>();

		TransactionOperation operation = new TransactionOperation()
		{
			@Override
			public void execute(Transaction pTransaction) throws SQLException
			{
				reference.set(select(pTransaction, pSQL, pSelector, pMapper));
			}
		};

		mContentManager.doQuery(operation);

		return reference.get();
	}

	protected <T> List<T> select(Transaction pTransaction, String pSQL, Selector pSelector,
			ReadableMapper<T> pMapper) throws SQLException
	{
		// Keeps the row order of the result set; an empty result gives an empty list, not null.
		List<T> list = new ArrayList<T>();
		PreparedStatement stmt = null;
		try
		{
			stmt = prepareStatement(pTransaction, pSQL, pSelector);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				list.add(pMapper.read(rs));
			}
		}
		finally
		{
			DBUtil.closeQuietly(stmt);
		}
		return list;
	}

	/** Prepares a new PreparedStatement for a given SQL string 
	 * and applies a Selector.
	 * 
	 * @param pTransaction The transaction to execute in
	 * @param pSQL The SQL to prepare as a PreparedStatement
	 * @param pSelector The Selector to apply to the Statement 
	 * @return A new PreparedStatement initialized according to the Selector
	 * @throws SQLException
	 */
	private PreparedStatement prepareStatement(Transaction pTransaction, String pSQL,
			Selector pSelector) throws SQLException
	{
		if (pTransaction == null)
		{
			throw new IllegalArgumentException("Transaction may not be null");
		}
		if (pSelector == null)
		{
			throw new IllegalArgumentException("Selector may not be null");
		}

		Connection conn = pTransaction.getConnection();
		PreparedStatement stmt = conn.prepareStatement(pSQL);

		// The caller only receives the statement when binding succeeds, so any exception from the
		// Selector must close the statement here or it would be left open.
		boolean bound = false;
		try
		{
			pSelector.select(stmt);
			bound = true;
		}
		finally
		{
			if (!bound)
			{
				DBUtil.closeQuietly(stmt);
			}
		}
		return stmt;
	}


	protected <T> long createNoIdentity(String pSQL, T pObject,
			WriteableMapper<T> pMapper) throws SQLException
	{
		// Inserts without reading back a generated key; the returned value is -1.
		return create(pSQL, pObject, pMapper, false);
	}

	protected <T> long create(String pSQL, T pObject,
			WriteableMapper<T> pMapper) throws SQLException
	{
		return create(pSQL, pObject, pMapper, true);
	}

	/**
	 * Shared by both non-transactional create forms. It runs under doTransaction because it
	 * writes, unlike the select helpers, which use doQuery.
	 */
	private <T> long create(final String pSQL, final T pObject,
			final WriteableMapper<T> pMapper, final boolean pHasIdentity) throws SQLException
	{
		final AtomicReference<Long> dbRef = new AtomicReference<Long>();

		TransactionOperation operation = new TransactionOperation()
		{
			@Override
			public void execute(Transaction pTransaction) throws SQLException
			{
				long dbId = create(pTransaction, pSQL, pObject, pMapper, pHasIdentity);
				dbRef.set(dbId);
			}
		};

		mContentManager.doTransaction(operation);

		return dbRef.get();
	}


	protected <T> long createNoIdentity(Transaction pTransaction, String pSQL, T pObject,
			WriteableMapper<T> pMapper) throws SQLException
	{
		return create(pTransaction, pSQL, pObject, pMapper, false);
	}

	protected <T> long create(Transaction pTransaction, String pSQL, T pObject,
			WriteableMapper<T> pMapper) throws SQLException
	{
		return create(pTransaction, pSQL, pObject, pMapper,true);
	}

	private <T> long create(Transaction pTransaction, String pSQL, T pObject,
			WriteableMapper<T> pMapper, boolean pHasIdentity) throws SQLException
	{
		if (pTransaction == null)
		{
			throw new IllegalArgumentException("Transaction may not be null");
		}
		
		Connection conn = pTransaction.getConnection();
		
		PreparedStatement stmt = null;
		// Stays -1 when pHasIdentity is false, and is widened to long on return.
		int dbId = -1;
		try
		{
			stmt = conn.prepareStatement(pSQL);
			pMapper.write(pObject, stmt);

			// Execute
			int numOfRows = stmt.executeUpdate();
			// An insert that affects anything other than exactly one row is treated as a store
			// failure, and no identity is read back.
			if (1 != numOfRows)
			{
				throw new PersistentStoreException("invalid number of rows created: " + numOfRows);
			}

			if (pHasIdentity)
			{
				// The generated key is read on the same connection, right after the insert, using
				// the subclass's table name.
				dbId = DBUtil.getIdentity(conn, getTableName());
			}
		}
		finally
		{
			DBUtil.closeQuietly(stmt);
		}
		return dbId;
	}
	
	/**
	 * 
	 * @param pSQL
	 * @param pObject
	 * @param pMapper
	 * @return true iff we updated exactly one row.
	 * @throws SQLException
	 */
	protected <T> boolean update(final String pSQL, final T pObject,
			final WriteableMapper<T> pMapper) throws SQLException
	{
		// The result is unboxed on return, so execute must have stored a value; a failed update
		// throws before reaching that point.
		final AtomicReference<Boolean> boolRef = new AtomicReference<Boolean>();

		TransactionOperation operation = new TransactionOperation()
		{
			@Override
			public void execute(Transaction pTransaction) throws SQLException
			{
				boolean numOfRows = update(pTransaction, pSQL, pObject, pMapper);
				boolRef.set(numOfRows);
			}
		};

		mContentManager.doTransaction(operation);

		return boolRef.get();
	}

	protected <T> boolean update(Transaction pTransaction, String pSQL, T pObject,
			WriteableMapper<T> pMapper) throws SQLException
	{
		if (pTransaction == null)
		{
			throw new IllegalArgumentException("Transaction may not be null");
		}
		Connection conn = pTransaction.getConnection();
		PreparedStatement stmt = null;

		int numOfRows = 0;
		try
		{
			stmt = conn.prepareStatement(pSQL);
			pMapper.write(pObject, stmt);

			// Execute
			numOfRows = stmt.executeUpdate();
		}
		finally
		{
			DBUtil.closeQuietly(stmt);
		}

		// Zero or several affected rows return false instead of throwing, so callers decide
		// whether a miss matters.
		return 1 == numOfRows;
	}

	/**
	 * Backs count. It reads column 1, and JDBC getLong returns 0 for SQL NULL.
	 */
	private static class LongReadableMapper implements ReadableMapper<Long>
	{
		@Override
		public Long read(ResultSet pResultSet) throws SQLException
		{
			return pResultSet.getLong(1); 
		}
	}
	
	/**
	 * Reads the first column as an int, for queries that return one ID per row.
	 */
	protected static class IntegerReadableMapper implements ReadableMapper<Integer>
	{
		@Override
		public Integer read(ResultSet pResultSet) throws SQLException
		{
			return pResultSet.getInt(1); 
		}
	}
	
	/**
	 * Passed for SQL without placeholders, because prepareStatement rejects a null Selector.
	 */
	protected static class NoSelector implements Selector
	{
		@Override
		public void select(PreparedStatement pStatement) throws SQLException
		{
			// No parameters to bind.
		}
	}

	/**
	 * Is the current database oracle?
	 * @return true if the system property "databaseProductName" is "Oracle"
	 */
	protected boolean isOracle() {
        // Compares case-insensitively, so "oracle" also matches; an unset property gives false.
        return "Oracle".equalsIgnoreCase(System.getProperty("databaseProductName"));
    }
}

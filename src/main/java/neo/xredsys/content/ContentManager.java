package neo.xredsys.content;

import com.drasatia.nursery.Inject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

import neo.dbaccess.DataConnector;
import neo.dbaccess.DebugConnection;
import neo.dbaccess.QueryTransactionOperation;
import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.ReentrantTransactionSafetyWrapper;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.dbaccess.TransactionSafetyWrapper;
import neo.nursery.AbstractNurseryService;
import neo.nursery.GlobalBus;
import neo.util.ResourceThrottle;
import neo.util.stats.CompositeHitCollector;

import org.apache.commons.lang.Validate;

/**
 * This is the interface to the Content Management System.
 */
public class ContentManager extends AbstractNurseryService {
    @Inject
    private DataConnector mDataConnector; // the data connector that is used for establishing the connection
    /**
     * Compared with a strict '>', so with 10000 an operation of 10001 ms is logged.
     */
    @Inject
    private int mThreshold = 10000; // database operations taking longer than this (ms) are logged as errors
    @Inject
    private CompositeHitCollector mHitCollector; // the hit collector
    @Inject
    private ResourceThrottle mResourceThrottle; // the resource throttle

    @Inject
    private boolean mDumpStack = false; // dump the stack when a database operation exceeds the threshold
    /**
     * Stands in for a handle when no throttle is configured, so a null handle means only that the
     * throttle refused.
     */
    private final Object SOME_OBJECT = new Object();

    public static ContentManager getContentManager() {
        return (ContentManager) GlobalBus.lookupSafe("/neo/io/managers/ContentManager");
    }

    /**
     * Sets the data connector
     *
     * @param pDataConnector the data connector to set
     */
    public void setDataConnector(DataConnector pDataConnector) {
        mDataConnector = pDataConnector;
    }

    /**
     * gets a value of a column based on general SQL query
     *
     * @param pColumnName the column name
     * @param pEntityName the table name
     * @param pEntityId the id under which a object is stored
     * @param pEntityIdColumn the column that stores the pEntityIds
     * @param pType the type the column should have
     * @return the transformed value, or null if the record could not be found
     * @throws SQLException if an error occurred with the database
     */
    public <T> T getColumnValue(final String pColumnName, final String pEntityName, final int pEntityId,
            final String pEntityIdColumn, Class<T> pType) throws SQLException {

        // The anonymous operation can only capture final locals, so the value goes through this
        // holder. Only the first row is read.
        final AtomicReference<Object> value = new AtomicReference<Object>();
        doQuery(new QueryTransactionOperation() {
            @Override
            protected void process(ResultSet pResultSet) throws SQLException {
                if (pResultSet.next())
                    value.set(pResultSet.getObject(pColumnName));
            }

            @Override
            protected void populate(PreparedStatement pStatement) throws SQLException {
                pStatement.setInt(1, pEntityId);
            }

            @Override
            protected String createSQL() {
                return String.format("SELECT %s FROM %s where %s = ?", pColumnName, pEntityName, pEntityIdColumn);
            }
        });

        // Returns null when no row matched. Throws ClassCastException when the column's JDBC
        // object is not a pType.
        return pType.cast(value.get());
    }

    /**
     * A transaction operation wrapper that asserts that the transaction operation is a re-entrant transaction
     * operation.
     */
    private class ReentrantTransactionOperationWrapper extends TransactionOperationWrapper
            implements ReentrantTransactionOperation {

        /**
         * Adds only the marker interface, so an operation that was re-entrant is still recognised
         * as one after log wrapping.
         */
        ReentrantTransactionOperationWrapper(TransactionOperation to) {
            super(to);
        }
    }

    private class TransactionOperationWrapper implements TransactionOperation {
        TransactionOperation mWrapped = null;

        /**
         * TransactionOperation wrapper. The main purpose of this wrapper is to wrap the JDBC connection object with a
         * wrapper that logs SQL operations before running them. It should be run before the TransactionSafetyWrapper.
         * This wrapper can be used with any SQL operation.
         *
         * @param to the transaction operation to wrap
         */
        TransactionOperationWrapper(TransactionOperation to) {
            mWrapped = to;
        }

        /**
         * @see TransactionOperation#execute(Transaction)
         */
        @Override
        public void execute(Transaction t) throws SQLException {
            // Replaces the transaction's connection, so everything later run in t goes through the
            // logging wrapper.
            try {
                Connection conn = t.getConnection();
                Connection wrappedConnection = DebugConnection.newInstance(conn);
                t.setConnection(wrappedConnection);
            } catch (Exception e) {
                mLogger.warn("Error while instantiating connection wrapper class", e);
            }
            mWrapped.execute(t);
        }
    }

    /**
     * Do an action in database
     *
     * @param pWrapTransaction wrap operation
     * @param pTo the database transaction to execute
     * @throws SQLException if the operation failed
     */
    void doDatabaseAction(boolean pWrapTransaction, TransactionOperation pTo) throws SQLException {
        Transaction t = TransactionSafetyWrapper.getTransaction();
        // Inside an existing transaction the operation runs directly: no throttling, wrapping,
        // timing or hit logging.
        if (t == null) { // we are not within a transaction.
            boolean success = false;
            // Starts before checkout, so time spent waiting on the throttle counts towards the
            // threshold.
            long startTime = System.currentTimeMillis();
            Object handle = mResourceThrottle != null ? mResourceThrottle.checkout(System.currentTimeMillis() + " "
                    + pTo.toString()) : SOME_OBJECT;
            try {
                if (handle == null) {
                    mLogger.error("Throttle in effect: Throttling " + pTo
                        + ". The database operation has been aborted due to heavy load!");
                    // mResourceThrottle is non-null here, because without a throttle the handle is
                    // SOME_OBJECT.
                    throw new SQLException(mResourceThrottle.getOverloadMessage());
                }
                TransactionOperation to = pTo;
                // The safety wrapper goes on first, and the logging wrapper around it. The
                // connection is thus swapped before the safety wrapper runs, as
                // TransactionOperationWrapper requires.
                if (pWrapTransaction) {
                    to = wrapTransactionOperation(pTo);
                }
                if (DebugConnection.isDebugEnabled() || DebugConnection.isInfoEnabled()) {
                    mDataConnector.doTransaction(logWrapTransactionOperation(to));
                } else {
                    mDataConnector.doTransaction(to);
                }
                // Set only on normal return. An SQLException still propagates after the finally
                // block.
                success = true;
            } finally {
                // Errors here are logged, not thrown, so they cannot hide the operation's own
                // exception.
                try {
                    // return the throttle handle and
                    // measure the time.
                    if (handle != SOME_OBJECT && handle != null && mResourceThrottle != null)
                        mResourceThrottle.checkin(handle);
                    long duration = System.currentTimeMillis() - startTime;
                    // log the hit
                    if (mHitCollector != null)
                        mHitCollector.getHitCollector(pTo.getClass().getName()).hit(duration, success);
                    if (duration > mThreshold) {
                        mLogger.error("threshold (" + mThreshold + " ms) exceeded: " + duration
                                + " ms when executing " + pTo);
                        if (mDumpStack) {
                            Thread.dumpStack();
                        }
                    }
                } catch (Exception e) {
                    mLogger.error("An error occurred while returning the handle", e);
                }
            }
        } else {
            pTo.execute(t);
        }
    }

    /**
     * Do a database query
     *
     * @param to the transaction operation to be called.
     * @throws SQLException if an error occurred while doing the query
     */
    public void doQuery(TransactionOperation to) throws SQLException {
        // A query gets no safety wrapper, but it is still throttled, timed and possibly
        // log-wrapped.
        doDatabaseAction(false, to);
    }

    /**
     * Do a database transaction
     *
     * @param to the transaction operation to be called.
     * @throws SQLException if an error occurred while doing the query
     */
    public void doTransaction(TransactionOperation to) throws SQLException {
        doDatabaseAction(true, to);
    }

    /**
     * Wrap the transaction operation for safety reasons depending on the implemented interface.
     *
     * @param to the transaction operation
     * @return the wrapped transaction operation
     */
    private TransactionSafetyWrapper wrapTransactionOperation(TransactionOperation to) {
        // Keeps re-entrant operations on the re-entrant safety wrapper.
        if (to instanceof ReentrantTransactionOperation) {
            return new ReentrantTransactionSafetyWrapper(to);
        }
        return new TransactionSafetyWrapper(to);
    }

    /**
     * Wrap the transaction operation for logging reasons depending on the implemented interface.
     *
     * @param to the transaction operation
     * @return the wrapped transaction operation
     */
    private TransactionOperationWrapper logWrapTransactionOperation(TransactionOperation to) {
        if (to instanceof ReentrantTransactionOperation) {
            return new ReentrantTransactionOperationWrapper(to);
        }
        return new TransactionOperationWrapper(to);
    }

    /**
     * Start the content manager service
     *
     * @throws Exception if the data connector or the hit collector is not set, don't start the service.
     */
    protected void startService() throws Exception {
        Validate.notNull(mDataConnector, "Data Connector is not set, will not start the '" + getClass().getName()
                + "' service");
        // A hit collector is required here even though doDatabaseAction tolerates null. The
        // throttle stays optional.
        Validate.notNull(mHitCollector, "Read Collector is not set, will not start the '" + getClass().getName()
                + "' service");
        mDataConnector.setAutoCommit(false);
    }

    /**
     * Stop the content manager service
     */
    protected void stopService() throws Exception {
    	
    }

    /**
     * Tells whether debug logging is enabled
     *
     * @return true if debug logging is enabled
     */
    public boolean isLoggingDebug() {
        return mLogger.isDebugEnabled();
    }

    /**
     * logs an error message using the logger
     *
     * @param message the message to log
     * @param e The thrown throwable
     */
    public void logError(String message, Throwable e) {
        mLogger.error(message, e);
    }

    /**
     * logs an error message using the logger
     *
     * @param message the message to log
     */
    public void logError(String message) {
        mLogger.error(message);
    }

    /**
     * logs an warning message using the logger
     *
     * @param message the message to log
     * @param e the thrown throwable
     */
    public void logWarning(String message, Throwable e) {
        mLogger.warn(message, e);
    }

    /**
     * logs a warning message using the logger
     *
     * @param message the message to log
     */
    public void logWarning(String message) {
        mLogger.warn(message);
    }

    /**
     * logs an info message using the logger
     *
     * @param message the message to log
     */
    public void logInfo(String message) {
        mLogger.info(message);
    }

    /**
     * logs an debug message using the logger
     *
     * @param message the message to log
     * @param e the thrown throwable
     */
    public void logDebug(String message, Throwable e) {
        mLogger.debug(message, e);
    }

    /**
     * logs a debug message using the logger
     *
     * @param message the message to log
     */
    public void logDebug(String message) {
        mLogger.debug(message);
    }

}

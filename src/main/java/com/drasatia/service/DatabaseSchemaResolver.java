package com.drasatia.service;

import com.drasatia.nursery.Inject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import neo.dbaccess.DatabaseSchema;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.nursery.AbstractNurseryService;
import neo.xredsys.config.ServerConfig;
import neo.xredsys.content.ContentManager;

/**
 * Detects the version of the database schema from the tables and columns
 * present in the database and sets it on the {@link ServerConfig}.
 */
public class DatabaseSchemaResolver extends AbstractNurseryService {

    @Inject
    private ServerConfig mServerConfig;

    @Inject
    private ContentManager mContentManager;

    @Override
    protected void startService() throws Exception {
        // Both dependencies are checked before anything is written, so a failed start leaves the
        // schema on ServerConfig untouched.
        validateNotNull(mServerConfig, "serverConfig");
        validateNotNull(mContentManager, "contentManager");

        // first setup with the default
        mServerConfig.setDatabaseSchema(DatabaseSchema.TWENTY_SIX);

        // the checks run from the oldest to the newest schema; each match
        // overrides the schema set by the checks before it
        mContentManager.doTransaction(
            new DetectSchemaVersionByTableNameTransactionOperation(
                "ArticleSourceIdentifier", DatabaseSchema.TWENTY_SEVEN));

        // This matches only if table BinaryInfo exists and has a column externalURI. The table
        // alone is not enough.
        mContentManager.doTransaction(
            new DetectSchemaVersionByTableNameTransactionOperation(
                "BinaryInfo", "externalURI", DatabaseSchema.TWENTY_EIGHT));

        // This matches when ECELocks is absent. Each check runs in its own transaction and only
        // moves the schema forward on a match. For example, a database with
        // ArticleSourceIdentifier, without BinaryInfo.externalURI and still holding ECELocks ends
        // at TWENTY_SEVEN.
        mContentManager.doTransaction(
            new DetectSchemaVersionByNonExistingTableNameTransactionOperation(
                "ECELocks", DatabaseSchema.TWENTY_NINE));
    }

    @Override
    protected void stopService() throws Exception {
        // no-op
    }

    /**
     * Class to proper distribute the global logic with having a {@literal true}
     * or {@literal false} outcome in the method
     * {@link #processResultSet(ResultSet, DatabaseMetaData)}. This is
     * implemented classes {@link DetectSchemaVersionByNonExistingTableNameTransactionOperation}
     * and {@link DetectSchemaVersionByTableNameTransactionOperation}.
     */
    abstract class AbstractDetectSchemaVersionByTableNameTransactionOperation
        implements TransactionOperation {

        /**
         * Subclasses only decide true or false from the table list; execute owns the query, the
         * schema update and the closing.
         */
        protected final String mTableName;
        protected final DatabaseSchema mDatabaseSchema;

        /**
         * Creates a new {@literal AbstractDetectSchemaVersionByTableNameTransactionOperation}
         * passing in the {@literal String} table name and the
         * {@link DatabaseSchema} value to set.
         *
         * @param pTableName      name of the table to match
         * @param pDatabaseSchema the resolved database schema to set
         */
        public AbstractDetectSchemaVersionByTableNameTransactionOperation(
                                                                             String pTableName,
                                                                             DatabaseSchema pDatabaseSchema) {
            mDatabaseSchema = pDatabaseSchema;
            mTableName = pTableName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void execute(Transaction pTransaction)
            throws SQLException {
            // Only the result set opened here is closed; the connection is left to the transaction
            // that supplied it.
            Connection connection = pTransaction.getConnection();
            DatabaseMetaData meta = connection.getMetaData();
            ResultSet resultSet = null;

            try {
                // currently only querying for table, maybe views should
                // be queried as well?
                resultSet = meta.getTables(null, null, null,
                                        new String[] { "TABLE" });
                // A false outcome leaves the schema set by an earlier check unchanged.
                if (processResultSet(resultSet, meta)) {
                    mServerConfig.setDatabaseSchema(mDatabaseSchema);
                }
            } finally {
                // A failure to close is only logged, so it neither hides an exception from the try
                // block nor undoes a schema already set.
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (Exception e) {
                        mLogger
                            .error("Could not close the result set", e);
                    }
                }
            }
        }

        /**
         * If the process of the {@link ResultSet} returns {@literal true},
         * then the {@link ServerConfig#setDatabaseSchema(DatabaseSchema)} will
         * be set with the passed in {@link DatabaseSchema} instance.
         *
         * @param pResultSet the result set to process
         * @param pMeta      the database metadata
         * @return {@literal true} if the {@link ServerConfig} instance shall be
         *         updated
         * @throws SQLException if there are problems during the processing
         */
        protected abstract boolean processResultSet(ResultSet pResultSet,
                                                   DatabaseMetaData pMeta)
            throws SQLException;
    }

    /**
     * Implementation that returns a {@literal true} result if the passed in
     * {@literal mTableName} (and optionally passed in
     * {@literal mColumnName}) exists.
     * <p>
     * This implementation is rather stupid as it will iterate over all the
     * table names in the database only to match and compare with one single
     * shot.
     */
    class DetectSchemaVersionByTableNameTransactionOperation
                                                            extends AbstractDetectSchemaVersionByTableNameTransactionOperation {

        private final String mColumnName;

        /**
         * Creates a new {@literal DetectSchemaVersionByTableNameTransactionOperation}
         * passing in the {@literal String} table name and the
         * {@link DatabaseSchema} value to set.
         *
         * @param pTableName      name of the table to match
         * @param pDatabaseSchema the resolved database schema to set
         */
        DetectSchemaVersionByTableNameTransactionOperation(
                                                              String pTableName,
                                                              DatabaseSchema pDatabaseSchema) {
            // A null column means the table existing on its own is a match.
            this(pTableName, null, pDatabaseSchema);
        }

        /**
         * Creates a new {@literal DetectSchemaVersionByTableNameTransactionOperation}
         * passing in the {@literal String} table name and the
         * {@literal String} column name and the {@link DatabaseSchema} value
         * to set.
         *
         * @param pTableName      name of the table to match
         * @param pColumnName     name of the column to match
         * @param pDatabaseSchema the resolved database schema to set
         */
        DetectSchemaVersionByTableNameTransactionOperation(
                                                              String pTableName,
                                                              String pColumnName,
                                                              DatabaseSchema pDatabaseSchema) {
            super(pTableName, pDatabaseSchema);
            mColumnName = pColumnName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean processResultSet(ResultSet pResultSet,
                                          DatabaseMetaData pMeta)
            throws SQLException {
            while (pResultSet.next()) {
                String tableName = pResultSet
                    .getString("TABLE_NAME");
                // Names are compared ignoring case because databases may report table names in
                // upper or lower case.
                if (mTableName.equalsIgnoreCase(tableName)) {
                    if (mColumnName == null) {
                        // we have no column to check for; consider
                        // this a match and report back
                        return true;
                    }
                    // we might have a column to match for
                    ResultSet columnResults = pMeta
                        .getColumns(null, null, tableName, null);
                    try {
                        while (columnResults.next()) {
                            String column = columnResults
                                .getString("COLUMN_NAME");
                            if (mColumnName.equalsIgnoreCase(column)) {
                                return true;
                            }
                        }
                    } finally {
                        try {
                            columnResults.close();
                        } catch (Exception e) {
                            mLogger
                                .error("Could not close the result set", e);
                        }
                    }
                    // The first matching table decides the result. If its columns lack
                    // mColumnName, this returns false without looking at same-named tables in
                    // other schemas.
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Implementation that returns a {@literal true} result if the passed in
     * {@literal mTableName} DOES NOT EXIST.
     * <p>
     * This implementation is rather stupid as it will iterate over all the
     * table names in the database only to match and compare with one single
     * shot.
     */
    class DetectSchemaVersionByNonExistingTableNameTransactionOperation
                                                                      extends AbstractDetectSchemaVersionByTableNameTransactionOperation {

        /**
         * Creates a new
         * {@literal DetectSchemaVersionByNonExistingTableNameTransactionOperation}
         * passing in the {@literal String} table name and the
         * {@link DatabaseSchema} value to set.
         *
         * @param pTableName      name of the table to match
         * @param pDatabaseSchema the resolved database schema to set
         */
        DetectSchemaVersionByNonExistingTableNameTransactionOperation(
                                                                         String pTableName,
                                                                         DatabaseSchema pDatabaseSchema) {
            super(pTableName, pDatabaseSchema);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean processResultSet(ResultSet pResultSet,
                                          DatabaseMetaData pMeta)
            throws SQLException {
            // Any table with this name, in any case, means no match. An empty table list yields
            // true.
            while (pResultSet.next()) {
                String tableName = pResultSet
                    .getString("TABLE_NAME");
                if (mTableName.equalsIgnoreCase(tableName)) {
                    return false;
                }
            }
            return true;
        }
    }
}

package com.drasatia.service;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.nursery.NurseryService;
import neo.xredsys.config.ServerConfig;
import neo.xredsys.content.ContentManager;

/**
 * Resolves the database product name from the connection metadata and sets
 * it on the {@link ServerConfig}.
 *
 */
public class DatabaseProductName
    implements NurseryService {

    private ServerConfig mServerConfig;
    private ContentManager mContentManager;

    public void setServerConfig(ServerConfig pServerConfig) {
        mServerConfig = pServerConfig;
    }

    public void setContentManager(ContentManager pContentManager) {
        mContentManager = pContentManager;
    }

    /**
     * Both setters must have been called before start, because both fields are used without a
     * check.
     */
    public void doStartService() {
        try {
            mContentManager.doQuery(new TransactionOperation() {
                @Override
                public void execute(Transaction t) throws SQLException {
                    DatabaseMetaData metaData = t.getConnection()
                        .getMetaData();

                    String databaseProductName = metaData
                        .getDatabaseProductName();
                    // Derby is reported as DB2
                    if ("Apache Derby".equals(databaseProductName)) {
                        // Every other product name is stored exactly as the driver reports it.
                        databaseProductName = "DB2";
                    }

                    mServerConfig
                        .setDatabaseProductName(databaseProductName);
                }
            });
        } catch (SQLException e) {
            // A SQLException fails the start, so the product name on ServerConfig is never
            // left unset or stale without notice.
            throw new IllegalStateException("Could not resolve database product name", e);
        }
    }

    public void doStopService() {
    }

}

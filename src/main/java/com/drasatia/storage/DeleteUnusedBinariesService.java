package com.drasatia.storage;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;

import neo.dbaccess.QueryTransactionOperation;
import neo.util.stats.HitCollector;
import neo.xredsys.api.services.MutexExecutor;
import neo.xredsys.content.ContentManager;

/**
 * Periodically deletes stored binaries that no ContentBinaryRelation row refers to and that were
 * last modified more than the configured number of hours ago.
 */
public class DeleteUnusedBinariesService extends MutexExecutor {

    public static final String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: devuser $";

    /**
     * The single parameter is the cutoff timestamp. Only binaries modified strictly before it are
     * selected.
     */
    private static final String SELECT = "SELECT uri, binaryIdentifier FROM BinaryInfo " +
            "WHERE binaryIdentifier NOT IN " +
            "(SELECT binaryIdentifier FROM ContentBinaryRelation) " +
            "AND lastModifiedDate < ?";

    private ContentManager contentManager;
    private Storage storage;
    private int hours;
    private HitCollector hitCollector;

    /**
     * @param pContentManager the content manager for the service
     */

    public void setContentManager(final ContentManager pContentManager) {
        contentManager = pContentManager;
    }

    /**
     * @return the content manager for the service
     */

    public ContentManager getContentManager() {
        return contentManager;
    }

    /**
     * @param pStorage the storage for the service
     */

    public void setStorage(final Storage pStorage) {
        storage = pStorage;
    }

    /**
     * @return the storage for the service
     */

    public Storage getStorage() {
        return storage;
    }

    /**
     * Note: Mutators of hours doesn't need to be thread safe, we run
     * in one thread per time only.
     *
     * @param pHours the number of hours that controls the
     *               timespan from now we back in time to find
     *               binaries to delete.
     */

    public void setHours(final int pHours) {
        hours = pHours;
    }

    /**
     * @return the number of hours that controls the timespan from now we back in time to find
     *         binaries to delete.
     */
    public int getHours() {
        return hours;
    }

    /**
     * @param pHitCollector the hit collector for metrics
     */
    public void setHitCollector(final HitCollector pHitCollector) {
        hitCollector = pHitCollector;
    }

    /**
     * @return the hit collector for metrics
     */

    public HitCollector getHitCollector() {
        return hitCollector;
    }

    /**
     * Deletes candidates for deletion. A candidate is a binary last modified before the
     * current time minus service setting hours, whose binary id can't be found in the
     * ContentBinaryRelation table.
     */
    @Override
    protected void execute() {
        try {
            getContentManager().doQuery(new QueryTransactionOperation() {
                @Override
                protected void populate(final PreparedStatement pStatement) throws SQLException {
                    // The long literal keeps the arithmetic in long. In int, it would overflow
                    // above 596 hours. For example, 24 hours puts the cutoff 86,400,000 ms before
                    // now.
                    pStatement.setTimestamp(1, new Timestamp(System.currentTimeMillis() - getHours() * 60L * 60 * 1000));
                }

                @Override
                protected String createSQL() {
                    return SELECT;
                }

                @Override
                protected void process(final ResultSet pResultSet) throws SQLException {
                    // Reset at the start of each pass so the figures cover only this run.
                    getHitCollector().reset();
                    while (pResultSet.next()) {
                        // Stays false unless delete returned normally. The finally block records
                        // each row's duration and outcome.
                        boolean theProceeded = false;
                        final long theProcessingStartTime = System.currentTimeMillis();
                        try {
                            // A null uri column makes the URI constructor throw
                            // NullPointerException, handled below as an empty URI.
                            final URI theURI = new URI(pResultSet.getString(1));
                            // Every failure below is logged and the row skipped, so one bad row
                            // does not stop the rest.
                            getStorage().delete(theURI, Collections.<Storage.Header>emptyList());
                            theProceeded = true;
                            if (mLogger.isInfoEnabled()) {
                                mLogger.info("Removed binary with uri '" + theURI + "'");
                            }
                        } catch (URISyntaxException e) {
                            mLogger.error("The URI '" + pResultSet.getString(1) +
                                    "' for the binary with id '" + pResultSet.getInt(2) +
                                    "' was invalid, skipped", e);
                        } catch (NullPointerException e) {
                            mLogger.error("The URI for the binary with id '" +
                                    pResultSet.getInt(2) + "' was empty, skipped", e);
                        } catch (IOException e) {
                            mLogger.error("Unable to delete the binary with id '" + pResultSet.getInt(2) + "', skipped", e);
                        } finally {
                            getHitCollector().hit(System.currentTimeMillis() - theProcessingStartTime, theProceeded);
                        }
                    }
                }
            });
        } catch (SQLException e) {
            // A database failure ends this pass and is only logged. The next run retries.
            mLogger.error("Unexpected error", e);
        }
    }

    @Override
    protected void startMutexService() throws Exception {
        validateNotNull(getContentManager(), "Content Manager");
        validateNotNull(getStorage(), "Storage");
        // Hours must be positive, so the cutoff is always in the past.
        validateIsTrue(getHours() > 0, "Hours needs to be larger than '0'");
        validateNotNull(getHitCollector(), "Hit Collector");
    }

    @Override
    protected void stopMutexService() throws Exception {
        // Nothing to do here.
    }

}

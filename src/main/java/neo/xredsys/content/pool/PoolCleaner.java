package neo.xredsys.content.pool;

import java.sql.SQLException;

import neo.xredsys.api.services.SingleThreadedMutexExecutor;

/**
 * This service deletes unused preview pools.
 */
public class PoolCleaner extends SingleThreadedMutexExecutor {
    /**
     * Defaults to 0 when never set.
     */
    int timeLimit;

    /**
     * Returns the time limit.
     *
     * @return An <b>int</b>, the time limit
     */
    public int getTimeLimit() {
        return timeLimit;
    }

    /**
     * Sets the time limit for how long a pool should be
     * unused before it's removed.
     *
     * @param timeLimit The time limit
     */
    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * Method handler called once every interval.
     * It will remove preview pools unused for longer
     * than timeLimit.
     */
    @Override
    protected void singleExecute() {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Running PoolCleaner");
        }
        PoolManager poolManager = PoolManager.getPoolManager();
        try {
            // The limit is passed negated, so a setting of 60 arrives as -60.
            poolManager.deleteUnusedPreviewPools(-timeLimit);
        } catch (SQLException s) {
            // The failure is only logged, so this run ends without throwing and no pools are
            // deleted in it.
            mLogger.error("Failed to delete unused preview pools: ", s);
        }
    }

    /**
     * Method called at service start. Currently no
     * functionality.
     *
     * @throws Exception When the service fails to start
     */
    @Override
    protected void startMutexExecutor() throws Exception {
    }

    /**
     * Method called at service stop. Currently no
     * functionality.
     *
     * @throws Exception When the service fails to stop
     */
    @Override
    protected void stopMutexExecutor() throws Exception {
    }

    /**
     * Returns the revision of this class
     *
     * @return A string representing the revision of the class
     */
    public String getRevision() {
        return "$Revision: #1 $";
    }
}

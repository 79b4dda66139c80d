package com.drasatia.search.index;

import com.drasatia.nursery.Inject;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import neo.xredsys.api.services.SingleThreadedMutexExecutor;

import org.apache.commons.lang.Validate;

/**
 * A service for indexing missing objects. Only one run executes at a time.
 * 
 */
public class IndexMissingEntriesMutexService extends SingleThreadedMutexExecutor {
    private Indexer mIndexer;
    /**
     * The number of hours back in time to search for objects.
     * 
     * If configured to 0, all objects are searched for.
     */
    @Inject
    private int mNumberOfHoursBackInTime;

    /**
     * Returns the indexer to execute store operations on.
     */
    public Indexer getIndexer() {
        return mIndexer;
    }

    /**
     * Sets the indexer to execute store operations on.
     * 
     * @param pIndexer
     */
    public void setIndexer(Indexer pIndexer) {
        mIndexer = pIndexer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void startMutexExecutor() throws Exception {
        // The indexer must be wired before startup, because singleExecute calls it without a null
        // check.
        Validate.notNull(getIndexer(), "Indexer may not be null");

        // Negative values are rejected; zero is allowed and means no time limit.
        Validate.isTrue(mNumberOfHoursBackInTime >= 0, "NumberOfDaysBackInTime must be larger than 0");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void stopMutexExecutor() throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void singleExecute() {
        // Example: 24 hours gives a cutoff of now minus 86,400,000 ms, so only objects modified
        // after that are checked. With 0, the whole database is scanned.
        if (mNumberOfHoursBackInTime > 0) {

            getIndexer().indexMissingEntries(
                    new Timestamp(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(mNumberOfHoursBackInTime)));
        } else {
            getIndexer().indexMissingEntries();
        }
    }
}

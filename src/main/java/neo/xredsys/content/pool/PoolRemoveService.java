/*
 * Periodically crops over-full pools in publications whose "pool.autoRemoval" feature is exactly
 * "true". Each run reads a limit per publication and uses PoolFinder, run through the content
 * manager, to get the ids of pools with more entries than that limit. It then loads each pool,
 * asks the configured PoolPolicy which relations to drop, and removes them while the pool is
 * locked, posting an OBJECT_MODIFIED event afterwards. The object loader, content manager,
 * relation updater and policy must all be set, because startMutexExecutor rejects a null one.
 */
package neo.xredsys.content.pool;

import gnu.trove.TIntArrayList;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IORelation;
import neo.xredsys.api.IOTransaction;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.Layout;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Pool;
import neo.xredsys.api.Publication;
import neo.xredsys.api.RelationUpdater;
import neo.xredsys.api.services.SingleThreadedMutexExecutor;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.layout.GridLayout;
import neo.xredsys.content.layout.TemplateManager;

import org.apache.commons.lang.Validate;

/**
 * This service removes articles from pools. Only pools in publications
 * which have the feature pool.autoRemoval set to true will get cleaned.
 * This is done once each interval.
 */
public class PoolRemoveService extends SingleThreadedMutexExecutor {

    /**
     * Fallback limit, used when a publication has no positive numeric "pool.limit" feature; pools
     * with more entries than the limit are cropped.
     */
    private int mDefaultLimit = 200;

    private ContentManager mContentManager;
    private ObjectLoader mObjectLoader;
    private RelationUpdater mRelationUpdater;
    /**
     * Starts as a DefaultPoolPolicy; setPolicy can replace it, but a null policy makes the service
     * fail to start.
     */
    private PoolPolicy mPolicy = new DefaultPoolPolicy();

    public void setContentManager(ContentManager pContentManager) {
        mContentManager = pContentManager;
    }

    public ContentManager getContentManager() {
        return mContentManager;
    }

    public ObjectLoader getObjectLoader() {
        return mObjectLoader;
    }

    public void setObjectLoader(ObjectLoader pObjectLoader) {
        mObjectLoader = pObjectLoader;
    }

    public RelationUpdater getRelationUpdater() {
        return mRelationUpdater;
    }

    public void setRelationUpdater(RelationUpdater pRelationUpdater) {
        mRelationUpdater = pRelationUpdater;
    }

    @Override
    protected void startMutexExecutor() throws Exception {
        // Validate.notNull throws IllegalArgumentException with the given message, so the service
        // refuses to start while any collaborator is missing.
        Validate.notNull(getObjectLoader(),
                         "Object Loader is not set, will not start the '" +
                         getClass().getName() + "' service");
        Validate.notNull(getContentManager(),
                         "Content Manager is not set, will not start the '" +
                         getClass().getName() + "' service");
        Validate.notNull(getRelationUpdater(),
                         "Relation Updater is not set, will not start the '" +
                         getClass().getName() + "' service");
        Validate.notNull(getPolicy(),
                         "Policy is not set, will not start the '" +
                         getClass().getName() + "' service");
    }

    @Override
    protected void stopMutexExecutor() throws Exception {
    }


    public void setDefaultLimit(int pMax) {
        mDefaultLimit = pMax;
    }

    public int getDefaultLimit() {
        return mDefaultLimit;
    }

    public void setPolicy(PoolPolicy pPolicy) {
        mPolicy = pPolicy;
    }

    public PoolPolicy getPolicy() {
        return mPolicy;
    }

    /**
     * This is what one run of the removal service does. It is called
     * once every interval.
     */


    @Override
    protected void singleExecute() {
        Publication[] publications = getObjectLoader().getPublications();
        TemplateManager tm = TemplateManager.getTemplateManager();

        for (int i = 0; i < publications.length; i++) {
            // The literal is compared with equals, so a missing feature or any value other than
            // exactly "true" skips the publication.
            if ("true".equals(publications[i].getFeature("pool.autoRemoval"))) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(
                            "Removing articles from pools for publication " +
                            publications[i].getName() + " (" +
                            publications[i].getId() + ")");
                }

                // We begin by finding all pools in the publication
                // holding more articles than the limit.

                int max = getLimitForPublication(publications[i]);
                // On an SQLException this returns an empty list, so the publication is skipped for
                // this run.
                TIntArrayList pools = findPoolsInPublication(publications[i].
                        getId(),
                        max);

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(publications[i].getName() + " has limit=" +
                                  max);
                    mLogger.debug("Will remove articles from " + pools.size() +
                                  " pools in " + publications[i].getName());

                }

                // And finally remove articles from pools, if the number of
                // articles is greater than the one set either in the
                // publication features or the default limit.

                for (int k = 0; k < pools.size(); k++) {
                    Pool pool = getObjectLoader().getPool(pools.getQuick(k),
                            publications[i].getId());

                    // cropPool checks the loaded pool's size itself and returns early when the
                    // pool is not over max.
                    cropPool(pool, max, tm, publications[i]);
                }

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(
                            "Finished removing articles from pools for publication " +
                            publications[i].getName() + " (" +
                            publications[i].getId() + ")");
                }
            }
        }
    }

    /**
     * Times the policy decision and the removal separately; both timings appear only in debug
     * logging.
     */
    private void cropPool(Pool pPool, int pMax, TemplateManager pTemplateManager,
                          Publication pPublication) {
        long start = System.currentTimeMillis();
        IORelation[] relations = pPool.getArticles();

        // Example: with max 200, a pool of 150 relations returns here untouched, while 230
        // relations go on to the policy.
        if (relations.length <= pMax) {
            return;
        }

        // The layout is not looked up, so the grid stays null.
        Layout layout = null;
        GridLayout grid = null;

        // Since layout is null here, the policy always receives a null grid. DefaultPoolPolicy
        // then builds no column groups and can return only workdesk entries beyond its keep count.
        if (layout != null) {
            grid = pTemplateManager.getGridLayout(pPublication.getId(),
                    layout.getName());
        }
        Collection toRemove = null;

        try {
            // Any exception from the policy is logged and the pool is left unchanged until the
            // next run.
            toRemove = mPolicy.cropPool(pMax, pPool, grid);
        } catch (Exception e) {
            mLogger.warn("Failed to find articles to remove from pPool " +
                         pPool.getSection().getName() + "(" +
                         pPool.getSection().getId() + "): " + e);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("", e);
            }
            return;
        }
        long end = System.currentTimeMillis();

        Iterator it = toRemove.iterator();

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Will remove " + toRemove.size() + " of " +
                          relations.length + " from " +
                          pPool.getSection().getName() + "(" +
                          pPool.getSection().getId() + ")");
            mLogger.debug("Used " + (end - start) +
                          "ms to find articles to remove.");
        }
        start = System.currentTimeMillis();

        try {
            // Locking can throw IllegalOperationException; the outer catch logs it, and then no
            // entry is removed and no event is posted.
            IOTransaction pt = pPool.lock();

            IORelation rel = null;

            try {
            while (it.hasNext()) {
                // The try sits inside the loop, so a rejected removal is logged and the remaining
                // entries are still tried.
                try {
                    rel = (IORelation) it.next();
                    getRelationUpdater().removeEntryFromPool(rel);
                } catch (IllegalOperationException ioe) {
                    // rel is assigned before removeEntryFromPool runs, so it names the entry whose
                    // removal failed.
                    mLogger.warn("Could not remove article " +
                                 rel.getLeft().getObjectId() + " from pPool " +
                                 rel.getRight().getObjectId() +
                                 " in section " +
                                 pPool.getSection().getName() + "(" +
                                 pPool.getSection().getId() +
                                 ") in publication " +
                                 pPublication.getName() + "(" +
                                 pPublication.getId() + "): " + ioe);
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("", ioe);
                    }
                }
            }
            } finally {
                // Releasing in finally frees the lock even when an unchecked exception ends the
                // loop early.
                pt.release();
            }
            // Posted only after a successful lock and release, even if every single removal
            // failed, using the lock transaction's hash key.
            IOAPI.getAPI().getEventManager().postEvent(new IOEvent(
                    this,
                    IOEvent.OBJECT_MODIFIED, pt.getHashKey()));
        } catch (IllegalOperationException e) {
            mLogger.warn("Could not lock pPool: " + e);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("", e);
            }
        }
        end = System.currentTimeMillis();
        if (mLogger.isDebugEnabled()) {
            // This count is the policy's result size, not the number actually removed, because
            // failed removals are not subtracted.
            mLogger.debug("Removed " + toRemove.size() + " articles from " +
                          pPool.getSection().getName() + "(" +
                          pPool.getSection().getId() + ")" + " in " +
                          (end - start) + "ms.");
        }
    }

    /**
     * Returns the "pool.limit" feature when it parses to a positive int, otherwise mDefaultLimit.
     * For example "50" gives 50, while "0", "-5", "abc" or a missing feature give the default.
     */
    private int getLimitForPublication(Publication pPublication) {
        // Find a suitable limit
        int max = mDefaultLimit;

        String pubMax = pPublication.getFeature("pool.limit");
        try {
            // Integer.parseInt throws NumberFormatException for null as well as non-numeric text,
            // so a missing feature also falls through to the default.
            int tmp = Integer.parseInt(pubMax);

            if (tmp > 0) {
                max = tmp;
            }
        } catch (NumberFormatException nfe) {

            // Ignored, not a number. Will use default instead
        }
        return max;
    }

    /**
     * This method finds the pools that are a part of the publication
     * and hold more than the given number of articles.
     */
    TIntArrayList findPoolsInPublication(int pPublicationId,
                                         int pMinimumNumberOfArticles) {
        // doQuery hands a Transaction to the finder's execute, which fills mPools as a side
        // effect.
        PoolFinder finder = new PoolFinder(pPublicationId,
                                           pMinimumNumberOfArticles);
        try {
            getContentManager().doQuery(finder);
        } catch (SQLException e) {
            mLogger.warn("Exception caught while finding pools in publication " +
                         pPublicationId +
                         ". Publication will be skipped. Reason" + e);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("StackTrace:", e);
            }
        }
        // If the query failed, this list may be empty or hold only the ids read before the
        // failure.
        return finder.mPools;
    }

    /**
     * A single-use query object: it is built with the publication id and threshold, executed once
     * through the content manager, and its caller then reads the ids it collected in mPools.
     */
    class PoolFinder implements TransactionOperation {


        TIntArrayList mPools;
        private int mPublicationId;
        private int mMinimumNumberOfArticles;

        PoolFinder(int pPublicationId, int pMinimumNumberOfArticles) {
            mPublicationId = pPublicationId;
            mMinimumNumberOfArticles = pMinimumNumberOfArticles;
            mPools = new TIntArrayList();
        }

        @Override
        public void execute(Transaction t) throws SQLException {
            StringBuffer sql = new StringBuffer();

            // Joins entries to sections through SectionPool and keeps only sections whose
            // referenceID is the publication id.
            sql.append("SELECT pe.poolID from PoolEntry pe, SectionPool sp, Section s");
            sql.append(" WHERE pe.poolID=sp.poolID and sp.sectionID=s.sectionID and s.referenceID=?");
            // The strict greater-than matches cropPool's early return for pools with at most max
            // relations.
            sql.append(" GROUP BY pe.poolID HAVING count(pe.poolID) > ?");

            PreparedStatement stmt = null;

            try {
                stmt = t.getConnection().prepareStatement(sql.toString());
                // Both parameters are bound as BigDecimal values built from the ints.
                stmt.setBigDecimal(1,
                                   BigDecimal.valueOf(mPublicationId));
                stmt.setBigDecimal(2,
                                   BigDecimal.valueOf(mMinimumNumberOfArticles));
                ResultSet rs = stmt.executeQuery();

                // Pool ids are appended in the order the database returns them, and that order is
                // the order in which the pools are cropped.
                while (rs.next()) {
                    mPools.add(rs.getInt(1));
                }
            } finally {
                // The statement is closed in finally, so it is released even when executeQuery or
                // reading a row throws.
                if (stmt != null) {
                    stmt.close();
                }
            }

        }
    }
}

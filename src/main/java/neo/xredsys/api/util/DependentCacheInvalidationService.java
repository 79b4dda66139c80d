package neo.xredsys.api.util;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import neo.util.cache.Cache;
import neo.xredsys.ArticleRelation;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.services.AsyncEventListenerService;
import neo.xredsys.content.article.ArticleManager;

import org.apache.commons.lang.Validate;

/**
 * Expires DependentCache items in the configured cache whose dependency keys match incoming
 * events. The collector and the cache must both be set before the listener starts.
 */
public class DependentCacheInvalidationService extends AsyncEventListenerService {

    // statistics
    private AtomicLong STATS_expireCount = new AtomicLong();

    private int postponeTime;
    private Cache<Object, DependentCache> cache;

    /**
     * Default constructor... ensures that subclasses don't accidentally have the
     * Event Listener service started.
     */
    public DependentCacheInvalidationService() {
        super(false);
    }



    public void setCache(Cache<Object, DependentCache> cache) {
        this.cache = cache;
    }

    public Cache<Object, DependentCache> getCache() {
        return cache;
    }


    /**
     * Overriding this method to ensure that the collector and the cache are not null.
     */
    protected void startEventListener() throws IllegalStateException, IllegalArgumentException, Exception {

        // Validate.notNull throws IllegalArgumentException, so a missing collector or cache stops
        // the start.
        Validate.notNull(getCollector(), "Collector is null, will not start the '" + this.getClass().getName() + "' service");
        Validate.notNull(getCache(), "Cache is null, will not start the '" + this.getClass().getName() + "' service");
    }

    protected void handle(IOEvent pEvent) throws Exception {

        if (pEvent == null) {
            return;
        }
        IOHashKey[] keys = getKeysFromEvent(pEvent);
        // Null means the event type carries no keys that this service handles.
        if (keys == null) {
            return;
        }

        // Every cached item is checked against every event, so the cost grows with the cache size.
        for (Iterator cacheKeys = getCache().getKeys().iterator(); cacheKeys.hasNext();) {
            DependentCache current = getCache().getObject(cacheKeys.next());
            // A listed key may have no item; such keys are skipped.
            if (current == null) {
                mLogger.debug("A 'null' item was detected in the list of dependencies.");
                continue;
            }
            if (current.includesKeys(keys)) {

                if (mLogger.isDebugEnabled()) {
                    mLogger.info("Marking cache-item as expired since it matched an incoming event:");
                    mLogger.info("       Event: " + pEvent);
                    mLogger.info("  Cache item: " + current);
                }

                STATS_expireCount.incrementAndGet();
                // The item is not expired now; its deadline becomes now + postponeTime, and each
                // later matching event moves it again. For example, 2000 with events at t and
                // t+1500 gives t+3500. setExpireTime ignores zero or less, so postponeTime must be
                // positive for a match to schedule anything.
                current.setExpireTime(getPostponeTime());
            }
        }
    }


    public IOHashKey[] getKeysFromEvent(IOEvent event) {

        IOHashKey[] result = null;
        // Any type not listed here returns null.
        switch (event.getType()) {

        case IOEvent.OBJECT_CREATED:
        case IOEvent.OBJECT_DELETED:
        case IOEvent.OBJECT_MODIFIED:
        case IOEvent.OBJECT_STATE_CHANGED:

            // article events of type 4 also affect the articles relating to it
            if (event.getObjectKey().getObjectType() == IOAtom.OBJECTTYPE_ARTICLE
                    && event.getType() == IOEvent.OBJECT_STATE_CHANGED) {

                ArticleRelation[] rr;
                try {
                    rr =
                        ArticleManager.getArticleManager().getReverseArticleRelations(
                                event.getObjectKey().getObjectId());
                }
                catch (SQLException e) {
                    // If the lookup fails, only the event's own key is returned.
                    rr = new ArticleRelation[0];
                    mLogger.warn("Exception caught:", e);
                }


                // For example, three reverse relations give four keys, with the event key first.
                result = new IOHashKey[rr.length + 1];
                result[0] = event.getObjectKey();
                for (int n = 0; n < rr.length; n++) {

                    result[1 + n] =
                        new IOHashKey(
                                IOAtom.OBJECTTYPE_ARTICLE,
                                rr[n].getSourceID(),
                                IOAtom.ID_INVALID);

                }
            }
            else {
                result = new IOHashKey[1];
                result[0] = event.getObjectKey();
            }
            break;

        case IOEvent.OBJECT_ADDED_TO :
        case IOEvent.OBJECT_REMOVED_FROM :
        case IOEvent.OBJECT_RELATION_CHANGED :
            result = new IOHashKey[2];
            result[0] = event.getObjectKey();
            result[1] = event.getRelationObjectKey(); // eg a section object id
            break;
        }
        return result;

    }

    public String toString() {
        return "DependentCacheManagerInvalidationService: " + STATS_expireCount.get() + " items have been expired.  ";
    }


    /**
     * Returns the amount of milliseconds to postpone invalidations, in case of incoming events, before the cache should
     * fetch the new version.
     *
     * @return the postpone time in milliseconds
     */
    public int getPostponeTime() {
        return postponeTime;
    }

    /**
     * Sets the amount of milliseconds to postpone invalidations, in case of incoming events, before the cache should
     * fetch the new version.
     *
     * @param pPostponeTime the postpone time in milliseconds
     */
    public void setPostponeTime(int pPostponeTime) {
        postponeTime = pPostponeTime;
    }

    protected boolean accept(IOEvent pEvent) throws Exception {
        return true;
    }
}

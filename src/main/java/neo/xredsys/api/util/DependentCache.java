package neo.xredsys.api.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;

import org.apache.log4j.Category;

/**
 * Cache item whose content expires either when an event matches one of its dependency keys or when
 * its deadline passes. Status goes READY, then READY_TO_EXPIRE, then EXPIRED, and back to READY on
 * setContent.
 */
public class DependentCache implements Serializable {
    private static transient Category LOGGER = Category.getInstance(DependentCache.class);

    /**
     * Status object that represents the state of the cached object.
     */
    public static class Status implements Serializable {

        private String name;
        private Status(final String pName) {
            name = pName;
        }

        /**
        * @see java.lang.Object#toString()
        */
        public String toString() {
            return "Status: " + name;
        }

    }


    /**
     * Static Status constants.
     */
    public static final Status UNINITIALIZED = new Status("Not initialized");
    /**
     * Status values are compared with ==, and the private constructor allows no other instances,
     * so only these four constants are meaningful.
     */
    public static final Status READY = new Status("Ready");
    public static final Status READY_TO_EXPIRE = new Status("Ready to expire");
    public static final Status EXPIRED = new Status("Expired");


    /**
     * The cache internal content object.
     */
    private Object content;

    /**
     * The list of dependencies.
     */
    private Set dependencies = null;

    /**
     * The expire time; that is, the time when the content should expire.
     */
    private long expireTime = 0;

    /**
     * The current status of this cache item.
     */
    private Status status = UNINITIALIZED;


    /**
     * Constructor.
     */
    protected DependentCache() {
        // Wrapped so that add, contains and clear, called from unsynchronized methods, each run
        // atomically. includesKeys still checks its keys one at a time.
        this.dependencies = Collections.synchronizedSet(new HashSet());
    }


    /**
     * Adds a dependency to this cache item.  Use this method to add
     * dependencies when you are using the cache.
     *
     * @param pObject The object dependency to add to this cache item.
     */
    public void addObject(IOObject pObject) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("addObject(" + pObject.getId() + ")");
        }
        // Stores the object's hash key, so both overloads fill the set with the same kind of
        // entry. Adding the same key twice keeps one entry.
        dependencies.add(pObject.getHashKey());
    }


    /**
     * Adds a dependency to this cache item.  Use this method to add
     * dependencies when you are using the cache.
     *
     * @param pKey    The IOHashKey object that corresponds to the object that we
     *                are adding a dependency from.
     */
    public void addObject(IOHashKey pKey) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("addObject(" + pKey.getObjectId() + ")");
        }
        dependencies.add(pKey);
    }


    /**
     * Returns true when one or more keys in the supplied array matches any
     * key for this cache-item.
     */
    public boolean includesKeys(IOHashKey[] pKeys) {
        // An empty array matches nothing and returns false. A null array throws
        // NullPointerException.
        for (int n = 0; n < pKeys.length; n++) {
            if (dependencies.contains(pKeys[n])) {
                return true;
            }
        }
        return false;
    }


    /**
     * Sets an expire time for this cache item.  If the sepcified expire time
     * is zero, or negative, no expire time will be set.
     *
     * @param pExpireTime The expire time in msec, when this content expires.
     */
    public synchronized void setExpireTime(long pExpireTime) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setExpireTime(" + pExpireTime + "): " + this);
        }
        // The deadline is relative to now: 5000 at time T gives T + 5000. Zero or less leaves any
        // earlier deadline in place. A positive value replaces the earlier deadline instead of
        // keeping whichever is sooner.
        if (pExpireTime > 0) {
            expireTime = System.currentTimeMillis() + pExpireTime;
        }
    }


    /**
     * Sets the content of this cache item.
     *
     * @param pContent The new (up-to-date, populated) content object.
     */
    public synchronized void setContent(Object pContent) {
        content = pContent;
        // Any content, including null, makes the item READY. The deadline is not reset here.
        status = READY;
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Cache updated with content: " + this);
        }
    }


    /**
     * Returns the content of this cache item.
     *
     * @return  Returns the current content of th cache item.  If the cache
     *          item indicates that this entire item should expire, this method
     *          will clear up the item before returning (essentially dumping the
     *          cache item).
     */
    public Object getContent() {
        // Only the call that actually performs the expiry gets null, which tells it to repopulate.
        // While the status is EXPIRED, later calls fall through and return the old content.
        if (isReadyToExpire()) {
            if (expireContent()) {
                return null;
            }
        }
        return content;
    }


    /**
     * This method should be invoked if you f.ex. have detected that this
     * cache-item should be flagged as expired, but have been unable to
     * re-populate its contents.  This way, cache-item will automatically
     * expire once again, in an attempt to keep the content as fresh as
     * possible.
     */
    public synchronized void unableToRepopulate() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Unable to repopulate the contents of this cache: " + this);
        }
        if (status == EXPIRED) {
            // Going back to READY_TO_EXPIRE makes the next getContent return null again and
            // prompts another attempt. In any other state this does nothing.
            status = READY_TO_EXPIRE;
        }
    }


    /**
     * Extracts the current cache-item content, regardless of its status.
     */
    public Object getOldContent() {
        return content;
    }


    /**
     * Clears the dependency-list for this cache item.
     */
    protected void clearDependencyList() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("clearDependencyList(): " + this);
        }
        dependencies.clear();
    }


    /**
     * Flags the current content of this cache item as expired.  On attempt
     * to fetch this item, the expired state indicates that the content has
     * changed, and will then proceed in updating the cache with new content.
     *
     * @return  Returns true if this expired the item; false if it didn't
     *          expire this cache item (for instance because it had already
     *          expired).
     */
    private synchronized boolean expireContent() {
        // Re-checked under the lock so that, of two threads in getContent, only one expires the
        // item and gets true.
        if (!isReadyToExpire()) {
            return false;
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Content being flagged as expired: " + this);
        }
        this.status = EXPIRED;
        // Cleared so that no further events match until the repopulating code adds dependencies
        // again. Resetting the deadline keeps the old time from expiring the new content.
        clearDependencyList();
        this.expireTime = 0;
        return true;
    }


    /**
     * Returns a boolean to indicate whether or not this cache item is ready
     * to expire.
     */
    private boolean isReadyToExpire() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("isReadyToExpire(): " + (this.status == READY_TO_EXPIRE));
        }
        if (this.status == READY_TO_EXPIRE) {
            return true;
        }
        // Zero means no deadline. A deadline that has passed becomes READY_TO_EXPIRE through
        // expire().
        if (this.expireTime > 0) {
            if (System.currentTimeMillis() > expireTime) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("isReadyToExpire(): content has expired " + (System.currentTimeMillis() - expireTime) + "ms ago.  Forcing an expiration");
                }
                expire();
            }
        }
        return (this.status == READY_TO_EXPIRE);
    }


    /**
     * Flags this cache item as ready to expire, unless it already is
     * expired or ready to expire.
     */
    public synchronized void expire() {
        // An EXPIRED item is waiting to be repopulated and is left alone, so repeated events
        // cannot cause a second null in the same round. UNINITIALIZED and READY both move to
        // READY_TO_EXPIRE.
        if (this.status != EXPIRED && this.status != READY_TO_EXPIRE) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Content flagged as ready-to-expire: " + this);
            }
            this.status = READY_TO_EXPIRE;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Content re-flagged as ready-to-expire (already has " + this.status + ")");
            }
        }
    }


    /**
     * Returns the current status of this cache-item.
     *
     * @see Status.
     */
    public synchronized Status getStatus() {
        return status;
    }


    /**
     * Provides a string representation of this cache-item.
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "DependentCache [" +
                "Contents: '" + (content == null ? "null content" : content.getClass().getName()) + "'; " +
                dependencies.size() + " dependencies; " +
                getStatus() +
                "]";
    }


    /**
     * A deserialized Status is a new instance that no == check would match. The assignment below
     * replaces it with a shared constant.
     */
    private synchronized void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException {
        pIn.defaultReadObject();

        // in case someone has been caching the an XRedSys API content object
        // we can't be sure the object will exist tomorrow, so we have to flag
        // it "ready to expire", which will force someone to repopulate the
        // cache-item before it will be returned to requesting code.
        status = READY_TO_EXPIRE;
    }


}

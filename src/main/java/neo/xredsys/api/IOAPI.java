/*
 * Holds one reference to each IO service (object and relation loading and updating, types, access,
 * locks, events, cache, profiles and more), which the assembling code installs through setters and
 * callers read back through getters. getAPI hands out a shared instance: the last one constructed,
 * or else the object bound on GlobalBus under "/io/api/API". As an event listener it passes each
 * event to the cache manager and then to the lock manager, each only when that manager is set and
 * its filter accepts the event.
 */
package neo.xredsys.api;

import neo.nursery.GlobalBus;
import neo.xredsys.api.profile.ProfileLoader;
import neo.xredsys.api.profile.ProfileUpdater;

/**
 * API central point for all access to IO.
 * Design Pattern: Singleton / central point Interface
 */

public class IOAPI implements IOEventListener {

    /**
     * Every service reference starts null and stays null until its setter runs; the getters return
     * it unchecked, so callers get null before wiring.
     */
    private ObjectLoader objectLoader;
    private ObjectUpdater objectUpdater;
    private RelationLoader relationLoader;
    private RelationUpdater relationUpdater;
    private RelatedObjectFinder relatedObjectFinder;
    private TypeManager typeManager;
    private AccessManager accessManager;
    private LockManager lockManager;
    private EventManager eventManager;
    private CacheManager cacheManager;
    private ObjectFactory objectFactory;
    private IPTCManager iptcManager;
    private PresenceChecker presenceChecker;

    /**
     * The profile services are explicitly null at start, like the other references.
     */
    private ProfileLoader mProfileLoader = null;
    private ProfileUpdater mProfileUpdater = null;

    private ResourceLockManager mResourceLockManager;

    /**
     * Shared by getAPI; written by each constructor and by the lazy lookup.
     */
    private static IOAPI instance = null;

    /**
     * Each instance creates its own filters; they decide which events handleEvent forwards to the
     * cache and lock managers.
     */
    private IOEventFilter lockFilter = new LockEventFilter();
    private IOEventFilter cacheFilter = new CacheEventFilter();


    /**
     * Instantiates the API class
     */
    public IOAPI() {
        // Each new IOAPI replaces the shared instance, so getAPI returns the most recently
        // constructed one.
        instance = this;
    }

    public static IOAPI getAPI() {
        // The lookup runs only while no instance exists; if it yields null, the next call looks up
        // again. The cast throws ClassCastException if the bound object is not an IOAPI.
        if (instance == null) {
            instance = (IOAPI) GlobalBus.lookupSafe("/io/api/API");
        }
        return instance;
    }

    public ObjectLoader getObjectLoader() {
        return objectLoader;
    }

    public void setObjectLoader(ObjectLoader o) {
        objectLoader = o;
    }

    public ObjectUpdater getObjectUpdater() {
        return objectUpdater;
    }

    public void setObjectUpdater(ObjectUpdater o) {
        objectUpdater = o;
    }

    public RelationLoader getRelationLoader() {
        return relationLoader;
    }

    public IPTCManager getIptcManager() {
        return iptcManager;
    }

    public void setIptcManager(IPTCManager iptcManager) {
        this.iptcManager = iptcManager;
    }

    public void setRelationLoader(RelationLoader r) {
        relationLoader = r;
    }

    public RelationUpdater getRelationUpdater() {
        return relationUpdater;
    }

    public void setRelationUpdater(RelationUpdater r) {
        relationUpdater = r;
    }

    public RelatedObjectFinder getRelatedObjectFinder() {
        return relatedObjectFinder;
    }

    public void setRelatedObjectFinder(RelatedObjectFinder r) {
        relatedObjectFinder = r;
    }

    public TypeManager getTypeManager() {
        return typeManager;
    }

    public void setTypeManager(TypeManager t) {
        typeManager = t;
    }

    public AccessManager getAccessManager() {
        return accessManager;
    }

    public void setAccessManager(AccessManager a) {
        accessManager = a;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public void setEventManager(EventManager e) {
        eventManager = e;
    }

    public LockManager getLockManager() {
        return lockManager;
    }

    public void setLockManager(LockManager l) {
        lockManager = l;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public void setCacheManager(CacheManager c) {
        cacheManager = c;
    }

// ------------------ IOEventListener implementation ------------------------------

    /**
     * Gets the events for which this listener has been registered
     *
     * @param ev The event object to handle
     */
    public void handleEvent(IOEvent ev) throws Exception {
        // The cache manager sees the event first; an exception from its filter or handler
        // propagates and the lock manager is then not called.
        if (cacheManager != null) // cache manager might not be set yet
        {
            if (cacheFilter.acceptEvent(ev)) {
                cacheManager.handleEvent(ev);
            }
        }

        // Forwarding to the lock manager depends only on its own filter, not on whether the cache
        // manager accepted the event.
        if (lockManager != null) // lock manager might not be set yet
        {
            if (lockFilter.acceptEvent(ev)) {
                lockManager.handleEvent(ev);
            }
        }
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public void setObjectFactory(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }


    public PresenceChecker getPresenceChecker() {
        return presenceChecker;
    }

    public void setPresenceChecker(PresenceChecker presenceChecker) {
        this.presenceChecker = presenceChecker;
    }

    /**
     * @return a fixed name for this API
     */
    public String toString() {
        // Returns the same fixed label whatever services are installed.
        return "Core API";
    }

    public ProfileLoader getProfileLoader() {
        return mProfileLoader;
    }

    public void setProfileLoader(ProfileLoader pProfileLoader) {
        this.mProfileLoader = pProfileLoader;
    }

    public ProfileUpdater getProfileUpdater() {
        return mProfileUpdater;
    }

    public void setProfileUpdater(ProfileUpdater pProfileUpdater) {
        mProfileUpdater = pProfileUpdater;
    }

    public ResourceLockManager getResourceLockManager() {
        return mResourceLockManager;
    }

    /**
     * Replaces the reference only; a caller that fetched the previous manager earlier keeps using
     * that one.
     */
    public void setResourceLockManager(final ResourceLockManager pResourceLockManager) {
        mResourceLockManager = pResourceLockManager;
    }
}

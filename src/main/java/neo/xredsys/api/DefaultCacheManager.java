package neo.xredsys.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neo.nursery.AbstractNurseryService;
import neo.nursery.GlobalBus;
import neo.util.StringUtil;
import neo.util.bus.ComponentBus;
import neo.util.bus.NopTerminal;
import neo.util.bus.Payload;
import neo.util.cache.Cache;
import neo.xredsys.content.SectionManager;

/**
 * <p>
 * The CacheManager is responsible of the caches of the API. The CacheManager
 * will store objects and relationsships so data be quickly retrieved. This
 * class support the interface CacheManager and listener
 * </p>
 */
public class DefaultCacheManager extends AbstractNurseryService implements CacheManager {

    /**
     * The internal caches, one cache for objects and one for relationships.
     */
    private Cache<IOHashKey, IOObject> objectCache = null;
    private Cache<IOHashKey, Map<String, RelationCache>> relationshipCache = null;
    private Map mOtherCaches = new HashMap();

    public DefaultCacheManager() {
        // Every instance registers its own terminal, so cache invalidation payloads on the
        // component bus reach invalidateCaches.
        ComponentBus.getInstance().registerTerminal(new CacheManagerTerminal());
    }

    @Override
    protected void startService() throws IllegalStateException,
            IllegalArgumentException, Exception {
        /*
         * Do nothing on start.
         */
    }

    /**
     * Called automatically by the component framework when the factory is
     * stopped.
     */
    @Override
    protected void stopService() throws IllegalStateException, Exception {
        /*
         * Do nothing on stop.
         */
    }

    /**
     * Injects the object cache
     *
     * @param pObjectCache the object cache for caching io objects.
     */
    public void setObjectCache(Cache pObjectCache) {
        objectCache = pObjectCache;
    }

    /**
     * Returns the object cache.
     *
     * @return the object cache.
     */
    public Cache getObjectCache() {
        return objectCache;
    }

    /**
     * Injects the relationship cache
     *
     * @param pRelationshipCache the cache for caching relationships.
     */
    public void setRelationshipCache(Cache pRelationshipCache) {
        relationshipCache = pRelationshipCache;
    }

    /**
     * Returns the cache for relationships.
     *
     * @return Returns the cache for relationships.
     */
    public Cache getRelationshipCache() {
        return relationshipCache;
    }

    /**
     * No longer in use; only logs that the setting has been replaced by the
     * maximum size of the object and relationship caches.
     *
     * @param objectLimit the objectLimit
     */
    public void setObjectLimit(int objectLimit) {
        if (mLogger.isInfoEnabled()) {
            mLogger.info("setObjectLimit is not in use anymore. This has been replaced by ObjectCache.setMaxSize and RelationShipCache.setMaxSize");
        }
    }

    /**
     * No longer in use; only logs that the setting has been replaced by the
     * throw count of the object and relationship caches.
     *
     * @param objectsToKill the objectsToKill to set
     */
    public void setObjectsToKill(int objectsToKill) {
        if (mLogger.isInfoEnabled()) {
            mLogger.info("setObjectsToKill is not in use anymore. This has been replaced by ObjectCache.setThrowCount and RelationShipCache.setThrowCount");
        }
    }

    /**
     * Normally, we should invalidate the parent section's relationship cache
     * on update and add objects in the subsection cache.
     * <p/>
     * This method expires the parent's cache if the
     * <pre>key</pre> points to a section.  (Does nothing if <pre>key</pre>'s
     * the root section.)
     *
     * @param key the key of a section.
     */
    private void dropParentSectionRelations(IOHashKey key) {
        // The key must be a section key, since the cached object is cast to Section. An uncached
        // section or one without a parent drops nothing.
        Section modified = (Section) getObject(key);
        if (modified != null) {
            Section parent = modified.getParent();
            if (parent != null) {
                dropAllRelationshipsFor(parent.getHashKey());
            }
        }
    }

    /**
     * Handles events and drops objects and relationships affected by the
     * event from the cache.
     *
     * @param event the event to be handled.
     */
    public void handleEvent(IOEvent event) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(event);
        }
        IOHashKey key = event.getObjectKey();

        /*
         * Inspecting object events.
         */
        if (event.getType() == IOEvent.OBJECT_DELETED ||
                event.getType() == IOEvent.OBJECT_MODIFIED ||
                event.getType() == IOEvent.OBJECT_STATE_CHANGED) {
            /*
             * The event contains a single object.
             */
            if (!event.isMultiple()) {
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("DefaultCacheManager: dropping object");
                }
                // The parent section is found through the object cache, so its relations must be
                // dropped before dropObject(key) removes the section; in the other order getObject
                // returns null and the parent's relations stay cached.
                if (key != null &&
                        event.getType() == IOEvent.OBJECT_DELETED &&
                        key.getObjectType() == IOAtom.OBJECTTYPE_SECTION) {
                    dropParentSectionRelations(key);
                }
                dropObject(key);
                if (key != null && key.getObjectType() == IOAtom.OBJECTTYPE_ARTICLE) {
                    // just to make sure that this article is removed
                    // also from any section that may contain it
                    dropAllRelationshipsFor(key);
                    if (event.getType() == IOEvent.OBJECT_STATE_CHANGED) {
                        // expire pools as well to make sure that the article is
                        // removed from the pools as well sofar it was contained
                        // there
                        handlePool(key);
                    }
                }
            } else {
                /*
                 * The event contains multiple objects.
                 */
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("DefaultCacheManager: dropping objects");
                }
                dropObjects(event.getObjectKeys());
                // Only the type of the event's main key decides whether all keys are treated as
                // articles; the types of the other keys are not checked.
                if (key != null && key.getObjectType() == IOAtom.OBJECTTYPE_ARTICLE) {
                    for (int i = 0; i < event.getObjectKeys().length; i++) {
                        IOHashKey keyMulti = event.getObjectKeys()[i];
                        // just to make sure that this article is removed
                        // also from any section that may contain it
                        dropAllRelationshipsFor(keyMulti);
                        if (event.getType() == IOEvent.OBJECT_STATE_CHANGED) {
                            // expire pools as well to make sure that the article is
                            // removed from the pools as well sofar it was contained
                            // there
                            handlePool(keyMulti);
                        }


                    }
                }
            }
        }

        // For a pool key and any event type other than 2, the pool is loaded to expire its section
        // from both the section cache and the object cache. A pool that can no longer be loaded is
        // skipped silently and its section stays cached.
        if (key != null &&
                event.getType() != IOEvent.OBJECT_DELETED &&
                key.getObjectType() == IOAtom.OBJECTTYPE_POOL) {
            try {
                Pool p = (Pool) IOAPI.getAPI().getObjectLoader().getObject(key);
                SectionManager.getSectionManager().getSectionCache().expireObject(p.getSection().getId());
                dropObject(p.getSection().getHashKey());
            } catch (NoSuchObjectException nsoe) {
            }
        }
        /*
         * Inspecting relationship events.
         */
        if (event.getType() == IOEvent.OBJECT_ADDED_TO ||
                event.getType() == IOEvent.OBJECT_REMOVED_FROM) {

            if (!event.isMultiple()) {
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("DefaultCacheManager: dropping relationships");
                }
                handleRelationship(event);
            } else {
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("DefaultCacheManager: dropping relationships");
                }
                handleRelationships(event);
            }
            // && binds tighter than ||, so this branch is taken for a single article key or for a
            // multiple event whose first key is an article. In both cases every key in the event
            // is dropped.
            if (key != null && key.getObjectType() == IOAtom.OBJECTTYPE_POOL) {
                dropObject(key);
            } else if (key != null && key.getObjectType() == IOAtom.OBJECTTYPE_ARTICLE ||
                    (event.isMultiple() &&
                            event.getObjectKeys()[0].getObjectType() == IOAtom.OBJECTTYPE_ARTICLE)) {
                if (event.isMultiple()) {
                    IOHashKey[] keys = event.getObjectKeys();
                    for (int i = 0; i < keys.length; i++) {
                        dropObject(keys[i]);
                    }
                } else {
                    dropObject(key);
                }
            }
        } else if (event.getType() == IOEvent.OBJECT_RELATION_CHANGED) {
            //Remove from cache
            IOHashKey relKey = event.getRelationObjectKey();
            // Only a section-to-section change of type 103 is handled. Only key's "subsection" and
            // "shadows" entries are dropped; relKey's relationships stay cached.
            if (key != null && key.getObjectType() == IOAtom.OBJECTTYPE_SECTION &&
                    relKey != null && relKey.getObjectType() == IOAtom.OBJECTTYPE_SECTION) {
                // We have to drop the subsection cache, since we have just changed its layout
                dropRelationship(key, "subsection");
                //Dropping shadows if there are any (slow, but still somewhat uncommon)
                dropRelationship(key, "shadows");
            }
        } else {
            if (mLogger.isInfoEnabled()) {
                mLogger.info("DefaultCacheManager: got unhandled event");

            }
        }
    }


    /**
     * When deleting an article, expire the entries of all cached pools
     * that it may be contained in
     *
     * @param key article's id
     */
    private void handlePool(IOHashKey key) {
        ObjectLoader ol = IOAPI.getAPI().getObjectLoader();

        // The article is read through the ObjectLoader, not this cache, because dropObject has
        // already removed it from the cache.
        Article a = (Article) ol.getObject(key);
        Pool[] pools = a.getPools();

        for (int i = 0; i < pools.length; i++) {
            // Only pools present in the object cache are expired; a pool that is not cached has
            // nothing to expire.
            PoolImpl p = (PoolImpl) getObject(pools[i].getHashKey());
            if (p != null) {
                neo.xredsys.Pool pool = p.getIOPool();
                // Now expire all of the entries that are to old.
                pool.expirePoolEntries(true);
            }

        }
    }

    /**
     * Flushes the entire object and relationship cache. This method should
     * only be called if some fatal corruption of the treenodes of the content
     * occour and all nodes must be reread.
     * <p/>
     * A warning is logged. The service must not use this.
     */
    public void flushCache() {
        mLogger.warn("A flushing of the cache was requested. This will affect performance. Set the logging level to DEBUG if the flush cache operation was not intentional");
        if (mLogger.isDebugEnabled()) {
            // The exception is never thrown; it only adds the caller's stack trace to the debug
            // log.
            mLogger.debug("Flushing cache on behalf of: \n", new RuntimeException("Warning: The cache will be flushed"));
        }

        // Both caches are emptied together so no relationship can point at objects that are no
        // longer cached.
        objectCache.flushCache();
        relationshipCache.flushCache();
    }

    /**
     * This function is called to cache an object. The object is only added
     * if it is not already cached.
     *
     * @param object the object.
     */
    public void cacheObject(IOObject object) {
        // An object already cached under its key is kept, unlike cacheObjects, which always
        // replaces.
        if (objectCache.getObject(object.getHashKey()) == null) {
            insertIntoCache(object);
        }
    }

    /**
     * This function is called to cache objects.
     *
     * @param objects the objects.
     */
    public void cacheObjects(IOObject[] objects) {
        if (objects == null) {
            return;
        }
        // Each object replaces whatever is cached under its key; a null array is ignored.
        for (int i = 0; i < objects.length; i++) {
            insertIntoCache(objects[i]);
        }
    }

    /**
     * Adds a relationship and target to the relationship cache. If the
     * relationship already excists the old object is replaced.
     *
     * @param source       the source object.
     * @param relationship the relationship.
     * @param targetKey    the target object.
     * @param attributeSet The attribute for the relationship
     */
    public void cacheRelationship(IOHashKey source, String relationship, IOHashKey targetKey,
                                  Map attributeSet) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("cacheRelationship " + source + ":" + relationship + "/" +
                    targetKey);
        }
        // An invalid source or a null target is ignored, so an existing relationship entry is left
        // unchanged.
        if (!isValid(source, relationship)) {
            return;
        }
        if (targetKey == null) {
            return;
        }
        // This switches the entry to single-target mode and discards any targets cached earlier
        // for the same relationship.
        getRelationCacheFor(source, relationship).setTarget(targetKey, attributeSet);
    }

    /**
     * Adds a relationship and targets to the relationship cache. If the
     * relationship already excists the old object is replaced.
     *
     * @param source        the source object.
     * @param relationship  the relationship relation, child, parent, right,
     *                      left etc.
     * @param targetKeys    the key to the target objects that have the source
     *                      as its parent.
     * @param attributeSets The attribute for the relationship
     */
    public void cacheRelationship(IOHashKey source, String relationship, IOHashKey[] targetKeys,
                                  Map[] attributeSets) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("cacheRelationship " + source + ":" + relationship + "/" +
                    (targetKeys == null ? "null" : "" + targetKeys.length));
        }
        if (!isValid(source, relationship)) {
            return;
        }
        if (targetKeys == null) {
            return;
        }
        // targetKeys and attributeSets are stored as given and read back by index together.
        getRelationCacheFor(source, relationship).setTarget(targetKeys, attributeSets);
        status();
    }

    /**
     * A miss creates and stores an empty RelationCache, so every lookup leaves an entry behind and
     * returns null targets and attributes until a setTarget call fills it.
     */
    private RelationCache getRelationCacheFor(IOHashKey id, String relationship) {
        RelationCache cache = getRelationshipsFor(id).get(relationship);
        if (cache == null) {
            cache = new RelationCache();
            getRelationshipsFor(id).put(relationship, cache);
        }
        return cache;
    }

    private boolean removeRelationCacheFor(IOHashKey id, String relationship) {
        if (getRelationshipsFor(id).containsKey(relationship)) {
            getRelationshipsFor(id).remove(relationship);
            return true;
        }
        return false;
    }

    /**
     * A miss stores a new empty map under the key. Callers then add to and remove from the
     * returned map without putting it back into the cache.
     */
    private Map<String, RelationCache> getRelationshipsFor(IOHashKey id) {
        Map<String, RelationCache> rels = relationshipCache.getObject(id);
        if (rels == null) {
            rels = new HashMap<>();
            relationshipCache.addObject(id, rels);
        }
        return rels;
    }

    /**
     * Inserts an object into the cache, replacing any object cached under
     * the same key.
     *
     * @param object the new object to be inserted into the cache.
     */
    private void insertIntoCache(IOObject object) {
        objectCache.addObject(object.getHashKey(), object);
    }

    /**
     * Returns an object from the cache or null if the object does not excist.
     *
     * @param key the key.
     * @return the cache object or null.
     */
    public IOObject getObject(IOHashKey key) {
        if (key == null) {
            return null;
        }
        return objectCache.getObject(key);

    }

    /**
     * Returns a list of objects or nulls if the objects are not found in the
     * cache.
     *
     * @param keys the keys to the requested objects.
     * @return a list of objects.
     */
    public IOObject[] getObjects(IOHashKey[] keys) {
        if (keys == null) {
            return null;
        }
        IOObject[] result = new IOObject[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = getObject(keys[i]);
        }
        return result;
    }

    /**
     * Returns the target object in a relationship or null if the relationship
     * is not known to the cache.
     *
     * @param sourceId     the source object.
     * @param relationship the relationship.
     * @return the target object or null.
     */
    public IOHashKey getRelationship(IOHashKey sourceId, String relationship) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("getRelationship:" + sourceId + relationship);
        }
        if (!isValid(sourceId, relationship)) {
            return null;
        }
        IOHashKey result = getRelationCacheFor(sourceId, relationship).getTarget();
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(result);
        }
        return result;
    }

    /**
     * Returns an array of all objects in a relationship or null if the
     * relationship is not known to the cache.
     *
     * @param sourceId     the source object.
     * @param relationship the relationship.
     * @return an array of all objects in a relationship or null.
     */
    public IOHashKey[] getRelationships(IOHashKey sourceId, String relationship) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("getRelationships:" + sourceId + relationship + ".length");
        }
        if (!isValid(sourceId, relationship)) {
            return null;
        }
        IOHashKey[] result = getRelationCacheFor(sourceId, relationship).getTargets();
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(result == null ? "null" : result.length + "");
        }
        return result;
    }

    /**
     * An object id of -1 is rejected, as are object types outside 1 to 24 and an empty
     * relationship name.
     */
    private boolean isValid(IOHashKey sourceId, String relationship) {
        return sourceId != null &&
                sourceId.getObjectId() != IOAtom.ID_INVALID &&
                sourceId.getObjectType() >= IOAtom.OBJECTTYPE_MIN &&
                sourceId.getObjectType() <= IOAtom.OBJECTTYPE_MAX &&
                !StringUtil.isEmpty(relationship);
    }

    /**
     * Returns the attribute set of a relationship or null if the relationship
     * is not known to the cache.
     *
     * @param sourceId     the source object.
     * @param relationship the relationship.
     * @return the attributeSet of a relationship
     */
    public Map getAttributeSet(IOHashKey sourceId, String relationship) {
        return getRelationCacheFor(sourceId, relationship).getAttributeSet();
    }

    /**
     * Returns the attributeSets of a relationship or null if the relationship
     * is not known to the cache.
     *
     * @param sourceId     the source object.
     * @param relationship the relationship.
     * @return the attributeSets of a relationship
     */
    public Map[] getAttributeSets(IOHashKey sourceId, String relationship) {
        return getRelationCacheFor(sourceId, relationship).getAttributeSets();
    }

    /**
     * Drops an object form the object cache. If the object is located in the
     * cache the method returns true.
     *
     * @param objectKey the key
     * @return true if the object was dropped. False if the object was not
     * cached.
     */
    public boolean dropObject(IOHashKey objectKey) {
        if (objectKey == null) {
            return false;
        }
        // Presence is read before expiring, so the result tells whether the key was cached;
        // expireObject is called either way.
        boolean ret = objectCache.hasObject(objectKey);
        objectCache.expireObject(objectKey);
        return ret;
    }

    /**
     * Drops all objects given by the list of keys.
     *
     * @param objectKeys a list of keys to the objects that should be dropped.
     * @return the number of succesfull objects that was dropped.
     */
    public int dropObjects(IOHashKey[] objectKeys) {
        if (objectKeys == null) {
            return 0;
        }
        int result = 0;
        for (int i = 0; i < objectKeys.length; i++) {
            // Only keys that were cached are counted; null keys add nothing.
            if (dropObject(objectKeys[i])) {
                result++;
            }
        }
        return result;
    }

    /**
     * Retrieves information from the <code>IOEvent</code> object and drop the
     * relationship from the cache.
     *
     * @param event IOEvent object containing information about a change to a
     *              cached object.
     */
    protected void handleRelationship(IOEvent event) {
        // An empty parameter map means a single event never sets "expireObject"; only multiple
        // events pass their own parameters through handleRelationships.
        dropRelationShip(event.getObjectKey(), event.getRelationObjectKey(), Collections.emptyMap());
    }

    /**
     * Sorts the relationship to the proper deleting according to the relationship type expired
     *
     * @param objectKey   The object one sides of the relationships
     * @param relationKey The object the other side of the relationships
     * @param pParameters Some extra parameter to be passed around to figure out what is going on
     */
    protected void dropRelationShip(IOHashKey objectKey, IOHashKey relationKey, Map pParameters) {
        // The type of relationKey selects the branch and objectKey's type refines it; relationKey
        // must not be null. The expireObject flag is only read for an article related to a section
        // or pool.
        switch (relationKey.getObjectType()) {
            case IOAtom.OBJECTTYPE_ARTICLE:
                // Dropping the article relationships
                if (objectKey.getObjectType() == IOAtom.OBJECTTYPE_SECTION) {
                    // Making sure the art is removed from it's section
                    dropObject(relationKey);
                } else if (objectKey.getObjectType() == IOAtom.OBJECTTYPE_ARTICLE) {
                    // Making sure the article itself is removed too.
                    dropObject(relationKey);
                    dropAllRelationshipsFor(objectKey);
                } else if (objectKey.getObjectType() == IOAtom.OBJECTTYPE_ENTITY) {
                    dropAllRelationshipsFor(relationKey);
                } else {
                    mLogger.info("Article event had no impact on cached relationships");
                }
                break;
            case IOAtom.OBJECTTYPE_SECTION:
            case IOAtom.OBJECTTYPE_POOL:
                if (objectKey.getObjectType() == IOAtom.OBJECTTYPE_SECTION) {
                    // Making sure the child of the section is dropped
                    dropAllRelationshipsFor(objectKey);
                    dropAllRelationshipsFor(relationKey);
                } else if (objectKey.getObjectType() == IOAtom.OBJECTTYPE_ARTICLE &&
                        Boolean.TRUE.equals(pParameters.get("expireObject"))) {
                    // The article needs to be removed from the cache
                    // when explicitly requested
                    dropObject(objectKey);
                } else {
                    mLogger.info("Section event had no impact on cached relationships");
                }
                break;
            case IOAtom.OBJECTTYPE_CATALOG:
                if (objectKey.getObjectType() == IOAtom.OBJECTTYPE_ENTITY) {
                    dropObject(objectKey);
                } else {
                    mLogger.info("Catalog event had no impact on cached relationships");
                }
                break;
            case IOAtom.OBJECTTYPE_ENTITY:
            case IOAtom.OBJECTTYPE_PERSON:
            case IOAtom.OBJECTTYPE_USERGROUP:
                if (objectKey.getObjectType() == IOAtom.OBJECTTYPE_USERGROUP) {
                    // Drop both sides of the relationship
                    dropObject(objectKey);
                    dropObject(relationKey);
                } else {
                    mLogger.info("Usergroup event had no impact on cached relationships");
                }
                break;
            default:
                mLogger.info("Event had no impact on cached relationships");
                break;
        }
    }

    /**
     * Drops all the relationships between one object and several others
     *
     * @param event IOEvent object containing all the information for the relationship to drop
     */
    protected void handleRelationships(IOEvent event) {
        IOHashKey relationObject = event.getRelationObjectKey();
        IOHashKey[] keys = event.getObjectKeys();
        // Every key is paired with the same relation object and with the event's parameters.
        for (int i = 0; i < keys.length; i++) {
            dropRelationShip(keys[i], relationObject, event.getParameter());
        }
    }

    /**
     * Drops all relationships for a object.
     *
     * @param hashKey the key to the object.
     * @return whether or not something was dropped.
     */
    public boolean dropAllRelationshipsFor(IOHashKey hashKey) {
        // Returns true only if the key had an entry; all relationship names under the key go
        // together.
        if (relationshipCache.hasObject(hashKey)) {
            relationshipCache.expireObject(hashKey);
            return true;
        }
        return false;
    }

    /**
     * Drops the target in a relationship for the current object from the
     * relationship cache.
     *
     * @param hashKey      the key.
     * @param relationship the name of the relation.
     * @return true if the relationship existed and was deleted.
     */
    public boolean dropRelationship(IOHashKey hashKey, String relationship) {
        // hasObject is checked first because removeRelationCacheFor goes through
        // getRelationshipsFor, which would otherwise store an empty map for an unknown key just to
        // remove nothing from it.
        if (relationshipCache.hasObject(hashKey)) {
            return removeRelationCacheFor(hashKey, relationship);
        } else {
            return false;
        }
    }

    /**
     * Not supported.
     *
     * @param n number to remove
     * @throws UnsupportedOperationException always
     */
    public void dropLRUObjects(int n) {
        throw new UnsupportedOperationException();
    }

    /**
     * Does nothing; eviction is left to the caches themselves.
     */
    public void dropLRUObjects() {
        //For now we do nothing. Let the core handle this.
    }

    /**
     * Invalidate the specified caches
     *
     * @param pWhat  Which entity type to invalidate
     * @param pDepth Which caches to use (presentation, api, internal)
     * @param pIds   which ids should be removed from the cache
     */
    public void invalidateCaches(String pWhat, String pDepth, String pIds) {
        if (mLogger.isInfoEnabled()) {
            mLogger.info("Removing specified IDs down to " + pDepth + " " + pWhat + " cache");
            mLogger.debug(pIds);
        }

        int[] ids = new int[0];
        if (!StringUtil.isEmpty(pIds)) {
            // The second argument lists the characters accepted between ids: comma, newline,
            // space, semicolon and the ASCII letters. An empty or null pIds leaves ids empty.
            ids = StringUtil.parseIntArray(pIds,
                    ",\n" +
                            "  " +
                            ";" +
                            "abcdefghijklmnopqrstuvwxyz" +
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        List caches = getCachesFor(pWhat, pDepth);
        Iterator i = caches.iterator();

        while (i.hasNext()) {
            expire(i.next(), ids, pWhat);
        }
    }

    /**
     * Add a cache map.  This is used by internal CacheManagers.
     *
     * @param key   The name / description of the cache. Should not be null
     * @param cache Object representing the cache. If it's not a Cache or a
     *              CacheManager, cache invalidation will not work on this map.
     */
    public void addCache(String key, Object cache) {
        // A value that is neither a Cache nor a CacheManager is stored, but expire skips it.
        mOtherCaches.put(key, cache);
    }

    /**
     * Return the map of cache maps
     *
     * @return {@link java.util.Map} containing key/value pairs, where the key is the
     * name of the cache and the value is an object that implements the
     * {@link neo.util.cache.Cache} or {@link CacheManager} interfaces
     */
    public Map getCacheMap() {
        // This is the live map; changes made through it affect invalidation.
        return mOtherCaches;
    }

    /**
     * Return the proper cache maps for a given depth of cache
     *
     * @param pWhat  What should be invalidated
     * @param pDepth How big a scope should be targeted
     * @return A {@link java.util.List} containing the caches for the specified scope
     */
    private List getCachesFor(String pWhat, String pDepth) {
        // Depths are cumulative from the front: "presentation" gives only the presentation cache,
        // "api" adds the API cache, and "internal" adds all three. For pWhat "article" the keys
        // looked up are "presentation-article", "api-article" and "internal-article". Any other
        // depth, including null, yields an empty list, so nothing is invalidated.
        List result = new ArrayList();

        // Presentation
        Object c = mOtherCaches.get("presentation-" + pWhat);
        if (c != null) {
            result.add(c);
        }

        if ("presentation".equals(pDepth)) {
            return result;
        }


        // API
        c = mOtherCaches.get("api-" + pWhat);
        if (c != null) {
            result.add(c);
        }

        if ("api".equals(pDepth)) {
            return result;
        }


        // Internal
        c = mOtherCaches.get("internal-" + pWhat);
        if (c != null) {
            result.add(c);
        }

        if ("internal".equals(pDepth)) {
            return result;
        }


        // Any other depth
        return new ArrayList();
    }

    /**
     * Expire the specified object in the object cache
     *
     * @param pCache Object reference or string name for lookup on the
     *               GlobalBus to be refreshed
     * @param pIds   ids to drop
     * @param pWhat  Specify what should be dropped
     */
    public void expire(Object pCache, int[] pIds, String pWhat) {
        // A String is resolved through GlobalBus first. Objects that are neither a Cache nor a
        // CacheManager are ignored without a log.
        Object c = pCache;

        // Lookup by reference
        if (pCache instanceof String) {
            c = GlobalBus.lookupSafe((String) pCache);
        }

        if (c instanceof Cache) {
            // A plain Cache is expired by integer id alone, without an object type.
            Cache cache = (Cache) c;

            for (int i = 0; i < pIds.length; i++) {
                cache.expireObject(pIds[i]);
            }
        } else if (c instanceof CacheManager) {
            // The pWhat names map to object types: article 1, section 2, pool 3, entity 5. Any
            // other name leaves -1 and only logs a warning.
            CacheManager cache = (CacheManager) c;

            int objectType = -1;
            if ("article".equals(pWhat)) {
                objectType = IOAtom.OBJECTTYPE_ARTICLE;
            }

            if ("pool".equals(pWhat)) {
                objectType = IOAtom.OBJECTTYPE_POOL;
            }

            if ("section".equals(pWhat)) {
                objectType = IOAtom.OBJECTTYPE_SECTION;
            }

            if ("entity".equals(pWhat)) {
                objectType = IOAtom.OBJECTTYPE_ENTITY;
            }

            // The key is rebuilt for each id through setObjectId's return value. With pWhat "pool"
            // and ids {7, 9}, keys of type 3 with ids 7 and 9 are dropped.
            if (objectType != -1) {
                IOHashKey key = new IOHashKey(objectType, IOAtom.ID_INVALID, IOAtom.ID_INVALID);
                for (int i = 0; i < pIds.length; i++) {
                    key = key.setObjectId(pIds[i]);
                    cache.dropObject(key);
                }
            } else {
                mLogger.warn("Unable to drop objects of type " + pWhat +
                        " from the CacheManager.");
            }
        }
    }

    /**
     * Log the current status to debug
     */
    protected void status() {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Status: Objects=" + objectCache.getSize() +
                    "; Relationships=" + relationshipCache.getSize() + ".");
        }
    }

    /**
     * Returns a string representation of the caches.
     *
     * @return a String representation of the caches.
     */
    public String toString() {
        return "DefaultCacheManager: " + objectCache.getSize() + " elements; " +
                relationshipCache.getSize() + " relationships.";
    }

    /**
     * Used for storing arrays of object and their attributeSet.
     */
    static class RelationCache {
        /**
         * Holds either one target or an array of targets; each setTarget clears the other mode, so
         * only one getter returns non-null.
         */
        private IOHashKey target;
        private IOHashKey[] targets;
        private Map attributeSet;
        private Map[] attributeSets;

        /**
         * Sets the target and attributes for the relation.
         *
         * @param target       the target.
         * @param attributeSet the attribute set.
         */
        public void setTarget(IOHashKey target, Map attributeSet) {
            targets = null;
            attributeSets = null;
            this.target = target;
            this.attributeSet = attributeSet;
        }

        /**
         * Sets the targets and attributes for the relation.
         *
         * @param targets       the targets.
         * @param attributeSets the attribute sets.
         */
        public void setTarget(IOHashKey[] targets, Map[] attributeSets) {
            this.target = null;
            this.attributeSet = null;
            this.targets = targets;
            this.attributeSets = attributeSets;
        }

        /**
         * Returns the target.
         *
         * @return the target.
         */
        public IOHashKey getTarget() {
            return target;
        }

        /**
         * Returns the targets.
         *
         * @return the targets.
         */
        public IOHashKey[] getTargets() {
            return targets;
        }

        /**
         * Returns the attribute set.
         *
         * @return the attribute set.
         */
        public Map getAttributeSet() {
            return attributeSet;
        }

        /**
         * Returns the attribute sets.
         *
         * @return the attribute set.
         */
        public Map[] getAttributeSets() {
            return attributeSets;
        }

    }

    class CacheManagerTerminal extends NopTerminal {
        public String getName() {
            return "API Cache Manager";
        }

        /**
         * Break off payloads if they are of a certain type
         *
         * @param p Payload to take a look at
         */
        public void acceptPayload(Payload p) {
            // Only payloads of this type are handled; all others are ignored.
            if ("com.drasatia.cacheinvalidationrequest".equals(p.getType())) {
                invalidateCaches(p.getAttribute("what"),
                        p.getAttribute("depth"),
                        p.getAttribute("ids"));
            }
        }

    }
}

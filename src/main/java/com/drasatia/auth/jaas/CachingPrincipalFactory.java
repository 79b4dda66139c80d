/*
 * Caches principals per user id in front of an abstract creation step and drops cached entries
 * when the event manager reports changes. startService must run before createPrincipal. It
 * requires the injected event manager, creates a default LRU cache if none was injected, and
 * registers this object as both listener and filter. Events for a person expire only that user's
 * entry, while the accepted publication events flush the whole cache.
 */
package com.drasatia.auth.jaas;

import com.drasatia.nursery.Inject;

import java.security.Principal;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import neo.nursery.AbstractNurseryService;
import neo.util.cache.Cache;
import neo.util.cache.LRUCache;
import neo.xredsys.api.EventManager;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOEventFilter;
import neo.xredsys.api.IOEventListener;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.User;

public abstract class CachingPrincipalFactory extends AbstractNurseryService implements PrincipalFactory, IOEventListener, IOEventFilter {

    @Inject
    private EventManager mEventManager;

    @Inject
    private Cache<Integer, Principal> mCache;

    @Override
    protected void startService() throws Exception {
        validateNotNull(mEventManager, "eventManager");
        // The default cache holds at most 2000 principals, each valid for 300 seconds (5 minutes
        // converted by TimeUnit). It is started here because it is created locally rather than
        // injected.
        if (mCache == null) {
            mLogger.info("No cache defined. A LRUCache with TTL 5 minutes will be created");
            LRUCache<Integer, Principal> lruCache = new LRUCache<>();
            lruCache.setCacheType("Principal");
            lruCache.setMaxSize(2000);
            lruCache.setValidSeconds((int) TimeUnit.MINUTES.toSeconds(5));
            lruCache.doStartService();
            mCache = lruCache;
        }

        // Registration comes last, so events can arrive only after mCache has been set.
        mEventManager.registerListener(this, this);
    }

    @Override
    protected void stopService() throws Exception {
        mEventManager.unregisterListener(this);
    }

    @Override
    public Principal createPrincipal(User pUser) throws LoginException {
        // Looks up the principal by user id. On a miss it creates and stores one, so later logins
        // of the same user reuse it until it expires or is invalidated. If createPrincipalImpl
        // throws, nothing is cached.
        Principal principal = mCache.getObject(pUser.getId());
        if (principal == null) {
            if(mLogger.isDebugEnabled()) {
                mLogger.debug("User with username " + pUser.getUserName() + " not found in cache. Will try to create it");
            }
            principal = createPrincipalImpl(pUser);
            mCache.addObject(pUser.getId(), principal);
        } else {
            if(mLogger.isDebugEnabled()) {
                mLogger.debug("User with username " + pUser.getUserName() + " found in cache");
            }
        }
        return principal;
    }

    abstract protected Principal createPrincipalImpl(User pUser) throws LoginException;

    /**
     * Filters events for registerListener. Person events pass for every event type. Publication
     * events pass only on create or delete, or when added to or removed from another publication.
     * Events for all other object types never pass.
     */
    @Override
    public boolean acceptEvent(IOEvent pEvent) throws Exception {
        // accept cache invalidation on person events and on event types 1, 2, 101 and 102 for object type 16
        return pEvent.getObjectKey().getObjectTypeAsObjectType() == IOAtom.ObjectType.person ||
                (pEvent.getType() == IOEvent.OBJECT_CREATED && pEvent.getObjectKey().getObjectType() == IOAtom.OBJECTTYPE_PUBLICATION) ||
                (pEvent.getType() == IOEvent.OBJECT_DELETED && pEvent.getObjectKey().getObjectType() == IOAtom.OBJECTTYPE_PUBLICATION) ||
                (pEvent.getType() == IOEvent.OBJECT_ADDED_TO && pEvent.getObjectKey().getObjectType() == IOAtom.OBJECTTYPE_PUBLICATION && pEvent.getRelationObjectKey().getObjectType() == IOAtom.OBJECTTYPE_PUBLICATION) ||
                (pEvent.getType() == IOEvent.OBJECT_REMOVED_FROM && pEvent.getObjectKey().getObjectType() == IOAtom.OBJECTTYPE_PUBLICATION && pEvent.getRelationObjectKey().getObjectType() == IOAtom.OBJECTTYPE_PUBLICATION);
    }

    @Override
    public void handleEvent(IOEvent pEvent) throws Exception {
        IOHashKey key = pEvent.getObjectKey();
        // Switches on the numeric object type. Accepted types not listed here fall to default and
        // change nothing.
        switch (key.getObjectType()) {
            case IOAtom.OBJECTTYPE_PERSON:
                // a single user changed: expire only that entry
                mCache.expireObject(key.getObjectId());
                break;
            case IOAtom.OBJECTTYPE_PUBLICATION:
                // A publication event carries no single user id, so every cached principal is
                // dropped.
                mCache.flushCache();
                break;
            default:
                break;
        }
    }
}

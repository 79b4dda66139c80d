/*
 * Holds resource locks in memory, keyed by a random UUID string, with each lock's expiry time kept
 * in a second map keyed by the lock object. The methods that touch these maps are synchronized on
 * the instance, so both maps change together. A lock covers either a whole URI (null fragment
 * list) or a list of fragments of it, and obtainLock checks new requests against the live locks
 * that getLocks returns for the same URI. Expired locks are skipped by getLocks and removed from
 * both maps when get meets them.
 */
package neo.xredsys.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.Validate;

public class InMemoryResourceLockManager implements ResourceLockManager {
    private final Map<String, ResourceLock> mLocks = new HashMap<String, ResourceLock>();
    private final Map<ResourceLock, Long> mTimeWhenLockExpires = new HashMap<ResourceLock, Long>();

    @Override
    public synchronized String obtainLock(URI pUri, List<String> pFragments,
                                          long pMillisToLive, String pMessage)
            throws AlreadyLockedException, IllegalArgumentException {
        Validate.notNull(pUri, "Lock uri may not be null.");
        // Fragments are passed as a separate list, so a URI that carries its own fragment is
        // refused.
        Validate.isTrue(pUri.getFragment() == null, "Lock uri may not contain fragment.");
        if (pFragments != null) {
            Validate.noNullElements(pFragments, "One or more fragment(s) are null.");
            // A non-null list must contain at least one fragment and no null elements. A
            // whole-resource lock is asked for with null, not with an empty list.
            Validate.notEmpty(pFragments, "Fragment list is empty.");
            // An existing whole-resource lock blocks any fragment request. Fragment locks conflict
            // only when they share a fragment. For example, with ["a","b"] held, a request for
            // ["b","c"] throws, while a request for ["c"] is granted.
            for (ResourceLock resourceLock : getLocks(pUri)) {
                if (!resourceLock.getFragments().isEmpty()) {
                    for (String fragment : resourceLock.getFragments()) {
                        if (pFragments.contains(fragment)) {
                            throw new AlreadyLockedException("Resource already locked: " + pUri);
                        }
                    }
                } else {
                    throw new AlreadyLockedException("Resource already locked: " + pUri);
                }
            }
        } else {
            // A whole-resource request is refused if any live lock exists on the URI, whether it
            // covers fragments or not.
            if (!getLocks(pUri).isEmpty()) {
                throw new AlreadyLockedException("Resource already locked: " + pUri);
            }
        }
        String id = UUID.randomUUID().toString();
        // The fragment list is copied so later changes to the caller's list do not alter the
        // stored lock.
        ResourceLock resourceLock = new ResourceLock(
                id,
                pUri,
                pFragments == null ? null : new ArrayList<String>(pFragments),
                pMessage,
                123,
                getCurrentUser(),
                new java.util.Date(),
                new java.util.Date(System.currentTimeMillis() + pMillisToLive));
        mLocks.put(id, resourceLock);
        // Expiry checks read this stored millisecond value, not the Date held inside the lock.
        mTimeWhenLockExpires.put(resourceLock, System.currentTimeMillis() + pMillisToLive);
        return id;
    }

    @Override
    public String obtainExclusiveLock(URI pURI, List<String> pLockHandles, long pMillisToLive, String pMessage) throws AlreadyLockedException, IllegalArgumentException {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public synchronized ResourceLock get(String pIdentifier) throws IllegalOperationException {
        Validate.notNull(pIdentifier, "Lock identifier cannot be null.");
        ResourceLock resourceLock = mLocks.get(pIdentifier);
        if (resourceLock != null) {
            // A lock whose expiry equals the current time counts as expired, matching the strict >
            // 0 test in getLocks. Both map entries are dropped before the exception is thrown.
            if (mTimeWhenLockExpires.get(resourceLock) - System.currentTimeMillis() <= 0) {
                mLocks.remove(pIdentifier);
                mTimeWhenLockExpires.remove(resourceLock);
                resourceLock = null;
            }
        }
        if (resourceLock == null) {
            throw new IllegalOperationException("The resource lock does not exist: " + pIdentifier);
        }
        return resourceLock;
    }

    @Override
    public synchronized void refresh(String pIdentifier, long pMillisToLive)
            throws IllegalOperationException {
        // Zero is allowed and sets the expiry to the current time, so the next get treats the lock
        // as expired.
        Validate.isTrue(pMillisToLive >= 0, "Millis to live cannot be less than 0.");
        // get throws for unknown or expired identifiers, so an expired lock cannot be refreshed
        // back to life.
        ResourceLock resourceLock = get(pIdentifier);
        long expireTime = System.currentTimeMillis() + pMillisToLive;
        // The lock is rebuilt with the same identifier and data and only a new expiry date.
        // Because the expiry map is keyed by lock object, the old entry is removed and the new one
        // added.
        ResourceLock updatedResourceLock = new ResourceLock(
                pIdentifier,
                resourceLock.getURI(),
                resourceLock.getFragments(),
                resourceLock.getMessage(),
                resourceLock.getUserId(),
                resourceLock.getUsername(),
                resourceLock.getCreationDate(),
                new Date(expireTime));
        Validate.isTrue(mLocks.remove(pIdentifier) == resourceLock, "Failed to delete resource lock.");
        mTimeWhenLockExpires.remove(resourceLock);
        mLocks.put(pIdentifier, updatedResourceLock);
        mTimeWhenLockExpires.put(updatedResourceLock, expireTime);
    }

    @Override
    public synchronized boolean release(String pIdentifier) {
        Validate.notNull(pIdentifier, "Lock identifier cannot be null.");
        ResourceLock resourceLock = mLocks.get(pIdentifier);
        // The lock is fetched before removal so its expiry entry can be found. An unknown
        // identifier gives false.
        boolean isLockedReleased = mLocks.remove(pIdentifier) != null;
        if (isLockedReleased) {
            mTimeWhenLockExpires.remove(resourceLock);
        }
        return isLockedReleased;
    }

    @Override
    public synchronized List<ResourceLock> getLocks(URI pUri) {
        Validate.notNull(pUri, "Lock uri cannot be null.");
        Validate.isTrue(pUri.getFragment() == null, "Lock uri may not contain fragment.");
        List<ResourceLock> result = new ArrayList<ResourceLock>();
        for (ResourceLock resourceLock : mLocks.values()) {
            if (resourceLock.getURI().equals(pUri)) {
                if (mTimeWhenLockExpires.get(resourceLock) - System.currentTimeMillis() > 0) {
                    result.add(resourceLock);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized boolean forceRelease(ResourceLock pResourceLock) {
        Validate.notNull(pResourceLock, "Resource lock may not be null.");
        // Iterates over a copy of the keys so the map can be changed inside the loop. Only the
        // first stored lock equal to the argument is removed.
        for (String key : new HashSet<String>(mLocks.keySet())) {
            if (mLocks.get(key).equals(pResourceLock)) {
                boolean isLockedForceReleased = mLocks.remove(key) != null;
                if (isLockedForceReleased) {
                    mTimeWhenLockExpires.remove(pResourceLock);
                }
                return isLockedForceReleased;
            }
        }
        return false;
    }

    protected String getCurrentUser() {
        Person user = APIUtil.getCurrentUser();
        // Falls back to "unknown" when there is no current user.
        return user != null ? user.getUserName() : "unknown";
    }

    @Override
    public synchronized boolean isLocked(URI pURI) {
        Validate.notNull(pURI, "Resource URI can not be null.");

        boolean locked = false;

        Collection<ResourceLock> locks = mLocks.values();
        for (ResourceLock lock : locks) {
            // Compares the URI strings case-insensitively and stops at the first stored lock that
            // matches.
            if (lock.getURI().toString().equalsIgnoreCase(pURI.toString())) {
                locked = true;
                break;
            }
        }

        return locked;
    }
}

package neo.xredsys.api;

import java.util.Set;

/**
 * Common contract for API objects: identity, locking, transactions and protection domains. An ID
 * of -1 marks an object that is not yet stored.
 */
public interface IOObject extends IOAtom {

  abstract String getChecksum();

  IOLockKeeper getLockKeeper();
  IOTransaction lock(IOLockKeeper lockKeeper) throws IllegalArgumentException,IllegalOperationException, IllegalStateException;
  IOTransaction lock() throws IllegalArgumentException,IllegalOperationException, IllegalStateException;
  IOTransaction lock( boolean reloadIfNeeded ) throws IllegalArgumentException,IllegalOperationException, IllegalStateException;
  /**
   * The lock keeper is notified on lock competition. reloadIfNeeded asks for a stale object to be
   * refreshed instead of refused.
   */
  IOTransaction lock( boolean reloadIfNeeded, IOLockKeeper lockKeeper ) throws IllegalArgumentException,IllegalOperationException, IllegalStateException;
  boolean isLocked();
  IOTransaction breakAndLock(IOLockKeeper lockKeeper) throws IllegalArgumentException,IllegalOperationException;

  int getId();
  int getObjectType();
  IOHashKey getHashKey();
  boolean isValid();
  int getOwnerPublicationId();
  /**
   * Refuses stale stored objects with IllegalStateException unless the reload flag is set on the
   * current thread.
   */
  IOTransaction createTransaction();

  void refresh() 
      throws PersistentStoreException, NoSuchObjectException;

    boolean isPreview();

    /**
     * Returns the {@link ProtectionDomain} of this object.
     */
    ProtectionDomain getProtectionDomain();

    /**
     * Returns a {@link Set} of {@link ProtectionDomain} instances that this
     * {@link IOObject} falls into.
     * 
     * See {@link AccessModelManager} documentation for resolution of false
     * positives and negatives.
     * 
     * @return in order of precedence -- first in the list wins. The returned
     *         {@link Set} is a snapshot and thread safe. The returned
     *         {@link Set} is unmodifiable.
     */
    Set<ProtectionDomain> getProtectionDomains();


}

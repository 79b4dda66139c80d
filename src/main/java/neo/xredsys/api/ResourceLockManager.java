package neo.xredsys.api;

import java.net.URI;
import java.util.List;

/**
 * This interface defines operations of a resource lock manager.
 * <p>
 * A resource lock manager is able to obtain locks for a URI resource or a set
 * of resource fragments and is able to release locks.
 * <p>
 * The ResourceLockManager defines two main methods for obtaining a lock,
 * <tt>{@link #obtainLock(URI, List, long, String)}</tt> and
 * <tt>{@link #obtainExclusiveLock(URI, List, long, String)}</tt>.
 */
public interface ResourceLockManager {

	/**
	 * Locks the given resource and the given fragments of that resource.
	 * 
	 * @param pURI
	 *            the URI of the resource that is locked
	 * @param pFragments
	 *            the fragments of the locked resource
	 * @param pLifeTime
	 *            the time the lock is valid
	 * @param pLockMessage
	 *            the message specifying why this resource is locked
	 * @return a lock ID that may be used to access this lock
	 * @throws AlreadyLockedException
	 *             if the resource is already locked
	 * @throws IllegalArgumentException
	 *             if the arguments are not valid
	 */
	public String obtainLock(URI pURI, List<String> pFragments, long pLifeTime, String pLockMessage)
			throws AlreadyLockedException, IllegalArgumentException;

	/**
	 * Obtains an exclusive lock on the given resource and the given fragments
	 * of that resource.
	 * 
	 * @param pURI
	 *            the URI of the resource that is locked
	 * @param pFragments
	 *            the fragments of the locked resource
	 * @param pLifeTime
	 *            the time the lock is valid
	 * @param pLockMessage
	 *            the message specifying why this resource is locked
	 * @return a lock ID that may be used to access this lock
	 * @throws AlreadyLockedException
	 *             if the resource is already locked
	 * @throws IllegalArgumentException
	 *             if the arguments are not valid
	 */
	public String obtainExclusiveLock(URI pURI, List<String> pFragments, long pLifeTime, String pLockMessage)
			throws AlreadyLockedException, IllegalArgumentException;

	/**
	 * Gets the lock object for the given lock ID.
	 * 
	 * @param pLockId
	 *            the lock ID
	 * @return the resource lock object
	 * @throws IllegalOperationException
	 *             if the lock can't be accessed
	 */
	public ResourceLock get(String pLockId) throws IllegalOperationException;

	/**
	 * Refreshes the expiry date of the given lock for the given amount of time.
	 * 
	 * @param pLockId
	 *            the lock ID to refresh
	 * @param pLifeTime
	 *            the new lifetime of the lock
	 * @throws IllegalOperationException
	 *             if the lock can't be refreshed
	 */
	public void refresh(String pLockId, long pLifeTime) throws IllegalOperationException;

	/**
	 * Releases the given lock.
	 * 
	 * @param pLockId
	 *            the lock ID that should be released
	 * @return <code>true</code> if the lock has been released,
	 *         otherwise <code>false</code>.
	 */
	public boolean release(String pLockId);

	/**
	 * Gets all locks that restrict access to the given resource.
	 * 
	 * @param pURI
	 *            the URI resource the locks should be found for
	 * @return the locks on the resource.
	 */
	public List<ResourceLock> getLocks(URI pURI);

	/**
	 * Forces the manager to release the given lock.
	 * 
	 * @param pLock
	 *            the lock to release
	 * @return <code>true</code> if the lock has been released, otherwise
	 *         <code>false</code>
	 */
	public boolean forceRelease(ResourceLock pLock);

	/**
	 * Returns <code>true</code> if the resource with the given URI has been
	 * locked, otherwise <code>false</code> is returned.
	 * 
	 * @param pURI the URI to check
	 * @return <code>true</code> if the given URI is locked.
	 */
	public boolean isLocked(URI pURI);
}

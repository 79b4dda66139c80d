package neo.xredsys.api;

import java.util.List;

/**
 * Old style lock manager interface. The purpose of this interface is to provide
 * generic locking functionality to the rest of the implementation. Tramsactions
 * can be used for structural modifications on objects (the name, rank, ...
 * members) while locks can be held for longer periods of time to keep the
 * contents of an object private. Holding locks over longer periods of time may
 * depend on the implementation of the lock manager (so subsequent attempts to
 * acquire the same lock for the same object will succeed).
 */

public interface LockManager extends IOEventListener {

    /**
     * Locks a single IOObject and returns a transaction that may be
     * used for modifying that object. Double identifiers wont appear.
     * 
     * @param object
     *            The object to lock.
     * @param lockKeeper
     *            The object to receive lock broken messages when locks are
     *            broken.
     * @return a valid transaction context
     */
    public IOTransaction lock(IOObject object, IOLockKeeper lockKeeper) throws IllegalArgumentException, IllegalOperationException;
    
	/**
	 * Locks a List of identifiers and returns a transaction that may
	 * be used for modifying the objects. If some identifier appear more than
	 * one time, then an IllegalArgumentException is thrown and the transaction
	 * is released.
	 * 
	 * @param identifiers
	 *            A list of strings that uniquely identifies the objects to be
	 *            locked.
	 * @param lockKeeper
	 *            The object to receive lock broken messages when locks are
	 *            broken.
	 * @return a valid transaction context
	 * @exception IllegalOperationException
	 *                if the container of any identifier is itself locked or
	 *                some of the identifieres is already locked
	 */
	public IOTransaction lock(List<String> identifiers, IOLockKeeper lockKeeper) throws IllegalArgumentException, IllegalOperationException;

    /**
     * Refresh lock for <code>context</code>
     * 
     * @param context
     */
    public void refreshLock(IOTransaction context);

	/**
	 * Locks a single IOObject and returns a transaction that may be
	 * used for modifying that object. Double identifiers wont appear. If the
	 * objects is already locked, then the lock is broken and an attempt to lock
	 * the object is made again.
	 * 
	 * @param object
	 *            An IOObject to be locked.
	 * @param lockKeeper
	 *            The object to receive lock broken messages when locks are
	 *            broken.
	 * @return a valid transaction context
	 * @exception IllegalOperationException
	 *                if the container of any identifier is itself locked or
	 *                some of the identifieres is already locked
	 */
	public IOTransaction breakAndLock(IOObject object, IOLockKeeper lockKeeper) throws IllegalArgumentException, IllegalOperationException;

	/**
	 * Locks a list of identifiers and returns a transaction that may be
	 * used for modifying the objects. Double identifiers wont appear. If any of
	 * the objects are already locked, then the lock is broken and an attempt to
	 * lock the object is made again.
	 * 
	 * @param identifiers
	 *            A list of strings that uniquely identifies the objects to be
	 *            locked.
	 * @param lockKeeper
	 *            The object to receive lock broken messages when locks are
	 *            broken.
	 * @return a valid transaction context
	 * @exception IllegalOperationException
	 *                if the container of any identifier is itself locked or
	 *                some of the identifieres is already locked
	 */
	public IOTransaction breakAndLock(List<String> identifiers, IOLockKeeper lockKeeper) throws IllegalArgumentException, IllegalOperationException;

    /**
     * Attempts to break the lock on the object implied by <code>object</code>.
     * The lock might possible be held by someone else and in some
     * implementations inactive acquired locks might be broken.
     * <p>
     * The return value indicates the result of the request to break the lock.
     * Particularly, a return value of <code>false</code> does not indicate
     * that the lock could not be break, it just indicates that a try to lock on
     * {@code object} wasn't done.
     *
     * @param object the iodentification of the object
     * @return <code>true</code> if a request to break and acquire the lock was attempted
     * 
     * @throws IllegalOperationException if the tries of locking exceed the maximum defined number of tries
     * @throws IllegalArgumentException if object is null.
     */
    public boolean breakLock(IOObject object) throws IllegalArgumentException, IllegalOperationException;

    /**
     * Attempts to break the lock on the object identified by <code>key</code>.
     * The lock might possible be held by someone else and in some
     * implementations inactive acquired locks might be broken.
     * <p>
     * The return value indicates the result of the request to break the lock.
     * Particularly, a return value of <code>false</code> does not indicate
     * that the lock could not be break, it just indicates that a try to lock on
     * {@code key} wasn't done.
     *
     * @param key the key to the object
     * @return <code>true</code> if a request to break and acquire the lock was attempted
     * @throws IllegalOperationException if the tries of locking exceed the maximum defined number of tries
     * @throws IllegalArgumentException if <code>key</code> is null.
     */
    public boolean breakLock(IOHashKey key) throws IllegalArgumentException, IllegalOperationException;

	/**
	 * Release means that the transaction is not needed anymore and the server
	 * can free the resources it has allocated for holding information about the
	 * transaction if not already done.
	 */
	public boolean release(IOTransaction context) throws IllegalOperationException;

	/**
	 * Use this to find out what the current LockKeeper for the identifier is. A
	 * return value of null means that the object is currently not locked.
	 */
	public IOLockKeeper getLockKeeper(IOObject object);
	/**
	 * Key-based form of the lookup above, for callers holding only an IOHashKey rather than the
	 * object. A null return likewise means the object is not locked.
	 */
	public IOLockKeeper getLockKeeper(IOHashKey key);

	/**
	 * Use this to find out if the object is currently locked. The return may
	 * be affecionated by the particular implementation of the lock manager wrt
	 * inactivity.
	 */
	public boolean isLocked(IOObject object);
    /**
     * Key-based form of isLocked. As with the object form, the answer may depend on how the
     * implementation treats inactive locks.
     */
    public boolean isLocked(IOHashKey key);

    /**
     * Get lock information from <code>key</code>.
     * 
     * @param key the id to the object
     */
    public LockInfo getLockInfoFromIdentifier(IOHashKey key);

    /**
     * Get lock information from <code>object</code>.
     * 
     * @param object the object
     */
    public LockInfo getLockInfoFromIdentifier(IOObject object);
    
    /**
     * Reports whether a context returned by lock or breakAndLock is still active. Locks can be
     * broken by breakLock or breakAndLock, so an old context may no longer hold its lock.
     */
    public boolean isActive(IOTransaction context);
}

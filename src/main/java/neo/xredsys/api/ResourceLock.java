package neo.xredsys.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Representation of a lock. A lock wraps one or more fragments that should be
 * locked. It carries additional information like the user holding the lock, the
 * lock creation date, the message explaining the reason for the lock and so on.
 * <p>
 * ResourceLocks only carry information; two locks are equal if they have the
 * same ID.
 */
public final class ResourceLock {

	/**
	 * The ID of this lock.
	 */
	final String mId;

	/**
	 * The URI of the locked resource.
	 */
	final URI mURI;

	/**
	 * The unmodifiable list of fragments that have been locked.
	 */
	final List<String> mFragments;

	/**
	 * The message describing the reason for the lock.
	 */
	final String mMessage;

	/**
	 * User id of the lock holder, returned by getUserId().
	 */
	final int mUserId;
	/**
	 * the user (or group) name that holds the lock.
	 */
	final String mUsername;

	/**
	 * The date this lock has been obtained.
	 */
	final Date mCreationDate;

	/**
	 * The expiry date for this lock.
	 */
	final Date mExpireDate;

	/**
	 * Creates a new ResourceLock object from the given arguments.
	 * 
	 * @param pId
	 *            the ID of this lock
	 * @param pURI
	 *            the URI resource that is locked
	 * @param pFragments
	 *            the fragments of the locked resource, <code>null</code> is
	 *            treated as an empty list
	 * @param pMessage
	 *            the lock message explaining why the URI is locked
	 * @param pUserId
	 *            the user id of the user that created this lock
	 * @param pUsername
	 *            the username (or group) of the user that created this lock
	 * @param pCreationDate
	 *            the creation date of this lock
	 * @param pExpireDate
	 *            the expiration date of this lock
	 */
	ResourceLock(String pId, URI pURI, List<String> pFragments, String pMessage, int pUserId, String pUsername,
			Date pCreationDate, Date pExpireDate) {
		mId = pId;
		mURI = pURI;
		// Copies the caller's list before wrapping it, so later changes to pFragments do not reach
		// this lock; null becomes an empty list.
		mFragments = Collections.unmodifiableList(
				new ArrayList<String>(pFragments == null ? new ArrayList<String>() : pFragments));
		mMessage = pMessage;
		mUserId = pUserId;
		mUsername = pUsername;
		// Both dates are stored as passed and returned by the getters, so changing one of those
		// Date objects changes this lock.
		mCreationDate = pCreationDate;
		mExpireDate = pExpireDate;
	}

	/**
	 * Gets a hash for this lock, built from the hash code of the lock ID.
	 * 
	 * @return the hexadecimal hash code of the lock ID.
	 */
	public String getHash() {
		// String.hashCode() may be negative, and toHexString then gives its 8-digit two's
		// complement form; for ID "a" the hash is 97 and the result is "61". Different IDs can
		// give the same hash.
		return Integer.toHexString(mId.hashCode());
	}

	/**
	 * Gets the URI of the locked resource.
	 * 
	 * @return the resource URI
	 */
	public URI getURI() {
		return mURI;
	}

	/**
	 * Gets the URI fragments of the locked resource.
	 * 
	 * @return the locked URI fragments
	 */
	public List<String> getFragments() {
		return mFragments;
	}

	/**
	 * Gets the reason why the resource is locked.
	 * 
	 * @return the message explaining the reason for the lock.
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * Gets the user id of the user that obtained the lock.
	 * 
	 * @return the user id holding the lock.
	 */
	public int getUserId() {
		return mUserId;
	}

	/**
	 * Gets the user (or group) name that obtained the lock.
	 * 
	 * @return the user or group name holding the lock.
	 */
	public String getUsername() {
		return mUsername;
	}

	/**
	 * Gets the creation date of the lock.
	 * 
	 * @return the creation date of the lock.
	 */
	public Date getCreationDate() {
		return mCreationDate;
	}

	/**
	 * Gets the expiration date of the lock.
	 * 
	 * @return the expiration date of the lock.
	 */
	public Date getExpireDate() {
		return mExpireDate;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ResourceLock that = (ResourceLock) o;

		// Equality and hashCode use only the ID, so mId must not be null or both methods throw
		// NullPointerException.
		if (!mId.equals(that.mId))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}
}

/*
 * Records one currently held lock: the key of the locked object, the resource handle, the server,
 * the holder and the acquisition time, each set once in the constructor. Equality and hashing use
 * only the lock id. Two records with the same id but different holders therefore count as the same
 * entry in sets and maps.
 */
package neo.xredsys.api;

import java.util.Date;

import org.apache.commons.lang.Validate;

/**
 * LockInfo represents currently active locks.
 * Equality is decided by the lock id alone.
 */
public final class LockInfo {

    private final int mLockId;
    private final IOHashKey mKey;
    private final String mResourceLockHandle;
    private final String mServer;
    private final String mLockedBy;
    private final Date mAcquired;

    public LockInfo(int pLockId, IOHashKey pKey, String pResourceLockHandle, String pServer, String pLockedBy,
            Date pAcquired) {

        // Any lock id of zero or more is accepted. The key, server and time are required, while
        // the resource handle and holder may be null.
        Validate.isTrue(pLockId >= 0, "pLockId must be positive");
        Validate.notNull(pKey, "pKey may not be null");
        Validate.notNull(pServer, "pServer may not be null");
        Validate.notNull(pAcquired, "pAcquired may not be null");

        mLockId = pLockId;
        mKey = pKey;
        mResourceLockHandle = pResourceLockHandle;
        mServer = pServer;
        mLockedBy = pLockedBy;
        mAcquired = pAcquired;
    }

    /**
     * @return seq-identificador único do lock no sistema
     */
    public int getLockId() {
        return mLockId;
    }

    public IOHashKey getKey() {
        return mKey;
    }

    public String getResourceLockHandle() {
        return mResourceLockHandle;
    }

    public String getServer() {
        return mServer;
    }

    public String getLockedBy() {
        return mLockedBy;
    }

    public Date getAcquired() {
        return mAcquired;
    }

    public boolean equals(final Object pOther) {
        if (this == pOther) {
            return true;
        }
        if ((pOther == null) || (getClass() != pOther.getClass())) {
            return false;
        }

        LockInfo lockInfo = (LockInfo) pOther;

        return (mLockId == lockInfo.mLockId);
    }

    public int hashCode() {
        return mLockId;
    }

    public String toString() {
        // mKey cannot be null here, so toURI is called directly. A null handle or holder is
        // printed as "null".
        return String.format("Lock id=%d: [%s, %s, %s, %s, %s]", mLockId, mKey.toURI(), mResourceLockHandle, mServer,
                mLockedBy, mAcquired);
    }
}

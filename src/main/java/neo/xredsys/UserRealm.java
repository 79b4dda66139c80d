package neo.xredsys;

import com.drasatia.auth.Algorithm;
import com.drasatia.auth.Realm;

import org.apache.commons.lang.Validate;

/**
 * Represents the association between a person and some realm.
 */
public class UserRealm {

    private final int mPersonId;
    private final Algorithm mAlgorithm;
    private final String mHash;
    private final Realm mRealm;

    /**
     * Instantiates a new instance of {@link UserRealm}.
     * 
     * @param pPersonId
     *            the ID of the person belonging to the realm. Must be > 0.
     * @param pAlgorithm
     *            the algorithm of the hash. May be {@code null}.
     * @param pHash
     *            the user's hash. Cannot be {@code null}.
     * @param pRealm
     *            the realm the user belongs to. Cannot be {@code null}.
     */
    public UserRealm(int pPersonId, Algorithm pAlgorithm, String pHash, Realm pRealm) {
        // The algorithm is the only optional argument; person, hash and realm are checked here.
        Validate.isTrue(pPersonId > 0, "PersonID must be greater than 0");
        Validate.notNull(pHash, "Hash may not be null");
        Validate.notNull(pRealm, "Realm may not be null");

        mPersonId = pPersonId;
        mAlgorithm = pAlgorithm;
        mHash = pHash;
        mRealm = pRealm;
    }

    /**
     * Gets the person id.
     * 
     * @return the person id
     */
    public int getPersonId() {
        return mPersonId;
    }

    public Algorithm getAlgorithm() {
        return mAlgorithm;
    }

    /**
     * Gets the hash.
     * 
     * @return the hash
     */
    public String getHash() {
        return mHash;
    }

    /**
     * Gets the realm.
     * 
     * @return the realm
     */
    public Realm getRealm() {
        return mRealm;
    }

    /**
     * Ignores the hash, so two entries for the same person, algorithm and realm match even with
     * different hashes. Two null algorithms count as matching. A null argument throws
     * NullPointerException.
     */
    public boolean matches(UserRealm pOther) {
        return (mPersonId == pOther.mPersonId)
                && ((mAlgorithm == null) ? (pOther.mAlgorithm == null) : mAlgorithm
                        .equals(pOther.mAlgorithm)) && mRealm.equals(pOther.mRealm);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        UserRealm userRealm = (UserRealm) o;

        if (mPersonId != userRealm.mPersonId) return false;
        if (mAlgorithm != userRealm.mAlgorithm) return false;
        if (mHash != null
                ? !mHash.equals(userRealm.mHash)
                : userRealm.mHash != null) return false;
        if (mRealm != null
                ? !mRealm.equals(userRealm.mRealm)
                : userRealm.mRealm != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, each step as 31 times the running
        // result plus the next hash.
        int result = mPersonId;
        result = (31 * result) + (mAlgorithm != null
                ? mAlgorithm.hashCode()
                : 0);
        result = (31 * result) + (mHash != null
                ? mHash.hashCode()
                : 0);
        result = (31 * result) + (mRealm != null
                ? mRealm.hashCode()
                : 0);
        return result;
    }
}

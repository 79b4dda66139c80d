package neo.util.cache;

import java.io.Serializable;

/**
 * A cache key made of a type, a publication id and a parameter. Two keys are
 * equal when all three are. The string form, "type:publicationId:parameter", is
 * the same for equal keys, so that it can serve as a key outside this process.
 */
public final class CacheKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mType;

    private final int mPublicationId;

    private final Object mParameter;

    /**
     * @param pType the type, such as a content type name
     * @param pPublicationId the publication id
     * @param pParameter a further part of the key, or null
     */
    public CacheKey(String pType, int pPublicationId, Object pParameter) {
        mType = pType;
        mPublicationId = pPublicationId;
        mParameter = pParameter;
    }

    public boolean equals(Object pObject) {
        if (this == pObject) {
            return true;
        }
        if (!(pObject instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) pObject;
        return mPublicationId == other.mPublicationId && equal(mType, other.mType) && equal(mParameter, other.mParameter);
    }

    public int hashCode() {
        int hash = mType == null ? 0 : mType.hashCode();
        hash = 31 * hash + mPublicationId;
        return 31 * hash + (mParameter == null ? 0 : mParameter.hashCode());
    }

    public String toString() {
        return mType + ":" + mPublicationId + ":" + mParameter;
    }

    private static boolean equal(Object pA, Object pB) {
        return pA == null ? pB == null : pA.equals(pB);
    }
}

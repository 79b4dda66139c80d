/*
 * Version identifier compared by its string id, where STAR is a wildcard. STAR equals only itself,
 * and an ordinary version never equals STAR even though STAR's id is null, so new Version(null)
 * equals another new Version(null) but not STAR. matches is true for STAR or any equal version.
 */
package neo.xredsys.api;

public class Version {
    public static final Version STAR = new Version(null) {
        public boolean equals(Object pObj) {
            return this == pObj;
        }
        public int hashCode() {
            return 0;
        }
        public boolean matches(Version pVersion) {
            return true;
        }
    };
    private final String mId;
    public Version(String pId) {
        mId = pId;
    }
    public boolean equals(Object obj) {
        if (obj instanceof Version && obj != STAR) {
            String otherId = ((Version)obj).mId;
            if (mId == null) {
                return otherId == null;
            }
            return mId.equals(otherId);
        }
        return false;
    }
    public int hashCode() {
        if (mId == null) {
            return 0;
        }
        return mId.hashCode();
    }
    public boolean matches(Version pVersion) {
        // STAR as the argument always matches, while an ordinary version as the argument matches
        // only an equal id.
        return STAR == pVersion || equals(pVersion);
    }
    public String toString() {
        return String.valueOf(mId);
    }
}

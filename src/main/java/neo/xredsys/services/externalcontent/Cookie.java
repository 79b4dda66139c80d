package neo.xredsys.services.externalcontent;

/**
 * A class representing a cookie, to be sent as header information in a http
 * request. This class contains all basic properties of a cookie, but only
 * getters are implemented.
 *
 */
public class Cookie {
    private String mName;
    private String mValue;
    private String mComment;
    private String mDomain;
    private int mMaxAge;

    private String mPath;
    private boolean mSecure;
    private int mVersion;

    /**
     * Values are stored as given and none are checked for null. ExternalContentManager sends only
     * the name and value; the other properties play no part when the request is built.
     */
    public Cookie(String pName, String pValue, String pComment,
	    String pDomain, int pMaxAge, String pPath, boolean pSecure) {
	mName = pName;
	mValue = pValue;
	mComment = pComment;
	mDomain = pDomain;
	mMaxAge = pMaxAge;
	mPath = pPath;
	mSecure = pSecure;
    }

    public String getComment() {
	return mComment;
    }

    public String getDomain() {
	return mDomain;
    }

    public int getMaxAge() {
	return mMaxAge;
    }

    public String getPath() {
	return mPath;
    }

    public boolean getSecure() {
	return mSecure;
    }

    public String getName() {
	return mName;
    }

    public String getValue() {
	return mValue;
    }

    public int getVersion() {
	return mVersion;
    }
}

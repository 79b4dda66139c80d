package neo.xredsys.services.externalcontent;

import java.util.Date;

/**
 * One fetch of an external URL as the ExternalContentManager caches it: the
 * content (null when the fetch failed), when it was fetched, when it was last
 * read, and the request settings needed to fetch it again. Only the last access
 * time changes after construction.
 */
public class ExternalContent {

    private final String mUrl;
    private final String mContent;
    private final Date mFirstAccess;
    private volatile Date mLastAccess;
    private final int mTimeout;
    private final boolean mIncludeAll;
    private final boolean mSuccess;
    private final Cookie[] mCookies;

    /**
     * @param pUrl         the URL that was fetched
     * @param pContent     the content, or null when the fetch failed
     * @param pFirstAccess when the content was fetched
     * @param pLastAccess  when the content was last read
     * @param pTimeout     the timeout in milliseconds asked for by the caller
     * @param pIncludeAll  whether the whole page was kept, or only its body
     * @param pSuccess     whether the fetch succeeded
     * @param pCookies     the cookies sent with the request, or null
     */
    public ExternalContent(String pUrl, String pContent, Date pFirstAccess, Date pLastAccess,
                           int pTimeout, boolean pIncludeAll, boolean pSuccess, Cookie[] pCookies) {
        mUrl = pUrl;
        mContent = pContent;
        mFirstAccess = pFirstAccess;
        mLastAccess = pLastAccess;
        mTimeout = pTimeout;
        mIncludeAll = pIncludeAll;
        mSuccess = pSuccess;
        mCookies = pCookies;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getContent() {
        return mContent;
    }

    /**
     * @return when the content was fetched
     */
    public Date getFirstAccess() {
        return mFirstAccess;
    }

    /**
     * @return when the content was last read
     */
    public Date getLastAccess() {
        return mLastAccess;
    }

    public void setLastAccess(Date pLastAccess) {
        mLastAccess = pLastAccess;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public boolean getIncludeAll() {
        return mIncludeAll;
    }

    public boolean getSuccess() {
        return mSuccess;
    }

    public Cookie[] getCookies() {
        return mCookies;
    }
}

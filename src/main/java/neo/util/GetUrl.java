package neo.util;

import java.io.IOException;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Fetches pages over HTTP with a GET request: either just the text of a page
 * ({@link #getUrl(String)}), or a full {@link Response} with status code and content type for a
 * {@link Request} that may carry cookies and a timeout.
 */
public final class GetUrl
{
    private GetUrl()
    {
        // not for instantiation
    }

    /**
     * A GET request: the URL and how to send it.
     */
    public static class Request
    {
        private final String mUrl;
        private Cookie[] mCookies;
        private int mTimeout;
        private String mUser;
        private String mPassword;

        /**
         * @param pUrl the absolute URL to fetch
         */
        public Request(String pUrl)
        {
            mUrl = pUrl;
        }

        /**
         * @param pCookies the cookies to send with the request
         */
        public void setCookies(Cookie[] pCookies)
        {
            mCookies = pCookies;
        }

        /**
         * @param pTimeout milliseconds to wait for the connection and then for each read of the
         *        answer; 0 waits without limit
         */
        public void setTimeout(int pTimeout)
        {
            mTimeout = pTimeout;
        }
    }

    /**
     * The answer to a request.
     */
    public static class Response
    {
        private final int mResponseCode;
        private final String mContentType;
        private final String mContent;

        Response(int pResponseCode, String pContentType, String pContent)
        {
            mResponseCode = pResponseCode;
            mContentType = pContentType;
            mContent = pContent;
        }

        /**
         * @return the HTTP status code, such as 200 or 404
         */
        public int getResponseCode()
        {
            return mResponseCode;
        }

        /**
         * @return the Content-Type header, or null when the server sent none
         */
        public String getContentType()
        {
            return mContentType;
        }

        /**
         * @return the body as text, decoded with the charset of the content type; null when there
         *         was no body
         */
        public String getContent()
        {
            return mContent;
        }
    }

    /**
     * Fetches the text of a page.
     *
     * @param pUrl the absolute URL
     * @return the body of the page
     * @throws IOException if the page can not be fetched, or the server answers with a status of
     *         400 or more
     */
    public static String getUrl(String pUrl) throws IOException
    {
        return getContent(new Request(pUrl));
    }

    /**
     * Fetches the text of a page that is protected by basic authentication.
     *
     * @param pUrl the absolute URL
     * @param pUser the user name
     * @param pPassword the password
     * @return the body of the page
     * @throws IOException if the page can not be fetched, or the server answers with a status of
     *         400 or more
     */
    public static String getUrl(String pUrl, String pUser, String pPassword) throws IOException
    {
        Request request = new Request(pUrl);
        request.mUser = pUser;
        request.mPassword = pPassword;
        return getContent(request);
    }

    /**
     * Sends a request and answers whatever the server answered, error statuses included.
     *
     * @param pRequest the request
     * @return the server's response
     * @throws IOException if the server can not be reached or the answer can not be read
     */
    public static Response service(Request pRequest) throws IOException
    {
        SimpleHttpConnectionManager connectionManager = new SimpleHttpConnectionManager(true);
        HttpConnectionManagerParams params = connectionManager.getParams();
        params.setConnectionTimeout(pRequest.mTimeout);
        params.setSoTimeout(pRequest.mTimeout);
        HttpClient client = new HttpClient(connectionManager);
        GetMethod method = new GetMethod(pRequest.mUrl);
        try
        {
            method.setFollowRedirects(true);
            if (pRequest.mCookies != null)
            {
                method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
                client.getState().addCookies(pRequest.mCookies);
            }
            if (pRequest.mUser != null)
            {
                client.getParams().setAuthenticationPreemptive(true);
                client.getState().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(pRequest.mUser, pRequest.mPassword));
            }
            int status = client.executeMethod(method);
            Header contentType = method.getResponseHeader("Content-Type");
            String content = method.getResponseBodyAsString();
            return new Response(status, contentType == null ? null : contentType.getValue(), content);
        }
        finally
        {
            method.releaseConnection();
            connectionManager.shutdown();
        }
    }

    private static String getContent(Request pRequest) throws IOException
    {
        Response response = service(pRequest);
        if (response.getResponseCode() >= 400)
        {
            throw new IOException(pRequest.mUrl + " answered with status " + response.getResponseCode());
        }
        return response.getContent();
    }
}

/*
 * Sends one PURGE request per invalidation object through commons-httpclient, optionally sending
 * each request to a forced host and/or port while the original host is kept as the virtual host.
 * invalidateObjects walks the array in order and stops at the first failure, so later objects in
 * the batch are not attempted. rewriteURIIfNecessary rebuilds each URI only when a forced host or
 * port is configured. The forced host and port are plain fields set through setters and read again
 * on every call.
 */
package com.drasatia.service.webcache.squid;

import com.drasatia.service.webcache.AbstractInvalidationService;
import com.drasatia.service.webcache.InvalidationObject;
import com.drasatia.service.webcache.InvalidationObjectImpl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.lang.StringUtils;

public class SquidInvalidationService extends AbstractInvalidationService {
    /**
     * Null or empty keeps each URL's own host; StringUtils.isEmpty treats "" the same as null.
     */
    private String                 mForceHost = null;
    /**
     * -1 keeps each URL's own port, the same value java.net.URI uses for "no port".
     */
    private int                    mForcePort = -1;

    @Override
    public String getProductName() {
        return "Squid";
    }

    public String getRevision() {
        return "$Header: //depot/drasatia/engine/branches/5.7/engine-core/src/main/java/com/drasatia/service/webcache/squid/SquidInvalidationService.java#2 $";
    }

    /**
     * Returns true only when every object got status 200 or 404; a null or empty array returns
     * true. The first wrong type, bad status or IOException returns false at once.
     */
    @Override
	public boolean invalidateObjects(final InvalidationObject[] pInvalidationObjects) {
        mLogger.debug("Entered invalidateObjects");
        if (pInvalidationObjects != null) {
            for (int i = 0; i < pInvalidationObjects.length; i++) {
                // A new client is built for each object, and the socket timeout from getSoTimeout
                // is set before its request runs.
                final HttpClient theHttpClient = new HttpClient();
                theHttpClient.getParams().setSoTimeout(getSoTimeout());
                // Only InvalidationObjectImpl supplies getURL, so any other type ends the whole
                // batch with false.
                if (!(pInvalidationObjects[i] instanceof InvalidationObjectImpl)) {

                    mLogger.error("Unexpected object type: "
                                  + pInvalidationObjects[i].getClass());
                    return false;
                }

                final InvalidationObjectImpl theIOImpl = (InvalidationObjectImpl) pInvalidationObjects[i];

                // URI.create throws IllegalArgumentException on a malformed URL; it is not caught
                // here, so it leaves the method.
                final URI theOriginalURI = URI.create(theIOImpl.getURL());
                final String theVirtualHost = theOriginalURI.getHost();
                final URI theRewrittenURI = rewriteURIIfNecessary(theOriginalURI);
                final PurgeMethod thePurgeMethod = new PurgeMethod(theRewrittenURI.toString());
                // The virtual host is set only when the URI was rewritten. For example, a URL on
                // host a that is forced to host b is sent to b, with a as the virtual host.
                if (!theOriginalURI.equals(theRewrittenURI)) {
                    thePurgeMethod.getParams().setVirtualHost(theVirtualHost);
                }

                try {
                    mLogger.debug("Executing method PURGE "
                                  + theIOImpl.getURL());
                    final long theStartTime = System.currentTimeMillis();
                    final int theStatusCode = theHttpClient.executeMethod(thePurgeMethod);
                    final String tookMsg = "Purge request took "
                                           + (System.currentTimeMillis() - theStartTime) + "ms";
                    mLogger.debug(tookMsg);

                    // Both 200 and 404 count as a successful purge.
                    if (theStatusCode != 200
                        && theStatusCode != 404) {
                        mLogger.warn("Purge request failed for URL "
                                     + theIOImpl.getURL() + " (status: "
                                     + theStatusCode + "). Enable DEBUG for more info.");

                        // The response body and headers are read only at DEBUG level; the 403 hint
                        // is logged only then too.
                        if (mLogger.isDebugEnabled()) {
                        	if ( theStatusCode == 403 ) {
                        		mLogger.warn("Please check your squid configuration and make sure that this server is allowed to send PURGE requests!");
                        	}
                        	
                            mLogger.debug("Response body: "
                                          + thePurgeMethod.getResponseBodyAsString());
                            dumpHeaders(thePurgeMethod.getResponseHeaders());
                        }
                        return false;
                    } else {
                        mLogger.debug("Executed PURGE method, status="
                                      + theStatusCode);
                    }
                } catch (IOException e) {
                    mLogger.warn(e, e);
                    return false;
                } finally {
                    // Runs on every path, including the early returns, so the connection is
                    // released before the next object gets its own client.
                    thePurgeMethod.releaseConnection();
                }
            }
        }

        return true;
    }

    private URI rewriteURIIfNecessary(final URI pOriginalURI) {
        URI theNewURI = pOriginalURI;
        if (!StringUtils.isEmpty(getForceHost()) || getForcePort() != -1) {
            try {
                final URI theHostURI = new URI(pOriginalURI.getScheme(),
                                                     pOriginalURI.getUserInfo(),
                                                     StringUtils.isEmpty(getForceHost()) ? pOriginalURI.getHost()
                                                                                         : getForceHost(),
                                                     getForcePort() == -1 ? pOriginalURI.getPort()
                                                                         : getForcePort(),
                                                     null,
                                                     null,
                                                     null);
                // defaultString turns a null raw path into "", and query and fragment get their
                // "?" or "#" only when present.
                theNewURI = new URI(theHostURI.toString()
                                    + StringUtils.defaultString(pOriginalURI.getRawPath())
                                    + (pOriginalURI.getRawQuery() == null ? "" : "?" + pOriginalURI.getRawQuery())
                                    + (pOriginalURI.getRawFragment() == null ? "" : "#" + pOriginalURI.getRawFragment()));
            } catch (URISyntaxException pe) {
                mLogger.error(String.format("Unable to invalidate the URL %s for %s:%s %s",
                                            pOriginalURI,
                                            mForceHost,
                                            getForcePort(),
                                            pe.getMessage()),
                              pe);
            }
        }
        // Parsing the ASCII form percent-encodes any non-ASCII characters before the URI is used
        // for the request.
        return URI.create(theNewURI.toASCIIString());
    }

    private String addPortIfNecessary(final URI pOriginalURI,
                                      final String pVirtualHost) {
        return pVirtualHost;
    }

    /**
     * Wraps the location without checking it; the URL is only parsed later in invalidateObjects.
     */
    @Override
	public InvalidationObject createInvalidationObject(final String pLocation) {
        return new InvalidationObjectImpl(pLocation);
    }

    public String getForceHost() {
        return mForceHost;
    }

    /**
     * When the host where URIs should be invalidated is different from the host
     * where they are generated (on an intranet vs. internet for example), use
     * this setting to force the hostname to use when invalidating.
     * 
     */
    public void setForceHost(final String pForceHost) {
        // Null or empty turns host forcing off.
        mForceHost = pForceHost;
    }

    /**
     * Does not influence the host setting
     */
    @Override
	public void setForcePort(int pForcePort) {
        mForcePort = pForcePort;
        
        mLogger.warn("setting port will result in Squid Invalidation service " +
        		"sending a wrong Host: header (with an incorrect port number)" +
        		" in the PURGE requests.");
    }

    @Override
	public int getForcePort() {
        return mForcePort;
    }

}

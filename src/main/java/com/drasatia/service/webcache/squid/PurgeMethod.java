package com.drasatia.service.webcache.squid;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * The HTTP PURGE method, which asks a web cache such as Squid to drop its copy
 * of a URL. It carries no request body; the cache answers 200 when it dropped
 * the copy and 404 when it had none.
 */
public class PurgeMethod extends HttpMethodBase {

    /**
     * @param pUri the URL to purge from the cache
     */
    public PurgeMethod(String pUri) {
        super(pUri);
    }

    /**
     * @return "PURGE"
     */
    public String getName() {
        return "PURGE";
    }
}

/*
 * Opens a stream for any URL scheme the JDK supports, with connect and read timeouts in
 * milliseconds; 0 means no timeout.
 */
package com.drasatia.storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;

public class URLConnectionStreamFactory implements StreamFactory {
    public InputStream createStream(final URI pURI, final int pConnectionTimeout, final int pReadTimeout) throws IOException {
        // toURL throws IllegalArgumentException for a relative URI.
        URLConnection theURLConnection = pURI.toURL().openConnection();
        theURLConnection.setConnectTimeout(pConnectionTimeout);
        theURLConnection.setReadTimeout(pReadTimeout);

        return theURLConnection.getInputStream();
    }
}

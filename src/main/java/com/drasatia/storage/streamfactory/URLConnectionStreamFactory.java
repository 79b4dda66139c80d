/*
 * Opens a stream through the JDK URLConnection for whatever scheme the URI maps to, using injected
 * connect and read timeouts. Headers are neither sent nor returned.
 */
package com.drasatia.storage.streamfactory;

import com.drasatia.common.util.Pair;
import com.drasatia.nursery.Inject;
import com.drasatia.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;

public class URLConnectionStreamFactory extends StreamFactoryService {
    
    @Inject
    private int mConnectionTimeout;

    @Inject
    private int mReadTimeout;
    
    @Override
    protected void startService() throws Exception {
        // URLConnection reads these as milliseconds and treats zero as waiting forever, so only
        // positive values let the service start.
        validateIsTrue(mConnectionTimeout > 0, "ConnectionTimeout must be larger than 0");
        validateIsTrue(mReadTimeout > 0, "ReadTimeout must be larger than 0");
        super.startService();
    }

    @Override
    public Pair<InputStream, List<Storage.Header>> createStream(URI pURI,
                                                                List<Storage.Header> pHeaders)
        throws IOException {
        URLConnection connection = pURI.toURL().openConnection();
        connection.setConnectTimeout(mConnectionTimeout);
        connection.setReadTimeout(mReadTimeout);
        // getInputStream performs the connect and throws IOException on failure; for HTTP URIs,
        // error statuses also throw here.
        return Pair.of(connection.getInputStream(),
                       Collections.<Storage.Header>emptyList());
    }
}

package com.drasatia.storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Responsible for creating an input stream, used to access
 * binary data at a URI.
 *
 */

public interface StreamFactory {
    /**
     * Implementations may ignore the timeouts. The file-based one does.
     */
    InputStream createStream(URI pURI, int pConnectionTimeout, int pReadTimeout) throws IOException;
}

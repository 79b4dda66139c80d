/*
 * Contract for opening a content stream from a URI, given headers from an earlier fetch, returning
 * the stream with headers to reuse next time.
 */
package com.drasatia.storage.streamfactory;

import com.drasatia.common.util.Pair;
import com.drasatia.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

public interface StreamFactory {
    Pair<InputStream, List<Storage.Header>> createStream(URI pURI,
                                                         List<Storage.Header> pHeaders)
        throws IOException;
}

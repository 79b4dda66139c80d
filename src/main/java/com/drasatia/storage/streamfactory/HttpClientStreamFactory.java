/*
 * Fetches content over HTTP with an injected HttpClient and supports conditional requests. Headers
 * stored under http.-prefixed names by an earlier call become If-None-Match and If-Modified-Since
 * request headers. The ETag and Last-Modified response headers come back under those same prefixed
 * names, so the caller can pass them in next time. A 200 yields the body as a stream that releases
 * the response when closed, and a 304 yields a null stream with fresh headers. Any other status or
 * exception becomes an IOException after the response is closed.
 */
package com.drasatia.storage.streamfactory;

import com.drasatia.common.util.Pair;
import com.drasatia.nursery.Inject;
import com.drasatia.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;

public class HttpClientStreamFactory extends StreamFactoryService {
    
    private static final String ETAG_HEADER = "ETag";

    private static final String LAST_MODIFIED_HEADER = "Last-Modified";

    /**
     * Marks the response headers in the Storage.Header list, e.g. ETag is stored as http.ETag.
     */
    private static final String PREFIX = "http.";

    private static final String PREFIXED_ETAG_HEADER = PREFIX + ETAG_HEADER;

    private static final String PREFIXED_LAST_MODIFIED_HEADER =
                    PREFIX + LAST_MODIFIED_HEADER;

    private static final String IF_NONE_MATCH_HEADER = "If-None-Match";

    private static final String IF_MODIFIED_SINCE_HEADER = "If-Modified-Since";

    @Inject
    private HttpClient mHttpClient;

    @Override
    protected void startService() throws Exception {
        // Refuses to start without a client, since createStream calls execute on it directly.
        validateNotNull(mHttpClient, "httpClient");
        super.startService();
    }

    @Override
    public Pair<InputStream, List<Storage.Header>> createStream(final URI pURI,
                                                                List<Storage.Header> pHeaders)
        throws IOException {
        HttpResponse response = null;
        try {
            HttpGet method = new HttpGet(pURI);
            // Only the two prefixed validators are mapped and every other caller header is left
            // out of the request; values are sent in their toString form.
            for (Storage.Header header : pHeaders) {
                if (PREFIXED_ETAG_HEADER.equals(header.getKey())) {
                    method.addHeader(IF_NONE_MATCH_HEADER,
                                     header.getValue().toString());
                } else if (PREFIXED_LAST_MODIFIED_HEADER.equals(header.getKey())) {
                    method.addHeader(IF_MODIFIED_SINCE_HEADER,
                                     header.getValue().toString());
                }
            }

            response = mHttpClient.execute(method);
            // Only 200 and 304 are treated as success; redirects or any other status are turned
            // into an IOException carrying the status line.
            switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
                return Pair.of(createStreamFromResponse(response),
                               extractHeadersFromResponse(response));
            case HttpStatus.SC_NOT_MODIFIED:
                // Not modified: the first element is null, so callers must handle a missing stream
                // and keep using their earlier content.
                return Pair.of(null, extractHeadersFromResponse(response));
            default:
                throw new IOException(String.format("Could not fetch content from %s. Reason %s",
                                                    pURI,
                                                    response.getStatusLine()));
            }
        } catch (Throwable pThrowable) {
            // Runs for every failure, including the IOException thrown for an unexpected status;
            // response is still null when execute itself threw.
            HttpClientUtils.closeQuietly(response);
            // IOExceptions pass through unchanged, and anything else, such as a runtime error from
            // the client, is wrapped so callers only ever see IOException.
            if (pThrowable instanceof IOException) {
                throw (IOException) pThrowable;
            } else {
                throw new IOException(String.format("Could not fetch content from %s",
                                                    pURI),
                                      pThrowable);
            }
        }
    }

    /**
     * Wraps the entity stream so that closing the returned stream also releases the HTTP response;
     * the caller owns it and must close it.
     */
    private InputStream createStreamFromResponse(final HttpResponse pResponse)
        throws IOException {
        final InputStream stream = pResponse.getEntity().getContent();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                // Only the single-byte read is overridden, so bulk reads go through InputStream's
                // default loop over this method, one byte at a time.
                return stream.read();
            }

            @Override
            public void close() throws IOException {
                super.close();
                // The entity stream is closed before the response, and both quietly, so a failure
                // in one doesn't prevent the other from closing.
                IOUtils.closeQuietly(stream);
                HttpClientUtils.closeQuietly(pResponse);
            }
        };
    }

    /**
     * Collects at most two headers, renamed with the prefix; e.g. a response ETag of abc becomes
     * http.ETag=abc, and absent headers are simply skipped, so the list may be empty.
     */
    private List<Storage.Header> extractHeadersFromResponse(HttpResponse pResponse) {
        List<Storage.Header> headers = new ArrayList<Storage.Header>();
        addHeaderIfItExists(headers,
                            pResponse.getFirstHeader(ETAG_HEADER),
                            PREFIXED_ETAG_HEADER);
        addHeaderIfItExists(headers,
                            pResponse.getFirstHeader(LAST_MODIFIED_HEADER),
                            PREFIXED_LAST_MODIFIED_HEADER);
        return headers;
    }

    private void addHeaderIfItExists(List<Storage.Header> pHeaders,
                                     Header pHeader,
                                     String pNewName) {
        if (pHeader != null) {
            pHeaders.add(new Storage.Header(pNewName, pHeader.getValue()));
        }
    }
}

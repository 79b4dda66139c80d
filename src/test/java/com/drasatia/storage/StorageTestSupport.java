/*
 * Helpers that the storage tests import statically. stream builds an upload body from text and
 * named builds the header list. read and headers fetch a stored binary's data and headers back
 * through the Storage interface.
 */
package com.drasatia.storage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * What the storage tests share: headers, and reading a stored binary back.
 */
public final class StorageTestSupport {

    private StorageTestSupport() {
    }

    public static InputStream stream(String pText) throws Exception {
        // Encoded as UTF-8, the same charset read uses to turn the data back into text.
        return new ByteArrayInputStream(pText.getBytes("UTF-8"));
    }

    public static List<Storage.Header> named(String pFileName) {
        List<Storage.Header> headers = new ArrayList<Storage.Header>();
        headers.add(new Storage.Header(Storage.FILE_NAME, pFileName));
        return headers;
    }

    public static String read(Storage pStorage, URI pURI) throws Exception {
        // The stream is closed in the finally block even when decoding fails.
        InputStream in = pStorage.get(pURI, null).getData();
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * @return the headers of the stored binary by key
     */
    public static Map<String, Object> headers(Storage pStorage, URI pURI) throws Exception {
        Map<String, Object> headers = new HashMap<String, Object>();
        // A later header with the same key replaces an earlier one in the map.
        for (Storage.Header header : pStorage.getHeaders(pURI)) {
            headers.put(header.getKey(), header.getValue());
        }
        return headers;
    }
}

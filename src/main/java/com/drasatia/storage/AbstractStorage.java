package com.drasatia.storage;

import com.drasatia.common.util.JSONMap;

import java.net.URI;
import java.util.List;
import java.util.Map;

import neo.nursery.AbstractNurseryService;

import org.apache.log4j.Logger;

/**
 * Offers convenience operations for implementation of the storage service.
 *
 * @see neo.nursery.AbstractNurseryService
 * @see com.drasatia.storage.Storage
 */
public abstract class AbstractStorage extends AbstractNurseryService implements Storage {
    protected final Logger mLogger = Logger.getLogger(getClass());

    /**
     * Searches for any <code>Header</code> in a <code>List</code> by name.
     *
     * @param pHeaders a list of headers.
     * @param pName the header key to search for
     * @return a <code>Header</code> if found, <code>null</code> otherwise.
     */

    protected Header findHeaderByName(final List<Header> pHeaders, final String pName) {
        if (pHeaders != null) {
            for (Header theHeader : pHeaders) {
                if (theHeader.getKey().equals(pName)) {
                    return theHeader;
                }
            }
        }
        return null;
    }

    /**
     * Absolutizes an URI, relative to a base URI.
     *
     * @param pBaseURI the base URI
     * @param pURI an URI to absolutize.
     * @return an absolute URI or <code>null</code>
     */

    protected URI absolutize(final URI pBaseURI, final URI pURI) {
        // Either argument null gives null. For example, base file:/data/store/ with a/b.jpg
        // resolves to file:/data/store/a/b.jpg.
        return pBaseURI != null && pURI != null ? pBaseURI.resolve(pURI) : null;
    }

    /**
     * Relativizes an URI, to be relative to a base URI.
     *
     * @param pBaseURI the base URI
     * @param pURI an URI to relativize.
     * @return a relative URI or <code>null</code>
     */

    protected URI relativize(final URI pBaseURI, final URI pURI) {
        // Either argument null gives null. A URI that is not under the base comes back unchanged,
        // per URI.relativize.
        return pBaseURI != null && pURI != null ? pBaseURI.relativize(pURI) : null;
    }

    /**
     * Gets the last element of the <code>JSONMap</code>'s 'mime-type' key, and
     * returns it as the proper mime-type of any binary that is stored.
     *
     * @param pMetadata the metadata map to search.
     * @return the mime-type of the binary, <code>null</code> if the map doesn't
     *         contain a 'mime-type' key.
     */

    protected String getMimeType(final JSONMap pMetadata) {
        // pMetadata must not be null. The mime-type value must be a List of Strings. For example,
        // [application/octet-stream, image/jpeg] yields image/jpeg. A null or empty list yields
        // null.
        for (Map.Entry<String, Object> theEntry : pMetadata.entrySet()) {
            if (MIME_TYPE.equals(theEntry.getKey())) {
                final List<?> theMimeTypes = (List<?>) theEntry.getValue();
                return theMimeTypes != null && !theMimeTypes.isEmpty() ? (String) theMimeTypes.get(theMimeTypes.size() - 1)
                                                                       : null;
            }
        }
        return null;
    }
}

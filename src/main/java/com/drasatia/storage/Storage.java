package com.drasatia.storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * The storage is responsible to serialize and unserialize data that needs to be
 * stored. Implementations requires to implement behaviour to handle IO streams,
 * both raw data and meta data.
 *
 */

public interface Storage {
    /**
     * Standard metadata header keys.
     */
    public static final String FILE_NAME = "file-name";
    /**
     * Its value is a list of mime types. The last entry counts as the current one.
     */
    public static final String MIME_TYPE = "mime-type";
    public static final String ORIGINAL_MIME_TYPE = "original-mime-type";
    public static final String CONTENT_LENGTH = "content-length";
    public static final String LAST_MODIFIED = "last-modified";

    /**
     * Creates a new resource in the storage, generating an id to use as
     * reference. The initial data to be stored is provided by the input stream.
     * Subsequent writes can be performed using the returned reference.
     *
     * @param pData a stream to be used as initial data. This can be an empty stream.
     * @param pMeta optional metadata that will be used as initial meta associated with the
     *              resource. This can be an empty list.
     * @return the URI of the created resource.
     * @throws IOException if unable to create the resource.
     */

    URI create(final InputStream pData, final List<Header> pMeta) throws IOException;

    URI create(final URI pURI, final InputStream pData, final List<Header> pMeta) throws IOException;

    /**
     * Creates a new resource in the storage, as a folder. It's not
     * possible to create a resource as binary or file. To do that
     * use the 'create' methods of this class, and update it using
     * the returned URI.
     *
     * @param pURI the URI to create as a folder.
     * @param pMeta the metadata to associate with the folder.
     * @return the URI created.
     * @throws IOException if unable to create the folder.
     */

    URI create(final URI pURI, final List<Header> pMeta) throws IOException;

    /**
     * @deprecated Use <code>create</code> instead.
     */
    @Deprecated
    URI update(URI pURI, InputStream pData, List<Header> pMeta) throws IOException;

    /**
     * Returns a resource, as an object that can be used to get
     * both meta and it's raw data, from the storage.
     *
     * @param pURI the unique id of the resource to return.
     * @param pParameters optional parameters. What they mean
     *                    is up to the implementation.
     * @return a resource object.
     * @throws IOException if unable to get the resource.
     */

    Resource get(URI pURI, List<Header> pParameters) throws IOException;

    /**
     * Gets the headers associated with a resource.
     *
     * @param pURI the unique id of the resource to return
     *             the headers for.
     * @return a list of headers associated with the resource.
     * @throws IOException if unable to get the headers.
     */

    List<Header> getHeaders(URI pURI) throws IOException;

    /**
     * Deletes a resource from the storage.
     *
     * @deprecated
     * @param pURI the unique id of the resource to delete.
     * @param pParameters optional parameters.
     * @throws IOException if unable to delete the resource.
     */
    @Deprecated
    void delete(URI pURI, List<Header> pParameters) throws IOException;

    /**
     * Checks if a resource with the specified URI exists. The semantic
     * of this method matches HTTP HEAD, that is return true if a resource
     * exists.
     *
     * @param pURI the URI to check for existence.
     * @return <code>true</code> if the resource exists
     *         <code>false</code> otherwise.
     */
    boolean exists(URI pURI);

    /**
     * A resource held by the storage, giving access to its data and metadata.
     */

    public static interface Resource {
        URI getURI();

        InputStream getData() throws IOException;

        List<Header> getMeta() throws IOException;

        List<Header> getHeaders() throws IOException;
    }

    /**
     * Immutable key/value pair. The key is never null. The value may be null.
     */
    public static final class Header implements Map.Entry<String, Object> {
        private final String mKey;
        private final Object mValue;

        public Header(final String pKey, final Object pValue) {
            // A null key throws IllegalArgumentException.
            Validate.notNull(pKey, "Key may not be null");

            mKey = pKey;
            mValue = pValue;
        }

        public String getKey() {
            return mKey;
        }

        public Object getValue() {
            return mValue;
        }

        public Object setValue(final Object pValue) {
            // Always throws, because Header is immutable.
            throw new UnsupportedOperationException("Method setValue not implemented");
        }

        @Override
        public boolean equals(final Object pObject) {
            if (this == pObject) return true;
            // Only another Header, of exactly this class, can be equal.
            if (pObject == null || getClass() != pObject.getClass()) return false;

            Header theHeader = (Header) pObject;

            if (!mKey.equals(theHeader.mKey)) return false;
            if (mValue != null ? !mValue.equals(theHeader.mValue) : theHeader.mValue != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the key's hash and the value's hash, with 0 for null, to match equals.
            int theResult = mKey.hashCode();
            theResult = 31 * theResult + (mValue != null ? mValue.hashCode() : 0);
            return theResult;
        }

        public String toString() {
            return mKey + " : " + mValue;
        }

    }
}

/*
 * Stores binaries as files in an Apache Commons VFS file system under a base URI, and keeps a JSON
 * metadata record for each one in a database row reached through BinaryDAO, with sibling metadata
 * files read as a fallback. Creating a binary takes these steps in order: run the input through a
 * processor picked by mime type, write it into a time-based folder, build metadata from the
 * headers and the stored file, check image content, insert the row, and return the URI relative to
 * the base. Reads go through VFSResource, which resolves headers from the row or the metadata
 * files and can first copy the data into a local cache directory. startService must run before any
 * file operation, because it builds the file system manager and sets the local cache root. Header
 * lists returned by getHeaders are kept in a replaceable cache, which update and delete expire for
 * the URI string they are given.
 */
package com.drasatia.storage;

import com.drasatia.common.io.DelegatingInputStream;
import com.drasatia.common.io.DelegatingOutputStream;
import com.drasatia.common.util.JSONMap;
import com.drasatia.common.util.MimeTypeUtil;
import com.drasatia.common.util.Pair;
import com.drasatia.nursery.Inject;
import com.drasatia.storage.binary.BinaryProcessorFactory;
import com.drasatia.storage.metadata.MetadataService;
import com.drasatia.storage.streamfactory.StreamFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import neo.util.cache.Cache;
import neo.util.cache.NullCache;
import neo.xredsys.binary.Binary;
import neo.xredsys.dao.BinaryDAO;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.cache.NullFilesCache;
import org.apache.commons.vfs2.impl.DecoratedFileObject;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.FileProvider;

public class VFSStorage extends AbstractStorage {
    /**
     * Appended to the whole binary URI, so ".../c.png" gets ".../c.png.metadata";
     * createDeprecatedMetadataURIFor instead replaces the last extension and gives
     * ".../c.metadata".
     */
    private static final String METADATA_FILE_EXTENSION = ".metadata";

    /**
     * Built by startService, so every resolveFile call depends on startup having run first.
     */
    protected FileSystemManager mManager;
    /**
     * Kept in step with mBaseURI by setBaseURI: the string is what startService validates and
     * logs, and the URI is what paths are resolved and relativized against.
     */
    private String mBaseURIString;
    private URI mBaseURI;

    /**
     * Keys match without regard to case, so "HTTP" and "http" select the same factory in
     * getBinaryStream.
     */
    private Map<String, StreamFactory> mStreamFactoryMap = new CaseInsensitiveMap();

    /**
     * Used by getBinaryStream when no factory is registered for a URI's scheme; startService
     * refuses to start without it.
     */
    @Inject
    StreamFactory mDefaultStreamFactory;

    @Inject
    private BinaryProcessorFactory mProcessorFactory;

    /**
     * Starts as the shared no-op cache, so getHeaders works without any setCache call.
     */
    private Cache<String, List<Header>> mCache = NULL_CACHE;

    private final static Cache<String, List<Header>> NULL_CACHE = new NullCache();

    private MetadataService mMetadataService;

    private BinaryDAO mBinaryDAO;
    
    /**
     * Only read when startService builds the manager, so providers added after startup are not
     * registered.
     */
    private Map<String, FileProvider> mFileProviders = new HashMap<>();
    
    /**
     * When non-blank, VFSResource.getData serves copies from this directory instead of reading the
     * stored files directly.
     */
    @Inject
    private String mLocalCacheDirectory;

    /**
     * Null when local caching is off; isLocalStorageCacheEnabled tests exactly this field.
     */
    private URI mLocalBaseURI;


    public VFSStorage() {
    }

    @Override
    protected void startService() throws Exception {
        // Validate throws IllegalArgumentException on the first missing collaborator, before any
        // file system manager is created.
        Validate.notEmpty(getBaseURI(), "BaseURI not defined.");
        Validate.notNull(getMetadataService(), "MetadataService not defined.");
        Validate.notNull(getBinaryDAO(), "BinaryDAO not defined.");
        Validate.notNull(mDefaultStreamFactory, "DefaultStreamFactory not defined.");
        
        mManager = createFileSystemManager();

        if (mLogger.isInfoEnabled()) {
            mLogger.info("Starting VFSStorage using baseuri:" + getBaseURI());
        }

        if (StringUtils.isNotBlank(mLocalCacheDirectory)) {
            mLocalBaseURI = new File(mLocalCacheDirectory).toURI();
            // If the two roots were equal, the cached copy would be the stored file itself, and
            // expireLocalCache in update or delete would remove the real data. Only exact URI
            // equality is detected here.
            if (mBaseURI.equals(mLocalBaseURI)) {
                mLogger.warn("The directory denoted by baseURI and localCacheDirectory are same. "
                        + "'localCacheDirectory' will be ignored");
                mLocalBaseURI = null;
            }
        }
    }

    @Override
    protected void stopService() throws Exception {
    }

    /**
     * Returns the live map, so callers can add providers through it, but this only has an effect
     * before startService.
     */
    public Map<String, FileProvider> getFileProviders() {
        return mFileProviders;
    }

    /**
     * A read-only view; addStreamFactory is the way to register entries.
     */
    public Map<String, StreamFactory> getStreamFactoryMap() {
        return Collections.unmodifiableMap(mStreamFactoryMap);
    }

    public BinaryProcessorFactory getProcessorFactory() {
        return mProcessorFactory;
    }

    public void setProcessorFactory(BinaryProcessorFactory pProcessorFactory) {
        mProcessorFactory = pProcessorFactory;
    }

    public String getBaseURI() {
        return mBaseURIString;
    }

    public void setBaseURI(String pBaseURI) {
        mBaseURIString = pBaseURI;
        mBaseURI = URI.create(pBaseURI);
    }

    public void setCache(Cache<String, List<Header>> pCache) {
        // Null is mapped to the no-op cache, so getCache never returns null.
        mCache = pCache == null ? NULL_CACHE : pCache;
    }

    public Cache<String, List<Header>> getCache() {
        return mCache;
    }
    
    /**
     * The folder is the current local year/month/day/hour with no zero padding; the month is
     * shifted up from Calendar's zero-based value. At hour 9 of day 7 in March, the path ends in
     * "/3/7/9/". A free file name in that folder is then chosen by createURIFromHeaders.
     */
    URI createURI(List<Header> pHeaders) throws IOException {
        Calendar calendar = Calendar.getInstance();
        String relativePath = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/"
                + calendar.get(Calendar.DAY_OF_MONTH) + "/" + calendar.get(Calendar.HOUR_OF_DAY) + "/";
        String path = mBaseURI.resolve(relativePath).toString();
        try {
            return createURIFromHeaders(path, pHeaders);
        } catch (URISyntaxException e) {
            // A name that cannot form a URI yields null here; create then passes it to
            // writeStreamToURI, where resolveFile rejects null with IllegalArgumentException.
            return null;
        }
    }

    /**
     * Without a file-name header, each attempt is a random UUID with ".bin". With one, the base
     * name and extension are kept and "_n" is added from the second attempt on. If "photo.jpg"
     * exists, the next tries are "photo_1.jpg", then "photo_2.jpg". The loop only ends when
     * resolveFile reports the candidate absent.
     */
    URI createURIFromHeaders(String pBaseURI, List<Header> pHeaders) throws URISyntaxException, IOException {
        Header fileNameHeader = findHeaderByName(pHeaders, "file-name");

        URI uri;
        int count = 0;
        do {

            if (fileNameHeader == null) {
                UUID uid = UUID.randomUUID();
                uri = new URI(pBaseURI + uid.toString() + ".bin");
            } else {
                // FilenameUtils drops any directory part, so "a/b/c.txt" gives base "c" and
                // extension "txt"; a name like "archive" has an empty extension and becomes
                // "archive.bin".
                String filename = FilenameUtils.getBaseName((String) fileNameHeader.getValue());
                String extension = FilenameUtils.getExtension((String) fileNameHeader.getValue());
                if (StringUtils.isEmpty(extension)) {
                    extension = "bin";
                }
                if (count > 0) {
                    filename += "_" + count;
                }
                // URLEncoder turns a space into "+", so "my file.txt" becomes "my+file.txt" in the
                // URI; resolveFile falls back to the decoded form when that name is not found.
                uri = new URI(pBaseURI + URLEncoder.encode(filename + "." + extension, "UTF-8"));
                count++;

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("URI:" + uri);
                }
            }

        } while (resolveFile(uri).exists()); // keep up if
                                             // the uri exists
                                             // in managed
                                             // file system.

        return uri;
    }

    URI createMetadataURIFor(URI pURI) {
        try {
            return new URI(pURI.toString() + METADATA_FILE_EXTENSION);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Cuts at the last dot in the whole URI string, so ".../b/c.png" maps to ".../b/c.metadata".
     */
    URI createDeprecatedMetadataURIFor(URI pURI) {
        try {
            return new URI(pURI.toString().substring(0, pURI.toString().lastIndexOf(".")) + METADATA_FILE_EXTENSION);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Resolves the URI text as given first. If nothing exists there, it resolves the URL-decoded
     * text, so encoded names from createURIFromHeaders and plain names both resolve. A missing
     * file does not throw; callers check exists(). Only a FileSystemException during resolution
     * becomes FileNotFoundException. Streams from the returned object's content also close the
     * FileContent when they are closed.
     */
    DecoratedFileObject resolveFile(URI pURI) throws IOException {

        if (pURI == null) {
            throw new IllegalArgumentException("Null uri is not supported");
        }

        try {
            FileObject fileObject = mManager.resolveFile(pURI.toString());
            // When neither form exists, the decoded object is returned. A new file written for
            // "my+file.txt" is therefore stored as "my file.txt", while the encoded URI is what
            // gets returned and looked up later.
            if (!fileObject.exists()) {

                String decodedURI = URLDecoder.decode(pURI.toString(), "UTF-8");
                fileObject = mManager.resolveFile(decodedURI);
            }
            return new DecoratedFileObject(fileObject) {
                @Override
                public FileContent getContent() throws FileSystemException {
                    // Captured so that the close methods below can release the whole content, not
                    // just the one stream.
                    final FileContent decoratedContent = getDecoratedFileObject().getContent();
                    return new DelegatingFileContent(decoratedContent) {
                        @Override
                        public InputStream getInputStream() throws FileSystemException {
                            return new DelegatingInputStream(getDecoratedFileContent().getInputStream()) {
                                @Override
                                public boolean markSupported() {
                                    // The VFS stream closes itself at its end, so no reset can
                                    // go back over that; readers that need one buffer first.
                                    return false;
                                }

                                @Override
                                public void close() throws IOException {
                                    // The stream is closed before its FileContent, so buffered
                                    // data reaches the file before VFS releases the resources held
                                    // for it; the output wrapper below uses the same order.
                                    super.close();

                                    // Release associated streams
                                    // and resources
                                    decoratedContent.close();
                                }
                            };
                        }

                        @Override
                        public OutputStream getOutputStream() throws FileSystemException {
                            return new DelegatingOutputStream(getDecoratedFileContent().getOutputStream()) {
                                @Override
                                public void close() throws IOException {
                                    super.close();

                                    // Release associated streams
                                    // and resources
                                    decoratedContent.close();
                                }
                            };
                        }
                    };
                }
            };
        } catch (FileSystemException e) {
            throw new FileNotFoundException("Uri " + pURI.toString() + " not found");
        }
    }

    /**
     * Writes the merged metadata as JSON into the sibling ".metadata" file; getBytes uses the
     * platform default charset, and getMetadataFromFile decodes it the same way.
     */
    void writeMetadataForURI(URI pURI, List<Header> pHeaders, boolean pKeepOldHeaders) throws IOException {
        URI headerURI = createMetadataURIFor(pURI);
        JSONMap jsonMap = getMetadataForURI(pURI, pHeaders, pKeepOldHeaders);
        writeStreamToURI(headerURI, new ByteArrayInputStream(jsonMap.toString().getBytes()));

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Headers for uri " + pURI + " successfully written to file");
        }
    }

    /**
     * Groups headers by key in first-seen order and flattens list values, so ("tag","a") and
     * ("tag",["b","c"]) give tag:[a,b,c]. Every stored value is therefore a list, which
     * resolveHeadersFor relies on. Null or empty headers give an empty map without touching the
     * file or the metadata service, unless old headers are kept.
     */
    JSONMap getMetadataForURI(URI pURI, List<Header> pHeaders, boolean pKeepOldHeaders) throws IOException {
        // If old headers are kept, the map is built even when no new headers are given; a null
        // list is then treated as empty.
        if (pKeepOldHeaders || (pHeaders != null && !pHeaders.isEmpty())) {
            Map<String, List<Object>> metadata = new LinkedHashMap<>();

            for (Header header : pHeaders == null ? Collections.<Header>emptyList() : pHeaders) {
                String key = header.getKey();

                if (!metadata.containsKey(key)) {
                    metadata.put(key, new ArrayList<>());
                }

                // Only one level of list is flattened, so a nested list inside a list value stays
                // one element.
                if (header.getValue() instanceof List) {
                    metadata.get(key).addAll((List<Object>) header.getValue());
                } else {
                    metadata.get(key).add(header.getValue());
                }

            }

            // get throws FileNotFoundException when the file is missing, so metadata can only be
            // built after the data has been written; create writes before calling this.
            Resource resource = get(pURI, null);

            // Old headers only fill keys that the new headers lack, so a new value replaces the
            // whole old list for that key. Old lists come from resolveHeadersFor as unmodifiable
            // lists and are copied into mutable ones. The live last-modified and content-length
            // values are carried over too; resolveHeadersFor skips them on read.
            if (pKeepOldHeaders) {
                List<Header> oldHeaders = resource.getHeaders();
                for (Header header : oldHeaders) {
                    String key = header.getKey();
                    if (!metadata.containsKey(key)) {
                        List<Object> value = (List<Object>) header.getValue();
                        value = new ArrayList<>(value);
                        metadata.put(key, value);
                    }
                }
            }

            // The service gets both the stored resource and the mutable map before the map is
            // serialised.
            mMetadataService.extractStreamMetadata(resource, metadata);
            return new JSONMap(metadata);
        } else {
            return new JSONMap();
        }
    }

    @Override
    public List<Header> getHeaders(URI pURI) throws IOException {
        // The key is the URI text exactly as passed, so relative and absolute forms of the same
        // binary get separate cache entries. update and delete expire only the form they were
        // given.
        String key = pURI.toString();
        List<Header> headers = getCache().getObject(key);
        if (headers == null) {
            Resource resource = get(pURI, null);
            headers = resource.getHeaders();
            getCache().addObject(key, headers);
        }
        return headers;
    }

    /**
     * Copies the whole input into the file and closes the output, which also releases the
     * FileContent. The input is not closed here; callers own it.
     */
    void writeStreamToURI(URI pURI, InputStream pInput) throws IOException {
        if (pInput == null) {
            throw new IllegalArgumentException("Data stream cannot be null");
        }

        FileObject file = resolveFile(pURI);

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Writes data using uri '" + pURI + "' File is resolved to " + file);
        }

        OutputStream output = null;

        try {
            output = file.getContent().getOutputStream();
            IOUtils.copy(pInput, output);
        } finally {
            IOUtils.closeQuietly(output);
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Data written to file '" + file + "'");
        }
    }

    @Override
    public URI create(InputStream pData, List<Header> pHeaders) throws IOException {
    	return create(null, pData, pHeaders);
    }

    @Override
    public URI create(URI pExternalURI, InputStream pData, List<Header> pHeaders) throws IOException {
        // The order matters: the stream is processed and written first; then metadata is built
        // from the stored file, which get requires to exist; the image check reads the stored
        // data; and the database row is inserted last.
        URI uri = createURI(pHeaders);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Creates new binary using uri '" + uri + "'");
        }
        
        InputStream stream = this.processStream(pData, pHeaders);
        
        try {
            this.writeStreamToURI(uri, stream);
        } finally {
            IOUtils.closeQuietly(stream);
        }
        
        // The relative form is what the metadata step, the image check, the binary row and the
        // caller receive; VFSResource.getHeaders looks rows up by the same relativized form.
        URI relativeURI = relativize(uri);

        JSONMap metadata = getMetadataForURI(relativeURI, pHeaders, false);
        
        validateImageFormat(relativeURI, metadata);
        
        this.createBinaryInfo(pExternalURI, relativeURI, metadata);
        
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Binary with uri '" + uri + "' successfully created");
        }

        return relativeURI;
    }

    /**
     * The mime-type header wins. Otherwise the type is guessed from the file-name header, and the
     * result is null when neither header is present.
     */
    private String extractMimeType(List<Header> pHeaders) {
        Object mimeTypeHeaderValue = this.extractHeaderFirstValue(pHeaders, "mime-type");
        
        if (mimeTypeHeaderValue != null) {
            return mimeTypeHeaderValue.toString();
        } else {
            Object filenameHeaderValue = this.extractHeaderFirstValue(pHeaders, "file-name");
            if (filenameHeaderValue != null) {
                return MimeTypeUtil.guessMimeType(filenameHeaderValue.toString());
            }
        }
        
        return null;
    }

    private Object extractHeaderFirstValue(List<Header> pHeaders, String pHeaderName) {
        Header header = findHeaderByName(pHeaders, pHeaderName);
        Object value = null;
        
        if (header != null) {
            value = header.getValue();
            // A list value yields its first element; an empty list is returned unchanged.
            if (value instanceof List && !((List<Object>) value).isEmpty()) {
              value = ((List<Object>) value).get(0);
            }
        }
        return value;
    }

    private InputStream processStream(InputStream pStream, List<Header> pHeaders) throws IOException {
        
        if (pStream == null) {
            throw new IllegalArgumentException("Data stream cannot be null");
        }
        
        // The processor is chosen by the mime type, which may be null, and its rendered stream is
        // what create stores.
        return mProcessorFactory.create(extractMimeType(pHeaders), pStream).render();
    }

    @Override
    public URI create(URI pExternalURI, List<Header> pHeaders) throws IOException {
        Pair<InputStream, List<Header>> streamAndHeaders = null;

        try {
            Binary binary = mBinaryDAO.getBinaryByExternalURI(pExternalURI);
            // The factories take the single (last) value of each stored header, as getMeta gives it.
            streamAndHeaders = this.getBinaryStream(pExternalURI, binary == null ? Collections.emptyList() : new VFSResource(absolutize(URI.create(binary.getURI()))).getMeta());
            
            if (streamAndHeaders.getKey() == null) {
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("Binary with uri " + pExternalURI + " already exists. Will reuse the existing binary");
                }
                return URI.create(binary.getURI());
            }
            
            // the binary does not exist or has been modified 
            List<Header> mergedHeaders = new ArrayList<>(pHeaders);
            mergedHeaders.addAll(streamAndHeaders.getValue());
            
            if (mLogger.isInfoEnabled()) {
                mLogger.info("Binary with uri " + pExternalURI 
                        + " does not exist or has been modified. Will create it");
            }
            return this.create(pExternalURI, streamAndHeaders.getKey(), mergedHeaders);
        } catch (SQLException e) {
            throw new IOException(String.format("Could not load binary by externalURI %s from database", pExternalURI), e);
        } finally {
            if (streamAndHeaders != null) {
                IOUtils.closeQuietly(streamAndHeaders.getKey());
            }
        }
    }

    protected Pair<InputStream, List<Header>> getBinaryStream(URI pFileURI, List<Header> pHeaders) throws IOException {
        // The lookup ignores case through the case-insensitive map; any scheme without an entry
        // falls back to the default factory.
        StreamFactory factory = mStreamFactoryMap.get(pFileURI.getScheme());
        if (factory == null) {
            factory = mDefaultStreamFactory;
        }
        return factory.createStream(pFileURI, pHeaders);
    }

    @Override
    public URI update(URI pURI, InputStream pData, List<Header> pHeaders) throws IOException {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Updating resource " + pURI);
        }

        FileObject resource = resolveFile(absolutize(pURI));
        if (resource.exists()) {
            
            // The local copy is deleted before the overwrite, so the next getData copies the new
            // content instead of serving the old one.
            if (isLocalStorageCacheEnabled()) {
                expireLocalCache(pURI);
            }
            
            writeStreamToURI(absolutize(pURI), pData);

            // Keeping old headers means that keys not given here keep their stored values, while
            // each given key replaces its stored list.
            JSONMap metadata = getMetadataForURI(pURI, pHeaders, true);
            
            validateImageFormat(pURI, metadata);
            
            // A missing row is created here, without an external URI.
            updateBinaryInfo(pURI, metadata);

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Resource " + pURI + " successfully updated");
            }

            getCache().expireObject(pURI.toString());

            return pURI;
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(pURI + " did not exist");
            }
            throw new FileNotFoundException(pURI + " does not exist");
        }
    }

    @Override
    public Resource get(URI pURI, List<Header> pHeaders) throws IOException {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Retrieving resource " + pURI);
        }

        FileObject file = resolveFile(absolutize(pURI));

        if (file.exists()) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Resource " + pURI + " exists. Returns a new VFSResource");
            }
            return new VFSResource(absolutize(pURI));
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(pURI + " did not exist");
            }
            throw new FileNotFoundException("Resource with uri " + pURI + " did not exist");
        }
    }

    @Override
    public void delete(URI pURI, List<Header> pHeaders) throws IOException {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Deletes resource " + pURI);
        }

        FileObject object = resolveFile(absolutize(pURI));

        if (object.exists()) {
            deleteBinaryInfo(pURI);

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Deletes uri '" + pURI + "'");
            }

            if (this.isLocalStorageCacheEnabled()) {
                expireLocalCache(pURI);
            }

            if (!object.delete()) {
                throw new IOException(pURI + " could not be deleted");
            }

            FileObject meta = resolveFile(createMetadataURIFor(absolutize(pURI)));
            if (meta.exists()) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Deleting metafile for " + pURI);
                }
                meta.delete();
            } else {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(pURI + " did not have a metafile");
                }
            }

            FileObject legacyMeta = resolveFile(createDeprecatedMetadataURIFor(absolutize(pURI)));
            if (legacyMeta.exists()) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Deleting legacy" + "metafile for " + pURI);
                }
                legacyMeta.delete();
            }

            getCache().expireObject(pURI.toString());
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(pURI + " did not exist");
            }
            throw new FileNotFoundException(pURI + " did not exist");
        }
    }

    /**
     * These helpers turn the DAO's SQLException into IOException, so the storage methods only
     * declare IOException.
     */
    private Binary getBinaryInfo(URI pURI) throws IOException {
        try {
            return mBinaryDAO.getBinaryByURI(pURI.toString());
        } catch (SQLException e) {
            throw new IOException("Error while loading binary info from DB", e);
        }
    }
    
    private void createBinaryInfo(Binary pBinary) throws IOException {
        try {
            mBinaryDAO.createBinary(pBinary);
        } catch (SQLException e) {
            throw new IOException("Error while storing binary info in DB", e);
        }
    }
    
    private void updateBinaryInfo(Binary pBinary) throws IOException {
        try {
            mBinaryDAO.updateBinary(pBinary);
        } catch (SQLException e) {
            throw new IOException("Error while updating binary info in DB", e);
        }
    }
    
    private void deleteBinaryInfo(URI pURI) throws IOException {
        try {
            mBinaryDAO.deleteBinaryByURI(pURI.toString());
        } catch (SQLException e) {
            throw new IOException("Error while deleting binary info from DB", e);
        }
    }
    
    void createBinaryInfo(URI pURI, JSONMap pMetadata) throws IOException {
        this.createBinaryInfo(null, pURI, pMetadata);
    }
    
    /**
     * Creation and last-modified dates both start as the stored file's modification time; the
     * metadata is kept as its JSON text.
     */
    void createBinaryInfo(URI pExternalURI, URI pURI, JSONMap pMetadata) throws IOException {
        Binary binary = new Binary();

        Date lastModified = getLastModifiedTime(pURI);

        binary.setCreationDate(lastModified);
        binary.setLastModifiedDate(lastModified);
        binary.setURI(pURI.toString());
        if (pExternalURI != null) {
            binary.setExternalURI(pExternalURI.toString());
        }
        binary.setMetadata(pMetadata.toString());

        this.createBinaryInfo(binary);
    }

    /**
     * An existing row keeps its creation date and external URI; only the modification time and
     * metadata are replaced.
     */
    private void updateBinaryInfo(URI pURI, JSONMap pMetadata) throws IOException {
        Binary binary = getBinaryInfo(pURI);
        if (binary == null) {
            createBinaryInfo(pURI, pMetadata);
            return;
        }
        Date lastModified = getLastModifiedTime(pURI);
        binary.setLastModifiedDate(lastModified);
        binary.setMetadata(pMetadata.toString());
        
        this.updateBinaryInfo(binary);
    }

    private Date getLastModifiedTime(URI pURI) throws IOException {
        return new Date(resolveFile(absolutize(pURI)).getContent().getLastModifiedTime());
    }

    @Override
    public boolean exists(URI pURI) {
        try {
            return resolveFile(absolutize(pURI)).exists();
        } catch (IOException e) {
            return false;
        }
    }

    URI absolutize(URI pURI) {
        return absolutize(mBaseURI, pURI);
    }

    URI relativize(URI pURI) {
        return relativize(mBaseURI, pURI);
    }
    
    /**
     * Applies only when the metadata's mime type starts with "image/". The stored data is fully
     * decoded with ImageIO, possibly through the local cache. A decode error and a null result,
     * meaning no reader recognised the format, both give the same IOException.
     */
    private void validateImageFormat(URI pURI, JSONMap pMetadata) throws IOException {
        String mimeType = getMimeType(pMetadata);
        if (mimeType != null && mimeType.startsWith("image/")) {
            InputStream inputStream = null;
            BufferedImage image = null;

            try {
                inputStream = get(pURI, null).getData();
                try {
                    image = ImageIO.read(inputStream);
                } catch (IOException e) {
                    throw new IOException("Unsupported image file. Please try with a valid image.", e);
                }

                if (image == null) {
                    throw new IOException("Unsupported image file. Please try with a valid image.");
                }
            } finally {
                IOUtils.closeQuietly(inputStream);

                if (image != null) {
                    // flush releases resources the decoded image may hold; the image is only
                    // needed for the check.
                    image.flush();
                }
            }
        }
    }
    
    public boolean isLocalStorageCacheEnabled() {
        return mLocalBaseURI != null;
    }

    /**
     * Holds the absolute file URI; data are read from the file or its local copy, and headers come
     * from the row keyed by the relative form.
     */
    protected class VFSResource implements Resource {
        private URI mURI;

        VFSResource(URI pURI) {
            mURI = pURI;
        }

        @Override
        public URI getURI() {
            return mURI;
        }

        @Override
        public InputStream getData() throws IOException {
            FileObject fileObject = null;

            // With caching on, the first read copies the file into the local directory, and every
            // read is served from that copy.
            if (isLocalStorageCacheEnabled()) {
                fileObject = ensureAndGetLocalFile();
            } else {
                fileObject = resolveFile(getURI());
            }

            if (mLogger.isDebugEnabled()) {
                mLogger.debug(String.format("Retrieving data for resource '%s' from '%s'", mURI, fileObject.getName()));
            }

            return fileObject.getContent().getInputStream();
        }

        /**
         * An existing copy is used without comparing it to the stored file; update and delete keep
         * it current by expiring it.
         */
        private FileObject ensureAndGetLocalFile() throws IOException {
            FileObject fileObject = getLocallyCachedFileObject(getURI());
            if (!fileObject.exists()) {
                FileObject remoteFile = resolveFile(getURI());
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(String.format("Copying resource '%s' to the local cache. The resource will be cached as '%s'", mURI, fileObject.getName()));
                }

                // The try blocks close the remote input before the local output, and both wrappers
                // also release their FileContent.
                try (OutputStream outputStream = fileObject.getContent().getOutputStream()) {
                    try (InputStream inputStream = remoteFile.getContent().getInputStream()) {
                        IOUtils.copy(inputStream, outputStream);
                    }
                }
            }
            return fileObject;
        }

        @Override
        public List<Header> getMeta() throws IOException {
            List<Header> meta = new ArrayList<Header>();
            List<Header> headers = getHeaders();

            for (Header header : headers) {
                // The cast relies on resolveHeadersFor producing list values for every key.
                List<Object> values = (List<Object>) header.getValue();
                Object value =
                        values == null || values.isEmpty() ? null : values.get(values.size() - 1);
                meta.add(new Header(header.getKey(), value));
            }
            return meta;
        }

        @Override
        public List<Header> getHeaders() throws IOException {
            try {
                // The row is looked up by the relativized URI, matching what create stores, while
                // resolveHeadersFor gets the absolute URI for file access.
                return resolveHeadersFor(mBinaryDAO.getBinaryByURI(relativize(getURI()).toString()), getURI());
            } catch (SQLException e) {
                throw new IOException("Error while loading binary info from DB", e);
            }
        }
    }

    /**
     * Single-element lists are unwrapped recursively, so [[x]] gives x, while [a,b] and [] are
     * returned as they are.
     */
    private Object unwrap(Object pValue) {
        if (pValue instanceof List) {
            List val = (List) pValue;
            if (val.size() == 1) {
                Object candidate = val.get(0);
                if (candidate instanceof List) {
                    return unwrap(candidate);
                } else {
                    return candidate;
                }
            }
        }
        return pValue;

    }

    /**
     * Metadata comes from the row's JSON when present, otherwise from the metadata files, and an
     * empty list is returned when no source exists. Each list element is unwrapped, so stored
     * tag:["a",["b"]] becomes tag:[a,b].
     */
    List<Header> resolveHeadersFor(Binary pBinary, URI pURI) throws IOException {

        List<Header> headers = new ArrayList<Header>();
        JSONMap map;
        
        if (pBinary == null || pBinary.getMetadata() == null) {
            // read metadata from file
            map = getMetadataFromFile(pURI);

            if (map == null) {
                return headers;
            }
        } else {
            map = new JSONMap(pBinary.getMetadata());
        }

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // last modified and content length are handled
            // below.
            if (!"content-length".equals(entry.getKey()) && !"last-modified".equals(entry.getKey())) {
                // The cast requires every other stored value to be a JSON list, which
                // getMetadataForURI ensures when it writes; any other shape fails with
                // ClassCastException.
                JSONMap.JSONList jsonList = (JSONMap.JSONList) entry.getValue();
                List<Object> list = new ArrayList<Object>();
                for (Object value : jsonList) {
                    list.add(unwrap(value));
                }
                headers.add(new Header(entry.getKey(), Collections.unmodifiableList(list)));

            }
        }

        // These two values are read live from the file on each call, replacing any stored copies
        // skipped above; a list already held in the header cache keeps the values it was built
        // with.
        long lastModified = resolveFile(pURI).getContent().getLastModifiedTime();
        headers.add(new Header("last-modified", Collections.singletonList(lastModified)));

        long contentLength = resolveFile(pURI).getContent().getSize();
        headers.add(new Header("content-length", Collections.singletonList(contentLength)));

        return headers;
    }

    /**
     * Checks the current metadata file first, then the old-style one. Without either, metadata is
     * built from the file's name alone, and null is returned if the data file itself is missing.
     */
    private JSONMap getMetadataFromFile(URI pURI) throws IOException {
        InputStream input = null;
        try {
            DecoratedFileObject metaFile = resolveFile(createMetadataURIFor(pURI));

            if (metaFile.exists()) {
                return getMetadataFromFile(metaFile);
            }

            DecoratedFileObject deprecatedFile =
                    resolveFile(createDeprecatedMetadataURIFor(pURI));

            if (deprecatedFile.exists()) {
                JSONMap metadata = getMetadataFromFile(deprecatedFile);
                // Moving the old-style file to the current name means later reads take the first
                // branch.
                deprecatedFile.getDecoratedFileObject().moveTo(metaFile.getDecoratedFileObject());
                return metadata;
            }

            // No metadata file found. Use the file.
            FileObject file = resolveFile(pURI);

            if (!file.exists()) {
                return null;
            }

            String fileName = file.getName().getBaseName();

            List<Header> headers = new ArrayList<Header>();
            headers.add(new Header("file-name", fileName));
            // Passing false matters: keeping old headers would call getHeaders, which leads back
            // into resolveHeadersFor and this method when no row exists.
            return getMetadataForURI(pURI, headers, false);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    private JSONMap getMetadataFromFile(FileObject pFile) throws IOException {
        InputStream input = null;
        try {
            input = pFile.getContent().getInputStream();
            byte[] content = IOUtils.toByteArray(input);
            // The whole file is read into memory and decoded with the platform default charset,
            // matching writeMetadataForURI.
            return new JSONMap(new String(content));
        } finally {
            IOUtils.closeQuietly(input);
        }
    }
    
    private FileSystemManager createFileSystemManager() throws FileSystemException {
        StandardFileSystemManager standardFileSystemManager = new StandardFileSystemManager();
        // The files cache is configured before init, which the standard VFS manager requires.
        setFilesCache(standardFileSystemManager);
        standardFileSystemManager.init();
        
        if (mFileProviders != null) {
            for (String scheme : mFileProviders.keySet()) {
                standardFileSystemManager.addProvider(scheme, mFileProviders.get(scheme));
            }
        }
        return standardFileSystemManager;
    }

    void setFilesCache(StandardFileSystemManager pStandardFileSystemManager) throws FileSystemException {
        // With no files cache, each resolve yields a fresh FileObject, so exists() checks the
        // current state of the file system.
        pStandardFileSystemManager.setFilesCache(new NullFilesCache());
    }
    
    public void setMetadataService(MetadataService pService) {
        mMetadataService = pService;
    }

    public MetadataService getMetadataService() {
        return mMetadataService;
    }

    public BinaryDAO getBinaryDAO() {
        return mBinaryDAO;
    }

    public void setBinaryDAO(BinaryDAO pBinaryDAO) {
        mBinaryDAO = pBinaryDAO;
    }
    
    /**
     * Only takes effect if called before startService, which copies the providers into the
     * manager.
     */
    public void addFileProvider(String pScheme, FileProvider pFileProvider) {
        Validate.notEmpty(pScheme, "Scheme should not be empty");
        Validate.notNull(pFileProvider, "The fileProvider should not be empty");
        mFileProviders.put(pScheme, pFileProvider);
    }

    /**
     * Takes effect immediately, because getBinaryStream looks the factory up on every call.
     */
    public void addStreamFactory(String pScheme, StreamFactory pFactory) {
        Validate.notEmpty(pScheme, "Scheme should not be empty");
        Validate.notNull(pFactory, "The factory should not be empty");
        mStreamFactoryMap.put(pScheme, pFactory);
    }

    public void setDefaultStreamFactory(StreamFactory pStreamFactory) {
        mDefaultStreamFactory = pStreamFactory;
    }

    private void expireLocalCache(URI pURI) throws IOException {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Deleting locally cached resource for: " + pURI);
        }
        FileObject locallyCachedFileObject = getLocallyCachedFileObject(pURI);
        // VFS delete returns false when the file is absent, so a resource that was never cached
        // locally only logs this warning.
        if (!locallyCachedFileObject.delete()) {
            mLogger.warn("Can not delete local file :" + locallyCachedFileObject.getURL()
                    + " cached for resource: "
                    + pURI);
        }
    }

    /**
     * Relativizes against the base and absolutizes against the local root, so the copy sits at the
     * same relative path under the cache directory.
     */
    private FileObject getLocallyCachedFileObject(URI pURI)
            throws IOException {
        URI relativeURI = relativize(pURI);
        return resolveFile(absolutize(mLocalBaseURI, relativeURI));
    }

}

package com.drasatia.storage.vfs.aws;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file or folder in an S3 bucket. A file is the object under the name's key.
 * S3 has no folders: a folder is a key prefix ending in "/", and it exists while
 * any object lies under it (an empty marker object named by the prefix, as other
 * S3 tools write them, counts too). Creating a folder stores nothing; it comes
 * into being with the first file written in it. The bucket's root is always a
 * folder.
 * <p>
 * Content is written through an {@link S3StreamingMultipartUpload} that runs on
 * the file system's executor, so a file of any size is sent in parts while it is
 * written; closing the output stream waits for the upload to end.
 */
public class S3FileObject extends AbstractFileObject {
    private static final String DELIMITER = "/";
    private static final int NOT_FOUND = 404;

    private final Logger mLogger = LoggerFactory.getLogger(getClass());
    private final AmazonS3 mService;
    private final ExecutorService mExecutorService;
    private final String mBucketName;

    /**
     * The object key, empty for the bucket's root.
     */
    private final String mKey;

    /**
     * The metadata of the object under mKey, read when first needed and dropped
     * whenever the file changes or is detached.
     */
    private volatile ObjectMetadata mMetadata;

    public S3FileObject(final S3FileName pFileName, final S3FileSystem pFileSystem,
        final AmazonS3 pService, final ExecutorService pExecutorService)
        throws FileSystemException {
        super(pFileName, pFileSystem);
        mService = pService;
        mExecutorService = pExecutorService;
        mBucketName = pFileName.getBucketName();
        mKey = pFileName.getKey();
    }

    @Override
    protected FileType doGetType() throws Exception {
        if (isRoot()) {
            return FileType.FOLDER;
        }
        if (getMetadata() != null) {
            return FileType.FILE;
        }
        final ObjectListing listing = mService.listObjects(new ListObjectsRequest()
            .withBucketName(mBucketName).withPrefix(getFolderPrefix()).withMaxKeys(1));
        return listing.getObjectSummaries().isEmpty() ? FileType.IMAGINARY : FileType.FOLDER;
    }

    /**
     * Lists the files and folders right under this folder, leaving out a
     * marker of the folder itself.
     */
    @Override
    protected String[] doListChildren() throws Exception {
        final String prefix = getFolderPrefix();
        final List<String> children = new ArrayList<String>();
        ObjectListing listing = mService.listObjects(new ListObjectsRequest()
            .withBucketName(mBucketName).withPrefix(prefix).withDelimiter(DELIMITER));
        while (true) {
            for (final String folder : listing.getCommonPrefixes()) {
                addChild(children, folder.substring(prefix.length(), folder.length() - 1));
            }
            for (final S3ObjectSummary summary : listing.getObjectSummaries()) {
                addChild(children, summary.getKey().substring(prefix.length()));
            }
            if (!listing.isTruncated()) {
                break;
            }
            listing = mService.listNextBatchOfObjects(listing);
        }
        // Child names are parsed as URI paths, so characters such as '%' are escaped.
        return UriParser.encode(children.toArray(new String[children.size()]));
    }

    private static void addChild(final List<String> pChildren, final String pName) {
        if (pName.length() > 0) {
            pChildren.add(pName);
        }
    }

    @Override
    protected long doGetContentSize() throws Exception {
        return getExistingMetadata().getContentLength();
    }

    /**
     * A folder has no time of its own and gives 0.
     */
    @Override
    protected long doGetLastModifiedTime() throws Exception {
        if (getType() == FileType.FOLDER) {
            return 0L;
        }
        return getExistingMetadata().getLastModified().getTime();
    }

    @Override
    protected InputStream doGetInputStream() throws Exception {
        return mService.getObject(mBucketName, mKey).getObjectContent();
    }

    /**
     * Starts a streaming upload of the object. The upload runs while the
     * caller writes; close() on the stream waits until it is completed or has
     * failed, and throws if it failed.
     */
    @Override
    protected OutputStream doGetOutputStream(final boolean pAppend) throws Exception {
        final S3StreamingMultipartUpload upload =
            new S3StreamingMultipartUpload(mService, mBucketName, mKey, new ObjectMetadata());
        final OutputStream output = upload.getOutputStream();
        mExecutorService.execute(upload);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Started upload of " + mKey + " to S3 bucket " + mBucketName);
        }
        return output;
    }

    /**
     * Stores nothing: the folder exists as soon as a file is written in it.
     */
    @Override
    protected void doCreateFolder() throws Exception {
    }

    /**
     * Deletes the object, or the marker an (empty) folder may have.
     */
    @Override
    protected void doDelete() throws Exception {
        if (getType() == FileType.FOLDER) {
            mService.deleteObject(mBucketName, getFolderPrefix());
        } else {
            mService.deleteObject(mBucketName, mKey);
        }
    }

    /**
     * Copies the object to the new name and deletes it here. A folder moves
     * with every object under it.
     */
    @Override
    protected void doRename(final FileObject pNewFile) throws Exception {
        final S3FileName target = (S3FileName) pNewFile.getName();
        if (getType() == FileType.FOLDER) {
            final String prefix = getFolderPrefix();
            final String targetPrefix = target.getKey() + DELIMITER;
            for (final String key : listKeys(prefix)) {
                mService.copyObject(mBucketName, key, target.getBucketName(),
                    targetPrefix + key.substring(prefix.length()));
                mService.deleteObject(mBucketName, key);
            }
        } else {
            mService.copyObject(mBucketName, mKey, target.getBucketName(), target.getKey());
            mService.deleteObject(mBucketName, mKey);
        }
    }

    @Override
    protected void doDetach() throws Exception {
        mMetadata = null;
    }

    @Override
    protected void onChange() throws Exception {
        mMetadata = null;
    }

    /**
     * @return every key under the prefix, at any depth
     */
    private List<String> listKeys(final String pPrefix) {
        final List<String> keys = new ArrayList<String>();
        ObjectListing listing = mService.listObjects(new ListObjectsRequest()
            .withBucketName(mBucketName).withPrefix(pPrefix));
        while (true) {
            for (final S3ObjectSummary summary : listing.getObjectSummaries()) {
                keys.add(summary.getKey());
            }
            if (!listing.isTruncated()) {
                return keys;
            }
            listing = mService.listNextBatchOfObjects(listing);
        }
    }

    private boolean isRoot() {
        return mKey.length() == 0;
    }

    /**
     * @return the prefix of the keys under this folder: empty for the root,
     *         else the key and "/"
     */
    private String getFolderPrefix() {
        return isRoot() ? "" : mKey + DELIMITER;
    }

    /**
     * @return the metadata of the object under the key, or null when there is
     *         no such object
     */
    private ObjectMetadata getMetadata() {
        if (mMetadata == null && !isRoot()) {
            try {
                mMetadata = mService.getObjectMetadata(mBucketName, mKey);
            } catch (final AmazonS3Exception e) {
                if (e.getStatusCode() != NOT_FOUND) {
                    throw e;
                }
            }
        }
        return mMetadata;
    }

    private ObjectMetadata getExistingMetadata() throws FileSystemException {
        final ObjectMetadata metadata = getMetadata();
        if (metadata == null) {
            throw new FileSystemException("vfs.provider/read-not-file.error", getName());
        }
        return metadata;
    }
}

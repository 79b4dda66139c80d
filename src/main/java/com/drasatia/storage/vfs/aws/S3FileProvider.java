/*
 * Exposes S3 buckets as Commons VFS file systems and runs as a nursery service whose start must
 * come before any file system is created. doStartService checks that both keys are set, builds the
 * S3 client, applies an optional endpoint, installs the S3 name parser and creates a thread pool.
 * doCreateFileSystem then hands the client, the pool and the fixed capability set to each new
 * S3FileSystem, so every file system shares them. doStopService shuts the pool down.
 */
package com.drasatia.storage.vfs.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.drasatia.nursery.Inject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import neo.nursery.NurseryService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3FileProvider extends AbstractOriginatingFileProvider
    implements NurseryService {
    private final Logger mLogger = LoggerFactory.getLogger(getClass());
    private static final String VALIDATE_MESSAGE_FORMAT = "%s is not set, will not start the '%s' service!";

    /**
     * A single <code>ExecutorService</code> instance shared among all the
     * file systems created by this provider.
     */
    private ExecutorService mExecutorService;

    /**
     * Wrapped as unmodifiable because the same collection is handed to every file system and
     * returned by getCapabilities, so no caller can change what the others see.
     */
    private static final Collection<Capability> CAPABILITIES = Collections
        .unmodifiableCollection(
            Arrays.asList(Capability.CREATE, Capability.DELETE,
                Capability.RENAME, Capability.GET_TYPE,
                Capability.GET_LAST_MODIFIED, Capability.SET_LAST_MODIFIED_FILE,
                Capability.SET_LAST_MODIFIED_FOLDER,
                Capability.LIST_CHILDREN, Capability.READ_CONTENT,
                Capability.URI, Capability.WRITE_CONTENT));
    /**
     * Both keys must be set through their setters before doStartService, which refuses to start if
     * either is null.
     */
    private String mAWSAccessKey;
    private String mAWSSecretKey;

    /**
     * Optional: a null or blank endpoint leaves the client on its default endpoint.
     */
    @Inject
    private String mEndPoint;
    /**
     * Stays null until doStartService runs, and each file system captures the reference at
     * creation, so start has to come first.
     */
    private AmazonS3 mService;

    /**
     * {@inheritDoc}
     * 
     * @see org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider#doCreateFileSystem(org.apache.commons.vfs2.FileName,
     *      org.apache.commons.vfs2.FileSystemOptions)
     */
    @Override
    protected S3FileSystem doCreateFileSystem(final FileName pBucketName,
        final FileSystemOptions pFileSystemOptions) throws FileSystemException {
        // The cast fails with a ClassCastException for any FileName that is not an S3FileName, and
        // the S3FileSystem constructor throws a FileSystemException if the bucket does not exist.
        final S3FileSystem s3FileSystem = new S3FileSystem(
            (S3FileName) pBucketName, mService, pFileSystemOptions,
            mExecutorService);

        s3FileSystem.setCapabilities(CAPABILITIES);

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Initialized S3FileSystem using bucket: "
                + pBucketName.getBaseName());
        }

        return s3FileSystem;
    }

    public Collection<Capability> getCapabilities() {
        return CAPABILITIES;
    }

    /**
     * {@inheritDoc}
     * 
     * @see neo.nursery.NurseryService#doStartService()
     */
    @Override
    public void doStartService() {

        // Only null is rejected, so an empty key passes. A null key stops start with an
        // IllegalArgumentException before any client is built.
        validateProperty("AWSAccessKey", mAWSAccessKey);
        validateProperty("AWSSecretKey", mAWSSecretKey);

        final AWSCredentials awsCredentials = new BasicAWSCredentials(
            mAWSAccessKey, mAWSSecretKey);

        mService = new AmazonS3Client(awsCredentials);

        if (StringUtils.isNotBlank(mEndPoint)) {
            mService.setEndpoint(mEndPoint);
        }

        // The parser is set here and not in a constructor, so names are parsed as S3 names only
        // once the service has started.
        setFileNameParser(new S3FileNameParser());
        // A cached pool creates threads on demand and reuses idle ones, so concurrent uploads
        // across all file systems are not capped.
        mExecutorService = Executors.newCachedThreadPool();
    }

    /**
     * {@inheritDoc}
     * 
     * @see neo.nursery.NurseryService#doStopService()
     */
    @Override
    public void doStopService() {
        // The null check covers a stop without a prior start. shutdownNow interrupts running tasks
        // and discards queued ones.
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
        }
    }

    private void validateProperty(final String pProperty,
        final Object pPropertyValue) {
        // For example, a missing secret key gives "AWSSecretKey is not set, will not start the
        // '<runtime class name>' service!".
        Validate
            .notNull(pPropertyValue,
                String.format(VALIDATE_MESSAGE_FORMAT, pProperty,
                    getClass().getName()));
    }

    public void setAWSAccessKey(final String pAWSAccessKey) {
        mAWSAccessKey = pAWSAccessKey;
    }

    public void setAWSSecretKey(final String pAWSSecretKey) {
        mAWSSecretKey = pAWSSecretKey;
    }
}

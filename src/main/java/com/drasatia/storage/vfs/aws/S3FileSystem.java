package com.drasatia.storage.vfs.aws;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the AWS S3 view of a bucket as a File System.
 * 
 * TODO It looks like there may be a pitfall with the class: the instances share
 * the <code>AmazonS3</code> service instance <code>mService</code>. Then again,
 * if broadcasted, deletes & changes to one shared instance would be visible to
 * all other owners. Should individual instances caches files and only broadcast
 * changes?
 */
public class S3FileSystem extends AbstractFileSystem {
    private final Logger mLogger = LoggerFactory.getLogger(getClass());
    private AmazonS3 mService;
    private Collection<Capability> mCapabilities;
    private final ExecutorService mExecutorService;

    public Collection<Capability> getCapabilities() {
        return mCapabilities;
    }

    public void setCapabilities(final Collection<Capability> capabilities) {
        this.mCapabilities = capabilities;
    }

    /**
     * Fails fast: one S3 call checks that the bucket exists, so no file system is ever built for a
     * missing bucket.
     */
    public S3FileSystem(final S3FileName pFileName, final AmazonS3 pService,
        final FileSystemOptions pFileSystemOptions,
        final ExecutorService pExecutorService) throws FileSystemException {
        // A null parent layer makes this a root file system.
        super(pFileName, null, pFileSystemOptions);

        final String bucketName = pFileName.getBucketName();

        try {
            if (!pService.doesBucketExist(bucketName)) {
                throw new FileSystemException(
                    "Bucket does not exist. Failed to connect with AWS S3 with bucket: "
                        + bucketName);
            }
        } catch (AmazonServiceException e) {
            // Only AmazonServiceException is wrapped; other runtime errors from the client
            // propagate unwrapped.
            throw new FileSystemException(e);
        }

        mService = pService;

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Initialized S3FileSystem using bucket: " + bucketName);
        }

        this.mExecutorService = pExecutorService;
    }

    /**
     * @see AbstractFileSystem#resolveFile(FileName)
     * 
     */
    @Override
    public FileObject resolveFile(final FileName name)
        throws FileSystemException {
        // A null name yields null instead of reaching the superclass.
        return name == null ? null : super.resolveFile(name);
    }

    /**
     * setCapabilities must have run first, or addAll throws NullPointerException.
     */
    protected void addCapabilities(final Collection<Capability> caps) {
        caps.addAll(mCapabilities);
    }

    @Override
    protected FileObject createFile(final AbstractFileName name) throws Exception {
        // All file objects share this system's S3 client and executor.
        return new S3FileObject((S3FileName) name, this, mService,
            mExecutorService);
    }
}

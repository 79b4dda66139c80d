package com.drasatia.storage.vfs.aws;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;

/**
 * The name of a file in an S3 bucket: <code>s3://bucket/path/to/key</code>. The
 * bucket is the root of the file system, and the path below it, without its
 * leading slash, is the object's key.
 */
public class S3FileName extends AbstractFileName {

    private final String mBucketName;

    /**
     * @param pScheme     the URI scheme the provider is registered under
     * @param pBucketName the bucket
     * @param pPath       the absolute path in the bucket, "/" for its root
     * @param pType       the type the name was parsed as
     */
    public S3FileName(final String pScheme, final String pBucketName, final String pPath,
        final FileType pType) {
        super(pScheme, pPath, pType);
        mBucketName = pBucketName;
    }

    public String getBucketName() {
        return mBucketName;
    }

    /**
     * @return the object key, the decoded path without its leading slash; empty
     *         for the bucket's root
     * @throws FileSystemException if the path holds a bad escape sequence
     */
    public String getKey() throws FileSystemException {
        return getPathDecoded().substring(1);
    }

    @Override
    public FileName createName(final String pPath, final FileType pType) {
        return new S3FileName(getScheme(), mBucketName, pPath, pType);
    }

    @Override
    protected void appendRootUri(final StringBuilder pBuffer, final boolean pAddPassword) {
        pBuffer.append(getScheme()).append("://").append(mBucketName);
    }
}

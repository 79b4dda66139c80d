package com.drasatia.storage.vfs.aws;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileNameParser;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.VfsComponentContext;

/**
 * Parses <code>scheme://bucket/path</code> into an {@link S3FileName}. The path
 * is canonicalized the way the other VFS parsers do it: escapes that need none
 * are decoded, "." and ".." are resolved and empty elements dropped. A path
 * ending in a slash names a folder.
 */
public class S3FileNameParser extends AbstractFileNameParser {

    @Override
    public FileName parseUri(final VfsComponentContext pContext, final FileName pBase,
        final String pUri) throws FileSystemException {
        final StringBuilder name = new StringBuilder();

        final String scheme = UriParser.extractScheme(pUri, name);
        if (scheme == null) {
            throw new FileSystemException("vfs.provider/invalid-absolute-uri.error", pUri);
        }

        // The bucket stands where other URIs have their host, after "//".
        if (name.length() < 2 || name.charAt(0) != '/' || name.charAt(1) != '/') {
            throw new FileSystemException("vfs.provider/missing-double-slashes.error", pUri);
        }
        name.deleteCharAt(0);
        final String bucketName = UriParser.extractFirstElement(name);
        if (StringUtils.isEmpty(bucketName)) {
            throw new FileSystemException("vfs.provider/missing-hostname.error", pUri);
        }

        UriParser.canonicalizePath(name, 0, name.length(), this);
        UriParser.fixSeparators(name);
        final FileType type = UriParser.normalisePath(name);

        return new S3FileName(scheme, bucketName, name.toString(), type);
    }
}

/*
 * Stream extractor that detects a resource's mime type from its data and from any file name
 * already collected, then reconciles it with the mime-type values already in the metadata map.
 * Detection goes through MimeTypeUtil and the result is parsed into a Tika MediaType.
 * addMimeTypeToMetaData then keeps only matching entries and records original-mime-type once.
 */
package com.drasatia.storage.metadata;

import com.drasatia.common.util.MimeTypeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;

/**
 * Extracts mime type.
 */
public class MimeTypeExtractor extends AbstractMetadataBase
                               implements StreamMetadataExtractor {
    /**
     * Shared default Tika registry, used to normalize both types before they are compared, so that
     * aliases of the same type compare equal.
     */
    private static final MediaTypeRegistry MEDIA_TYPE_REGISTRY =
            MediaTypeRegistry.getDefaultRegistry();

    public MimeTypeExtractor() {
        this(null);
    }

    MimeTypeExtractor(MimeTypeExtractorSpi pProvider) {
        super(pProvider);
    }

    public void extract(InputStream pStream,
                        Map<String, List<Object>> pMetadata)
                                                      throws IOException {

        // The file name hint comes from metadata gathered before this extractor runs; without a
        // file-name entry, detection relies on the data alone.
        String fileName = getFileName(pMetadata);
        String mimeType = MimeTypeUtil.detectMimeType(pStream, fileName);
        MediaType mediaType = MediaType.parse(mimeType);
        addMimeTypeToMetaData(pMetadata, mediaType);
    }

    private String getFileName(Map<String, List<Object>> pMetadata) {
        String fileName = null;
        List<Object> fileNames = pMetadata.get("file-name");
        if (fileNames != null && !fileNames.isEmpty()) {
            // When several file names were collected, the last one added wins; a null entry gives
            // no hint.
            Object object = fileNames.get(fileNames.size() - 1);
            if (object == null) {
                return null;
            }
            return object.toString();
        }
        return fileName;
    }

    static void addMimeTypeToMetaData(Map<String, List<Object>> pMetadata,
                                      MediaType pMediaType) {
        String mimeTypeKey = "mime-type";

        // This is the list stored in the map, so the removals below change pMetadata directly.
        List<Object> mimeTypes = pMetadata.get(mimeTypeKey);

        /*
         * Drop already collected mime types that differ from the
         * detected one, as well as duplicates.
         */
        if (mimeTypes != null && mimeTypes.size() > 0) {
            Iterator<Object> mimeIterator = mimeTypes.iterator();
            Set<Object> duplicates = new HashSet<>();
            while (mimeIterator.hasNext()) {
                Object orgType = mimeIterator.next();
                
                // Kept entries must normalize to the detected type, while duplicates are judged by
                // the raw values' equals. Example: [image/png, text/plain, image/png] with a
                // detected type of image/png becomes [image/png].
                if (!isEqual(pMediaType, orgType.toString())) {
                    mimeIterator.remove();
                    continue;
                }
                
                if (duplicates.contains(orgType)) {
                    mimeIterator.remove();
                    continue;
                }
                duplicates.add(orgType);
            }
        }

        // If no entry survived, the detected type becomes the only value. For example,
        // [text/plain] with a detected type of image/png ends as [image/png].
        if (mimeTypes == null || mimeTypes.size() == 0) {
            add(pMetadata, mimeTypeKey, pMediaType.toString());
        }

        List<Object> orgOrgTypes = pMetadata.get("original-mime-type");
        // original-mime-type is written only when absent. It copies the first surviving mime-type,
        // which after the pruning above matches the detected type rather than any discarded
        // earlier value.
        if (orgOrgTypes == null) {
            add(pMetadata, "original-mime-type", pMetadata.get(mimeTypeKey).get(0));
        }
    }

    static boolean isEqual(MediaType pType, String pOther) {
        MediaType normalizedType = MEDIA_TYPE_REGISTRY.normalize(pType);
        MediaType normalizedOther =
                MEDIA_TYPE_REGISTRY.normalize(MediaType.parse(pOther));

        return normalizedType.equals(normalizedOther);
    }
}

package com.drasatia.common.util;

import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.lang.ArrayUtils;

/**
 * Helpers for binary data.
 */
public final class BinaryUtil {

    private BinaryUtil() {
    }

    /**
     * Finds an ImageIO reader for an image. The readers that recognise the data come first, and
     * among them one that declares <code>pMimeType</code>; when no reader recognises the data, a
     * reader for <code>pMimeType</code> is taken. The stream is left where it was, and the reader
     * has no input set.
     *
     * @param pStream the image data
     * @param pMimeType the mime type the image is said to have, may be <code>null</code>
     * @return the reader
     * @throws IOException if no reader fits the data or the mime type
     */
    public static ImageReader getImageReader(final ImageInputStream pStream, final String pMimeType)
                                                                                     throws IOException {
        ImageReader first = null;
        if (pStream != null) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(pStream);
            while (readers.hasNext()) {
                ImageReader reader = readers.next();
                if (first == null) {
                    first = reader;
                }
                ImageReaderSpi provider = reader.getOriginatingProvider();
                if (pMimeType != null && provider != null && provider.getMIMETypes() != null
                    && ArrayUtils.contains(provider.getMIMETypes(), pMimeType)) {
                    return reader;
                }
            }
        }
        if (first != null) {
            return first;
        }
        if (pMimeType != null) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByMIMEType(pMimeType);
            if (readers.hasNext()) {
                return readers.next();
            }
        }
        throw new IOException("No image reader for the data of mime type '" + pMimeType + "'");
    }
}

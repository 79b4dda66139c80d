package com.drasatia.common.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.Tika;

/**
 * Finds the mime type of binaries, with Tika's detectors.
 */
public final class MimeTypeUtil {

    private static final Tika TIKA = new Tika();

    private MimeTypeUtil() {
    }

    /**
     * Detects the mime type from the first bytes of <code>pStream</code>, helped by the file name
     * when the bytes tell nothing specific. The stream is read from but not closed; a stream that
     * supports mark is reset to where it was.
     *
     * @param pStream the data, may be <code>null</code> to go by the name alone
     * @param pFileName the file name, may be <code>null</code>
     * @return the mime type, "application/octet-stream" when nothing is known
     * @throws IOException if the stream can not be read
     */
    public static String detectMimeType(final InputStream pStream, final String pFileName) throws IOException {
        return TIKA.detect(pStream, pFileName);
    }

    /**
     * Guesses the mime type from the extension of a file name.
     *
     * @param pFileName the file name, for example "photo.jpg"
     * @return the mime type, "application/octet-stream" when the name tells nothing
     */
    public static String guessMimeType(final String pFileName) {
        return TIKA.detect(pFileName);
    }
}

package com.drasatia.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import com.google.common.escape.Escaper;
import com.google.common.net.PercentEscaper;

/**
 * Encodes and decodes the text of URI paths, in UTF-8.
 */
public final class URIUtil {

    /**
     * What a path may hold as it is besides letters and digits: the unreserved characters, the
     * sub-delimiters, ':', '@' and the '/' between segments. Everything else, such as a space, '?',
     * '#', '%' and any non-ASCII character, is percent-encoded.
     */
    private static final Escaper PATH_ESCAPER = new PercentEscaper("-._~!$&'()*+,;=:@/", false);

    private URIUtil() {
    }

    /**
     * Encodes text for a URI path. For example "a b/æ?" gives "a%20b/%C3%A6%3F".
     *
     * @param pText the text, not <code>null</code>
     * @return the encoded text
     */
    public static String encode(final String pText) {
        return PATH_ESCAPER.escape(pText);
    }

    /**
     * Decodes the percent-escapes of a URI path. A '+' stays a '+'.
     *
     * @param pText the encoded text, not <code>null</code>
     * @return the decoded text
     * @throws IllegalArgumentException if an escape is malformed
     */
    public static String decode(final String pText) {
        try {
            return URLDecoder.decode(pText.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM has UTF-8.
            throw new IllegalStateException(e);
        }
    }
}

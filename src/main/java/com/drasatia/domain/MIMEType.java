package com.drasatia.domain;

import com.google.common.net.MediaType;

import org.apache.commons.lang.Validate;

/**
 * A MIME type such as "image/jpeg", or a range such as "image/*" or "*&#47;*", parsed with Guava's
 * MediaType. Type and subtype are kept in lower case.
 */
public final class MIMEType {

    /** The range that includes every MIME type. */
    public static final MIMEType ALL = new MIMEType(MediaType.ANY_TYPE);

    private static final String CONTENT_MIME_TYPE = "application/vnd.drasatia.content";

    private final MediaType mMediaType;

    private MIMEType(MediaType pMediaType) {
        mMediaType = pMediaType;
    }

    /**
     * @param pMIMEType for example "text/html; charset=UTF-8"
     * @return the parsed MIME type
     * @throws IllegalArgumentException if pMIMEType is null or not a MIME type
     */
    public static MIMEType valueOf(String pMIMEType) {
        Validate.notNull(pMIMEType, "MIME type may not be null");
        return new MIMEType(MediaType.parse(pMIMEType.trim()));
    }

    /**
     * The MIME type of the content items of a content type, as used in the links that point at
     * them: "story" gives "application/vnd.drasatia.content; type=story".
     */
    public static String getMIMEforContentType(String pContentType) {
        Validate.notEmpty(pContentType, "Content type may not be empty");
        return MediaType.parse(CONTENT_MIME_TYPE).withParameter("type", pContentType).toString();
    }

    /**
     * Whether pMIMEType lies within this type: "image/*" includes "image/png", "*&#47;*" includes
     * every type. Parameters given here must also be present in pMIMEType, so "text/plain"
     * includes "text/plain; charset=UTF-8" but not the other way round.
     */
    public boolean includes(MIMEType pMIMEType) {
        return pMIMEType != null && pMIMEType.mMediaType.is(mMediaType);
    }

    public boolean equals(Object pObject) {
        return pObject instanceof MIMEType && mMediaType.equals(((MIMEType) pObject).mMediaType);
    }

    public int hashCode() {
        return mMediaType.hashCode();
    }

    public String toString() {
        return mMediaType.toString();
    }
}

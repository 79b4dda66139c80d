package com.drasatia.domain.constraint;

import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A link must point at a resource of one of the allowed MIME types, which may be ranges such as
 * "image/*" or "*&#47;*". Null passes; a link without a MIME type or with one that does not parse
 * fails.
 */
public class LinkContentTypeConstraint extends AbstractConstraint {

    private final List<String> mAllowedMimeTypes;

    public LinkContentTypeConstraint(String pMessage, Collection<String> pAllowedMimeTypes) {
        super(pMessage);
        mAllowedMimeTypes = Collections.unmodifiableList(new ArrayList<String>(pAllowedMimeTypes));
    }

    public boolean isValid(Object pValue) {
        if (pValue == null) {
            return true;
        }
        if (!(pValue instanceof Link) || ((Link) pValue).getMimeType() == null) {
            return false;
        }
        try {
            final MIMEType mimeType = MIMEType.valueOf(((Link) pValue).getMimeType());
            for (String allowed : mAllowedMimeTypes) {
                if (MIMEType.valueOf(allowed).includes(mimeType)) {
                    return true;
                }
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        return false;
    }
}

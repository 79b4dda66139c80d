/*
 * Link type whose relation and allowed MIME types are filled in by FieldParser and queried
 * afterwards.
 */
package neo.xredsys.content.type;

import com.drasatia.domain.MIMEType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class LinkImpl implements Link {

    private String mRelation;

    /**
     * Kept as strings; getAllowedMimeTypes hands out an unmodifiable view of this live set.
     */
    private final Set<String> mAllowedMimeTypes = new HashSet<String>();

    public LinkImpl() {
        super();
    }

    @Override
    public String getRelation() {
        return mRelation;
    }

    @Override
    public Set<String> getAllowedMimeTypes() {
        return Collections.unmodifiableSet(mAllowedMimeTypes);
    }

    public void addAllowedMimeType(String pAllowedMimeType) {
        mAllowedMimeTypes.add(pAllowedMimeType);
    }

    @Override
    public boolean isMimeTypeAllowed(final String pMimeType) {
        // Blank or unparseable input is refused before the allowed set is consulted, so even a
        // link with no restrictions rejects it.
        if (StringUtils.isBlank(pMimeType)) {
            return false;
        }

        MIMEType mimeType = null;

        try {
            mimeType = MIMEType.valueOf(pMimeType);
        } catch (final IllegalArgumentException e) {
            return false;
        }

        // An empty set, or one holding the all-types value, accepts every parseable type.
        if (mAllowedMimeTypes.isEmpty() || mAllowedMimeTypes.contains(MIMEType.ALL.toString())) {
            return true;
        }

        // Otherwise each stored entry is parsed again on every call and asked whether it includes
        // the requested type.
        for (String allowedMimeType : mAllowedMimeTypes) {
            if (MIMEType.valueOf(allowedMimeType).includes(mimeType)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getType() {
        return Type.LINK;
    }

    public void setRelation(String pRelation) {
        // Null is rejected with IllegalArgumentException by Validate.notNull.
        Validate.notNull(pRelation, "Relation may not be null");

        this.mRelation = pRelation;
    }
}

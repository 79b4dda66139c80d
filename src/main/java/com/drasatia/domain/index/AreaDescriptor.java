package com.drasatia.domain.index;

import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * An area of a layout group: which elements it may hold and the options it takes. Options come in
 * scopes: "current" holds the options of the area itself, "items" those of each element placed in
 * it.
 */
public class AreaDescriptor {

    private static final String ITEMS_SCOPE = "items";
    private static final String LIST_CONTENT_TYPE = "com.drasatia.list";

    private final String mName;
    private final String mLabel;
    private final String mDescription;
    private final Map<String, MapPropertyDescriptor> mOptionPropertyDescriptors;
    private final List<ElementDescriptor> mAllowedElements;
    private final List<String> mAllowedContentTypes;

    /**
     * An area without options.
     */
    public AreaDescriptor(String pName, String pLabel, String pDescription, List<ElementDescriptor> pAllowedElements,
            List<String> pAllowedContentTypes) {
        this(pName, pLabel, pDescription, null, pAllowedElements, pAllowedContentTypes);
    }

    /**
     * @param pOptionPropertyDescriptors the options by scope; may be null for none
     * @param pAllowedElements the groups (and teaser types) the area may hold; may be null for none
     * @param pAllowedContentTypes the content types whose teasers the area may hold; null or empty
     *            for any
     */
    public AreaDescriptor(String pName, String pLabel, String pDescription,
            Map<String, MapPropertyDescriptor> pOptionPropertyDescriptors, List<ElementDescriptor> pAllowedElements,
            List<String> pAllowedContentTypes) {
        Validate.notNull(pName, "Area name may not be null");
        mName = pName;
        mLabel = pLabel;
        mDescription = pDescription;
        mOptionPropertyDescriptors = pOptionPropertyDescriptors == null
                ? Collections.<String, MapPropertyDescriptor>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, MapPropertyDescriptor>(pOptionPropertyDescriptors));
        mAllowedElements = pAllowedElements == null ? Collections.<ElementDescriptor>emptyList()
                : Collections.unmodifiableList(new ArrayList<ElementDescriptor>(pAllowedElements));
        mAllowedContentTypes = pAllowedContentTypes == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(pAllowedContentTypes));
    }

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * @return the options by scope, never null
     */
    public Map<String, MapPropertyDescriptor> getOptionPropertyDescriptors() {
        return mOptionPropertyDescriptors;
    }

    /**
     * @return the options of that scope; an empty descriptor when the area has none
     */
    public MapPropertyDescriptor getOptionPropertyDescriptor(String pScope) {
        final MapPropertyDescriptor descriptor = mOptionPropertyDescriptors.get(pScope);
        return descriptor != null ? descriptor
                : new MapPropertyDescriptor(pScope, null, Collections.<PropertyDescriptor>emptyList(), false);
    }

    /**
     * @return the options of each element placed in the area (scope "items")
     */
    public MapPropertyDescriptor getOptionPropertyDescriptor() {
        return getOptionPropertyDescriptor(ITEMS_SCOPE);
    }

    /**
     * @return the allowed groups and teaser types, never null
     */
    public List<ElementDescriptor> getAllowedElements() {
        return mAllowedElements;
    }

    /**
     * @return the allowed content types; empty when any is allowed
     */
    public List<String> getAllowedContentTypes() {
        return mAllowedContentTypes;
    }

    /**
     * Whether the area may hold pElement: a group when one of the allowed elements is a group of
     * the same name; a teaser when the content type of its summary is allowed; a list teaser when
     * lists ("com.drasatia.list") are. Null is never held.
     */
    public boolean canContain(Element pElement) {
        if (pElement instanceof Group) {
            final String name = ((Group) pElement).getDescriptor().getName();
            for (ElementDescriptor allowed : mAllowedElements) {
                if (allowed instanceof GroupDescriptor && allowed.getName().equals(name)) {
                    return true;
                }
            }
            return false;
        }
        if (pElement instanceof Teaser) {
            return isContentTypeAllowed(((Teaser) pElement).getSummary().getDescriptor().getContentType());
        }
        if (pElement instanceof ListTeaser) {
            return isContentTypeAllowed(LIST_CONTENT_TYPE);
        }
        return false;
    }

    private boolean isContentTypeAllowed(String pContentType) {
        return mAllowedContentTypes.isEmpty() || mAllowedContentTypes.contains(pContentType);
    }

    public String toString() {
        return "AreaDescriptor[" + mName + "]";
    }
}

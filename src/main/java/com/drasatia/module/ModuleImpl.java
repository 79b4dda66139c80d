/*
 * Builds modules whose state is fixed at construction: content, attributes and children are
 * normalised to non-null values once, and the getters hand out the stored read-only values. Module
 * URIs are never null and element names are never empty.
 */
package com.drasatia.module;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * An immutable module. The attribute map and child list are copied, so later changes to the
 * arguments do not show here; null attributes, children or content become empty ones.
 */
public class ModuleImpl implements Module, Serializable {

    private final URI mURI;
    private final String mElementName;
    private final String mContent;
    private final Map<String, String> mAttributes;
    private final List<Module> mModules;

    public ModuleImpl(URI pURI, String pElementName, String pContent, Map<String, String> pAttributes,
            List<Module> pModules) {
        // Both checks throw IllegalArgumentException before any field is set.
        Validate.notNull(pURI, "Module URI may not be null");
        Validate.notEmpty(pElementName, "Module element name may not be empty");
        mURI = pURI;
        mElementName = pElementName;
        mContent = pContent == null ? "" : pContent;
        // A LinkedHashMap copy keeps the argument's iteration order, so toString lists the
        // attributes in the order they were given.
        mAttributes = pAttributes == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, String>(pAttributes));
        mModules = pModules == null ? Collections.<Module>emptyList()
                : Collections.unmodifiableList(new ArrayList<Module>(pModules));
    }

    public URI getURI() {
        return mURI;
    }

    public String getElementName() {
        return mElementName;
    }

    public String getContent() {
        return mContent;
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }

    public List<Module> getModules() {
        return mModules;
    }

    public String toString() {
        return "{" + mURI + "}" + mElementName + mAttributes + (mContent.length() > 0 ? "=" + mContent : "");
    }
}

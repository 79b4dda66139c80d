package com.drasatia.domain;

import com.drasatia.module.Module;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Describes the properties of the content items of one content type, in named groups, together
 * with the descriptor of their summaries (the smaller set of properties a related item or a teaser
 * shows). Made by {@link ContentDescriptorBuilder}. The title and binary properties are kept by
 * name and looked up in the groups when asked for. Iterating gives the property descriptors of all
 * groups in order.
 */
public final class ContentDescriptor implements Iterable<PropertyDescriptor> {

    private final String mContentType;
    private final int mVersion;
    private final URI mURI;
    private final Link mPublication;
    private final String mLabel;
    private final String mDescription;
    private final List<PropertyGroup> mPropertyGroups;
    private final ContentDescriptor mSummaryDescriptor;
    private final String mTitleDescriptorName;
    private final String mBinaryDescriptorName;
    private final boolean mAllowInvalidProperties;
    private final List<Module> mModules;

    ContentDescriptor(String pContentType, int pVersion, URI pURI, Link pPublication, String pLabel,
            String pDescription, List<PropertyGroup> pPropertyGroups, ContentDescriptor pSummaryDescriptor,
            String pTitleDescriptorName, String pBinaryDescriptorName, boolean pAllowInvalidProperties,
            List<Module> pModules) {
        mContentType = pContentType;
        mVersion = pVersion;
        mURI = pURI;
        mPublication = pPublication;
        mLabel = pLabel;
        mDescription = pDescription;
        mPropertyGroups = Collections.unmodifiableList(new ArrayList<PropertyGroup>(pPropertyGroups));
        mSummaryDescriptor = pSummaryDescriptor;
        mTitleDescriptorName = pTitleDescriptorName;
        mBinaryDescriptorName = pBinaryDescriptorName;
        mAllowInvalidProperties = pAllowInvalidProperties;
        mModules = Collections.unmodifiableList(new ArrayList<Module>(pModules));
    }

    /**
     * @return whether pPropertyDescriptor describes a list of content summaries, as relations do
     */
    public static boolean isContentSummaryList(PropertyDescriptor pPropertyDescriptor) {
        return pPropertyDescriptor instanceof ListPropertyDescriptor
                && ContentSummary.class.isAssignableFrom(
                        ((ListPropertyDescriptor) pPropertyDescriptor).getElementDescriptor().getType());
    }

    public String getContentType() {
        return mContentType;
    }

    public int getVersion() {
        return mVersion;
    }

    public URI getURI() {
        return mURI;
    }

    public Link getPublication() {
        return mPublication;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<PropertyGroup> getPropertyGroups() {
        return mPropertyGroups;
    }

    /**
     * @return the first group of that name, or null
     */
    public PropertyGroup getPropertyGroup(String pName) {
        for (PropertyGroup group : mPropertyGroups) {
            if (group.getName().equals(pName)) {
                return group;
            }
        }
        return null;
    }

    /**
     * @return the first property of that name in any group, or null
     */
    public PropertyDescriptor getPropertyDescriptor(String pName) {
        if (pName == null) {
            return null;
        }
        for (PropertyGroup group : mPropertyGroups) {
            final PropertyDescriptor descriptor = group.getPropertyDescriptor(pName);
            if (descriptor != null) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * @return the descriptor of the summaries of this content, or null
     */
    public ContentDescriptor getSummaryDescriptor() {
        return mSummaryDescriptor;
    }

    /**
     * @return the property that holds the title, or null when none was named or it is in no group
     */
    public PropertyDescriptor getTitleProperty() {
        return getPropertyDescriptor(mTitleDescriptorName);
    }

    /**
     * @return the property that holds the link to the binary, or null
     */
    public PropertyDescriptor getBinaryProperty() {
        return getPropertyDescriptor(mBinaryDescriptorName);
    }

    /**
     * @return whether content may carry properties this descriptor does not describe, or values
     *         that break its constraints
     */
    public boolean isAllowInvalidProperties() {
        return mAllowInvalidProperties;
    }

    public List<Module> getModules() {
        return mModules;
    }

    public Iterator<PropertyDescriptor> iterator() {
        final List<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();
        for (PropertyGroup group : mPropertyGroups) {
            descriptors.addAll(group.getPropertyDescriptors());
        }
        return Collections.unmodifiableList(descriptors).iterator();
    }

    public String toString() {
        return "ContentDescriptor[" + mContentType + ", version " + mVersion + "]";
    }
}

/*
 * Gathers the parts of a content descriptor through chained setters and makes it with
 * toContentDescriptor, which may be called any number of times. ContentDescriptor copies the group
 * and module lists it is given, so later additions here do not reach descriptors already made. The
 * summary descriptor is handed over by reference.
 */
package com.drasatia.domain;

import com.drasatia.module.Module;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Collects the parts of a {@link ContentDescriptor}; each setter returns the builder, and
 * {@link #toContentDescriptor()} makes the descriptor. Groups and modules are added in order.
 */
public class ContentDescriptorBuilder {

    /**
     * Fixed at construction; the only value checked before building.
     */
    private final String mContentType;
    /**
     * Stays 0 unless setVersion is called.
     */
    private int mVersion;
    private URI mURI;
    private Link mPublication;
    private String mLabel;
    private String mDescription;
    /**
     * Order of addition is the order ContentDescriptor searches, so with two groups holding the
     * same property name the earlier group wins.
     */
    private final List<PropertyGroup> mPropertyGroups = new ArrayList<PropertyGroup>();
    private ContentDescriptor mSummaryDescriptor;
    /**
     * Stored as a bare name and not checked against the groups; a name matching no property makes
     * getTitleProperty return null.
     */
    private String mTitleDescriptor;
    private String mBinaryDescriptor;
    /**
     * False unless set, so built descriptors refuse undescribed properties by default.
     */
    private boolean mAllowInvalidProperties;
    private final List<Module> mModules = new ArrayList<Module>();

    public ContentDescriptorBuilder(String pContentType) {
        // Commons Lang throws IllegalArgumentException for both null and "".
        Validate.notEmpty(pContentType, "Content type may not be empty");
        mContentType = pContentType;
    }

    public ContentDescriptorBuilder setVersion(int pVersion) {
        mVersion = pVersion;
        return this;
    }

    public ContentDescriptorBuilder setURI(URI pURI) {
        mURI = pURI;
        return this;
    }

    public ContentDescriptorBuilder setPublication(Link pPublication) {
        mPublication = pPublication;
        return this;
    }

    public ContentDescriptorBuilder setLabel(String pLabel) {
        mLabel = pLabel;
        return this;
    }

    public ContentDescriptorBuilder setDescription(String pDescription) {
        mDescription = pDescription;
        return this;
    }

    public ContentDescriptorBuilder addPropertyGroup(PropertyGroup pPropertyGroup) {
        Validate.notNull(pPropertyGroup, "Property group may not be null");
        mPropertyGroups.add(pPropertyGroup);
        return this;
    }

    /**
     * Each group passes through addPropertyGroup, so a null element throws after the groups before
     * it have already been added; a null collection throws NullPointerException when iterated.
     */
    public ContentDescriptorBuilder addPropertyGroups(Collection<PropertyGroup> pPropertyGroups) {
        for (PropertyGroup group : pPropertyGroups) {
            addPropertyGroup(group);
        }
        return this;
    }

    public ContentDescriptorBuilder setSummaryDescriptor(ContentDescriptor pSummaryDescriptor) {
        mSummaryDescriptor = pSummaryDescriptor;
        return this;
    }

    /**
     * @param pName the name of the property that holds the title; may be null
     */
    public ContentDescriptorBuilder setTitleDescriptor(String pName) {
        mTitleDescriptor = pName;
        return this;
    }

    /**
     * @param pName the name of the property that holds the link to the binary; may be null
     */
    public ContentDescriptorBuilder setBinaryDescriptor(String pName) {
        mBinaryDescriptor = pName;
        return this;
    }

    public ContentDescriptorBuilder setAllowInvalidProperties(boolean pAllowInvalidProperties) {
        mAllowInvalidProperties = pAllowInvalidProperties;
        return this;
    }

    /**
     * @param pModules may be null for none
     */
    public ContentDescriptorBuilder addModules(List<Module> pModules) {
        // Unlike groups, null is accepted and means none.
        if (pModules != null) {
            mModules.addAll(pModules);
        }
        return this;
    }

    /**
     * Each call builds a new descriptor from the current state.
     */
    public ContentDescriptor toContentDescriptor() {
        return new ContentDescriptor(mContentType, mVersion, mURI, mPublication, mLabel, mDescription,
                mPropertyGroups, mSummaryDescriptor, mTitleDescriptor, mBinaryDescriptor, mAllowInvalidProperties,
                mModules);
    }
}

package com.drasatia.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * A named group of property descriptors, such as a panel of a content type or the metadata of a
 * content item, with sets that box some of them together. The group keeps the list it is given
 * and hands out that same list, so whoever builds a descriptor can still add or replace entries
 * (localized copies, relation lists) after making the group.
 */
public class PropertyGroup {

    private final String mName;
    private final String mLabel;
    private final String mDescription;
    private final List<PropertyDescriptor> mPropertyDescriptors;
    private final List<PropertySet> mPropertySets;

    public PropertyGroup(String pName, List<PropertyDescriptor> pPropertyDescriptors) {
        this(pName, null, null, pPropertyDescriptors, null);
    }

    public PropertyGroup(String pName, String pLabel, List<PropertyDescriptor> pPropertyDescriptors) {
        this(pName, pLabel, null, pPropertyDescriptors, null);
    }

    public PropertyGroup(String pName, String pLabel, String pDescription,
            List<PropertyDescriptor> pPropertyDescriptors) {
        this(pName, pLabel, pDescription, pPropertyDescriptors, null);
    }

    /**
     * @param pPropertySets may be null for none
     */
    public PropertyGroup(String pName, String pLabel, String pDescription,
            List<PropertyDescriptor> pPropertyDescriptors, List<PropertySet> pPropertySets) {
        Validate.notEmpty(pName, "Property group name may not be empty");
        Validate.notNull(pPropertyDescriptors, "Property descriptors may not be null");
        mName = pName;
        mLabel = pLabel;
        mDescription = pDescription;
        mPropertyDescriptors = pPropertyDescriptors;
        mPropertySets = pPropertySets == null ? Collections.<PropertySet>emptyList()
                : Collections.unmodifiableList(new ArrayList<PropertySet>(pPropertySets));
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
     * @return the list the group was made with, not a copy
     */
    public List<PropertyDescriptor> getPropertyDescriptors() {
        return mPropertyDescriptors;
    }

    /**
     * @return the property sets, never null
     */
    public List<PropertySet> getPropertySets() {
        return mPropertySets;
    }

    /**
     * @return whether the group holds a property of that name
     */
    public boolean hasProperty(String pName) {
        return getPropertyDescriptor(pName) != null;
    }

    PropertyDescriptor getPropertyDescriptor(String pName) {
        for (PropertyDescriptor descriptor : mPropertyDescriptors) {
            if (descriptor.getName().equals(pName)) {
                return descriptor;
            }
        }
        return null;
    }

    public String toString() {
        return "PropertyGroup[" + mName + ", " + mPropertyDescriptors + "]";
    }
}

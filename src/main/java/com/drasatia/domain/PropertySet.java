package com.drasatia.domain;

import com.drasatia.module.Module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Some of the properties of a group that are shown together in a given style, with their own
 * label and description. The set keeps the collection it is given, which may be a view of the
 * group's list.
 */
public class PropertySet {

    /**
     * How the properties of a set are shown.
     */
    public static enum Style {
        /** Drawn inside one box. */
        BOX;
    }

    private final Style mStyle;
    private final String mLabel;
    private final String mDescription;
    private final Collection<PropertyDescriptor> mPropertyDescriptors;
    private final List<Module> mModules;

    /**
     * @param pModules may be null for none
     */
    public PropertySet(Style pStyle, String pLabel, String pDescription,
            Collection<PropertyDescriptor> pPropertyDescriptors, List<Module> pModules) {
        Validate.notNull(pStyle, "Style may not be null");
        Validate.notNull(pPropertyDescriptors, "Property descriptors may not be null");
        mStyle = pStyle;
        mLabel = pLabel;
        mDescription = pDescription;
        mPropertyDescriptors = Collections.unmodifiableCollection(pPropertyDescriptors);
        mModules = pModules == null ? Collections.<Module>emptyList()
                : Collections.unmodifiableList(new ArrayList<Module>(pModules));
    }

    public Style getStyle() {
        return mStyle;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getDescription() {
        return mDescription;
    }

    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        return mPropertyDescriptors;
    }

    /**
     * @return the modules, never null
     */
    public List<Module> getModules() {
        return mModules;
    }
}

package com.drasatia.domain;

import com.drasatia.module.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A property whose value is a map from the names of its child properties to their values, such as
 * a complex field or the options of an index-page group. Iterating gives the child descriptors in
 * order.
 */
public class MapPropertyDescriptor extends PropertyDescriptor implements Iterable<PropertyDescriptor> {

    private final List<PropertyDescriptor> mChildPropertyDescriptors;

    public MapPropertyDescriptor(String pName, String pLabel, String pDescription, List<Constraint> pConstraints,
            List<Module> pModules, List<PropertyDescriptor> pChildPropertyDescriptors, boolean pReadOnly) {
        super(pName, Map.class, pLabel, pDescription, null, null, pConstraints, pModules, pReadOnly);
        mChildPropertyDescriptors = pChildPropertyDescriptors == null ? Collections.<PropertyDescriptor>emptyList()
                : Collections.unmodifiableList(new ArrayList<PropertyDescriptor>(pChildPropertyDescriptors));
    }

    public MapPropertyDescriptor(String pName, List<Constraint> pConstraints,
            List<PropertyDescriptor> pChildPropertyDescriptors, boolean pReadOnly) {
        this(pName, null, null, pConstraints, null, pChildPropertyDescriptors, pReadOnly);
    }

    /**
     * @return the child descriptors in order, never null
     */
    public List<PropertyDescriptor> getChildPropertyDescriptors() {
        return mChildPropertyDescriptors;
    }

    /**
     * @return the child descriptor of that name, compared without regard to case, or null
     */
    public PropertyDescriptor getChildPropertyDescriptor(String pName) {
        for (PropertyDescriptor descriptor : mChildPropertyDescriptors) {
            if (descriptor.getName().equalsIgnoreCase(pName)) {
                return descriptor;
            }
        }
        return null;
    }

    public Iterator<PropertyDescriptor> iterator() {
        return mChildPropertyDescriptors.iterator();
    }
}

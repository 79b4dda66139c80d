/*
 * Describes a property whose value is a list picked from a fixed set of options. The main
 * constructor hands every common setting to PropertyDescriptor and keeps its own copy of the
 * options. The copying constructor keeps another descriptor's name, type, MIME type, default,
 * read-only flag, constraints and modules, and sets a new label, description and options.
 */
package com.drasatia.domain;

import com.drasatia.module.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A property whose value is a list of values chosen among options.
 */
public class MultipleSelectionPropertyDescriptor extends PropertyDescriptor {

    private final List<EnumerationOption> mOptions;

    public MultipleSelectionPropertyDescriptor(String pName, Class<?> pType, String pLabel, String pDescription,
            String pMimetype, List<?> pDefaultValue, boolean pReadOnly, List<Constraint> pConstraints,
            List<Module> pModules, List<EnumerationOption> pOptions) {
        super(pName, pType, pLabel, pDescription, pMimetype, pDefaultValue, pConstraints, pModules, pReadOnly);
        // A null list becomes an empty list, so getOptions never returns null, and later changes
        // to the caller's list do not reach this descriptor.
        mOptions = pOptions == null ? Collections.<EnumerationOption>emptyList()
                : Collections.unmodifiableList(new ArrayList<EnumerationOption>(pOptions));
    }

    /**
     * A copy of pPropertyDescriptor with another label, description and options.
     */
    public MultipleSelectionPropertyDescriptor(MultipleSelectionPropertyDescriptor pPropertyDescriptor,
            String pLabel, String pDescription, List<EnumerationOption> pOptions) {
        // The source descriptor's default came in through a List<?> parameter, so it is a list or
        // null and this cast holds.
        this(pPropertyDescriptor.getName(), pPropertyDescriptor.getType(), pLabel, pDescription,
                pPropertyDescriptor.getMimetype(), (List<?>) pPropertyDescriptor.getDefaultValue(),
                pPropertyDescriptor.isReadOnly(), pPropertyDescriptor.getConstraints(),
                pPropertyDescriptor.getModules(), pOptions);
    }

    /**
     * @return the options in order, never null
     */
    public List<EnumerationOption> getOptions() {
        return mOptions;
    }
}

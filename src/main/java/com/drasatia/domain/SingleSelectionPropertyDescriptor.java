package com.drasatia.domain;

import com.drasatia.module.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A property whose value is chosen among options. A null option in the list stands for "no
 * value".
 */
public class SingleSelectionPropertyDescriptor extends PropertyDescriptor {

    private final List<EnumerationOption> mOptions;

    public SingleSelectionPropertyDescriptor(String pName, Class<?> pType, String pLabel, String pDescription,
            String pMimetype, Object pDefaultValue, boolean pReadOnly, List<Constraint> pConstraints,
            List<Module> pModules, List<EnumerationOption> pOptions) {
        super(pName, pType, pLabel, pDescription, pMimetype, pDefaultValue, pConstraints, pModules, pReadOnly);
        mOptions = pOptions == null ? Collections.<EnumerationOption>emptyList()
                : Collections.unmodifiableList(new ArrayList<EnumerationOption>(pOptions));
    }

    public SingleSelectionPropertyDescriptor(String pName, Class<?> pType, String pMimetype, Object pDefaultValue,
            List<Constraint> pConstraints, List<EnumerationOption> pOptions) {
        this(pName, pType, null, null, pMimetype, pDefaultValue, false, pConstraints, null, pOptions);
    }

    /**
     * A copy of pPropertyDescriptor with another label, description and options.
     */
    public SingleSelectionPropertyDescriptor(SingleSelectionPropertyDescriptor pPropertyDescriptor, String pLabel,
            String pDescription, List<EnumerationOption> pOptions) {
        this(pPropertyDescriptor.getName(), pPropertyDescriptor.getType(), pLabel, pDescription,
                pPropertyDescriptor.getMimetype(), pPropertyDescriptor.getDefaultValue(),
                pPropertyDescriptor.isReadOnly(), pPropertyDescriptor.getConstraints(),
                pPropertyDescriptor.getModules(), pOptions);
    }

    /**
     * @return the options in order, never null; entries may be null
     */
    public List<EnumerationOption> getOptions() {
        return mOptions;
    }
}

package com.drasatia.domain;

import com.drasatia.module.Module;

import java.util.List;

/**
 * A map property whose keys are not declared: any name may be set, each with a text value. Section
 * parameters and publication features are such maps.
 */
public class SpecializedMapPropertyDescriptor extends MapPropertyDescriptor {

    public SpecializedMapPropertyDescriptor(String pName, String pLabel, String pDescription,
            List<Constraint> pConstraints, List<Module> pModules, boolean pReadOnly) {
        super(pName, pLabel, pDescription, pConstraints, pModules, null, pReadOnly);
    }

    /**
     * A copy of pPropertyDescriptor with another label and description.
     */
    public SpecializedMapPropertyDescriptor(SpecializedMapPropertyDescriptor pPropertyDescriptor, String pLabel,
            String pDescription) {
        this(pPropertyDescriptor.getName(), pLabel, pDescription, pPropertyDescriptor.getConstraints(),
                pPropertyDescriptor.getModules(), pPropertyDescriptor.isReadOnly());
    }
}

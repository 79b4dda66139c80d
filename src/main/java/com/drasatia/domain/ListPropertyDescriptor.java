package com.drasatia.domain;

import com.drasatia.module.Module;

import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * A property whose value is a list, each element described by the element descriptor: the
 * relations of a relation type are a list of ContentSummary elements, an array field is a list of
 * its field's values.
 */
public class ListPropertyDescriptor extends PropertyDescriptor {

    private final PropertyDescriptor mElementDescriptor;

    public ListPropertyDescriptor(String pName, String pLabel, String pDescription, String pMimetype,
            Object pDefaultValue, List<Constraint> pConstraints, List<Module> pModules,
            PropertyDescriptor pElementDescriptor, boolean pReadOnly) {
        super(pName, List.class, pLabel, pDescription, pMimetype, pDefaultValue, pConstraints, pModules, pReadOnly);
        Validate.notNull(pElementDescriptor, "Element descriptor may not be null");
        mElementDescriptor = pElementDescriptor;
    }

    /**
     * A copy of pPropertyDescriptor with another label and description.
     */
    public ListPropertyDescriptor(ListPropertyDescriptor pPropertyDescriptor, String pLabel, String pDescription) {
        this(pPropertyDescriptor.getName(), pLabel, pDescription, pPropertyDescriptor.getMimetype(),
                pPropertyDescriptor.getDefaultValue(), pPropertyDescriptor.getConstraints(),
                pPropertyDescriptor.getModules(), pPropertyDescriptor.getElementDescriptor(),
                pPropertyDescriptor.isReadOnly());
    }

    public PropertyDescriptor getElementDescriptor() {
        return mElementDescriptor;
    }
}

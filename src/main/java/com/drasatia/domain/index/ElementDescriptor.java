/*
 * Holds the name, label and description shared by every element descriptor. Subclasses pass them
 * in through the protected constructor. Only the name is required, because areas match allowed
 * groups by comparing names.
 */
package com.drasatia.domain.index;

import org.apache.commons.lang.Validate;

/**
 * Describes a kind of element an area may hold: a group or a teaser type.
 */
public abstract class ElementDescriptor {

    private final String mName;
    private final String mLabel;
    private final String mDescription;

    protected ElementDescriptor(String pName, String pLabel, String pDescription) {
        Validate.notNull(pName, "Element name may not be null");
        mName = pName;
        mLabel = pLabel;
        mDescription = pDescription;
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

    public String toString() {
        // Uses the runtime subclass name, so a group descriptor named main prints as
        // GroupDescriptor[main].
        return getClass().getSimpleName() + "[" + mName + "]";
    }
}

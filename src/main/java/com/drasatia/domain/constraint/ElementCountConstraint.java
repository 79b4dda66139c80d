package com.drasatia.domain.constraint;

import java.util.Collection;

/**
 * A list or array value must hold between a minimum and a maximum number of elements, both
 * inclusive; a null bound leaves that side open. Null passes (NotNullConstraint covers it), and
 * so does a value that is neither a collection nor an array.
 */
public class ElementCountConstraint extends AbstractConstraint {

    private final Integer mMinimum;
    private final Integer mMaximum;

    public ElementCountConstraint(String pMessage, Integer pMinimum, Integer pMaximum) {
        super(pMessage);
        mMinimum = pMinimum;
        mMaximum = pMaximum;
    }

    public boolean isValid(Object pValue) {
        final int count;
        if (pValue instanceof Collection) {
            count = ((Collection<?>) pValue).size();
        } else if (pValue instanceof Object[]) {
            count = ((Object[]) pValue).length;
        } else {
            return true;
        }
        return (mMinimum == null || count >= mMinimum.intValue()) && (mMaximum == null || count <= mMaximum.intValue());
    }
}

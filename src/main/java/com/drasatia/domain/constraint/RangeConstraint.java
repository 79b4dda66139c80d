package com.drasatia.domain.constraint;

import java.math.BigDecimal;

/**
 * A number must lie between a minimum and a maximum, both inclusive; a null bound leaves that side
 * open. Null passes, a number given as text is read as a decimal, and text that is no number
 * fails.
 */
public class RangeConstraint extends AbstractConstraint {

    private final BigDecimal mMinimum;
    private final BigDecimal mMaximum;

    public RangeConstraint(String pMessage, BigDecimal pMinimum, BigDecimal pMaximum) {
        super(pMessage);
        mMinimum = pMinimum;
        mMaximum = pMaximum;
    }

    public boolean isValid(Object pValue) {
        if (pValue == null) {
            return true;
        }
        final BigDecimal value;
        try {
            value = pValue instanceof BigDecimal ? (BigDecimal) pValue : new BigDecimal(pValue.toString().trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return (mMinimum == null || value.compareTo(mMinimum) >= 0) && (mMaximum == null || value.compareTo(mMaximum) <= 0);
    }
}

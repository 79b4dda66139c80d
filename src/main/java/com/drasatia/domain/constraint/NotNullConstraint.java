/*
 * Rejects only null; every other value passes, even an empty string or empty list.
 */
package com.drasatia.domain.constraint;

/**
 * The value must be set.
 */
public class NotNullConstraint extends AbstractConstraint {

    public NotNullConstraint(String pMessage) {
        super(pMessage);
    }

    public boolean isValid(Object pValue) {
        return pValue != null;
    }
}

/*
 * Gives each constraint a message that may not be null and is returned by getMessage; subclasses
 * supply only isValid.
 */
package com.drasatia.domain.constraint;

import com.drasatia.domain.Constraint;

import org.apache.commons.lang.Validate;

/**
 * Holds the message of a constraint.
 */
abstract class AbstractConstraint implements Constraint {

    private final String mMessage;

    AbstractConstraint(String pMessage) {
        // A null message throws IllegalArgumentException before any subclass field is set.
        Validate.notNull(pMessage, "Constraint message may not be null");
        mMessage = pMessage;
    }

    public String getMessage() {
        return mMessage;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + mMessage + "]";
    }
}

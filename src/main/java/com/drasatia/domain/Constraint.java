package com.drasatia.domain;

/**
 * A rule that the value of a property must follow, with the message to show when it does not.
 * The message may hold %s markers for the constraint's own figures, to be filled in by whoever
 * shows it (for example "%s is the maximum number of character").
 */
public interface Constraint {

    String getMessage();

    /**
     * @param pValue the value to check; may be null
     * @return whether pValue follows this rule
     */
    boolean isValid(Object pValue);
}

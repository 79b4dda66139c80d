package com.drasatia.domain.constraint;

/**
 * Plain text may hold at most a given number of characters. Null passes.
 */
public class MaximumCharacterConstraint extends AbstractConstraint {

    private final long mMaximum;

    public MaximumCharacterConstraint(String pMessage, long pMaximum) {
        super(pMessage);
        mMaximum = pMaximum;
    }

    public boolean isValid(Object pValue) {
        return pValue == null || countCharacters(pValue.toString()) <= mMaximum;
    }

    /**
     * The characters of pValue that count towards the maximum.
     */
    protected long countCharacters(String pValue) {
        return pValue.codePointCount(0, pValue.length());
    }
}

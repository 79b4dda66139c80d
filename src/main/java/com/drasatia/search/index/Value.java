package com.drasatia.search.index;

/**
 * A value an {@link IndexerPlugin} adds to an article's index entry, with the
 * type that tells the index how to treat it.
 */
public class Value {

    /**
     * How the index treats a value.
     */
    public enum Type {
        /**
         * Plain text.
         */
        BASIC
    }

    private final Type mType;
    private final String mValue;

    /**
     * @param pType  how the index treats the value
     * @param pValue the value
     */
    public Value(Type pType, String pValue) {
        mType = pType;
        mValue = pValue;
    }

    public Type getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    public String toString() {
        return mType + ": " + mValue;
    }
}

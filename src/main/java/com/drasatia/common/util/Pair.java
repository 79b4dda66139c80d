package com.drasatia.common.util;

import org.apache.commons.lang.ObjectUtils;

/**
 * An immutable key and value. Two pairs are equal when both their keys and their values are
 * equal, so a pair can be used as a map key.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
public final class Pair<K, V> {

    private final K mKey;

    private final V mValue;

    private Pair(final K pKey, final V pValue) {
        mKey = pKey;
        mValue = pValue;
    }

    /**
     * @param pKey the key, may be <code>null</code>
     * @param pValue the value, may be <code>null</code>
     * @return a pair of the two
     */
    public static <K, V> Pair<K, V> of(final K pKey, final V pValue) {
        return new Pair<K, V>(pKey, pValue);
    }

    public K getKey() {
        return mKey;
    }

    public V getValue() {
        return mValue;
    }

    @Override
    public boolean equals(final Object pOther) {
        if (this == pOther) {
            return true;
        }
        if (!(pOther instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) pOther;
        return ObjectUtils.equals(mKey, other.mKey) && ObjectUtils.equals(mValue, other.mValue);
    }

    @Override
    public int hashCode() {
        return 31 * ObjectUtils.hashCode(mKey) + ObjectUtils.hashCode(mValue);
    }

    @Override
    public String toString() {
        return "(" + mKey + ", " + mValue + ")";
    }
}

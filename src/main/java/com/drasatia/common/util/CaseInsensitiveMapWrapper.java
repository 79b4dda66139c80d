package com.drasatia.common.util;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map view whose string keys match whatever their case. It reads and writes through to the map it
 * wraps, where each key is kept in the case it was first put with: putting "Title" after "TITLE"
 * replaces the value under "TITLE". A key that matches exactly is found first, so a wrapped map that
 * already holds keys differing only in case still gives the exact one.
 *
 * @param <V> the type of the values
 */
public class CaseInsensitiveMapWrapper<V> extends AbstractMap<String, V> {

    /** Stands for "no such key", as <code>null</code> may be a key of the wrapped map. */
    private static final Object NONE = new Object();

    private final Map<String, V> mMap;

    /**
     * Wraps a new, empty map that keeps the order of insertion.
     */
    public CaseInsensitiveMapWrapper() {
        this(new LinkedHashMap<String, V>());
    }

    /**
     * @param pMap the map to read and write through to; <code>null</code> stands for no entries,
     *            and a new map is wrapped instead
     */
    public CaseInsensitiveMapWrapper(final Map<String, V> pMap) {
        mMap = pMap != null ? pMap : new LinkedHashMap<String, V>();
    }

    /**
     * @return the key held in the wrapped map that matches <code>pKey</code>, or {@link #NONE} when
     *         none does
     */
    private Object findKey(final Object pKey) {
        if (mMap.containsKey(pKey)) {
            return pKey;
        }
        if (pKey instanceof String) {
            for (String key : mMap.keySet()) {
                if (((String) pKey).equalsIgnoreCase(key)) {
                    return key;
                }
            }
        }
        return NONE;
    }

    @Override
    public V get(final Object pKey) {
        Object key = findKey(pKey);
        return key == NONE ? null : mMap.get(key);
    }

    @Override
    public boolean containsKey(final Object pKey) {
        return findKey(pKey) != NONE;
    }

    @Override
    public V put(final String pKey, final V pValue) {
        Object key = findKey(pKey);
        return mMap.put(key == NONE ? pKey : (String) key, pValue);
    }

    @Override
    public V remove(final Object pKey) {
        Object key = findKey(pKey);
        return key == NONE ? null : mMap.remove(key);
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public void clear() {
        mMap.clear();
    }

    @Override
    public Set<Map.Entry<String, V>> entrySet() {
        return mMap.entrySet();
    }

    @Override
    public Set<String> keySet() {
        return mMap.keySet();
    }
}

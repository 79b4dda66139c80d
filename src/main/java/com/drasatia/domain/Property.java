package com.drasatia.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value with options that say how it is shown where it is placed, such as a teaser in an area
 * of an index page with its per-item options.
 *
 * @param <T> the type of the value
 */
public class Property<T> {

    private final T mValue;
    private final Map<String, Object> mOptions;

    /**
     * @param pOptions copied; may be null for none
     */
    public Property(T pValue, Map<String, Object> pOptions) {
        mValue = pValue;
        mOptions = pOptions == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(pOptions);
    }

    public T getValue() {
        return mValue;
    }

    /**
     * @return the options by name; changes to the map change this property's options
     */
    public Map<String, Object> getOptions() {
        return mOptions;
    }

    public String toString() {
        return "Property[" + mValue + ", " + mOptions + "]";
    }
}

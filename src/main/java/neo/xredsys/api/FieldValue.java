package neo.xredsys.api;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A <code>FieldValue</code> is a field value/options
 * wrapper.
 */
public final class FieldValue {
    /**
     * May be null. The options map never is.
     */
    private Object mValue;
    private final Map<String,Object> mOptions;

    public FieldValue() {
        mOptions = new HashMap<String,Object>();
    }

    /**
     * Shorthand constructor.
     * @param pValue The field value.
     * @see #FieldValue(java.lang.Object,java.util.Map)
     */
    public FieldValue(Object pValue) {
        this(pValue, null);
    }

    /**
     * Creates a field from the specified <code>value</code>
     * and copies the entries of the supplied
     * <code>options</code> map, if any.
     * @param pValue The field value.
     * @param pOptions The options.
     */
    public FieldValue(Object pValue,
                      final Map<String,Object> pOptions) {
        // The map itself is copied, but the option values are shared with the caller's map.
        mOptions = new HashMap<String,Object>();
        mValue = pValue;
        if(pOptions != null) {
            mOptions.putAll(pOptions);
        }
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(final Object pValue) {
        mValue = pValue;
    }

    /**
     * Returns the live map, so changes made by the caller change this FieldValue.
     */
    public Map<String,Object> getOptions() {
        return mOptions;
    }

    public void setOption(final String pOptionName,
                          final Object pValue) {
        // A null or empty option name throws IllegalArgumentException. A null value is stored.
        Validate.notEmpty(pOptionName);
        mOptions.put(pOptionName, pValue);
    }

    public boolean equals(final Object pOther) {
        // Compares the value and the options through reflection, field by field.
        return EqualsBuilder.reflectionEquals(this, pOther);
    }

    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}

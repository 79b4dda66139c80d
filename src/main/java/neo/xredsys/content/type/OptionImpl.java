package neo.xredsys.content.type;

import org.apache.commons.lang.StringUtils;

/**
 * An option of an enumeration field: the value stored in the article, with a
 * label and description that UI modules may give per language. Without a label,
 * the label is the value in lower case with its first letter capitalized, as
 * the content descriptors show it. Two options are equal when their values are
 * equal.
 */
public class OptionImpl extends AbstractTypeComponent implements Option {

    private static final long serialVersionUID = 1L;

    /**
     * The component name every option carries. Values may hold whitespace,
     * which a component name may not, so the value is kept apart.
     */
    private static final String NAME = "option";

    private String mValue;

    public OptionImpl() {
        super(NAME);
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Sets the value, and the default label derived from it.
     *
     * @param pValue the stored value of the option
     */
    public void setValue(String pValue) {
        mValue = pValue;
        setLabel(StringUtils.capitalize(StringUtils.lowerCase(pValue)));
    }

    public boolean equals(Object pOther) {
        if (this == pOther) {
            return true;
        }
        if (!(pOther instanceof OptionImpl)) {
            return false;
        }
        String value = ((OptionImpl) pOther).getValue();
        return mValue == null ? value == null : mValue.equals(value);
    }

    public int hashCode() {
        return mValue == null ? 0 : mValue.hashCode();
    }

    public String toString() {
        return "Option " + mValue;
    }
}

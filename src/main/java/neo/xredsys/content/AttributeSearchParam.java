/*
 * Holds one attribute condition: a key, plus either an exact value or a min/max range, all as
 * strings. setSearchType only accepts "exact" or "minmax". The float getters parse the range
 * bounds for numeric comparison.
 */
package neo.xredsys.content;

/**
* A helper holder object for an attribute search parameter.
*/
public class AttributeSearchParam {

    String key;
    String value;
    String minVal;
    String maxVal;
    String searchType;

    public void AttributeSearchParam() {
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setMinVal(String minVal) {
        this.minVal = minVal;
    }

    public String getMinVal() {
        return minVal;
    }

    /**
     * Text that does not parse returns -1, so "2.5" gives 2.5f and "abc" gives -1.
     */
    public float getMinValF() {
        try {
            Float fVal = new Float(getMinVal());
            return fVal.floatValue();
        } catch (NumberFormatException e) {
        }
        return -1;
    }

    public void setMaxVal(String maxVal) {
        this.maxVal = maxVal;
    }

    public String getMaxVal() {
        return maxVal;
    }

    public float getMaxValF() {
        try {
            Float fVal = new Float(getMaxVal());
            return fVal.floatValue();
        } catch (NumberFormatException e) {
        }
        return -1;
    }

    public void setSearchType(String searchType) {
        // The check is case-sensitive. Any other value throws IllegalArgumentException and keeps
        // the previous type. A null argument fails on equals before the check.
        if (!(searchType.equals("exact") || searchType.equals("minmax"))) {
            throw new IllegalArgumentException("Wrong searchtype \"" +
                                               searchType + "\". Property searchType must be one of the following values: exact or minmax");
        } else {
            this.searchType = searchType;
        }
    }

    public String getSearchType() {
        return searchType;
    }

}

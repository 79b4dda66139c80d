/*
 * Holds a key/value pair tied to an attribute ID and a content ID. Each ID is kept both as an int
 * and as a BigDecimal, and each setter updates both forms, so either getter reflects the last set.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;

public abstract class ArticleAttributes extends Persistent {
    protected String key;
    protected String value;
    private int     attributeID;
    private BigDecimal attributeIDBD;
    private int     contentID;
    private BigDecimal  contentIDBD;

    public String getKey() { return key; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public void setKey(String key) { this.key = key; }

    public void setAttributeID(int val) { attributeID = val; attributeIDBD = BigDecimal.valueOf(val); }
    /**
     * A null keeps attributeIDBD null but sets the int to 0. intValue drops any fraction and wraps
     * values beyond the int range.
     */
    public void setAttributeIDBD(BigDecimal val) {
        attributeIDBD = val;
        if (val != null)
            attributeID = val.intValue();
        else
            attributeID = 0;
    }
    public int getAttributeID() { return attributeID; }
    public BigDecimal getAttributeIDBD() { return attributeIDBD; }

    public void setContentID(int val) { contentID = val; contentIDBD = BigDecimal.valueOf(val); }
    public void setContentIDBD(BigDecimal val) {
        contentIDBD = val;
        if (val != null)
            contentID = val.intValue();
        else
            contentID = 0;
    }
    public int getContentID() { return contentID; }
    public BigDecimal getContentIDBD() { return contentIDBD; }
}

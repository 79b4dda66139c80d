/*
 * Holds one changed-content record as three integer ids, each kept twice, as an int and as a
 * BigDecimal, and every setter updates both forms so the two getters for an id agree with the last
 * value set. createFossil maps the BigDecimal properties to columns of the ChangedContent table,
 * with changeIDBD as the key.
 */
package neo.xredsys.persistent;

import java.math.BigDecimal;

import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentChangedContent implements FossilFactory {

    private int mChangeID;
    private int mContentID;
    private int mContentType;
    private BigDecimal mChangeIDBD;
    private BigDecimal mContentIDBD;
    private BigDecimal mContentTypeIDBD;


    public void setChangeID(int pChangeID) {
        mChangeID = pChangeID;
        mChangeIDBD = BigDecimal.valueOf(mChangeID);
    }

    /**
     * intValue drops any fraction and keeps only the low 32 bits of a value too large for an int,
     * so new BigDecimal("12.9") stores 12. A null BigDecimal stays null in mChangeIDBD while
     * mChangeID becomes 0; the other two BD setters follow the same rule.
     */
    public void setChangeIDBD(BigDecimal pChangeIDBD) {
        mChangeIDBD = pChangeIDBD;
        if (mChangeIDBD != null) mChangeID = mChangeIDBD.intValue();
        else mChangeID = 0;
    }

    public int getChangeID() {
        return mChangeID;
    }

    public BigDecimal getChangeIDBD() {
        return mChangeIDBD;
    }

    public void setContentID(int pContentID) {
        mContentID = pContentID;
        mContentIDBD = BigDecimal.valueOf(mContentID);
    }

    public void setContentIDBD(BigDecimal pContentIDBD) {
        mContentIDBD = pContentIDBD;
        if (mContentIDBD != null) mContentID = mContentIDBD.intValue();
        else mContentID = 0;
    }

    public int getContentID() {
        return mContentID;
    }

    public BigDecimal getContentIDBD() {
        return mContentIDBD;
    }

    public int getContentType() {
        return mContentType;
    }

    public void setContentType(int pContentType) {
        mContentType = pContentType;
        mContentTypeIDBD = BigDecimal.valueOf(mContentType);
    }

    public BigDecimal getContentTypeIDBD() {
        return mContentTypeIDBD;
    }

    public void setContentTypeIDBD(BigDecimal pContentTypeIDBD) {
        mContentTypeIDBD = pContentTypeIDBD;
        if (mContentTypeIDBD != null) mContentType = mContentTypeIDBD.intValue();
        else mContentType = 0;
    }

    public Fossil createFossil() {
        Fossil f = new Fossil();

        // Columns are bound to the BigDecimal property names, not to the int fields, so a value
        // set only through the int setter reaches the fossil by way of its BigDecimal copy.
        f.addColumnProperty(new ColumnProperty(getClass(), "changeIDBD", "ChangedContent", "changeID"));
        f.addColumnProperty(new ColumnProperty(getClass(), "contentIDBD", "ChangedContent", "contentID"));
        f.addColumnProperty(new ColumnProperty(getClass(), "contentTypeIDBD", "ChangedContent", "contentType"));

        f.addKey("changeIDBD");

        return f;
    }
}

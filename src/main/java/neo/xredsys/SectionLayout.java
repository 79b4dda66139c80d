/*
 * Persistent link record tying one layout to one section by their IDs. Each ID is kept as an int
 * and a BigDecimal; setting either form updates the other, and a null BigDecimal leaves the int at
 * 0. Until a setter runs, the ints are 0 and the BigDecimals null.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;

public class SectionLayout extends Persistent {
  private int layoutID; // int->BigDecimal
  private BigDecimal layoutIDBD; // int->BigDecimal
  private int sectionID; // int->BigDecimal
  private BigDecimal sectionIDBD; // int->BigDecimal

  public SectionLayout() {}

  public void setLayoutID(int layoutID) {
    this.layoutID = layoutID;

    this.layoutIDBD = BigDecimal.valueOf(layoutID);
  }

  /**
   * intValue truncates, so a BigDecimal of 3.9 stores 3 in the int.
   */
  public void setLayoutIDBD(BigDecimal layoutIDBD) {
    this.layoutIDBD = layoutIDBD;

    if (layoutIDBD != null) {
      this.layoutID = layoutIDBD.intValue();
    } else {
      this.layoutID = 0;
    }
  }

  public int getLayoutID() {
    return layoutID;
  }

  public BigDecimal getLayoutIDBD() {
    return layoutIDBD;
  }

  public int getSectionID() {
    return sectionID;
  }

  public BigDecimal getSectionIDBD() {
    return sectionIDBD;
  }

  public void setSectionID(int sectionID) {
    this.sectionID = sectionID;

    this.sectionIDBD = BigDecimal.valueOf(sectionID);
  }

  public void setSectionIDBD(BigDecimal sectionIDBD) {
    this.sectionIDBD = sectionIDBD;

    if (sectionIDBD != null) {
      this.sectionID = sectionIDBD.intValue();
    } else {
      this.sectionID = 0;
    }
  }
}

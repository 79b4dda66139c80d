/*
 * Persistent link record tying a pool to a section by their IDs, with the same int/BigDecimal
 * pairing as the other records: each setter writes both forms, and a null BigDecimal sets the int
 * to 0. Before any setter runs, the ints are 0 and the BigDecimals null, so getSectionIDBD and
 * getPoolIDBD can return null.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;

public class SectionPool extends Persistent {
  private int poolID; // int->BigDecimal
  private BigDecimal poolIDBD; // int->BigDecimal
  private int sectionID; // int->BigDecimal
  private BigDecimal sectionIDBD; // int->BigDecimal

  public SectionPool() {}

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

  public void setPoolID(int poolID) {
    this.poolID = poolID;

    this.poolIDBD = BigDecimal.valueOf(poolID);
  }

  public void setPoolIDBD(BigDecimal poolIDBD) {
    this.poolIDBD = poolIDBD;

    if (poolIDBD != null) {
      this.poolID = poolIDBD.intValue();
    } else {
      this.poolID = 0;
    }
  }

  public int getPoolID() {
    return poolID;
  }

  public BigDecimal getPoolIDBD() {
    return poolIDBD;
  }
}

/*
 * Abstract persistent record relating a source ID to a destination ID, with the meaning left to
 * subclasses. Both IDs use the int/BigDecimal pairing: either setter keeps the two forms in step,
 * and a null BigDecimal yields an int of 0, so getSourceID alone cannot tell a null source from an
 * explicit 0.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;

public abstract class SectionRelation extends Persistent {
  private int sourceID; // int->BigDecimal
  private BigDecimal sourceIDBD; // int->BigDecimal
  private int destID; // int->BigDecimal
  private BigDecimal destIDBD; // int->BigDecimal

  public SectionRelation() {}

  public int getSourceID() {
    return sourceID;
  }

  public BigDecimal getSourceIDBD() {
    return sourceIDBD;
  }

  public void setSourceID(int sourceID) {
    this.sourceID = sourceID;

    this.sourceIDBD = BigDecimal.valueOf(sourceID);
  }

  public void setSourceIDBD(BigDecimal sourceIDBD) {
    this.sourceIDBD = sourceIDBD;

    if (sourceIDBD != null) {
      this.sourceID = sourceIDBD.intValue();
    } else {
      this.sourceID = 0;
    }
  }

  public int getDestID() {
    return destID;
  }

  public BigDecimal getDestIDBD() {
    return destIDBD;
  }

  public void setDestID(int destID) {
    this.destID = destID;

    this.destIDBD = BigDecimal.valueOf(destID);
  }

  public void setDestIDBD(BigDecimal destIDBD) {
    this.destIDBD = destIDBD;

    if (destIDBD != null) {
      this.destID = destIDBD.intValue();
    } else {
      this.destID = 0;
    }
  }
}

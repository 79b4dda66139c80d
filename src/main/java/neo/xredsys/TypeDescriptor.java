/*
 * Abstract persistent code-table entry holding a text label and a numeric code ID, the ID kept as
 * both int and BigDecimal and kept in step by either setter; a null BigDecimal ID sets the int to
 * 0.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;

public abstract class TypeDescriptor extends Persistent {
  protected int    codeID;
  protected BigDecimal codeIDBD;
  protected String codeText;

  public TypeDescriptor() {}
  
  public int	getCodeID()     {return codeID;}
  public BigDecimal getCodeIDBD()     {return codeIDBD;}
  public String getCodeText()   {return codeText;}

  public void setCodeID(int id)     {
    codeID   = id;

    codeIDBD = BigDecimal.valueOf(id);
  }

  public void setCodeIDBD(BigDecimal id) {
    codeIDBD  = id;

    if (id != null) {
      codeID = id.intValue();
    } else {
      codeID = 0;
    }
  }

  public void setCodeText(String code)  {codeText = code;}
}

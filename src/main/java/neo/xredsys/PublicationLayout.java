/*
 * Pairs one publication with one layout by their ids, each kept as an int and a BigDecimal that
 * the setters keep in step.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;

public class PublicationLayout extends Persistent {
	private int publicationID;
	private BigDecimal publicationIDBD;
	private int layoutID;
	private BigDecimal layoutIDBD;
	
	public void setLayoutID(int i){ 
            layoutID=i;
	    layoutIDBD=BigDecimal.valueOf(i);
	}
	public void setLayoutIDBD(BigDecimal l){ 
	
            layoutIDBD=l;
            // A null BigDecimal sets layoutID to 0, and intValue drops fractions, so 4.9 becomes
            // 4; the publication id setter below follows the same rule.
            if (l!=null){ 			
                layoutID=l.intValue();
            }
            else{ 
                layoutID=0;
            }
	}
	
	public int getLayoutID(){ return layoutID; }
	public BigDecimal getLayoutIDBD(){ return layoutIDBD; }
	public int getPublicationID(){ return publicationID; }
	public BigDecimal getPublicationIDBD(){ return publicationIDBD; }
	public void setPublicationIDBD(BigDecimal l){ 
	
            publicationIDBD=l;
            if (l!=null){ 			
                publicationID=l.intValue();
            }
            else{ 
                publicationID=0;
            }
	}
	
	
	
	public void setPublicationID(int i){ 	
            publicationID=i;
	    publicationIDBD=BigDecimal.valueOf(i);
	}
	
	
}

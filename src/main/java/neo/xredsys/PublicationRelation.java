/*
 * Relates a source publication to a destination publication by id, with each id held as an int and
 * a BigDecimal kept in step by the setters. Subclasses supply the parent and child Publication
 * objects.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;

public abstract class PublicationRelation extends Persistent {
	private int sourceID;
	private BigDecimal sourceIDBD;
	private int destID;
	private BigDecimal destIDBD;
	
	public int getSourceID(){ return sourceID; }
	public BigDecimal getSourceIDBD(){ return sourceIDBD; }
	public void setSourceID(int i){ sourceID=i;
	
            sourceIDBD=BigDecimal.valueOf(i); 
	
	}
	public void setSourceIDBD(BigDecimal l){ 
	
            sourceIDBD=l;
            // A null BigDecimal maps sourceID to 0, and fractions are dropped by intValue;
            // setDestIDBD follows the same rule.
            if (l!=null){ 			
                sourceID=l.intValue();
            }
            else{ 
                sourceID=0;
            }
	}
		
	public int getDestID(){ return destID; }
	public BigDecimal getDestIDBD(){ return destIDBD; }
	public void setDestID(int i){ destID=i;
	
            destIDBD=BigDecimal.valueOf(i);
	
	}
	public void setDestIDBD(BigDecimal l){ 
	
            destIDBD=l;
            if (l!=null){ 			
                destID=l.intValue();
            }
            else{ 
                destID=0;
            }
	}
	
	/**
	 * How parent and child map to the source and destination ids is left to subclasses; this class
	 * only stores the ids.
	 */
	public abstract void setParent(Publication p);
	public abstract void setChild(Publication p);
	public abstract Publication getParent();
	public abstract Publication getChild();	
}

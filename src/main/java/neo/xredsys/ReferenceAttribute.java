/*
 * One key/value attribute belonging to a reference relation, with its own id and the relation id,
 * each held as an int and a BigDecimal kept in step.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;

public class ReferenceAttribute extends Persistent {
    private int attributeID;
    private BigDecimal attributeIDBD;
    private int relationID;
    private BigDecimal relationIDBD;
	String key;
	String value;

	public ReferenceAttribute() {
		// Both attributeID and attributeIDBD start at -1, while relationID is 0 and relationIDBD
		// null until set.
		this.setAttributeID(-1);
	}

	public int getAttributeID(){ return attributeID; }
    public BigDecimal getAttributeIDBD(){ return attributeIDBD; }
    
    public void setAttributeID(int attributeID){ 
    	this.attributeID =attributeID ;
    	attributeIDBD=BigDecimal.valueOf(attributeID);
    }
    
    public void setAttributeIDBD(BigDecimal l){ 
    
        attributeIDBD=l;
            if (l!=null){ 			
                attributeID=l.intValue();
            }
            else{ 
                attributeID=0;
            }
    }
	
    public int getRelationID(){ return relationID; }
    public BigDecimal getRelationIDBD(){ return relationIDBD; }
    public void setRelationIDBD(BigDecimal l){ 
    
            relationIDBD=l;
            if (l!=null){ 			
                relationID=l.intValue();
            }
            else{ 
                relationID=0;
            }
    }
	public void setRelationID(int relationID){ 
		this.relationID =relationID ;
		relationIDBD=BigDecimal.valueOf(relationID);
	}
    
	public void setKey(String key) { this.key = key; }
	public String getKey() {return this.key; }
	public void setValue(String value) { 
		if (value != null) {
			// Values are trimmed, so " red " is stored as "red"; null is kept, and keys are not
			// trimmed.
			value = value.trim();
		}
		this.value = value; 
	}
	public String getValue() {return value; }
}

/*
 * Holds a publisher's name, information text and id. The id is kept as an int and a BigDecimal
 * that the setters keep in step, and subclasses define how publications are added.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;

public abstract class Publisher extends Persistent {
	String name;
	String info;
	private int publisherID;
	private BigDecimal publisherIDBD;
	
	public abstract void addPublication(Publication pub);
	public String getName(){ return name; }
	public void setName(String name){ this.name=name; }
	public String getInformation(){ return info; }
	public void setInformation(String info){ this.info=info; }
        public int  getPublisherID(){ return publisherID; }
        public BigDecimal  getPublisherIDBD(){ return publisherIDBD; }
        public void setPublisherIDBD(BigDecimal l){ 
        
            publisherIDBD=l;
            // A null BigDecimal sets publisherID to 0 but leaves publisherIDBD null; intValue
            // drops any fraction.
            if (l!=null){ 			
                publisherID=l.intValue();
            }
            else{ 
                publisherID=0;
            }
        }
        
        public void setPublisherID(int i){ publisherID=i; publisherIDBD=BigDecimal.valueOf(i);}

}

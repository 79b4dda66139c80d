/*
 * Base data for a content entity: URL, generic name, reference id, publication id, type, state,
 * source, UUID and several timestamps. Most ids are kept as an int and a BigDecimal in step, but
 * the publication id is held only as a BigDecimal, and its int getter returns -1 when it is unset.
 * The protection domain is derived from the publication id alone.
 */
package neo.xredsys;

import java.math.BigDecimal;
import java.sql.Timestamp;

import neo.dbaccess.Persistent;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOHashKeyProtectionDomain;

/**
 * ReferenceEntity abstract business object
 *
 */
public abstract class ReferenceEntity extends Persistent {
	private String url;
	private String genericName;
	/**
	 * Starts at -1 while referenceIDBD starts null. setReferenceIDBD(null) sets 0, not -1, so an
	 * entity cleared this way no longer reads as unset.
	 */
	private int referenceID				= -1;
	private BigDecimal referenceIDBD	;
	/**
	 * Has no int partner; getPublicationID derives the int on each call.
	 */
	private BigDecimal publicationID;
	private int entityType;
	private BigDecimal entityTypeBD;
	private int entityState;
	private BigDecimal entityStateBD;
	private Timestamp stateChange;
	private String source;
	private String sourceID;
	/**
	 * These timestamps have no defaults and stay null until their setters run.
	 */
	protected Timestamp publishDate;
	protected Timestamp creationDate;
	protected Timestamp lastModified;
	protected Timestamp firstPublished;
	private String mUUID;
	public String getUUID() {
		return mUUID;
	}
	public void setUUID(String pUUID) {
		this.mUUID = pUUID;
	}
	public void setSourceName(String source) { this.source = source; }
	public String getSourceName() { return source; }
	public void setSourceID(String sourceID) { this.sourceID = sourceID; }
	public String getSourceID() { return sourceID; }
	
	public void setUrl(String url) { this.url = url; }
	public String getUrl() {
		// Returns an empty string in place of null, though setUrl(null) still stores null.
		if (url == null) return "";
		return url;
	}
	public void setGenericName(String genericName) { this.genericName = genericName; }
	public String getGenericName() { return genericName; }
	public void setPublicationID(int publicationID){ 
    	this.publicationID = BigDecimal.valueOf(publicationID);
	}
    public void setPublicationIDBD(BigDecimal publicationID){ 
    	this.publicationID = publicationID; 
	}
    public int getPublicationID(){
        // intValue drops fractions, and -1 marks an unset publication id, for example a
        // publication id of 5.0 gives 5 and null gives -1.
        if(publicationID!=null){
            return publicationID.intValue();
        }
        return -1;
    }
    public BigDecimal getPublicationIDBD(){ return publicationID; }
	
    public void setReferenceID(int referenceID){ 
    	this.referenceID =referenceID ;
    	referenceIDBD=BigDecimal.valueOf(referenceID);
    }
    
    public void setReferenceIDBD(BigDecimal l){ 
    
        referenceIDBD=l;
            if (l!=null){ 			
                referenceID=l.intValue();
            }
            else{ 
                referenceID=0;
            }
    }	
	
    public int getReferenceID(){ return referenceID; }
    public BigDecimal getReferenceIDBD() {return referenceIDBD; }
    public void setEntityType(int entityType)
	{
		this.entityType = entityType;
		entityTypeBD = BigDecimal.valueOf(entityType);
	}

	public void setEntityTypeBD(BigDecimal entityTypeBD)
	{
		this.entityTypeBD = entityTypeBD;
		// A null type maps entityType to 0, as a null state does for entityState.
		if (entityTypeBD != null)
			entityType = entityTypeBD.intValue();
		else
		{
			entityType = 0;
		}
	}

    public int getEntityType() { return entityType; }
	public BigDecimal getEntityTypeBD() { return entityTypeBD; }
    
    public void setEntityState(int entityState) {
        this.entityState = entityState;
        entityStateBD=BigDecimal.valueOf(entityState);
    }
    public void setEntityStateBD(BigDecimal l){ 
    
        entityStateBD=l;
            if (l!=null){ 			
                entityState=l.intValue();
            }
            else{ 
                entityState=0;
            }
    }
    public int getEntityState() { return entityState; }
    public BigDecimal getEntityStateBD(){ return entityStateBD; }
					
	public void setStateChange(Timestamp stateChange) { this.stateChange =stateChange; }
	public Timestamp getStateChange() { return stateChange; }
    public void setPublishDate(Timestamp publishDate) { this.publishDate =publishDate; }
    public Timestamp getPublishDate() { return publishDate; }
    public void setCreationDate(Timestamp creationDate) { this.creationDate =creationDate; }
    public Timestamp getCreationDate() { return creationDate; }
	
	public void setFirstPublished(Timestamp firstPublished) { this.firstPublished = firstPublished; }
	public Timestamp getFirstPublished() { return firstPublished; }
	public void setLastModified(Timestamp lastModified) { this.lastModified = lastModified; }
	public Timestamp getLastModified() { return lastModified; }
	
	/**
	 * @return protection domain for publication/article/section
	 */
	public IOHashKeyProtectionDomain getProtectionDomain()
	{
		// Builds a new domain on each call from the publication object type and the publication id
		// only. All entities of one publication get equal keys, and with no publication id set
		// both arguments are -1.
		IOHashKeyProtectionDomain iopd = 
				new IOHashKeyProtectionDomain (new IOHashKey(IOAtom.ObjectType.publication, getPublicationID()), getPublicationID());
		return iopd;
	}
	
}

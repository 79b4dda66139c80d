/*
 * Links an article to a referenced item through a relation, with a code id and a priority. Each id
 * is kept as an int and a BigDecimal in step. The relation's key/value attributes are loaded from
 * ArticleManager by relation id on first access. attrsLoaded records that the map is current, so
 * later reads don't go back to the database.
 */
package neo.xredsys;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;

import neo.dbaccess.Persistent;
import neo.xredsys.content.article.ArticleManager;

public abstract class Reference extends Persistent {
	/**
	 * Starts as UNSET, and while it stays UNSET loadAttributes does nothing. setRelationIDBD(null)
	 * sets 0 rather than UNSET, so a later load will query relation 0.
	 */
	private int relationID				= UNSET;
	private BigDecimal relationIDBD		= BigDecimal.valueOf(UNSET);
	private int articleID;
	private BigDecimal articleIDBD;
	private int referenceID;
	private BigDecimal referenceIDBD;
	private int codeID;
	private BigDecimal codeIDBD;
	private int priority;
	
	private HashMap attributes = new HashMap();
	private boolean attrsLoaded = false;

	public static final int UNSET = -1;
	
	public int getRelationID(){ return relationID; }
	public BigDecimal getRelationIDBD(){ return relationIDBD; }
	public void setRelationID(int relationID){
		this.relationID =relationID ;
		relationIDBD=BigDecimal.valueOf(relationID);
	}
	
	public void setRelationIDBD(BigDecimal l){ 
	
            relationIDBD=l;
            if (l!=null){ 			
                relationID=l.intValue();
            }
            else{ 
                relationID=0;
            }
	}
	
	public String getAttribute(String key) { 
		// Loads once on first access; returns null for a key the relation doesn't have.
		if (!attrsLoaded) loadAttributes();
		return (String)attributes.get(key); 
	}
	
	public void setAttribute(String key, String value) {
		// Loads the stored attributes before adding, so the new value joins them instead of being
		// wiped by a later load. Setting the flag keeps the value even when the relation id is
		// UNSET and no load took place.
		if (!attrsLoaded) loadAttributes();
		attributes.put(key, value);
		attrsLoaded = true;
	}
	
	public HashMap getAttributes() {
		return getAttributes(true);
	}
	
	public HashMap getAttributes(boolean pLoad) { 
		// With pLoad false, the current map is returned without any database access, even if it
		// was never loaded.
		if (!attrsLoaded && pLoad) loadAttributes();
		return attributes; 
	}
	
	public void loadAttributes() { 
		if (relationID == UNSET) return;

		try {
			ArticleManager am = ArticleManager.getArticleManager();
			ReferenceAttribute[] ra = am.getReferenceAttributes(getRelationID());
			// Clears the map first, so entries put into it through getAttributes(false) before a
			// load are discarded.
			this.attributes.clear();
			for (int i=0; i < ra.length; i++) {
				this.attributes.put(ra[i].getKey(), ra[i].getValue());
			}
			attrsLoaded = true;
		} catch (SQLException e) {
			// A SQL failure becomes an unchecked exception; attrsLoaded stays false, so the next
			// access tries again.
			throw new RuntimeException(e);
		}
	}
	public void setAttributes(HashMap attributes) { 
		this.attrsLoaded = true;
		// The supplied map is kept as given and counts as loaded, so stored attributes are never
		// read over it.
		this.attributes = attributes; 
	}
	
	public int getPriority(){ return priority; }
	public void setPriority(int priority){ this.priority = priority;}
	
	public int getCodeID() { return codeID; }
	public BigDecimal getCodeIDBD() { return codeIDBD; }
	public void setCodeID(int codeID) { this.codeID = codeID;
	        codeIDBD=BigDecimal.valueOf(codeID);
	}
	
	public void setCodeIDBD(BigDecimal l){ 
	
            codeIDBD=l;
            if (l!=null){ 			
                codeID=l.intValue();
            }
            else{ 
                codeID=0;
            }
	}
	
    public int getArticleID() { return articleID; }
    public BigDecimal getArticleIDBD() { return articleIDBD; }
    public void setArticleID(int articleID) { 
    	this.articleID = articleID;
    	articleIDBD=BigDecimal.valueOf(articleID);
    }
    
    public void setArticleIDBD(BigDecimal l){ 
    
        articleIDBD=l;
            if (l!=null){ 			
                articleID=l.intValue();
            }
            else{ 
                articleID=0;
            }
    }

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
    public BigDecimal getReferenceIDBD(){ return referenceIDBD; }
    
    /**
     * Nicely formatted string showing relevant info about the object.
     */
    public String toString() {
    	// Shows the attributes as currently in memory without loading them, so an unloaded
    	// reference prints an empty map.
    	String s = "Reference(" + referenceID + ") has "
    		+ "articleId: " + articleID 
    		+ " and relationId: " + relationID
    		+ ". Attributes: " + attributes;
    	return s;
    }
}

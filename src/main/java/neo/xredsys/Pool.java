/*
 * Abstract persistent pool of article entries, placed in a section and a publication, with
 * activation, expiry, creation and modification times. Subclasses supply entry storage: adding,
 * updating, removing, expiring and listing PoolEntry objects. Most of these operations come both
 * standalone and inside a caller's Transaction. Pool ID, pool type and rule type are each held as
 * an int and a BigDecimal that the setters keep matched. Identity rests on the pool ID alone,
 * which both equals and hashCode use.
 */
package neo.xredsys;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import neo.dbaccess.Persistent;
import neo.dbaccess.Transaction;
import neo.xredsys.api.IOEvent;
import neo.xredsys.content.pool.PoolManager;

public abstract class Pool extends Persistent{
	private int poolID;
	/**
	 * Starts at -1 and stays there until setSectionID is called.
	 */
	int sectionID=-1;
	int publicationID;

	private int poolType;
	private int ruleType;
	private BigDecimal poolIDBD;
	private BigDecimal poolTypeBD;
	private BigDecimal ruleTypeBD;

	Timestamp activateDate;
	Timestamp expireDate;
	Timestamp creationDate;
	Timestamp mLastModifiedDate;
	String mName;
  private String mUUID;

  public String getUUID() {
    return mUUID;
  }

  public void setUUID(String pUUID) {
    this.mUUID = pUUID;
  }

  public abstract Section[] getSections()throws java.sql.SQLException;
	public abstract Section[] getSections(Transaction t) throws java.sql.SQLException;
	/** remove all entries in the pool */
	 public abstract void removeAllPoolEntries()throws java.sql.SQLException, java.sql.SQLException;
	 /** remove all entries in the pool */
	 public abstract List removeAllPoolEntries(Transaction t)throws java.sql.SQLException;
	 public abstract void expirePoolEntries(boolean deleteOnly);
	 /** get the priority of an article in the pool */
	 public abstract int getPriority(int articleID) throws java.sql.SQLException;



	 public abstract PoolEntry getPoolEntry(int articleID);
	 public abstract List getAllPoolEntries(int articleID);
	 /** add Article entries to Pool*/
	 public abstract void addPoolentries(PoolEntry[] poolentries)throws java.sql.SQLException;
	 /** add Article entries to Pool*/
	 public abstract List addPoolentries(Transaction t, PoolEntry[] poolentries) throws java.sql.SQLException;
	 /** add Article entries to Pool*/
	 public abstract List<IOEvent> addPoolentries(Transaction transaction, long poolID, PoolEntry[] poolentries, boolean track) throws java.sql.SQLException;
	 /** update Article entries to Pool*/
	 public abstract void updatePoolentries(PoolEntry[] poolentries)throws java.sql.SQLException;
	 /** remove Article entries from Pool*/
	 public abstract void removePoolentries(PoolEntry[] poolentries)throws java.sql.SQLException;
	 /** remove Article entries from Pool*/
	 public abstract void removePoolEntry(int articleID)throws java.sql.SQLException;


	 public abstract PoolEntry[] getPoolEntries()throws java.sql.SQLException;

	 public abstract PoolEntry[] getPoolEntries(Transaction t)throws java.sql.SQLException;

	 public abstract PoolEntry[] getPoolEntries(boolean onlyLive)throws java.sql.SQLException;

	 public abstract PoolEntry[] getPoolEntries(Transaction t, boolean onlyLive)throws java.sql.SQLException;

public abstract	PoolEntry[] getPoolEntries(boolean onlyLive, java.sql.Timestamp stamp) throws java.sql.SQLException;


	 public abstract boolean inPool(int articleID)throws java.sql.SQLException;

	 public abstract boolean inPool(Transaction t,int articleID)throws java.sql.SQLException;


/**
 * The hash is the pool ID itself, consistent with equals, so two pools with the same ID count as
 * one key in hash collections even if their other fields differ.
 */
public int hashCode(){
  	return poolID;
}

/**
 * Compares only pool IDs, so instances of any Pool subclass with the same ID are equal.
 */
public boolean equals(Object obj){
if (obj == null)
 return false;
if (!(obj instanceof Pool))
 return false;
if (((Pool)obj).getPoolID() == this.poolID)
 return true;
 else
 return false;
}
public void setPoolType(int poolType){
	this.poolType = poolType;
	poolTypeBD = BigDecimal.valueOf(poolType);
}
/**
 * A null BigDecimal sets pool type 0, and fractional values are truncated by intValue.
 */
public void setPoolTypeBD(BigDecimal poolTypeBD){
	this.poolTypeBD = poolTypeBD;
	if (poolTypeBD != null){
		this.poolType = poolTypeBD.intValue();
	}else{
		this.poolType = 0;
	}
}
public int getPoolType(){
	return poolType;
}
public BigDecimal getPoolTypeBD(){
	return poolTypeBD;
}

public void setRuleType(int ruleType){
	this.ruleType = ruleType;
	ruleTypeBD = BigDecimal.valueOf(ruleType);
}
/**
 * Rule type follows the same null-to-0 and truncation rules.
 */
public void setRuleTypeBD(BigDecimal ruleTypeBD){
	this.ruleTypeBD = ruleTypeBD;
	if (ruleTypeBD != null){
		this.ruleType = ruleTypeBD.intValue();
	}else{
		this.ruleType = 0;
	}
}
public int getRuleType(){
	return ruleType;
}
public BigDecimal getRuleTypeBD(){
	return ruleTypeBD;
}

public void setPoolID(int poolID){
	this.poolID = poolID;
	poolIDBD = BigDecimal.valueOf(poolID);
}
/**
 * Changing the ID through either setter also changes hashCode, so a pool re-keyed while stored in
 * a hash set or map can no longer be found there.
 */
public void setPoolIDBD(BigDecimal poolIDBD){
	this.poolIDBD = poolIDBD;
	if (poolIDBD != null){
		this.poolID = poolIDBD.intValue();
	}else{
		this.poolID = 0;
	}
}
public int getPoolID(){
	return poolID;
}
public BigDecimal getPoolIDBD(){
	return poolIDBD;
}

public void setActivateDate(Timestamp activateDate){
	this.activateDate = activateDate;
}
public Timestamp getActivateDate(){
	return activateDate;
}

public void setExpireDate(Timestamp expireDate){
	this.expireDate = expireDate;
}
public Timestamp getExpireDate(){
	return expireDate;
}

 public void setCreationDate(Timestamp creationDate){
	this.creationDate = creationDate;
}
public Timestamp getCreationDate(){
	 return creationDate;
}

  public void setLastModifiedDate(Timestamp pLastModifiedDate){
   mLastModifiedDate = pLastModifiedDate;
 }

 public Timestamp getLastModifiedDate(){
   return mLastModifiedDate;
 }

/**
 * Only stores the value; the overload that takes a Transaction is left to subclasses.
 */
public void setSectionID(int sectionID){
	this.sectionID = sectionID;
}
public int getSectionID(){
	return sectionID;
}
public abstract int getSectionID(Transaction t);
public void setPublicationID(int pubID){
	this.publicationID = pubID;
}
public int getPublicationID(){
	return publicationID;
}

/**
 * Prefixes the message with "in Pool:" and passes it to the PoolManager, which is fetched anew on
 * each call.
 */
public void logError(String txt){
 PoolManager poolM = PoolManager.getPoolManager();
 txt = "in Pool:"+txt;
	poolM.logError(txt);
}
/**
 * Null becomes an empty string, but mName starts null, so getName returns null until a name is
 * set.
 */
public void setName(String pName){
	if(pName ==  null)
		mName = "";
	else
	  	mName = pName;
}
public String getName(){
	return mName;
}
public abstract String getElements()throws java.sql.SQLException;
public abstract void setElements(String elems);
public abstract void makeRoomForEntries(int articleID, int priority, Transaction t) throws java.sql.SQLException;
}

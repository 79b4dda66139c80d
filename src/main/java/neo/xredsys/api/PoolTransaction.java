/*
 * Extends Pool with the setters needed to change a pool's type, rule type, dates, section and
 * name. PoolImpl declares matching setters as protected, and its getTransactionObjectImpl returns
 * a PoolTransactionImpl built from it.
 */
package neo.xredsys.api;

import java.sql.Timestamp;

/**
 * A transactional version of the Pool object.
 * @see Pool for more method descriptions.   
 */
public interface PoolTransaction extends Pool, IOTransaction {
	
	
	public void setType(Type type) throws PersistentStoreException, NoSuchObjectException;
	
	public void setRuleType(Type ruleType) throws PersistentStoreException, NoSuchObjectException;

    public void setCreationDate(Timestamp creationDate) throws PersistentStoreException, NoSuchObjectException;

	public void setActivateDate(Timestamp activateDate) throws PersistentStoreException, NoSuchObjectException;

	public void setExpireDate(Timestamp expireDate) throws PersistentStoreException, NoSuchObjectException;

	public void setSectionId(int sectionId) throws PersistentStoreException, NoSuchObjectException;
	
	public void setName(String name);
	
}

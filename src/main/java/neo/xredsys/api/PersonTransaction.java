package neo.xredsys.api;

import com.drasatia.auth.Realm;

/**
 * Transactional interface to a person.
 */
public interface PersonTransaction
	extends Person,
			IOTransaction, 
			ReferenceEntityTransaction {


	/**
	 * Creates this person as a user.
	 * 
	 * @return true if everything was ok. False otherwise.
	 * @throws PersistentStoreException
	 *             if something went wrong during persistment.
	 * @throws NoSuchObjectException
	 * @throws IllegalOperationException
	 */
	public boolean createAsUser()
		throws PersistentStoreException,
			   NoSuchObjectException,
			   IllegalOperationException;

	
	/**
	 * @see neo.xredsys.api.Person#getUserName()
	 */
	public void setUserName(String userName)
		throws PersistentStoreException,
			   NoSuchObjectException;

	/**
	 * @see neo.xredsys.api.Person#getFirstName()
	 */
	public void setFirstName(String firstName)
		throws PersistentStoreException,
			   NoSuchObjectException;

	/**
	 * @see neo.xredsys.api.Person#getSurName()
	 */
	public void setSurName(String surName)
		throws PersistentStoreException,
			   NoSuchObjectException;

	/**
	 * @see neo.xredsys.api.Person#getOccupation()
	 */
	public void setOccupation(String occupation)
		throws PersistentStoreException,
			   NoSuchObjectException;

	/**
	 * @see neo.xredsys.api.Person#getAddress()
	 */
	public void setAddress(String address)
		throws PersistentStoreException,
			   NoSuchObjectException;

	/**
	 * @see neo.xredsys.api.Person#getPostNumber()
	 */
	public void setPostNumber(String postNumber)
		throws PersistentStoreException,
			   NoSuchObjectException;

	/**
	 * @see neo.xredsys.api.Person#getPostPlace()
	 */
	public void setPostPlace(String postPlace)
		throws PersistentStoreException,
			   NoSuchObjectException;

	/**
	 * @see neo.xredsys.api.Person#getPhoneWorkDirect()
	 */
	public void setPhoneWorkDirect(String phoneWorkDirect)
		throws PersistentStoreException,
			   NoSuchObjectException;

	/**
	 * @see neo.xredsys.api.Person#getPhonePrivate()
	 */
	public void setPhonePrivate(String phonePrivate)
		throws PersistentStoreException,
			   NoSuchObjectException;

	/**
	 * @see neo.xredsys.api.Person#getPhoneMobile()
	 */
	public void setPhoneMobile(String phoneMobile)
		throws PersistentStoreException,
			   NoSuchObjectException;

	/**
	 * @see neo.xredsys.api.Person#getEmailAddress()
	 */
	public void setEmailAddress(String emailAddress)
		throws PersistentStoreException,
			   NoSuchObjectException;

	/**
	 * @see neo.xredsys.api.Person#getDescription()
	 */
	public void setDescription(String description)
		throws PersistentStoreException,
			   NoSuchObjectException;

	/**
	 * Sets the password of this person.
	 */
	public void setPassword(String password)
		throws PersistentStoreException,
			   NoSuchObjectException;

    /**
     * Sets whether this person has privileged login rights.
     */
	public void setPrivileged(boolean privileged);

	/**
	 * setLoginRealms
	 * 
	 * Sets the {@link Realm}s this person can login to. 
	 * 
	 * @param realms the realms this person will be allowed to log in to
	 * 
	 */
	public void setLoginRealms(Realm... realms);
	
}

package neo.xredsys.api;

import com.drasatia.auth.Realm;

import java.util.Collection;

/**
 *  A person involved in the publishing process.
 */
public interface Person extends ReferenceEntity, Member {

    /**
     * Returns the user name for this person.
     *
     * @return the user name for this person.
     *
     * @exception PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @exception NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    public String getUserName() 
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Returns the first name for this person.
     *
     * @return the first name for this person.
     *
     * @exception PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @exception NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    public String getFirstName() 
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Returns the last (or sur) name for this person.
     *
     * @return the last (or sur) name for this person.
     *
     * @exception PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @exception NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    public String getSurName()
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Returns the complete name for this person.
     *
     * @return the complete name for this person.
     * 
     * @throws PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @throws NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    @Override
    public String getName()
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Returns this persons occupation description.
     *
     * @return this persons occupation description.
     * 
     * @throws PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @throws NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    public String getOccupation()
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Returns this persons street address.
     *
     * @return this persons street address.
     * 
     * @throws PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @throws NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    public String getAddress()
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Returns this persons post number.
     *
     * @return this persons post number.
     * 
     * @throws PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @throws NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    public String getPostNumber()
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Returns this persons post place.
     *
     * @return this persons post place.
     * 
     * @throws PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @throws NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    public String getPostPlace()
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Returns this persons work phone number.
     *
     * @return this persons work phone number.
     * 
     * @throws PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @throws NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    public String getPhoneWorkDirect()
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Returns this persons private phone number.
     *
     * @return this persons private phone number.
     * 
     * @throws PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @throws NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    public String getPhonePrivate()
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Returns this persons mobile phone number.
     *
     * @return this persons mobile phone number.
     * 
     * @throws PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @throws NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    public String getPhoneMobile()
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Returns this persons job description.
     *
     * @return this persons job description.
     * 
     * @throws PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @throws NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    public String getDescription()
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Returns this persons e-mail addresses.
     *
     * @return this persons e-mail addresses.
     * 
     * @throws PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @throws NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    public String[] getEmailAddresses()
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Returns this persons default e-mail address.
     *
     * @return this persons default e-mail address.
     * 
     * @throws PersistentStoreException if there is a problem with
     *                                     the persistent store.
     * @throws NoSuchObjectException if this person does not exist
     *                                  in the persistent store.
     */
    public String getEmailAddress()
        throws PersistentStoreException,
               NoSuchObjectException;

    /**
     * Determines whether this person has user credentials. 
     *
     * @return <code>true</code> if this person has user credentials.
     */
    public boolean isUser();

	/**
	 * Determines whether this person has privileged login rights. 
	 *
	 * @return <code>true</code> if this person has privileged login rights.
	 */
	public boolean isPrivileged();
	
    /**
	 * getLoginRealms
	 * 
	 * Gets the {@link Realm}s where this person can login. 
	 * 
	 * @return the {@link Realm}s this person can login to
	 * 
	 */
	public Realm[] getLoginRealms();

	/**
     * Determines whether this person is an external person. 
     *
     * @return <code>true</code> if this a external person.
     */
    public boolean isExternal();

	/**
	 * Returns an array containing all articles that this person is connected to as role keeper. 
	 *  
	 * @return an array containing all articles that this person is connected to as role keeper.
	 */
	public Article[] getArticlesByRoleKeeper();
	
	/**
	 * Returns the ids of the publications that are defined as friendly for this person.
	 * @return the ids of the publications that are defined as friendly for this person.
	 * @throws PersistentStoreException if there is a problem with the persistent store.
	 */
    public Collection<Integer> getFriendlyPublicationIds() throws PersistentStoreException;

}

/*
 * Wraps a person being edited as a transaction. The constructor keeps the original PersonImpl and
 * points mPerson at the object returned by the person manager's copy of the original's mPerson, so
 * the setters write into that object. refresh later hands the edited object back to the original
 * person. Persisting goes through IOAPI: update, create and delete pass this transaction to the
 * object updater, and release goes to the lock manager. Several setters for dates, type, generic
 * name and state change accept a value and discard it, while setUrl and createAsUser throw.
 */
package neo.xredsys.api;

import com.drasatia.auth.Realm;

import java.sql.Timestamp;

import neo.xredsys.content.person.PersonManager;

import org.apache.commons.lang.StringUtils;

public class PersonTransactionImpl extends PersonImpl implements
		PersonTransaction {

	private PersonImpl person;

	/**
	 * super(person) runs first, then the original is stored so that getObject returns it.
	 * checkLoaded runs only when isValid holds, and it runs before the copy is taken from
	 * person.mPerson.
	 */
	public PersonTransactionImpl(PersonImpl person) {
		super(person);

		setObject(person);

		if (isValid()) {
			checkLoaded();
		}

		// work on a copy of the internal person object
		// of the PersonImpl
		mPerson = getPersonManager().copy(person.mPerson);
	}

	@Override
	public IOObject getObject() {
		return person;
	}

	public void setObject(IOObject object) {
		person = (PersonImpl) object;
	}

	/**
	 * Dates are refreshed before the edited object replaces the original person's mPerson. From
	 * then on, the original and this transaction hold the same object.
	 */
	@Override
	public void refresh() {
		refreshDates();
		person.mPerson = mPerson;
	}

	@Override
	public boolean release() throws IllegalArgumentException,
			IllegalOperationException {
		return IOAPI.getAPI().getLockManager().release(this);
	}

	@Override
	public boolean update() throws PersistentStoreException,
			NoSuchObjectException, IllegalOperationException {
		return IOAPI.getAPI().getObjectUpdater().updatePerson(this);
	}

	@Override
	public boolean create() throws PersistentStoreException,
			NoSuchObjectException, IllegalOperationException {
		return IOAPI.getAPI().getObjectUpdater().createPerson(this);
	}

	@Override
	public boolean createAsUser() throws PersistentStoreException,
			NoSuchObjectException, IllegalOperationException {
		throw new UnsupportedOperationException(
				"Users can't be created in J2EE branch yet!!!");
	}

	@Override
	public boolean delete() throws PersistentStoreException,
			NoSuchObjectException, IllegalOperationException {
		return IOAPI.getAPI().getObjectUpdater().deletePerson(this, true);
	}

	@Override
	public void setGenericName(String name) {
	}

	@Override
	public void setUrl(String url) {
		throw new UnsupportedOperationException();
	}

	// IOTransaction

	@Override
	public void setStateChange(Timestamp time) {
	}

	// IOObject

	@Override
	public void setType(Type type) {
	}

	/**
	 * The publication id goes both to the inherited field and into mPerson, so the two stay in
	 * step.
	 */
	@Override
	public void setOwnerPublicationId(int pPublicationId) {
		super.setOwnerPublicationId(pPublicationId);
		mPerson.setPublicationID(pPublicationId);
	}
	
	/**
	 * state must not be null, because its id is read to set the entity state.
	 */
	@Override
	public void setReferenceState(Type state) throws PersistentStoreException,
			NoSuchObjectException {
		mReferenceState = state;
		mPerson.setEntityState(state.getId());
	}

	@Override
	public void setPublishDate(Timestamp time) throws PersistentStoreException,
			NoSuchObjectException {
		mPublishDate = time;
		mPerson.setPublishDate(time);
	}

	@Override
	public void setLastModified(Timestamp time)
			throws PersistentStoreException, NoSuchObjectException {
		// lastModified can't be set by client
	}

	@Override
	public void setCreationDate(Timestamp time) throws PersistentStoreException,
			NoSuchObjectException {
		// creationDate can't be set by client
	}

	@Override
	public void setFirstPublished(Timestamp time)
			throws PersistentStoreException, NoSuchObjectException {
		// firstPublished can't be set by client
	}

	// Person

	@Override
	public void setUserName(String pUsername) throws PersistentStoreException,
			NoSuchObjectException {
		if (StringUtils.isBlank(pUsername)) {
			return; // Blank user names are ignored.
		}
		mPerson.setUserName(pUsername);
	}

	@Override
	public void setFirstName(String fName) throws PersistentStoreException,
			NoSuchObjectException {
		mPerson.setFirstName(fName);
	}

	@Override
	public void setSurName(String surName) throws PersistentStoreException,
			NoSuchObjectException {
		mPerson.setSurName(surName);
	}

	@Override
	public void setOccupation(String occup) throws PersistentStoreException,
			NoSuchObjectException {
		mPerson.setOccupation(occup);
	}

	@Override
	public void setAddress(String adr) throws PersistentStoreException,
			NoSuchObjectException {
		mPerson.setAddress(adr);
	}

	@Override
	public void setPostNumber(String pNr) throws PersistentStoreException,
			NoSuchObjectException {
		mPerson.setPostNumber(pNr);
	}

	@Override
	public void setPostPlace(String postPl) throws PersistentStoreException,
			NoSuchObjectException {
		mPerson.setPostPlace(postPl);
	}

	// Direct work number
	@Override
	public void setPhoneWorkDirect(String tlfWork)
			throws PersistentStoreException, NoSuchObjectException {
		mPerson.setPhoneWork(tlfWork);
	}

	// Private
	@Override
	public void setPhonePrivate(String tlfPriv) throws PersistentStoreException,
			NoSuchObjectException {
		mPerson.setPhoneHome(tlfPriv);
	}

	// Mobile
	@Override
	public void setPhoneMobile(String tlfMob) throws PersistentStoreException,
			NoSuchObjectException {
		mPerson.setPhoneMobile(tlfMob);
	}

	/**
	 * The list is cleared before the blank check. A blank value therefore removes every address,
	 * and a non-blank one leaves only the address just added.
	 */
	@Override
	public void setEmailAddress(String pEmailAddress)
			throws PersistentStoreException, NoSuchObjectException {
		mPerson.getEmailAddresses().clear();
		if (StringUtils.isBlank(pEmailAddress)) {
			return; // Blank email addresses are not added.
		}
		mPerson.addEmailAddress(pEmailAddress);
	}

	@Override
	public void setDescription(String descrId)
			throws PersistentStoreException, NoSuchObjectException {
		mPerson.setDescription(descrId);
	}

	@Override
	public void setSourceName(String source) throws PersistentStoreException,
			NoSuchObjectException {
		mPerson.setSourceName(source);
	}

	@Override
	public void setSourceId(String sourceId) throws PersistentStoreException,
			NoSuchObjectException {
		mPerson.setSourceID(sourceId);
	}

	@Override
	public void setPassword(String password) {
		mPerson.setPassword(password);
	}
	
	@Override
	public void setLoginRealms(Realm... pRealms) {
		mPerson.setLoginRealms(pRealms);
	}
	
	/**
	 * Passing true changes nothing, so any realms set earlier stay as they are.
	 */
	@Override
	public void setPrivileged(boolean pPrivileged) {
        // A non-privileged person is restricted to the realm 'Profile'.
        if (pPrivileged == false) {
            setLoginRealms(new Realm("Profile"));
        }
	}
	
	/**
	 * The id is set on this transaction and, when one is present, on the wrapped original, so both
	 * report the same id afterwards.
	 */
	@Override
	public void setId(int pId) {
		super.setId(pId);
        if (getObject() != null) {
	        ((IOObjectImpl)getObject()).setId(pId);
        }
    }
	
	/**
	 * The constructor calls this method, so an override takes effect before a subclass constructor
	 * body has run.
	 */
	protected PersonManager getPersonManager() {
		return PersonManager.getPersonManager();
	}

}

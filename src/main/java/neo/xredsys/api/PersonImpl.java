/*
 * Wraps a neo.xredsys.Person and serves it through the Person and ReferenceEntity API. Every
 * constructor funnels into the four-argument one, which stores the wrapped object, copies its
 * dates and writes the chosen entity type and state ids back onto it. Most string getters read
 * straight from the wrapped person, while the dates are cached copies that only refreshDates
 * renews. Relation lookups go through the IOAPI relation loader. checkLoaded calls refresh when
 * the id is still invalid, and refresh swaps in a freshly loaded person.
 */
package neo.xredsys.api;

import com.drasatia.auth.Realm;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import neo.xredsys.EmailAddress;
import neo.xredsys.content.entity.EntityManager;

/**
 *  Implementation of the Person interface wrapping a
 *  <code>neo.xredsys.Person</code>.
 */
public class PersonImpl
	extends neo.xredsys.api.IOObjectImpl
	implements Person {

	protected Timestamp mStateChange;
	protected Type mReferenceType;
	/**
	 * Reference type and state are fixed by the constructor and pushed into the wrapped person
	 * there; refresh leaves both fields as they were.
	 */
	protected Type mReferenceState;
	// refresh-able dates
	protected Timestamp mPublishDate;
	/**
	 * Cached copies of the wrapped person's dates, taken at construction and on each refreshDates;
	 * the date getters return these, not the wrapped object's values.
	 */
	protected Timestamp mLastModified;
	protected Timestamp mCreationDate;
	protected Timestamp mFirstPublished;
	/**
	 * Replaced as a whole by refresh, so other objects holding the old reference no longer see
	 * this wrapper's state.
	 */
	protected neo.xredsys.Person mPerson;
	/**
	 * Null means the groups were not loaded yet, while an empty array means they were loaded and
	 * there are none.
	 */
	protected UserGroup[] mUserGroups;

	/**
	 * Copy constructor
	 * 
	 * @param personImpl
	 */
	PersonImpl(PersonImpl  personImpl) {
		// The copy shares the same wrapped person instance, so the delegated constructor's entity
		// type and state writes land on that shared object; cached user groups are not carried
		// over.
		this(personImpl.mPerson, 
		     personImpl.getOwnerPublicationId(),
		     personImpl.getReferenceType(), 
			 personImpl.getReferenceState());		
	}
	
	/**
	 * Creates a IO person with the wrapped object pPerson.
	 *
	 * @param pPerson The person.
	 */
	public PersonImpl(neo.xredsys.Person pPerson) {
		// The owner publication comes from the wrapped person, the type is looked up by the name
		// "Person", and the state is looked up from the person's current entity state.
		this(pPerson, pPerson.getPublicationID(),
			 IOAPI.getAPI().getTypeManager().getType(Type.EntityType,"Person"),
			 IOAPI.getAPI().getTypeManager().getType(Type.EntityStateType, pPerson.getEntityState()));
	}

	/**
	 * mPerson must be assigned before refreshDates reads from it, and both Type arguments must be
	 * non-null, because their ids are written onto the wrapped person at the end.
	 */
	PersonImpl(neo.xredsys.Person pPerson, int pPubId, Type pReferenceType, Type pReferenceState) {
		super(pPerson.getReferenceID(), pPubId);
		mPerson = pPerson;
		refreshDates();
		mReferenceState = pReferenceState;
		mReferenceType = pReferenceType;
		
		// make sure that the initial values are synced
		mPerson.setEntityType(mReferenceType.getId());
		mPerson.setEntityState(mReferenceState.getId());		
	}
	
	/** Creates a empty IO Person object. Has to be set in the DAO. */
	public PersonImpl() {
		// Starts with an invalid id, so the first checkLoaded call will try refresh with that id;
		// the state defaults to the "published" entity state type.
		this(new neo.xredsys.Person(), IOAtom.ID_INVALID, 
			 IOAPI.getAPI().getTypeManager().getType(Type.EntityType,"Person"),
			 IOAPI.getAPI().getTypeManager().getType(Type.EntityStateType, "published"));
	}

	/**
	 * Null-safe copy so that later changes to the wrapped person's Timestamp objects do not alter
	 * the cached dates.
	 */
	private Timestamp clone(Timestamp pTimestamp) {
		return pTimestamp == null ? null : (Timestamp) pTimestamp.clone();
	}
	
	/* (non-JavaDoc)
	 * @see neo.xredsys.api.IOObject#checkLoaded()
	 */
	protected void checkLoaded() throws PersistentStoreException, NoSuchObjectException {
		// The first check loads from the store if needed; the second catches the case where
		// loading still left no valid reference id.
		if(getId() == IOAtom.ID_INVALID)
			refresh();
		if(getId() == IOAtom.ID_INVALID)
			throw new NoSuchObjectException("The person does not exist.");
	}

	/* (non-JavaDoc)
	 * @see neo.xredsys.api.IOObject#refresh()
	 */
	public void refresh()
		throws PersistentStoreException,
			   NoSuchObjectException {
 
		// Replaces the wrapped person and rereads the cached dates; the cached user groups keep
		// the values read earlier.
		mPerson = IOUtil.getIOPerson(getId());
		// Must run after mPerson is replaced so the cached dates come from the newly loaded person
		// rather than the old one.
		refreshDates();
		// set the id 
		setId(mPerson.getReferenceID());

	}

	/**
	 * Refreshes the dates for the wrapped object.
	 */
	protected void refreshDates() {
		mPublishDate = clone(mPerson.getPublishDate());
		mCreationDate = clone(mPerson.getCreationDate());
		mLastModified = clone(mPerson.getLastModified());
		mFirstPublished = clone(mPerson.getFirstPublished());
		mStateChange = clone(mPerson.getStateChange());
	}
	
	/* (non-JavaDoc)
	 * @see neo.xredsys.api.IOObject#getTransactionObjectImpl()
	 */
	public IOTransaction getTransactionObjectImpl() {
		// Each call builds a new transaction object around this wrapper; changes go through that
		// object, not through this one.
		return new PersonTransactionImpl(this);
	}

	/* (non-JavaDoc)
	 * @see neo.xredsys.api.IOObject#isStillValid()
	 */
	public boolean isStillValid() {
		// check if the content's uuid still matches
		try {
			// SQLException is checked, so it is rethrown as the unchecked PersistentStoreException
			// the IOObject methods declare.
			return (EntityManager.getEntityManager().validateUUID(mPerson));
		} catch (SQLException e) {
			throw new PersistentStoreException(e);
		}
	}

	/**
	 * @see neo.xredsys.api.Person#getUserName()
	 */
	public String getUserName()
		throws PersistentStoreException,
			   NoSuchObjectException {
		return mPerson.getUserName();
	}
	
	/**
	 * @see neo.xredsys.api.Person#getFirstName()
	 */
	public String getFirstName()
		throws PersistentStoreException,
			   NoSuchObjectException {
		return mPerson.getFirstName();
	}
	
	/**
	 * @see neo.xredsys.api.Person#getSurName()
	 */
	public String getSurName()
		throws PersistentStoreException,
			   NoSuchObjectException {
		return mPerson.getSurName();
	}
	
	/**
	 * @see neo.xredsys.api.Person#getName()
	 */
	public String getName()          
	    throws PersistentStoreException,
	           NoSuchObjectException {    
		// Null parts are skipped, e.g. first "Ann" with surname "Lee" gives "Ann Lee", first "Ann"
		// with no surname gives "Ann " with a trailing space, and both null give "".
		StringBuffer s = new StringBuffer();
		if(getFirstName() != null) {
			s.append(getFirstName());
			s.append(" ");
		}
		if(getSurName() != null) {
			s.append(getSurName());
		}
		return s.toString();
	}  
	
    /** 
     * @see neo.xredsys.api.Person#getOccupation();
     */
	public String getOccupation()
		throws PersistentStoreException,
			   NoSuchObjectException {
		return mPerson.getOccupation();
	}    

	/** 
	 * @see neo.xredsys.api.Person#getAddress();
	 */
	public String getAddress()
		throws PersistentStoreException,
			   NoSuchObjectException {
		return mPerson.getAddress();
	}

	/** 
	 * @see neo.xredsys.api.Person#getPostNumber();
	 */
	public String getPostNumber()
		throws PersistentStoreException,
			   NoSuchObjectException {
		return mPerson.getPostNumber();
	}

	/** 
	 * @see neo.xredsys.api.Person#getPostPlace();
	 */
	public String getPostPlace()
		throws PersistentStoreException,
			   NoSuchObjectException {
		return mPerson.getPostPlace();
	}

	/** 
	 * @see neo.xredsys.api.Person#getPhoneWorkDirect();
	 */
	public String getPhoneWorkDirect()
		throws PersistentStoreException,
			   NoSuchObjectException {
		// The work-direct number is taken from the wrapped person's work phone field, and the
		// private number below from its home phone field.
		return mPerson.getPhoneWork();
	}

	/** 
	 * @see neo.xredsys.api.Person#getPhonePrivate();
	 */
	public String getPhonePrivate()
		throws PersistentStoreException,
			   NoSuchObjectException {
		return mPerson.getPhoneHome();
	}

	/** 
	 * @see neo.xredsys.api.Person#getPhoneMobile();
	 */
	public String getPhoneMobile()
		throws PersistentStoreException,
			   NoSuchObjectException {
		return mPerson.getPhoneMobile();
	}

	/** 
	 * @see neo.xredsys.api.Person#getDescription();
	 */
	public String getDescription()
		throws PersistentStoreException,
			   NoSuchObjectException {
		return mPerson.getDescription();
	}

	/** 
	 * @see neo.xredsys.api.Person#getEmailAddresses();
	 */
	public String[] getEmailAddresses()
		throws PersistentStoreException,
			   NoSuchObjectException {
		List<EmailAddress> addresses = mPerson.getEmailAddresses();
		// Lists.transform gives a lazy view; toArray then copies the mapped strings, so an empty
		// address list yields an empty array.
		List<String> strings = Lists.transform(addresses, new Function<EmailAddress, String>() {
			@Override
			public String apply(EmailAddress from) {
				return from.getAddress();
			}
		});
		return strings.toArray(new String[strings.size()]);
	}

	/** 
	 * @see neo.xredsys.api.Person#getEmailAddress();
	 */
	public String getEmailAddress()
		throws PersistentStoreException,
			   NoSuchObjectException {
		// Returns null when the wrapped person has no default address, without falling back to the
		// address list.
		EmailAddress address = mPerson.getEmailAddress();
		if(address != null) {
			return address.getAddress();
		}
		return null;
	}
    
    /** 
     * Returns an array of the users user groups. The result is cached.
	 * 
	 * @see neo.xredsys.api.Member#getUserGroups();
	 */
	public UserGroup[] getUserGroups() {
		// Loaded once on first call and then kept for this object's lifetime, so group changes
		// made later are not seen here, even after refresh.
		if(mUserGroups == null) {
			Collection<UserGroup> userGroupCollection = IOAPI.getAPI().getRelationLoader().getUserGroups(this);
			int numOfUserGroups = userGroupCollection.size();				
			mUserGroups = new UserGroup[numOfUserGroups];
			userGroupCollection.toArray(mUserGroups);
		}
		return mUserGroups;		
	}

	/**
	 * @see neo.xredsys.api.Person#getFriendlyPublicationIds()
	 */
    @Override
	public Collection<Integer> getFriendlyPublicationIds() throws PersistentStoreException {
        // The lookup is keyed by the owner publication id, not the person id, so every person in
        // the same publication gets the same result.
        return IOAPI.getAPI().getRelationLoader().getPublicationRelations(this.getOwnerPublicationId(), true);
    }

    
	/**
	 * @see neo.xredsys.api.Person#isUser()
	 */
	public boolean isUser() {
		return mPerson.isUser();
	}

	/**
	 * @see neo.xredsys.api.Person#isExternal()
	 */
	public boolean isExternal() {
		// This implementation always reports an internal person; isPrivileged below likewise
		// always returns false.
		return false;
	}

	/**
	 * @see neo.xredsys.api.Person#getArticlesByRoleKeeper()
	 */
	public Article[] getArticlesByRoleKeeper() {
		// doPrivileged runs the relation query with this class's own permissions instead of those
		// of the calling code.
		return AccessController.doPrivileged(new PrivilegedAction<Article[]>() {
			public Article[] run() {
				return IOAPI.getAPI().getRelationLoader().getArticlesByRoleKeeper(PersonImpl.this);
			}
		});
	}

	/**
	 * @see neo.xredsys.api.IOObject#getProtectionDomain()
	 */
	public ProtectionDomain getProtectionDomain()
		throws PersistentStoreException,
			   NoSuchObjectException {
		return mPerson.getProtectionDomain();
	}

	/**
	 * @see neo.xredsys.api.IOObject#getPublishDate()
	 */
	public Timestamp getPublishDate() {
		return mPublishDate;
	}

	/**
	 * @see neo.xredsys.api.IOObject#getLastModified()
	 */
	public Timestamp getLastModified() {
		return mLastModified;
	}

	/**
	 * @see neo.xredsys.api.IOObject#getCreationDate()
	 */
	public Timestamp getCreationDate() {
		return mCreationDate;
	}

	/**
	 * @see neo.xredsys.api.IOObject#getFirstPublished()
	 */
	public Timestamp getFirstPublished() {
		return mFirstPublished;
	}

	/**
	 * @see neo.xredsys.api.IOObject#getStateChange()
	 */
	public Timestamp getStateChange() {
		return mStateChange;
	}

	/**
	 * @see neo.xredsys.api.Person#isPrivileged()
	 */
	public boolean isPrivileged() {
		return false;
	}

	/**
	 * @see neo.xredsys.api.Person#getLoginRealms()
	 */
	public Realm[] getLoginRealms() {
		return mPerson.getLoginRealms();
	}

	/**
	 * @see neo.xredsys.api.ReferenceEntity#getGenericName()
	 */
	public String getGenericName() throws PersistentStoreException, NoSuchObjectException {
		return getName();
	}

	/**
	 * @see neo.xredsys.api.ReferenceEntity#getUrl()
	 */
	public String getUrl() throws PersistentStoreException, NoSuchObjectException {
		return null;
	}

	/**
	 * @see neo.xredsys.api.ReferenceEntity#getReferenceType()
	 */
	public Type getReferenceType()
			throws PersistentStoreException, NoSuchObjectException {
		return mReferenceType;
	}

	/**
	 * @see neo.xredsys.api.ReferenceEntity#getSourceId()
	 */
	public String getSourceId() {
		return mPerson.getSourceID();
	}

	/**
	 * @see neo.xredsys.api.ReferenceEntity#getSourceName()
	 */
	public String getSourceName() {
		return mPerson.getSourceName();
	}

	/**
	 * @see neo.xredsys.api.ReferenceEntity#getReferenceState()
	 */
	public Type getReferenceState() {
		return mReferenceState;
	}
	
	/**
	 * @see neo.xredsys.api.ReferenceEntity#getArticles(Type)
	 */
	public Article[] getArticles(final Type relationType)
			throws PersistentStoreException, NoSuchObjectException {
		// Captured as a final local so the anonymous action can pass this entity to the loader;
		// getArticles() reaches here with a null relation type.
		final ReferenceEntity reference = this;
		return (Article[]) AccessController.doPrivileged(new PrivilegedAction() {

			@Override
			public Object run() {
				return getAPI().getRelationLoader().getReferringArticles(reference, relationType);
			}
			
		});
	}
	
	/**
	 * @see neo.xredsys.api.ReferenceEntity#getArticles()
	 */
	public Article[] getArticles() {	
		return getArticles(null);
	}
	
	/**
	 * @see neo.xredsys.api.ReferenceEntity#getArticleRelations()
	 */
	public IORelation[] getArticleRelations() {
		return getAPI().getRelationLoader().getReferringArticleRelations(this);
	}
	
	/**
	 * @see neo.xredsys.api.ReferenceEntity#getArticleRelations(Type)
	 */
	public IORelation[] getArticleRelations(Type relationType) {
		return getAPI().getRelationLoader().getReferringArticleRelations(this, relationType);
	}
	
	/**
	 * Abstraction of IOAPI routines.
	 * 
	 * @return an IOAPI instance.
	 */
	IOAPI getAPI() {
		return IOAPI.getAPI();
	}

	/**
	 * @see neo.xredsys.api.ReferenceEntity#isPublished()
	 */
	public boolean isPublished()
			throws PersistentStoreException, NoSuchObjectException {
		return false;
	}

	/**
	 * Prefers the wrapped person's UUID; otherwise uses the last-modified time in milliseconds as
	 * hex, e.g. 255 ms gives "ff"; returns null when neither is present.
	 */
	public String getChecksum()
	{
		String checkSum = null;
		final String uuid = mPerson.getUUID();
		if (uuid != null) {
			checkSum = uuid;
		}
		else
			if (getLastModified() != null) {
				checkSum = Long.toHexString(getLastModified().getTime());
			}
		return checkSum;
	}
	
}

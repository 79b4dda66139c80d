package neo.xredsys.api;

import java.util.Collections;
import java.util.Set;

import neo.xredsys.api.profile.Profile;

import org.apache.log4j.Category;

/**
 * Base of the API objects. Identity is object ID plus type code, and -1 as ID marks an object not
 * yet created. Ordering uses the ID only.
 */
public abstract class IOObjectImpl implements IOObject, Comparable {

  /**
   * The ThreadLocal tells the implemented {@link IOObject}s 
   * if they should be refreshed before they're locked to make
   * sure the version used is actually the one stored in the
   * database, rather than a stale, out of sync version in the
   * cache.
   */
  protected static final ThreadLocal<Boolean> sRefreshObjectBeforeLock = new ThreadLocal<Boolean>();

   /** Reference to the object's logger. All log messages produced by the Object
	implementation class SHOULD be produced with this logger. <br>
	All classes extending this one are free to log using this logger. Outside
	users of the IOObjects MAY use this logger if they want to log IOAPI level
	messages. */
   protected final Category LOGGER = Category.getInstance( getClass() );

   private int mOwnerPublicationId;
   private int mId;

   /** default ctor, id and owner publication id are -1
	*/
   public IOObjectImpl() { 
	  mId = IOAtom.ID_INVALID;
	  mOwnerPublicationId = IOAtom.ID_INVALID;
   }

   /** copy ctor
   */
   public IOObjectImpl( IOObject o ) {
	  mId = o.getId();
	  mOwnerPublicationId = o.getOwnerPublicationId();
   }

   public IOObjectImpl( int id ) {
	  mId = id;
	  mOwnerPublicationId = IOAtom.ID_INVALID;
   }

   public IOObjectImpl( int id, int ownerPublicationId ) {
	  mId = id;
	  mOwnerPublicationId = ownerPublicationId;
   }

   protected void setId( int pId ) {
	  mId = pId;
	  // The cached key embeds the ID, so it must be rebuilt after an ID change.
	  hashKey = null;
   }

   protected void setOwnerPublicationId( int pId ) {
	  mOwnerPublicationId = pId;
   }

   /** no checksum by default
	*/
   public String getChecksum() { return null; }

   /** the {@link IOLockKeeper}, may or may not be the locking
	*  contexts LockKeeper
	*/
   public IOLockKeeper getLockKeeper() {
	  return IOAPI.getAPI().getLockManager().getLockKeeper( this );
   }

   /** aquires a lock on the object
	*
	* @param lockKeeper is an IOLockKeeper to be notified in case of a lock competition
	*/
   public IOTransaction lock( IOLockKeeper lockKeeper )
	 throws IllegalArgumentException,
			IllegalOperationException {
	  // Reload flag false: a stale object is refused rather than refreshed.
	  return lock( false, lockKeeper );
   }

   public IOTransaction lock() 
      throws IllegalArgumentException, 
             IllegalOperationException {
   	return lock( (IOLockKeeper) null );
   }

	public IOTransaction lock( boolean pReloadIfNeeded )
      throws IllegalArgumentException, 
       IllegalOperationException {
    	return lock( pReloadIfNeeded,  (IOLockKeeper) null );
    }


    /**
     * @param lockKeeper
     *            is an IOLockKeeper to be notified in case of a lock
     *            competition.
     * @param pReloadIfNeeded
     *            if set to <code>true</code> and the object out of sync, a
     *            reload from the database will be performed.
     */
    public IOTransaction lock(boolean pReloadIfNeeded, IOLockKeeper lockKeeper)
            throws IllegalArgumentException, IllegalOperationException,
            IllegalStateException {
        // createTransaction reads this flag on the same thread to decide whether a stale object
        // may be refreshed.
        sRefreshObjectBeforeLock.set(pReloadIfNeeded);

        try {
            return IOAPI.getAPI().getLockManager().lock(this, lockKeeper);
        } finally {
            // Cleared even when locking throws, so the flag never carries over to a later lock on
            // a reused thread.
            sRefreshObjectBeforeLock.remove();
        }
    }

    /**
     * Returns <code>true</code> if at least one lock exists for this
     * {@link IOObject}.
     * 
     * @return true if document is locked.
     */
    public boolean isLocked() {
        return IOAPI.getAPI().getLockManager().isLocked(this);
    }

	public IOTransaction breakAndLock( IOLockKeeper lockKeeper )
      throws IllegalArgumentException,
             IllegalOperationException {
      return IOAPI.getAPI().getLockManager().breakAndLock( this, lockKeeper );
    }


   public final int getId() {
	  return mId;
   }

   public int getObjectType() {
	  // Checks run in order and the first match wins. A class implementing several of these
	  // interfaces gets the earliest code, and ReferenceEntity is checked after the more specific
	  // types.
	  if ( this instanceof Article             ) { return IOAtom.OBJECTTYPE_ARTICLE;  }
	  if ( this instanceof Section             ) { return IOAtom.OBJECTTYPE_SECTION;  }
	  if ( this instanceof Pool                ) { return IOAtom.OBJECTTYPE_POOL;  }
	  if ( this instanceof Person              ) { return IOAtom.OBJECTTYPE_PERSON;  }
	  if ( this instanceof Publication         ) { return IOAtom.OBJECTTYPE_PUBLICATION; }
	  if ( this instanceof Layout              ) { return IOAtom.OBJECTTYPE_LAYOUT;  }
	  if ( this instanceof UserGroup           ) { return IOAtom.OBJECTTYPE_USERGROUP; }
	  if ( this instanceof Profile             ) { return IOAtom.OBJECTTYPE_PROFILE; }
	  if ( this instanceof AgreementInfo       ) { return IOAtom.OBJECTTYPE_AGREEMENTINFO; }
	  if ( this instanceof ReferenceEntity     ) { return IOAtom.OBJECTTYPE_ENTITY;  }
	  // Matched by exact class name, so no link to that class is needed. Subclasses of it do not
	  // match.
	  if ( this.getClass().getName().equals( "com.drasatia.category.Category") ) {
		 return IOAtom.OBJECTTYPE_CATEGORY;
      }
	  return -1;
   }

   IOHashKey hashKey = null;

   public final IOHashKey getHashKey() { 
	  // While the ID is -1 the cache is dropped and a key is built on every call, so no key from
	  // the unsaved state is kept.
	  if ( getId() == IOAtom.ID_INVALID ) {
		 hashKey = null;
	  }

	  if ( hashKey == null ) {
		 hashKey = new IOHashKey( getObjectType(),
								  getId(),
								  getOwnerPublicationId() );
	  }

	  return hashKey;
   }

   protected abstract boolean isStillValid();

    /**
     * Validity derives only from ID != -1, so there is nothing to store.
     */
    public void setValid(boolean valid) {
        // Intentionally left blank.
    }

	protected abstract IOTransaction getTransactionObjectImpl();

   /** create a transaction object to manipulate this object
	*/
   public final IOTransaction createTransaction() {
	  // we are valid
	  if ( isValid() ) {
		 // in sync, just release it
		 if(  isStillValid() ) {
			return getTransactionObjectImpl();
		 }
		 // out of sync, reload
		 else {
			// Refresh happens only inside lock(true, ...) on this thread. Plain lock() on a stale
			// object ends in the exception below.
			if (Boolean.TRUE.equals(sRefreshObjectBeforeLock.get())) {
                refresh();
                return getTransactionObjectImpl();
            }

            throw new IllegalStateException(this
                    + " is stale and can not be locked. Try reloading the "
                    + "object from the API and try again");
		 }
	  }

	  // are creating (id == -1), doesnt matter
	  else {
		 return getTransactionObjectImpl();
	  }   
   }

   public final boolean getValid() {
	  // An ID of -1 means not yet created. Any other ID counts as valid.
	  return getId() != IOAtom.ID_INVALID ;
   }

   public final boolean isValid() {
	  return getValid();
   }

	/**
	 * @return the object's owner pub
	 */
   public int getOwnerPublicationId() {
	  return mOwnerPublicationId;
   }

   public String toString() {
	  // Throws IllegalArgumentException for any type code that ObjectType treats as unknown.
	  return "IOObject (" + objectTypeAsString( getObjectType() ) + ") #" + getId();
   }

	public static String objectTypeAsString( int pObjectType ) { 
		final IOAtom.ObjectType type = IOAtom.ObjectType.toObjectType( pObjectType );
		if ( type == IOAtom.ObjectType.unknown ) {
			throw new IllegalArgumentException( "unknown content type: " + pObjectType );
		}
		return type.getObjectTypeName();
	}

	public static int stringToObjectType( String pTypeName ) {
		final IOAtom.ObjectType type = IOAtom.ObjectType.toObjectType( pTypeName );
		if ( type == IOAtom.ObjectType.unknown ) {
			throw new IllegalArgumentException( "unknown content type: " + pTypeName );
		}
		return type.getObjectTypeId();
	}

   public int hashCode() { 
	  // Uses the same fields as equals. For example, ID 10 with type 1 gives 370 + 38 * 37 = 1776.
	  // Large IDs wrap around silently.
	  return 37 * getId() + (37 + getObjectType()) * 37;
   }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) {
			return true;
		}

		// Any IOObject implementation with the same ID and type is equal. Owner publication is
		// ignored, and two unsaved objects of one type (both ID -1) are equal.
		if ( o instanceof IOObject ) {
			return ( ( ( IOObject ) o ).getId() == getId() ) &&
				   ( ( ( IOObject ) o ).getObjectType() == getObjectType() );
		}
		else {
			return false;
		}
    }

   //
   // comparable i/f
   //
   public int compareTo( Object o ) throws ClassCastException {
	  // Compares IDs only, so objects of different types with the same ID return 0 although equals
	  // is false. A non-IOObject argument throws ClassCastException.
	  IOObject obj = ( IOObject ) o;

	  if ( getId() < obj.getId() ) {
		 return -1;
	  }
	  else if ( getId() > obj.getId() ) {
		 return 1;
	  }
	  else {
		 return 0;
      }
   }

	public boolean isPreview() {
		return false;
	}

    /**
     * Returns the {@link ProtectionDomain} of this object.
     */
    public ProtectionDomain getProtectionDomain()
            throws PersistentStoreException, NoSuchObjectException {
        return getDefaultProtectionDomain();
    }

    /**
     * Returns a {@link Set} of {@link ProtectionDomain} instances that this
     * {@link IOObject} falls into.
     * 
     * See {@link AccessModelManager} documentation for resolution of false
     * positives and negatives.
     * 
     * @return in order of precedence -- first in the list wins. The returned
     *         {@link Set} is a snapshot and thread safe. The returned
     *         {@link Set} is unmodifiable.
     */
    public Set<ProtectionDomain> getProtectionDomains() {
        // Always exactly one element, the object's own domain, wrapped so it cannot be modified.
        return Collections.unmodifiableSet(Collections
                .singleton(getProtectionDomain()));
    }

    // the owner publication (object type 16) is the default domain
    protected ProtectionDomain getDefaultProtectionDomain() {
        // Defaults to the owner publication (type 16) as domain. An owner ID of -1 yields a domain
        // for publication -1.
        return new IOHashKeyProtectionDomain(new IOHashKey(
                IOAtom.OBJECTTYPE_PUBLICATION, getOwnerPublicationId()),
                getOwnerPublicationId());
    }
}

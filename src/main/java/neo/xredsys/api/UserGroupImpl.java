/*
 * Wraps one persistent user-group record (mUserGroup) as an API object, so names, dates and
 * checksums are read straight from that record. Membership questions go to the relation loader,
 * and the two member lists are fetched inside privileged actions. getTransactionObjectImpl hands
 * edits to a UserGroupTransactionImpl. refresh swaps in a newly loaded record from the DAO, while
 * getUserGroups fills its array cache once and then keeps reusing it.
 */
package neo.xredsys.api;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;

import neo.nursery.GlobalBus;
import neo.xredsys.content.entity.EntityManager;
import neo.xredsys.dao.UserGroupDao;
import neo.xredsys.persistent.PersistentFactory;

public class UserGroupImpl extends IOObjectImpl implements UserGroup {

	/**
	 * The backing record that every getter here reads; refresh replaces it, and the transaction
	 * subclass edits its own copy of it.
	 */
	protected neo.xredsys.UserGroup mUserGroup;
	/**
	 * Filled on the first call to getUserGroups and returned unchanged on later calls.
	 */
	protected UserGroup[]           mUserGroups;

	/**
	 * Id and owner publication are copied from the record into the IOObject base when the object
	 * is built.
	 */
	UserGroupImpl(neo.xredsys.UserGroup pGroup) {
		super(pGroup.getId(), pGroup.getOwnerPublicationId());
		mUserGroup = pGroup;
	}

	UserGroupImpl(neo.xredsys.ReferenceEntity pReferenceEntity) {
		this(new neo.xredsys.UserGroup(pReferenceEntity));
	}


  /**
   * Creates a new UserGroupImpl with a new reference entity.
   */
  public UserGroupImpl() {
    // A fresh reference entity comes from the PersistentFactory found on the GlobalBus and is
    // wrapped through the ReferenceEntity constructor.
    this(
			((PersistentFactory)GlobalBus.lookupSafe("/neo/io/content/PersistentFactory")).createReferenceEntity()
    );
  }

  /**
   * @see neo.xredsys.api.IOObject#getLastModified()
   */
  public Timestamp getLastModified(){
    return mUserGroup.getLastModified();
  }

  /**
   * @see neo.xredsys.api.UserGroup#getCreationDate()
   */
  public Timestamp getCreationDate() {
    return mUserGroup.getCreationDate();
  }

  /**
   * @see neo.xredsys.api.UserGroup#getUserGroupMembers()
   */
	public Collection getUserGroupMembers() throws NoSuchObjectException{
		// Copied into a local because inside the anonymous action `this` means the
		// PrivilegedAction, not the group.
		final UserGroup group = this;
		// The lookup runs under doPrivileged, so the relation loader is checked against this
		// code's permissions rather than the caller's.
		return (Collection)AccessController.doPrivileged(
			new PrivilegedAction() {
				@Override
				public Object run() {
					return IOAPI.getAPI().getRelationLoader().getUserGroupsFromUserGroup(group);
				}
			}
		);
	}

  /**
   * @see neo.xredsys.api.UserGroup#getUserMembers()
   */
  public Collection getUserMembers() throws NoSuchObjectException{
		final UserGroup group = this;
		return (Collection)AccessController.doPrivileged(
			new PrivilegedAction() {
				@Override
				public Object run() {
					return IOAPI.getAPI().getRelationLoader().getUsersFromUserGroup(group);
				}
			}
		);
  }
  /* (non-Javadoc)
   * @see neo.xredsys.api.IOObject#getTransactionObjectImpl()
   */
  @Override
public IOTransaction getTransactionObjectImpl() {
    return new UserGroupTransactionImpl(this);
  }

  @Override
public boolean isStillValid(){
    try {
      // SQLException is wrapped in PersistentStoreException, which must be unchecked because this
      // method declares no throws clause.
      return EntityManager.getEntityManager().validateUUID(mUserGroup.getEntity());
    } catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
  }

  @Override
public void refresh()
  throws PersistentStoreException,
         NoSuchObjectException{
    try {
      // Replaces the whole record with a new load by id, so any change held in the old record is
      // dropped.
      mUserGroup = ((UserGroupDao)GlobalBus.lookupSafe("/neo/io/dao/UserGroupDao")).getUserGroup(this.getId());
    } catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
  }

  /* (non-Javadoc)
   * @see neo.xredsys.api.IOObject#getName()
   */
  @Override
public String getName(){
    return mUserGroup.getName();
  }

  @Override
public int hashCode() {
    // Hashes name and object type, the same two fields equals compares; for a name hash h and type
    // t the result is 37*h + 37*(37+t).
    return 37 * getName().hashCode() + 37 * (37 + getObjectType());
  }

  @Override
public boolean equals(Object o) {
    if (o instanceof UserGroup) {
      // Equality looks only at name and object type, not id, so two groups with the same name
      // count as equal.
      return ((UserGroup)o).getName().equals(getName()) && ((IOObject)o).getObjectType() == (getObjectType());
    }
    return false;
  }

  /* (non-Javadoc)
   * @see neo.xredsys.api.IOObject#isMember(neo.xredsys.api.IOObject)
   */
	@Override
	public boolean isMember(IOObject ioObject)
	    throws IllegalOperationException {
        // Only persons and user groups can be members; any other object fails here before the
        // relation loader is asked.
        if(!(ioObject instanceof Person) && !(ioObject instanceof UserGroup) ){
            throw new IllegalOperationException("Error when checking if IOObject is member. Member must be person or userGroup.");
        }
        return IOAPI.getAPI().getRelationLoader().isMember((Member)ioObject, this);
	}

  /* (non-Javadoc)
   * @see neo.xredsys.api.UserGroup#getUserGroups()
   */
  @Override
public UserGroup[] getUserGroups(){
	  // Loads once: the array is sized to the collection so toArray fills it in place, and later
	  // calls get the same array.
	  if(mUserGroups== null){
	      Collection<UserGroup> userGroupCollection = IOAPI.getAPI().getRelationLoader().getUserGroups(this);
	      int numOfUserGroups = userGroupCollection.size();
	      mUserGroups = new UserGroup[numOfUserGroups];
	      userGroupCollection.toArray(mUserGroups);
  	}
    
  	return mUserGroups;
  }

  /* (non-Javadoc)
   * @see neo.xredsys.api.IOObject#getChecksum()
   */
  @Override
  public String getChecksum() {
      String checkSum = null;
	  // The checksum is the UUID when there is one, or else the last-modified millis in hex (255
	  // ms gives "ff"); it is null when both are missing.
	  String uuid = mUserGroup.getUUID();
	  if(uuid!=null){
		  checkSum = uuid;
	  }else if(this.getLastModified()!=null){
	       checkSum = Long.toHexString(this.getLastModified().getTime());
	  }
      return checkSum;
  }
}

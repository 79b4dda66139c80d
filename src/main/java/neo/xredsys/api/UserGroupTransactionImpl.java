/*
 * Editable working copy of a user group, built on a copy of the original's entity so edits stay
 * apart from the original until they are persisted. create, update and delete go to the object
 * updater, and release goes to the lock manager. getObject returns the original, and setId keeps
 * the original's id in step.
 */
package neo.xredsys.api;

import neo.xredsys.content.entity.EntityManager;

class UserGroupTransactionImpl extends UserGroupImpl implements UserGroupTransaction{

  /**
   * The group this copy was made from; getObject returns it, and setId updates it.
   */
  private UserGroupImpl mGroup;  

  private Person initialMember;

	UserGroupTransactionImpl(UserGroupImpl group){
    // Copying the entity keeps setName and other edits off the original's record.
    super(EntityManager.getEntityManager().copy(group.mUserGroup.getEntity()));
    mGroup = group;
  }

  @Override
public void setName(String pGroupName){
    // Surrounding whitespace is trimmed before storing; a null name throws NullPointerException.
    mUserGroup.setName(pGroupName.trim());
  }

  @Override
public IOObject getObject(){
    return mGroup;
  }

  @Override
public boolean update()
  throws PersistentStoreException, NoSuchObjectException, IllegalOperationException{
    return IOAPI.getAPI().getObjectUpdater().updateUserGroup(this);

  }

  @Override
public boolean create()
  throws PersistentStoreException, NoSuchObjectException, IllegalOperationException{
    // The initial member is passed along as set, and it is null if setInitialMember was never
    // called.
    return IOAPI.getAPI().getObjectUpdater().createUserGroup(this, initialMember);
  }

  @Override
public boolean release()
  throws IllegalArgumentException, IllegalOperationException{
      return IOAPI.getAPI().getLockManager().release(this);
  }

  /**
   * Deletes this objects.
   */
  @Override
public boolean delete()
  throws PersistentStoreException, NoSuchObjectException, IllegalOperationException{
      return IOAPI.getAPI().getObjectUpdater().deleteUserGroup(this);
  }

	/* (non-Javadoc)
	 * @see neo.xredsys.api.UserGroupTransaction#setInitialMember(neo.xredsys.api.Person)
	 */
  @Override
public void setInitialMember(Person pInitialMember) {
    initialMember = pInitialMember;
  }

  @Override
public Person getInitialMember() {
    return initialMember;
  }

  @Override
public void setId(int pId) {
    super.setId(pId);
    // Gives the original the same id as this copy, for example the id assigned on create.
    mGroup.setId(pId);
  }

  @Override
public void setOwnerPublicationId(int pPublicationId) {
    super.setOwnerPublicationId(pPublicationId);
  }
}

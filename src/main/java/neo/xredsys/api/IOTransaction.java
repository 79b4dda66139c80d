/*
 * Editable form of an IOObject, itself an IOObject, tied to its target through getObject. Create,
 * update, delete and release report a boolean result.
 */
package neo.xredsys.api;

public interface IOTransaction extends IOObject {

  IOObject getObject();

  boolean update() throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;
  boolean create() throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;
  boolean release()  throws IllegalOperationException;
  boolean delete() throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

  void setOwnerPublicationId( int ownerPublicationId );

  void setId( int id );

}

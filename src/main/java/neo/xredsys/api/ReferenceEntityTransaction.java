package neo.xredsys.api;

import java.sql.Timestamp;

/**
 * This interface defines setters for the <code>ReferenceEntity</code> properties
 * 
 */
public interface ReferenceEntityTransaction extends ReferenceEntity, IOTransaction
{

   /**
    * Sets the name of the reference entity.
    *
    * @param o the name
    */
    void setGenericName(String o);

    
   /**
    * Sets an URL which links to a web page with information about the
    * reference.
    *
    * @param o the URL address
    * @exception PersistentStoreException if URL property cannot be retrieved
    */
    void setUrl(String o) throws PersistentStoreException, NoSuchObjectException;

   /**
    * Sets the time of the last change of the state of the reference that is
    * from/to offline IMPRESS.
    *
    * @param o change time stamp
    */
    void setStateChange(Timestamp o);

   /**
    * Sets the refernce entity type.
    *
    * @param o the reference entity type
    */
    void setType(Type o);


     /**
      * Sets the source name
      *
      */
 		void setSourceName(String name) throws PersistentStoreException, NoSuchObjectException;
 
     /**
      * Sets the source id
      *
      */
 		void setSourceId(String id) throws PersistentStoreException, NoSuchObjectException;
 
     /**
      * sets the sate of the reference
      */
 		void setReferenceState(Type state) throws PersistentStoreException, NoSuchObjectException;
 
     /**
      * Sets the publish date
      *
      */
 		void setPublishDate(java.sql.Timestamp time) throws PersistentStoreException, NoSuchObjectException;
 
     /**
      * Sets the last modified time by Pressroom external to Impress Web
      *
      */
 		void setLastModified(java.sql.Timestamp time) throws PersistentStoreException, NoSuchObjectException;
 
     /**
      * Sets the creation date of the reference
      *
      */
 		void setCreationDate(java.sql.Timestamp time) throws PersistentStoreException, NoSuchObjectException;
 
     /**
      * Sets the first published time of the reference
      *
      */
 		void setFirstPublished(java.sql.Timestamp time) throws PersistentStoreException, NoSuchObjectException;
   
  


}

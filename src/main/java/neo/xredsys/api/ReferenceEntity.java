package neo.xredsys.api;

import java.sql.Timestamp;

/**
 * This interface represents a reference entity in XREDDB.
 * The properties of the reference entity are accessible.
 * 
 */
public interface ReferenceEntity extends IOObject
{
   /**
    * Gets the name of the reference entity.
    *
    * @return the name
    * @exception PersistentStoreException if name properties cannot be retrieved
    */
    String getGenericName() throws PersistentStoreException, NoSuchObjectException;

   /**
    * Gets an URL which links to a web page with information about the
    * reference.
    *
    * @return the URL address
    * @exception PersistentStoreException if URL property cannot be retrieved
    */
    String getUrl() throws PersistentStoreException, NoSuchObjectException;
    
   /**
    * Gets the time of the last change of the state of the reference that is
    * from/to offline IMPRESS.
    *
    * @return change time stamp
    * @exception PersistentStoreException if State Change property cannot be retrieved
    */
    Timestamp getStateChange() throws PersistentStoreException, NoSuchObjectException;
  
   /**
    * Gets the reference entity type.
    *
    * @return the reference entity type
    * @exception PersistentStoreException if reference entity type property cannot be retrieved
    */
    Type getReferenceType() throws PersistentStoreException, NoSuchObjectException;
    
   /**
    * Returns the source id
    *
    */
		String getSourceId();

    /**
     * Returns the source name
     *
     */
		String getSourceName();

    /**
     * gets the sate of the reference
     */
		Type getReferenceState();

    /**
     * Returns the publish date
     *
     */
		java.sql.Timestamp getPublishDate();

    /**
     * Gets the last modified time by Pressroom external to Impress Web
     *
     */
		java.sql.Timestamp getLastModified();

    /**
     * Gets the creation date of the reference
     *
     */
		java.sql.Timestamp getCreationDate();

    /**
     * Gets the first published time of the reference
     *
     */
		java.sql.Timestamp getFirstPublished();

  /**
   * Gets the associated articles of an entity
   */
		Article[] getArticles();
    /**
     * Narrows getArticles() to the articles linked by the given relation type. Like the
     * no-argument form, it declares no checked exceptions, so callers get no
     * PersistentStoreException or NoSuchObjectException from it.
     */
    Article[] getArticles(Type relationType);



    /**
     * Returns the relation objects rather than the articles, so callers keep the relation itself
     * and its type, not just the article at the other end.
     */
    IORelation[] getArticleRelations();

    /**
     * Typed counterpart of getArticleRelations(), just as getArticles(Type) is of getArticles().
     */
    IORelation[] getArticleRelations(Type relationType);
    
    /**
     * Gets the publication state (true or false)
     * 
     * @return boolean
     * @throws NoSuchObjectException the exception is thrown if object does not exist. 
     */
  boolean isPublished() throws PersistentStoreException, NoSuchObjectException;

      
} // end interface ReferenceEntity

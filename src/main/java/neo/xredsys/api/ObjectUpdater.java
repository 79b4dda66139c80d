package neo.xredsys.api;

import com.drasatia.auth.Realm;

import java.sql.SQLException;

/**
 * Interface meant to be used for creating, updating and deleting objects in the content
 * model.
 */
public interface ObjectUpdater {

	/**
	 * Creates a ArticleMetaContent so that it looks almost as the given argument.
	 * 
	 * @param articleTrans The ArticleTransactionImpl that specifies what the new
	 * ArticleMetaContent should look like.
	 * @return <code>true</code> if the transaction resulted in creating a new
	 * Article and false if it only updated the existing one.
	 * @throws PersistentStoreException
	 *            if there is a problem with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException
	 *            When something's amiss with the transaction given as a parameter.
	 */
	boolean createArticleMetaContent(ArticleTransaction articleTrans) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;


	/**
	 * Adds an entry to the article log.
	 * 
	 * @param article
	 * @param logMessage
	 * @param logUser User that performed the action in question.
	 * @throws PersistentStoreException
	 */
	void insertArticleLog(
			Article article, String logMessage, Person logUser) 
	throws PersistentStoreException;
	
	
	/**
	 * Creates an article so that it looks almost as the given argument.
	 * 
	 * @param articleTrans The ArticleTransactionImpl that specifies what the new
	 * article should look like.
	 * @return <code>true</code> if the transaction resulted in creating a new
	 * Article and false if it only updated the existing one.
	 * @throws PersistentStoreException
	 *            if there is a problem with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException
	 *            When something's amiss with the transaction given as a parameter.
	 */
	boolean createArticle(ArticleTransaction articleTrans) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * Deletes the given article.
	 * 
	 * @param articleTransaction
	 * @return <code>true</code> if the article was deleted, <code>false</code> 
	 * otherwise.
	 * @throws PersistentStoreException if something goes wrong in the database.
	 * @throws NoSuchObjectException if the article isn't where we expect it to be.
	 * @throws IllegalOperationException if there's something wrong with the transaction
	 * object.
	 */
	boolean deleteArticle(ArticleTransaction articleTransaction) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * Updates the given article with the new columns
	 * 
	 * @param articleTrans
	 * @return boolean
	 * @throws PersistentStoreException if something goes wrong in the database.
	 * @throws NoSuchObjectException if the article isn't where we expect it to be.
	 * @throws IllegalOperationException if there's something wrong with the transaction
	 * object.
	 */
	boolean updateArticle(ArticleTransaction articleTrans) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * Actively closes or opens an article's xml_article flag.
	 * 
	 * @param articleID
	 * @return boolean
	 * @throws PersistentStoreException if something goes wrong in the database.
	 * @throws NoSuchObjectException if the given ID does not point to a valid Article.
	 * @throws IllegalOperationException If the Article is not such a thing as one.
	 */
	boolean updateXMLArticle(int articleID) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * Creates a new virtual section with the given properties.
	 * @param referredSection
	 * @param parentSection
	 * @param overloading
	 * @return VirtualSection
	 * @throws NoSuchObjectException
	 * @throws PersistentStoreException
	 * @throws IllegalOperationException
	 */
	VirtualSection createVirtualSection(
			Section referredSection, Section parentSection, boolean overloading) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * Creates a new virtual section with the given properties.
	 * @param referredSection
	 * @param parentSection
	 * @param virtualSectionName
	 * @param overloading
	 * @return VirtualSection
	 * @throws NoSuchObjectException
	 * @throws PersistentStoreException
	 * @throws IllegalOperationException
	 */
	VirtualSection createVirtualSection(
			Section referredSection,
			Section parentSection,
			java.lang.String virtualSectionName,
			boolean overloading) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;
	
	/**
	 * Creates a new virtual section with the given properties.
	 * @param referredSection
	 * @param parentSection
	 * @param virtualSectionName
	 * @param alias
	 * @param overloading
	 * @return VirtualSection
	 * @throws NoSuchObjectException
	 * @throws PersistentStoreException
	 * @throws IllegalOperationException
	 */
	VirtualSection createVirtualSection(
			Section referredSection,
			Section parentSection,
			java.lang.String virtualSectionName,
			java.lang.String alias,
			boolean overloading) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * Creates a new virtual section with the given properties.
	 * @param referredSection
	 * @param parentSection
	 * @param virtualSectionName
	 * @param alias
	 * @param locale
	 * @param overloading
	 * @return VirtualSection
	 * @throws NoSuchObjectException
	 * @throws PersistentStoreException
	 * @throws IllegalOperationException
	 */
	VirtualSection createVirtualSection(
			Section referredSection,
			Section parentSection,
			java.lang.String virtualSectionName,
			java.lang.String alias,
			java.lang.String locale,
			boolean overloading) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;
	
	/**
	 * Makes sure that all the virtual sections referring to the given reference
	 * section are updated to the way the reference looks now.
	 * 
	 * @param referredSection the section the virtual sections refer to.
	 * @throws PersistentStoreException
	 * @throws NoSuchObjectException
	 * @throws IllegalOperationException
	 */
	void syncVirtualSection(Section referredSection) 
	throws PersistentStoreException,
	NoSuchObjectException, IllegalOperationException;
	
	/**
	 * Empties the section parameter cache.
	 */
	void emptySectionParameterCache();

	/**
	 * Method meant to be used for creating Section objects.
	 * 
	 * @param sectionTransaction The Transactionobject we use as basis for creating a section.
	 * @return true if a creation was made, false if it updated a section & 
	 * an exception on problems.
	 * @throws PersistentStoreException
	 *            if something's wrong with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException
	 *            When something's amiss with the transaction given as a parameter.
	 */
	boolean createSection(SectionTransaction sectionTransaction) 
	throws PersistentStoreException, 
	NoSuchObjectException, IllegalOperationException ;

	/**
	 * Deletes the section.
	 * 
	 * @param sectionTrans 
	 * @throws PersistentStoreException 
	 */
	boolean deleteSection(SectionTransaction sectionTrans) 
	throws PersistentStoreException, 
	NoSuchObjectException, IllegalOperationException;

	/**
	 * Deletes the section.
	 * 
	 * @param sectionTrans Transactionobject of the section to delete.
	 * @param resetCgiFiles if true resets all dynamic section CGI-programs to 
	 * section level default
	 * @return a boolean indicating success or failure.
	 * @throws PersistentStoreException 
	 */
	boolean deleteSection(SectionTransaction sectionTrans, boolean resetCgiFiles) 
	throws PersistentStoreException, 
	NoSuchObjectException, IllegalOperationException;
	
	/**
	 * Updates a section object.
	 * @param sectionTrans 
	 * @return true if a change was made, false if the section was untouched 
	 * & an Exception on problems.
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException
	 *            When something's amiss with the transaction given as a parameter.
	 */
	boolean updateSection(SectionTransaction sectionTrans) 
	throws PersistentStoreException, 
	NoSuchObjectException, IllegalOperationException;

	/**
	 * Method meant to be used for creating Pool objects. 
	 * 
	 * @param poolTransaction The Transactionobject we use as basis for creating a pool.
	 * @return true if a creation was made, false if it updated a pool & an
	 * exception on problems.
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException When something's amiss with the transaction
	 * given as a parameter.
	 */
	boolean createPool(PoolTransaction poolTransaction) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * Deletes the pool.
	 * 
	 * @param poolTransaction The Transactionobject we use to delete a pool.
	 * @return true if deletion was made, false if it did nothing & an Exception on
	 * problems.
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException When something's amiss with the transaction
	 * given as a parameter.
	 */
	boolean deletePool(PoolTransaction poolTransaction) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * Updates a pool object.
	 * 
	 * @param poolTransaction The Transactionobject we use to update a pool.
	 * @return true if an update was made, false if it didn't update & an Exception
	 * on problems.
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException When something's amiss with the transaction
	 * object given as a parameter or the pool can't be updated.
	 */
	boolean updatePool(PoolTransaction poolTransaction) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * Method meant to be used for creating Layout objects.
	 * 
	 * @param layoutTransaction The Transactionobject used as builder for the new
	 * layout.
	 * @return a boolean indicating success or failure.
	 * @throws PersistentStoreException
	 *            When there's a database error.
	 * @throws IllegalOperationException
	 *            When something's amiss with the transactionobject.
	 */
	boolean createLayout(LayoutTransaction layoutTransaction) 
	throws PersistentStoreException, IllegalOperationException;

	/**
	 * Deletes the layout.
     * @param layoutTransaction
     * @return a boolean indicating success or failure.
     * @throws PersistentStoreException
	 * @throws IllegalOperationException when something's amiss with the
	 * transactionobject.
	 */
	boolean deleteLayout(LayoutTransaction layoutTransaction) 
	throws PersistentStoreException, IllegalOperationException;

	/**
	 * Method meant to be used for creating Person objects.
	 * 
	 * @param personTransaction The Transactionobject we use to create a person.
	 * @return true if person was created, false if it updated & an Exception on problems.
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException When something's amiss or missing with
	 * the transactionobject or if some other kind of error occurs.
	 */
	boolean createPerson(PersonTransaction personTransaction) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * Creates an external person.
	 * 
	 * @param personTransaction
	 * @return true if person was created, false if it updated
	 * @throws PersistentStoreException
	 * @throws NoSuchObjectException
	 * @throws IllegalOperationException
	 */
	boolean createExternalPerson(PersonTransaction personTransaction) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * Should update a person object.
	 * @return true if the person was updated, false if no update occured & an Exception on problems.
	 * @param personTransaction
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException When something's amiss with the transaction
	 * given as a parameter.
	 */
	boolean updatePerson(PersonTransaction personTransaction) 
	throws PersistentStoreException, IllegalOperationException, NoSuchObjectException;

	/**
	 * Deletes a person object from the persistent store.
	 * 
	 * @param personTransaction The Transactionobject we use to delete a person.
	 * @param deleteRelations whether the relations of the person are deleted too.
	 * @return a boolean indicating whether any change was done.
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException When something's amiss with the transaction
	 * given as a parameter.
	 */
	boolean deletePerson(
			PersonTransaction personTransaction, boolean deleteRelations) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * Removes a person's user rights.
	 * 
	 * @param personTrans Transactionobject we use as base for removing a person's
	 * user rights.
	 * @return true if any change was made in the method invocation, false otherwise.
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException When something's amiss with the transaction
	 * given as a parameter.
	 */
	boolean removeUserRights(PersonTransaction personTrans) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * Changes the person's password in the given realm.
	 * 
	 * @param personTrans
	 * @param realm
	 * @param password The new password
	 * @param salt the salt
	 * @return <code>true</code> if password was changed, 
	 * <code>false</code> if it wasn't & an Exception on problems.
	 * @throws PersistentStoreException
	 * @throws IllegalOperationException
	 * @throws NoSuchObjectException
	 */
	boolean updatePassword(
			PersonTransaction personTrans, Realm realm,
			java.lang.String password, java.lang.String salt) 
	throws PersistentStoreException,
			IllegalOperationException, NoSuchObjectException;

	/**
	 * Changes the person's password.
	 * 
	 * @param personTrans
	 * @param password The new password
	 * @param salt the salt
	 * @return <code>true</code> if password was changed, 
	 * <code>false</code> if it wasn't & an Exception on problems.
	 * @throws PersistentStoreException
	 * @throws IllegalOperationException
	 * @throws NoSuchObjectException
	 */
	boolean updatePassword(PersonTransaction personTrans, 
			java.lang.String password, java.lang.String salt) 
	throws PersistentStoreException,
	IllegalOperationException, NoSuchObjectException;
	
	/**
	 * Method meant to be used for creating UserGroup objects with the given
	 * members.
	 * 
	 * @param userGroupTrans The Transactionobject housing the user group
	 * @param members Members of the UserGroup
	 * @return true if the UserGroup was created, false if it was updated & an
	 * Exception on problems.
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException When something's amiss with the transaction
	 * given as a parameter.
	 */
	boolean createUserGroup(
			UserGroupTransaction userGroupTrans, Member... members) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;
	
	/**
	 * Simple version of above method.
	 * @return true if the UserGroup was created, false if it was updated & an
	 * Exception on problems.
	 * @param userGroupTrans 
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws IllegalOperationException When something's amiss with the transaction
	 * given as a parameter.
	 */
	boolean createUserGroup(UserGroupTransaction userGroupTrans) 
	throws PersistentStoreException, IllegalOperationException;
	
	/**
	 * Method meant to be used for deleting UserGroup objects.
	 * @param userGroupTrans
	 * 
	 * @return true if any change was made in the method invocation, false otherwise.
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException When something's amiss with the transaction
	 * given as a parameter.
	 */
	boolean deleteUserGroup(UserGroupTransaction userGroupTrans) 
	throws PersistentStoreException, 
	NoSuchObjectException, IllegalOperationException;

	/**
	 * Method meant to be used for updating UserGroup objects.
	 * 
	 * @param userGroupTrans The Transactionobject housing the user group
	 *
	 * @return true if any change was made in the method invocation, false otherwise.
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws NoSuchObjectException
	 *            If the given parameter refers to a non existing object.
	 * @throws IllegalOperationException 
	 */
	boolean updateUserGroup(UserGroupTransaction userGroupTrans)
	throws PersistentStoreException,
	NoSuchObjectException, IllegalOperationException;

	/**
	 * Deletes the publication with the given id.
	 * 
	 * @param publicationID of the publication to delete.
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws IllegalOperationException 	
	 */
	void deletePublication(int publicationID)
	throws PersistentStoreException, IllegalOperationException;
	
	/**
	 * Updates an AgreementInfo.
	 * 
	 * @param agreeTrans
	 * @return a boolean indicating success or failure.
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws IllegalOperationException 
	 * @throws NoSuchObjectException
	 */
	boolean updateAgreementInfo(AgreementInfoTransaction agreeTrans)
	throws PersistentStoreException, IllegalOperationException, NoSuchObjectException;
	
	/**
	 * Creates an AgreementInfo.
	 * 
	 * @param agreeTrans
	 * @return a boolean indicating success or failure.
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws IllegalOperationException 
	 */
	boolean createAgreementInfo(AgreementInfoTransaction agreeTrans)
	throws PersistentStoreException, IllegalOperationException;
	
	/**
	 * Deletes an AgreementInfo.
	 * 
	 * @param agreeTrans
	 * @throws PersistentStoreException
	 *            If there is a problem with the persistent store.
	 * @throws IllegalOperationException 
	 * @throws NoSuchObjectException
	 * @return a boolean indicating whether the agreement was indeed deleted.
	 */
	boolean deleteAgreementInfo(AgreementInfoTransaction agreeTrans)
	throws PersistentStoreException, IllegalOperationException, NoSuchObjectException;
	
	/**
	 * Adds a friendly publication reference from fromPubId to toPubId.
	 * 
	 * @param fromPubId
	 * @param toPubId
	 * @throws PersistentStoreException
	 */
	void addFriendlyPub(int fromPubId, int toPubId) 
	throws PersistentStoreException;

	/**
	 * Deletes a friendly publication
	 * 
	 * @param fromPubId
	 * @param toPubId
	 * @return a boolean indicating whether anything was deleted.
	 * @throws PersistentStoreException
	 */
	boolean deleteFriendlyPub(int fromPubId, int toPubId) 
	throws PersistentStoreException;

	/**
	 * Updates the tree of the given virtual section.
	 *  
	 * @param vSection
	 * @throws IllegalOperationException
	 */
	void updateVirtualSectionTree(VirtualSection vSection)
	throws IllegalOperationException;

	/**
	 * <i>Deletes</i> the related EventInstances to a given Event.
	 * 
	 * @deprecated
	 * @param eventID
	 * @throws PersistentStoreException
	 */
	@Deprecated
	void deleteEventInstances(int eventID)
	throws PersistentStoreException;
	
	/**
	 * <i>Deletes</i> the given EventInstance.
	 * 
	 * @deprecated
	 * @param eventInstanceID
	 * @throws PersistentStoreException
	 */
	@Deprecated
	void deleteEventInstance(int eventInstanceID)
	throws PersistentStoreException;
	
	/**
	 * Creates a new EventInstance in the persistent store.
	 * 
	 * @deprecated
	 * @param eventInstance
	 * @return the id of the newly created EventInstance.
	 * @throws PersistentStoreException
	 */
	@Deprecated
	int create(EventInstance eventInstance) 
	throws PersistentStoreException;

	/**
	 * Changes an existing EventInstance in the persistent store.
	 * @param eventInstance
	 * 
	 * @deprecated
	 * @throws PersistentStoreException
	 */
	@Deprecated
	void update(EventInstance eventInstance) 
	throws PersistentStoreException;
	
	/**
	 * Updates an article with the given transition.
	 * 
	 * @param articleTrans The Article work resource
	 * @param intent the Transition that will be performed
	 * @throws PersistentStoreException
     * @throws NoSuchObjectException
     * @throws IllegalOperationException
	 */
	void updateArticle(ArticleTransaction articleTrans, 
			   		   ArticleTransaction.Transition intent) 
	throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;

	/**
	 * revertStagedArticles
	 * 
	 * Reverts the staged Articles of the given Article.
	 * 
	 * @param articleID of the Article we're about to deploy
	 * @throws PersistentStoreException if we can't read and write to the database
	 * @return an int result of the revert
	 */
	int revertStagedArticles(int articleID) 
	throws PersistentStoreException;
	
	/**
	 * Command
	 * 
	 * Interface for use with executing {@link Command}s in
	 * their own transaction.
	 * 
	 */
	public interface Command {
		
		/**
		 * execute
		 * 
		 * Transactional method for updating objects in the ContentModel.
		 * 
		 * @throws Exception to disturb execution
		 */
		public void execute() throws Exception;
		
	}
	
	/**
	 * execute
	 * 
	 * For clients to execute commands in their own transactions.
	 * 
	 * @param command to be executed in one single transaction
	 * @throws SQLException
	 */
	public void execute(Command command) throws SQLException;
	

}

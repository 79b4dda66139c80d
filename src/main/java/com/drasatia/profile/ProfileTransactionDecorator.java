package com.drasatia.profile;

import java.util.List;
import java.util.Set;

import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOLockKeeper;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.IOTransaction;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Person;
import neo.xredsys.api.PersonTransaction;
import neo.xredsys.api.ProtectionDomain;
import neo.xredsys.api.Type;
import neo.xredsys.api.profile.ProfileTransaction;

import org.apache.commons.lang.Validate;

/**
 * This is a decorator on a ProfileTransaction that delegates to the wrapped
 * transaction and hides some internals.
 *
 */
class ProfileTransactionDecorator implements ProfileTransaction {

    /**
     * Every call delegates to this wrapped transaction, with four exceptions: getChecksum,
     * newProfilePerson, newProfileArticle and the package-private setPassword.
     */
    private ProfileTransaction transaction = null;
    /**
     * Only newProfilePerson sets this field. It stays null until then, so any setPassword call
     * made earlier does nothing. A second newProfilePerson call replaces the first person
     * transaction.
     */
    private PersonTransaction personTrans = null;

    /**
     * The transaction is stored as given. A null one fails with NullPointerException on the first
     * delegated call.
     */
    ProfileTransactionDecorator(ProfileTransaction transaction) {
        this.transaction = transaction;
    }

    // Start of IOTransaction methods

    /**
     * Returns the object handled by this transaction
     */
    public IOObject getObject() {
        return transaction.getObject();
    }

    /**
     * Writes the object state to the back end.
     */
    public boolean update() throws PersistentStoreException,
            NoSuchObjectException, IllegalOperationException {
        return transaction.update();
    }

    /**
     * Creates the object in the back end.
     */
    public boolean create() throws PersistentStoreException,
            NoSuchObjectException, IllegalOperationException {
        return transaction.create();
    }

    /**
     * Releases a lock on the keeper's underlying object
     */
    public boolean release() throws IllegalArgumentException,
            IllegalOperationException {
        return transaction.release();
    }

    /**
     * Deletes the object from the back end.
     */
    public boolean delete() throws PersistentStoreException,
            NoSuchObjectException, IllegalOperationException {
        return transaction.delete();
    }

    /**
     * Gets the keeper of the underlying IOObject.
     */
    public IOLockKeeper getLockKeeper() {
        return transaction.getLockKeeper();
    }

    /**
     * Locks the underlying IOObject using the specified keeper
     */
    public IOTransaction lock(IOLockKeeper ioLockKeeper)
            throws IllegalArgumentException, IllegalOperationException {
        return transaction.lock(ioLockKeeper);
    }

    /**
     * Locks the underlying object.
     */
    public IOTransaction lock() throws IllegalArgumentException,
            IllegalOperationException {
        return transaction.lock();
    }

    /**
     * Passes the reload flag through unchanged. Whether a reload happens is up to the wrapped
     * transaction.
     */
    public IOTransaction lock(boolean pReloadIfNeeded)
            throws IllegalArgumentException, IllegalOperationException {
        return transaction.lock(pReloadIfNeeded);
    }

    public IOTransaction lock(boolean pReloadIfNeeded, IOLockKeeper keeper)
            throws IllegalArgumentException, IllegalOperationException,
            IllegalStateException {
        return transaction.lock(pReloadIfNeeded, keeper);
    }

    /**
     * Returns true if the keeper holds the lock on the underlying object.
     */
    public boolean isLocked() {
        return transaction.isLocked();
    }

    /**
     * Breaks existing lock and then locks the underlying object to this keeper.
     */
    public IOTransaction breakAndLock(IOLockKeeper ioLockKeeper)
            throws IllegalArgumentException, IllegalOperationException {
        return transaction.breakAndLock(ioLockKeeper);
    }

    /**
     * Returns the internal id of the object
     */
    public int getId() {
        return transaction.getId();
    }

    /**
     * Sets the internal id of the object
     */
    public void setId(int id) {
        transaction.setId(id);
    }

    /**
     * Always returns null.
     */
    public String getChecksum() {
        return null;
    }

    /**
     * Get the type of the object
     */
    public int getObjectType() {
        return transaction.getObjectType();
    }

    /**
     * Gets the HashKey of the object.
     */
    public IOHashKey getHashKey() {
        return transaction.getHashKey();
    }

    /**
     * Tells you whether or not the object is valid
     */
    public boolean isValid() {
        return transaction.isValid();
    }

    /**
     * Get the id of the owning publication
     */
    public int getOwnerPublicationId() {
        return transaction.getOwnerPublicationId();
    }

    /**
     * Set the id of the owning publication
     */
    public void setOwnerPublicationId(int ownerPublicationId) {
        transaction.setOwnerPublicationId(ownerPublicationId);
    }

    /**
     * Create a new transaction for IOObject
     */
    public IOTransaction createTransaction() {
        return transaction.createTransaction();
    }

    /**
     * Refresh the transaction
     */
    public void refresh() throws PersistentStoreException,
            NoSuchObjectException {
        transaction.refresh();
    }

    /**
     * Get if the transaction will get the objects in preview mode or not
     */
    public boolean isPreview() {
        return transaction.isPreview();
    }

    // End of IOTransaction methods
    // Start of ProfileTransaction methods

    public Person getProfilePerson() {
        return transaction.getProfilePerson();
    }

    public Article[] getProfileArticles() {
        return transaction.getProfileArticles();
    }

    public List getProfileArticleList() {
        return transaction.getProfileArticleList();
    }

    /**
     * Index-based methods declare IndexOutOfBoundsException, and the range check happens in the
     * wrapped transaction.
     */
    public Article getProfileArticle(int index) {
        return transaction.getProfileArticle(index);
    }

    public Article[] getProfileArticle(String articleTypeName) {
        return transaction.getProfileArticle(articleTypeName);
    }

    public int indexOf(Article article) {
        return transaction.indexOf(article);
    }

    public int size() {
        return transaction.size();
    }

    public PersonTransaction newProfilePerson()
            throws IllegalOperationException {
        // The person is remembered so that setPassword can reach it later.
        personTrans = transaction.newProfilePerson();
        // Every new person gets the "created" entity state as its reference state before it is
        // returned, so callers do not set it themselves.
        personTrans.setReferenceState(IOAPI.getAPI()
                .getTypeManager()
                .getType(Type.EntityStateType, "created"));
        return personTrans;
    }

    public ArticleTransaction newProfileArticle(String pArticleTypeName)
            throws IllegalOperationException {
        // Rejects a null or empty type name with IllegalArgumentException before the wrapped
        // transaction is called.
        Validate.notEmpty(pArticleTypeName,
                          "Article type name should not be empty");
        return transaction.newProfileArticle(pArticleTypeName);
    }

    public Person replaceProfilePerson(Person person)
            throws NoSuchObjectException, IllegalOperationException {
        return transaction.replaceProfilePerson(person);
    }

    public Article replaceProfileArticle(Article oldArticle, Article newArticle)
            throws NoSuchObjectException, IllegalOperationException {
        return transaction.replaceProfileArticle(oldArticle, newArticle);
    }

    public Article replaceProfileArticle(int index, Article article)
            throws IndexOutOfBoundsException, IllegalOperationException {
        return transaction.replaceProfileArticle(index, article);
    }

    public void insertProfileArticle(int index, Article article)
            throws IndexOutOfBoundsException, IllegalOperationException {
        transaction.insertProfileArticle(index, article);
    }

    public void addProfileArticle(Article article)
            throws IllegalOperationException {
        transaction.addProfileArticle(article);
    }

    public Article removeProfileArticle(int index)
            throws IndexOutOfBoundsException {
        return transaction.removeProfileArticle(index);
    }

    public Article removeProfileArticle(Article article) {
        return transaction.removeProfileArticle(article);
    }

    public Article[] removeProfileArticle(String articleTypeName) {
        return transaction.removeProfileArticle(articleTypeName);
    }

    public ArticleTransaction editProfileArticle(Article article)
            throws NoSuchObjectException, IllegalOperationException {
        return transaction.editProfileArticle(article);
    }

    public ArticleTransaction editProfileArticle(int index)
            throws IndexOutOfBoundsException, IllegalOperationException {
        return transaction.editProfileArticle(index);
    }

    public ArticleTransaction[] editProfileArticle(String articleTypeName)
            throws NoSuchObjectException, IllegalOperationException {
        return transaction.editProfileArticle(articleTypeName);
    }

    /**
     * The result is not stored in personTrans, so setPassword has no effect on a person opened for
     * editing. Only a person made by newProfilePerson can receive a password this way.
     */
    public PersonTransaction editProfilePerson() throws NoSuchObjectException,
            IllegalOperationException {
        return transaction.editProfilePerson();
    }

    /**
     * Sets the password on the person transaction created by
     * newProfilePerson, if there is one.
     */
    void setPassword(String password) {
        // A null password is passed on unchanged when a person transaction exists.
        if (null != personTrans) {
            personTrans.setPassword(password);
        }
    }

    /**
     * Gives same-package code the undecorated transaction. Calling newProfilePerson on that object
     * skips both the "created" reference state and the tracking that setPassword relies on.
     */
    ProfileTransaction getProfileTransaction() {
        return transaction;
    }

    public ProtectionDomain getProtectionDomain() {
        return transaction.getProtectionDomain();
    }

    public Set<ProtectionDomain> getProtectionDomains() {
        return transaction.getProtectionDomains();
    }
}

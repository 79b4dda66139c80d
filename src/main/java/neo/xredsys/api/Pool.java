package neo.xredsys.api;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import neo.xredsys.PoolEntry;

/**
 * An object representing a pool in the content repository.
 */
public interface Pool extends IOObject {

	/**
	 * Returns the section of this pool.
	 */
	public Section getSection() throws PersistentStoreException,
			NoSuchObjectException;

	/**
	 * Reads the id stored on the pool without going through the relation loader, unlike
	 * getSection().
	 */
	public int getSectionId() throws PersistentStoreException,
			NoSuchObjectException;

	/**
	 * Fetch all articles attached to this pool.
	 */
	public IORelation[] getArticles() throws PersistentStoreException,
			NoSuchObjectException;

	/**
	 * Variant of getArticles() that takes a flag. PoolImpl hands the flag unchanged to the
	 * relation loader.
	 */
	public IORelation[] getArticles(boolean pOnlyLive)
			throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Adds an explicit Date to the flag. PoolImpl passes both to the relation loader.
	 */
	public IORelation[] getArticles(boolean pOnlyLive, Date now)
			throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Fetches all articles in this pool using the API objects
	 */
	public Article[] getAPIArticles() throws PersistentStoreException,
			NoSuchObjectException;

	/**
	 * Fetches one article in this pool using the API objects
	 *
	 * @param pPosition
	 *            the position of the article to fetch in the pool, starting on
	 *            0 which is the article on the first position
	 */
	public Article getAPIArticle(int pPosition)
			throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Returns the type of this pool.
	 */
	public Type getType() throws PersistentStoreException,
			NoSuchObjectException;

	/**
	 * Returns the rule type of this pool.
	 */
	public Type getRuleType() throws PersistentStoreException,
			NoSuchObjectException;

	/**
	 * Returns the creation date for this pool.
	 */
	public Timestamp getCreationDate() throws PersistentStoreException,
			NoSuchObjectException;

	/**
	 * Returns the date where this pool was last modified.
	 */
	public Timestamp getLastModifiedDate() throws PersistentStoreException,
			NoSuchObjectException;

	/**
	 * Returns the activation date for this pool.
	 */
	public Timestamp getActivateDate() throws PersistentStoreException,
			NoSuchObjectException;

	/**
	 * Returns the expire date for this pool.
	 */
	public Timestamp getExpireDate() throws PersistentStoreException,
			NoSuchObjectException;

	/**
	 * Returns the pool entry object for the given article in this pool.
	 *
	 * <p>
	 *   The article is identifed by its ID only.
	 * </p>
	 */
	public PoolEntry getPoolEntry(int articleId)
			throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Get the relation between the given article and this pool.
	 */
	public IORelation getArticleRelation(Article article)
			throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Get all relations between the given article and this pool.
	 */
	public List getArticleRelations(Article article)
			throws PersistentStoreException, NoSuchObjectException;

	/**
	 * PoolImpl returns true exactly when the pool type name equals "frontpagePreview", compared
	 * case-sensitively.
	 */
	public boolean isPreviewPool();

	/**
	 * PoolImpl reads the name straight from its loaded pool without calling checkLoaded(), unlike
	 * setName().
	 */
	public String getName();

}

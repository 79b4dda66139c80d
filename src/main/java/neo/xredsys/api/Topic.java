package neo.xredsys.api;

/**
 *  Describes a topic in the xRed system used by API.
 *
 */
public interface Topic extends Section
{
	/**
	 *  Gets the main article.
	 *
	 *
	 * @return    the main article
	 */
	IORelation getMainArticle();

	/**
	 *
	 *
	 * @return    the main APIArticle
	 */
	Article getMainAPIArticle();

	/**
	 *  Gets the list of docs
	 *
	 *
	 * @return    the docs
	 */
	IORelation[] getArticles() throws PersistentStoreException, NoSuchObjectException;

	/**
     * Inform if topic has main article
     */
    boolean hasMainArticle(); 
}

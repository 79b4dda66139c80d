package neo.xredsys.api.profile;

import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.IOTransaction;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.Person;
import neo.xredsys.api.PersonTransaction;

/**
 * Transaction implementation for manipulating profiles
 */


public interface ProfileTransaction extends Profile, IOTransaction  
{
	/**
	 * Returns a new PersonTransaction
	 * @return A new PersonTransaction to be used when creating a profile 
	 */
	public PersonTransaction newProfilePerson() throws IllegalOperationException;
    
	/**
	 * Returns a new ArticleTransaction with the type of <b>pType</b>
	 * @param pType 
	 * @return A new ArticleTransaction
	 * @see getProfileArticle(String)
	 * @see addProfileArticle
	 * @see insertProfileArticle
	 */
	public ArticleTransaction newProfileArticle (String pType) throws IllegalOperationException;

	/**
	 * @see neo.xredsys.api.profile.Profile#getProfilePerson()
	 */
	public Person replaceProfilePerson(Person person)
		throws 
			NoSuchObjectException, 
			IllegalOperationException;

    /**
	 * Replaces the <b>pOldArticle</b> with the <b>pNewArticle</b> at the same position
	 * @param pOldArticle The Article that should be replaced
	 * @param pNewArticle The Article that should replace <b>pOldArticle</b>
	 * @return The <b>pNewArticle</b>
	 * @throws NoSuchObjectException Throws if an <b>pOldArticle</b> does not exist
	 * @throws IllegalOperationException 
	 */
	public Article replaceProfileArticle (Article pOldArticle, Article pNewArticle)
		throws 
			NoSuchObjectException,
			IllegalOperationException;    
    
	/**
	 * Replaces the Article at <b>index</b> with the <b>pNewArticle</b>
	 * @param index The position of the Article that should be replaced
	 * @param pNewArticle The Article that should replace the Article at <b>index</b>
	 * @return The <b>pNewArticle</b>
	 * @throws IndexOutOfBoundsException 
	 * @throws IllegalOperationException 
	 */
	public Article replaceProfileArticle (int index, Article pNewArticle)
		throws 
			IndexOutOfBoundsException,
			IllegalOperationException;
	
	/**
	 * Inserts the <b>pNewArticle</b> at <b>index</b>
	 * @param index Position to insert at
	 * @param pNewArticle Article added to the Profile
	 * @throws IndexOutOfBoundsException 
	 * @throws IllegalOperationException 
	 */
	public void insertProfileArticle (int index, Article pNewArticle)
    	throws 
			IndexOutOfBoundsException,
			IllegalOperationException;    

	/**
	 * Adds the <b>pNewArticle</b> to the profile
	 * @param pNewArticle Article added to the Profile
	 * @throws IllegalOperationException 
	 */
	public void addProfileArticle (Article pNewArticle)
		throws IllegalOperationException;

	/**
	 * Remove the Article at <b>index</b> from the Profile
	 * @param index
	 * @throws IndexOutOfBoundsException 
	 */
	public Article removeProfileArticle (int index)
		throws IndexOutOfBoundsException;

	/**
	 * Remove the <b>pArticle</b> from the Profile
	 * @param pArticle
	 */
	public Article removeProfileArticle (Article pArticle);

	/**
	 * Remove the Articles of type <b>pArticleType</b> from the Profile
	 * @param pArticleType Type of Articles to be removed
	 */
	public Article[] removeProfileArticle (String pArticleType);

    /**
	 * Return an updateable ArticleTransaction to <b>pRemoteArticle<b><br>
     * The transaction will be locked as long as the Profile is locked
     * (ie you don't have to call <b>unlock</b> on the transaction itself)
     * @param pRemoteArticle
     * @return A new article tranaction
     * @throws NoSuchObjectException
     * @throws IllegalOperationException 
     * @see ArticleTransaction.unlock()
     */
    public ArticleTransaction editProfileArticle (Article pRemoteArticle)
		throws 
			NoSuchObjectException, 
			IllegalOperationException;

    /**
	 * Return an updateable ArticleTransaction <b>at</b> <b>index<b><br>
     * The transaction will be locked as long as the Profile is locked
     * (ie you don't have to call <b>unlock</b> on the transaction itself)
     * @param index
     * @return A new article transaction
     * @throws IndexOutOfBoundsException
     * @throws IllegalOperationException 
     * @see ArticleTransaction.unlock()
     */
	public ArticleTransaction editProfileArticle (int index)
		throws 
			IndexOutOfBoundsException, 
			IllegalOperationException ;

	/**
	 * Return a list of updateable ArticleTransactions of type <b>type<b><br>
     * The transactions will be locked as long as the Profile is locked
     * (ie you don't have to call <b>unlock</b> on the transaction itself)
	 * @param type 
	 * @return List of ArticleTransactions
	 * @see editProfileArticle(int index)
	 * @see getProfileArticle(String type)
	 */
	public ArticleTransaction[] editProfileArticle (String type)
		throws
		NoSuchObjectException,
		IllegalOperationException;
	/**
	 * Return an Updateable tranaction for the <b>ProfilePerson</b> 
	 * @return Updateable <b>PersonTransaction</b>
	 * @throws NoSuchObjectException If no profile could be found
	 * @throws IllegalOperationException 
	 */
	public PersonTransaction editProfilePerson()
	 throws	NoSuchObjectException, IllegalOperationException;
}

/*
 * Collects changes to a profile within one transaction. The profile person and an ordered article
 * list can be swapped, inserted, removed or locked for editing, and side collections record which
 * articles came and went. Every method that changes the list also sets relationsChanghed and calls
 * updateMap. New persons, new articles and objects locked through the edit methods are tracked, so
 * release() can unlock them before releasing the profile itself. update(), create() and delete()
 * hand this transaction to the API's ProfileUpdater.
 */
package neo.xredsys.api.profile;

import com.drasatia.auth.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.IORelation;
import neo.xredsys.api.IOTransaction;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.Person;
import neo.xredsys.api.PersonTransaction;
import neo.xredsys.api.Type;

import org.apache.commons.lang.Validate;

public class ProfileTransactionImpl extends ProfileImpl implements ProfileTransaction
{
	/**
	 * Object bound to this transaction. The copy constructor binds it to the profile being edited,
	 * and getObject returns it.
	 */
	private IOObject mObject = null;
	/**
	 * Transactions for persons made by newProfilePerson. release() releases each one and then
	 * empties the list.
	 */
	List<PersonTransaction>	mNewPersons	= new ArrayList<PersonTransaction>();
	/**
	 * Transactions for articles made by newProfileArticle. They are released and cleared in
	 * release() the same way.
	 */
	List<ArticleTransaction>mNewArticles= new ArrayList<ArticleTransaction>();
	/**
	 * Articles put into the list during this transaction. Adding an article also drops it from
	 * mRemovedArticles, and removing one drops it from here. So an article that is added and then
	 * removed ends up only in mRemovedArticles.
	 */
	Set 					mAddedArticles 	= new HashSet(); // Set<Article>
	List					mRemovedArticles = new ArrayList(); // List<Article>
	/**
	 * Lock transactions from editProfileArticle and editProfilePerson. release() releases all of
	 * them.
	 */
	Set						mEditedObjects	= new HashSet();// Set<IOTransaction>
	/**
	 * Set by newProfileArticle and by every method that changes the article list.
	 */
	boolean					relationsChanghed = false;
	/**
	 * Person that was the profile person before the latest newProfilePerson or
	 * replaceProfilePerson call.
	 */
	Person					mOldPerson = null;
		
	public ProfileTransactionImpl()
	{
		super();
	}
	
	/**
	 * Copies the given profile's state through the superclass and binds that profile as this
	 * transaction's object.
	 */
	public ProfileTransactionImpl(ProfileImpl pProfile)
	{
		super(pProfile);
		setObject(pProfile);
	}

	public IOObject getObject()
	{
		return mObject;
	}
	
	public void setObject(IOObject pObject) {
		this.mObject = pObject;
	}

	public boolean update() throws IllegalOperationException
	{
		//Update the profile object
		return IOAPI.getAPI().getProfileUpdater().updateProfile(this);
	}

	public boolean create() throws IllegalOperationException
	{
		return IOAPI.getAPI().getProfileUpdater().createProfile(this);
	}

	/**
	 * Releases in a fixed order: new persons, then new articles, then edited objects, then the
	 * profile itself through the lock manager, whose result is returned. The three collections are
	 * cleared before the final step, so a second call does not release them again. If any release
	 * throws, the later releases and the clearing are skipped.
	 */
	public boolean release() throws IllegalOperationException
	{
		
		//Release all new persons
		for (Iterator it=mNewPersons.iterator(); it.hasNext();)
		{
			PersonTransaction tran = (PersonTransaction)it.next();
			tran.release();
		}
		
		//Release all new articles
		for (Iterator it=mNewArticles.iterator(); it.hasNext();)
		{
			ArticleTransaction tran = (ArticleTransaction)it.next();
			tran.release();
		}
		
	
		//Release all locked objects	
		for (Iterator it=mEditedObjects.iterator(); it.hasNext();)
		{
			IOTransaction tran = (IOTransaction)it.next();
			tran.release();
		}
		
		mEditedObjects.clear();
		mNewPersons.clear();
		mNewArticles.clear();
		
		
		//Release the profile object.
		return IOAPI.getAPI().getLockManager().release(this);
	}

	public boolean delete() throws IllegalOperationException
	{
		return IOAPI.getAPI().getProfileUpdater().deleteProfile(this);
	}

	public PersonTransaction newProfilePerson() throws IllegalOperationException
	{
		// Create new person
		Person p=IOAPI.getAPI().getObjectFactory().createPerson();
		// The new person is locked at once, so its transaction can be set up here and is later
		// released by release().
		PersonTransaction pt = ((PersonTransaction) p.lock());
		
		//Must be in the profile realm
		pt.setLoginRealms(new Realm("Profile"));
				
		//Add it to the internal new person list
		mNewPersons.add(pt);
		
		// The current profile person is stored before mProfile is replaced, so mOldPerson keeps
		// the previous one.
		mOldPerson = getProfilePerson();
		
		mProfile = pt;
		
		return pt;
	}

	public ArticleTransaction newProfileArticle(String pArticleTypeName) throws IllegalOperationException
	{
		// A null or empty type name fails with IllegalArgumentException before any object is
		// created.
		Validate.notEmpty(pArticleTypeName, "Article type name should not be empty");

		Article a = IOAPI.getAPI().getObjectFactory().createArticle();
		ArticleTransaction ta = ((ArticleTransaction) a.lock());
		Type type =IOAPI.getAPI().getTypeManager().getType(Type.ArticleType,pArticleTypeName);
		ta.setType(type);
		
		// The transaction is kept for release() and the article is marked as added. The article is
		// then appended to the end of the list. No duplicate or validity check is made, since the
		// article was just created.
		mNewArticles.add(ta);
		mAddedArticles.add(a);
		updateMap(ta);
		
		getProfileArticleList().add(a);
		relationsChanghed = true;
		return ta;
	}

	public Person replaceProfilePerson(Person newPerson) throws NoSuchObjectException, IllegalOperationException
	{
		// Only a valid person is accepted. The replaced person is stored in mOldPerson and
		// returned, and neither person is locked.
		if (!newPerson.isValid())
			throw new IllegalOperationException(
					"Trying to replace profile with non valid Person.");

		mOldPerson=getProfilePerson();
		mProfile=newPerson;
		return mOldPerson;
	}

	public Article replaceProfileArticle(Article oldArticle, Article newArticle) throws NoSuchObjectException,IllegalOperationException
	{
		// Example: with articles [A, B, C], replacing B with D finds index 1 and delegates to the
		// positional overload, which checks D again.
		checkValidArticle(newArticle);
		List articles = getProfileArticleList();
		int index = articles.indexOf(oldArticle);
		if (index == -1) throw new NoSuchObjectException("Article not in profile.");
		return replaceProfileArticle(index, newArticle);
	}

	
	public Article replaceProfileArticle(int position, Article newArticle) throws IndexOutOfBoundsException,IllegalOperationException
	{
		checkValidArticle(newArticle);
		List articles = getProfileArticleList();
		// Unlike insertion, a position equal to the size is rejected, because set needs an
		// existing slot.
		if (position < 0 || position >= articles.size())
			throw new IndexOutOfBoundsException(position + "<0 || position>=" + articles.size());

		Article oldArticle = (Article) articles.set(position, newArticle);
		// The displaced article is marked removed and the new one marked added, then each is taken
		// out of the opposite collection. If B was added earlier in this transaction and is
		// replaced now, it leaves mAddedArticles and stays in mRemovedArticles. If D was removed
		// earlier, one entry for D is dropped from mRemovedArticles.
		mRemovedArticles.add(oldArticle);
		mAddedArticles.add(newArticle);
		mAddedArticles.remove(oldArticle);
		mRemovedArticles.remove(newArticle);
		
		relationsChanghed = true;
		updateMap();
		return oldArticle;
	}

	public void insertProfileArticle(int position, Article article) throws IndexOutOfBoundsException,IllegalOperationException
	{
		
		checkValidArticle(article);
		List articles = getProfileArticleList();
		// A position equal to the size appends. With three articles, position 3 adds at the end
		// and position 4 throws.
		if (position < 0 || position > articles.size())
			throw new IndexOutOfBoundsException(position + "<0 || position>" + articles.size());
		mAddedArticles.add(article);
		mRemovedArticles.remove(article);
		
		articles.add(position, article);
		updateMap(article);
		relationsChanghed = true;

	}

	/**
	 * Add the article before the article <code>article</code> already in the list
	 * @param article Article already in the list
	 * @param newArticle New article to add 
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalOperationException
	 */
	public void insertProfileArticleBefore(Article article, Article newArticle) throws IndexOutOfBoundsException,IllegalOperationException
	{
		checkValidArticle(newArticle);
		List articles = getProfileArticleList();
		// The new article takes the found index, pushing the reference article and all after it
		// one place on.
		int index = articles.indexOf(article);
		if (index == -1) throw new NoSuchObjectException("Article not in profile.");
		articles.add(index, newArticle);
		updateMap(newArticle);
		mAddedArticles.add(newArticle);
		mRemovedArticles.remove(newArticle);
		relationsChanghed = true;
	}

	
	
	/**
	 * Add an article after the article <code>article</code> already in the list
	 * @param article Article already in the list
	 * @param newArticle New article to add 
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalOperationException
	 */
	public void insertProfileArticleAfter(Article article, Article newArticle) throws IndexOutOfBoundsException,IllegalOperationException
	{
		checkValidArticle(newArticle);
		List articles = getProfileArticleList();
		int index = articles.indexOf(article);
		if (index == -1) throw new NoSuchObjectException("Article not in profile.");
		// When the reference article is last, index + 1 equals the size, so the new article is
		// appended.
		articles.add(index + 1, newArticle);
		updateMap(newArticle);
		mAddedArticles.add(newArticle);
		mRemovedArticles.remove(newArticle);
		
		relationsChanghed = true;
	}
	
	public void addProfileArticle(Article article) throws IllegalOperationException
	{
		checkValidArticle(article);
		List articles = getProfileArticleList();
		articles.add(article);
		updateMap(article);
		mAddedArticles.add(article);
		mRemovedArticles.remove(article);
		relationsChanghed = true;

	}

	/**
	 * Shared check for every path that puts an existing article into the list. A duplicate found
	 * through indexOf is rejected first, then an invalid article; both fail with
	 * IllegalOperationException.
	 */
	private void checkValidArticle(Article article) throws IllegalOperationException
	{
		if (indexOf(article) != -1)
		{
			throw new IllegalOperationException("Article already in profile.");
		}
		
		if (!article.isValid())
			throw new IllegalOperationException(
					"Trying to insert non valid profile article.");
	}
	
	
	public Article removeProfileArticle(int position) throws IndexOutOfBoundsException
	{
		// A bad position throws from remove before any bookkeeping or flag changes.
		Article removed = (Article)mArticles.remove(position);
		mRemovedArticles.add(removed);
		mAddedArticles.remove(removed);
		relationsChanghed = true;
		updateMap();
		return removed;
	}

	
	
	
	/**
	 * If the article is not in the list then NO relationship changes will be made. 
	 */
	public Article removeProfileArticle(Article article)
	{
		int index = indexOf(article);
		 //Check if article is not in list and don't try remove an article that's not in the list
		if (index == -1) return null;
		return removeProfileArticle(index);
	}

	public Article[] removeProfileArticle(String name)
	{
		List removed = new ArrayList();

		int length = size();

		// Scans from the last index down, so removing an entry does not shift the indices still to
		// visit. With matches at 1 and 3, index 3 goes first, so the returned array lists matches
		// in reverse list order.
		for (int i = length - 1; i >= 0; i--)
		{
			Article a = getProfileArticle(i);

			if (a.getType().equals(name))
				removed.add(removeProfileArticle(i));
		}

		return (Article[])removed.toArray(new Article[removed.size()]);
	}

	public ArticleTransaction editProfileArticle(Article article) throws NoSuchObjectException,IllegalOperationException
	{
		List articles = getProfileArticleList();
		int index = articles.indexOf(article);
		if (index == -1) throw new NoSuchObjectException("Article not in profile.");
		// The element stored in the list is locked rather than the argument, since indexOf matched
		// them by equality.
		Article a = (Article)articles.get(index);
		ArticleTransaction at = (ArticleTransaction)a.lock();
		// Recording the lock lets release() unlock it later.
		mEditedObjects.add(at);
		return at;
	}

	public ArticleTransaction editProfileArticle(int position) throws IndexOutOfBoundsException,IllegalOperationException
	{
		List articles = getProfileArticleList();
		if (position < 0 || position > articles.size())
			throw new IndexOutOfBoundsException(position + "<0 || position>" + articles.size());
		Article a = (Article)articles.get(position);
		ArticleTransaction at = (ArticleTransaction)a.lock();
		mEditedObjects.add(at);
		return at;
	}

	public ArticleTransaction[] editProfileArticle(String name) throws NoSuchObjectException,IllegalOperationException
	{
		Article[] articles = getProfileArticle(name);
		// No matching articles gives an empty array rather than null.
		if (articles == null) return new ArticleTransaction[0];
		ArticleTransaction at[] = new ArticleTransaction[articles.length];
		for (int i=0; i < at.length;i++)
		{
			at[i] = (ArticleTransaction)articles[i].lock();
			mEditedObjects.add(at[i]);
		}
		return at;
	}

	public PersonTransaction editProfilePerson() throws IllegalOperationException
	{
		// Without a profile person there is nothing to lock, so NoSuchObjectException is thrown.
		if (getProfilePerson()==null) throw new NoSuchObjectException("No profile person set.");
		
		PersonTransaction pt = (PersonTransaction) getProfilePerson().lock();
		
		mEditedObjects.add(pt);
		
		return pt;
	}
	
	public void addArticle(Article article, Type relationType)
	{
		// When no priority is given, -1 is passed.
		addArticle(article, relationType, -1);
	}

	public void addArticle(Article article, Type relationType, int priority)
	{
		// The relation carries the relation type and the boxed priority, and links the article's
		// hash key to the profile person's hash key. It goes to the relation updater at once, not
		// at update().
		Map attr = new HashMap();
		attr.put("type", relationType);
		attr.put("priority", priority);

		IORelation rel = new IORelation( IORelation.ArticleRefersToEntity, 
										article.getHashKey(),
										getProfilePerson().getHashKey(), 
										attr);
		IOAPI.getAPI().getRelationUpdater().addEntityToArticle(rel);
	}

	public void removeArticle(Article article)
	{
		
		// Goes straight to the relation updater for this article and the profile person,
		// independent of update().
		IOAPI.getAPI().getRelationUpdater().removeEntitiesFromArticle(article, getProfilePerson());
	}
	
	public void removeArticle(Type relationType)
	{
		// Asks the relation updater to drop the profile person's article links of this one
		// relation type.
		IOAPI.getAPI().getRelationUpdater().removeArticlesFromEntity(getProfilePerson(), 
																	new Type[]{relationType});
	}
	
	public void setId(int pId)
	{
		super.setId(pId);
	}
	
	public void setOwnerPublicationId(int pPublicationId)
	{
		super.setOwnerPublicationId(pPublicationId);
	}
}

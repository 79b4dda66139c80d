/*
 * Holds a profile in memory: the profile person, its articles in order, and an index from article
 * type name to the articles of that type. Each constructor that takes data fills the ordered list
 * and then rebuilds the index from it. Its transaction object is a ProfileTransactionImpl built on
 * this instance.
 */
package neo.xredsys.api.profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOObjectImpl;
import neo.xredsys.api.IOTransaction;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Person;

/**
 * Default Implementation holding the actual data for a Profile
 */
public class ProfileImpl extends IOObjectImpl implements Profile
{
	List mArticles = new ArrayList();
	/**
	 * Maps a type name to an array of that type's articles, in list order.
	 */
	Map mArticleMap = new HashMap();
	Person mProfile = null;
	
	/**
	 * Leaves the person null and both collections empty, as used for a new profile.
	 */
	public ProfileImpl () {
	}
	
	public ProfileImpl (Person profile, Article[] articles) {
		super(profile);
		mProfile = profile;
		mArticles.addAll(Arrays.asList(articles));
		updateMap();
	}

	/**
	 * Copies the other profile's article list into this one's own list, then builds a fresh index.
	 */
	public ProfileImpl (Profile profile) {
		super(profile);
		mArticles.addAll(profile.getProfileArticleList());
		mProfile = profile.getProfilePerson();
		updateMap();
	}
	
	/**
	 * Rebuilds the index from scratch. Clearing first keeps repeated calls from adding the same
	 * articles twice.
	 */
	protected void updateMap () {
		synchronized (mArticleMap) {
			mArticleMap.clear();
			for (int i = 0; i < mArticles.size(); i++) {
				Article a = (Article) mArticles.get(i);
				updateMap(a);
			}
		}
	}

	/**
	 * Appends one article to its type's array by copying into a new array one slot longer. For
	 * example, a type with two articles gets a new three-slot array with the new article last. The
	 * full rebuild calls this while holding the map's monitor.
	 */
	protected void updateMap (Article article) {
        Article[] articles = null;
		String type = article.getType().getName();
		if (mArticleMap.containsKey(type)) {
		    Article [] old = (Article []) mArticleMap.get(type);
		    articles = new Article [old.length + 1];
		    for (int i = 0; i < old.length; i++)
		        articles[i] = old[i];	    
		} else {
		    articles = new Article [1];
		}
		articles[articles.length - 1] = article;
		mArticleMap.put(type, articles);
	}

	/**
	 * @see neo.xredsys.api.IOObject#refresh()
	 */
	public void refresh()
		throws PersistentStoreException, NoSuchObjectException {
	}

	/**
	 * @see neo.xredsys.api.IOObjectImpl#getTransactionObjectImpl()
	 */
	public IOTransaction getTransactionObjectImpl() {
		return new ProfileTransactionImpl(this);
	}

	/**
	 * @see neo.xredsys.api.IOObject#isStillValid()
	 */
	public boolean isStillValid() {
		return true;
	}

	/**
	 * @see neo.xredsys.api.profile.Profile#getProfilePerson()
	 */
	public Person getProfilePerson() {
		return mProfile;
	}
	
	/**
	 * @see neo.xredsys.api.profile.Profile#getProfileArticles()
	 */
	public Article[] getProfileArticles() {
		// Returns a new array copied from the list.
		return (Article[]) mArticles.toArray(new Article[mArticles.size()]);
	}
	
	/**
	 * @see neo.xredsys.api.profile.Profile#getProfileArticleList()
	 */
	public List getProfileArticleList() {
	    // Returns the live list, not a copy, so changes made through it are not reflected in the
	    // type index until updateMap runs.
	    return mArticles;
	}

	/**
	 * @see neo.xredsys.api.profile.Profile#getProfileArticle(int)
	 */
	public Article getProfileArticle(int index) {
		// Throws IndexOutOfBoundsException for an index outside the list.
		return (Article) mArticles.get(index);
	}

	/**
	 * @see neo.xredsys.api.profile.Profile#getProfileArticle(String)
	 */
	public Article[] getProfileArticle(String type) {
		// Returns null, not an empty array, for a type with no articles.
		return (Article[]) mArticleMap.get(type);
	}

	/**
	 * @see neo.xredsys.api.profile.Profile#indexOf(Article)
	 */
	public int indexOf(Article article) {
	    return mArticles.indexOf(article);
	}

	/**
	 * @see neo.xredsys.api.profile.Profile#size()
	 */
	public int size() {
		return mArticles.size();
	}
}

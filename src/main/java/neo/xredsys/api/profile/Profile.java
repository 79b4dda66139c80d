package neo.xredsys.api.profile;

import java.util.List;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.Person;

/**
 * A profile consists of one Person and a List of Articles representing the childs
 * of this Person. A profile is a persistent object
 */
public interface Profile extends IOObject {
	/**
	 * Returns Person identifying a profile 
	 */
	public Person getProfilePerson ();
	
	/**
	 * The array and list forms hold the same articles in the same order.
	 */
	public Article[] getProfileArticles ();
	public List      getProfileArticleList ();
	public Article   getProfileArticle(int index);
	/**
	 * Returns all articles whose type name matches.
	 */
	public Article[] getProfileArticle(String type);
	public int       indexOf(Article article);

	public int       size();
}

/*
 * Declares three ways to load a profile: by person id, by user name, or through an article that
 * refers to it.
 */
package neo.xredsys.api.profile;

import neo.xredsys.api.NoSuchObjectException;

/**
 * Interface for reading profiles
 */
public interface ProfileLoader  {
	public Profile getProfile(int userId, int publicationId)
	    throws NoSuchObjectException;


	public Profile getProfile(String userName,int publicationId)
	throws NoSuchObjectException;

	public Profile getProfileFromArticle(int articleId)
	throws NoSuchObjectException;

}

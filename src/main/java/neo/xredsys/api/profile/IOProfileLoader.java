/*
 * Builds profiles, each a person plus the articles linked to that person through the "profile"
 * article reference type, using the shared object loader. The user-name lookup and the article
 * lookup both turn their input into a person id and then call the id-based method. Every path
 * therefore runs the read permission check on that person.
 */
package neo.xredsys.api.profile;

import java.security.AccessController;
import java.security.PrivilegedAction;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IORelation;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Person;
import neo.xredsys.api.Type;
import neo.xredsys.auth.ProfilePermission;

/**
 * Implementation for reading profiles
 */
public class IOProfileLoader implements ProfileLoader {
	static private ObjectLoader ol = IOAPI.getAPI().getObjectLoader();
	public Profile getProfile(final int personId, final int publicationId)
			throws NoSuchObjectException {
		ProfilePermission perm = new ProfilePermission(String.valueOf(personId), "read");
		AccessController.checkPermission(perm);
		// The caller's read permission is checked first. The load itself then runs in a privileged
		// block, so later access checks stop at this code's frame instead of walking up to the
		// caller.
		Profile profile = (Profile)
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					Person p = ol.getPerson(personId, publicationId);
					Type profileType =
					    IOAPI.getAPI().getTypeManager().getType(
							Type.ArticleReferenceType,"profile");
					Article[] profiles = p.getArticles(profileType);
					return new ProfileImpl(p,profiles);
				}
			});
		return profile;
	}

	public Profile getProfile(String userName, int publicationId)
			throws NoSuchObjectException {
		Person p = ol.getUser(userName, publicationId);
		return getProfile(p.getId(), publicationId);
	}

	public Profile getProfileFromArticle(int articleId)
			throws NoSuchObjectException {
		Article a = ol.getArticle(articleId);
		IORelation[] profiles = a.getReferredEntities(
				IOAPI.getAPI().getTypeManager().getType(
						Type.ArticleReferenceType,"profile"));
		// An article with no profile reference is reported as a missing object rather than giving
		// back an empty profile.
		if(profiles.length == 0) {
			throw new NoSuchObjectException(
					"No profile found for article " + articleId);
		}
		// Only the first profile relation is used: its right-hand object id becomes the person id,
		// and its publication becomes the publication.
		return getProfile(profiles[0].getRight().getObjectId(),
				profiles[0].getRight().getPublicationId());
	}
}

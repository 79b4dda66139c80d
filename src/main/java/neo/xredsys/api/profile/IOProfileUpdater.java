/*
 * Writes profile transactions to the store and deletes profiles. Updating creates queued new
 * persons and articles, saves edited objects and, when flagged, rebuilds the profile article
 * references. Deleting removes every article of the profile and then its person. Each public write
 * checks a ProfilePermission ("write" or "delete") on the profile person, then does the work
 * inside a privileged block. The transaction must be a ProfileTransactionImpl, because its
 * package-level lists and flag are read and cleared directly.
 */
package neo.xredsys.api.profile;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.List;

import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOTransaction;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.ObjectUpdater;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Person;
import neo.xredsys.api.PersonTransaction;
import neo.xredsys.api.Type;
import neo.xredsys.auth.ProfilePermission;

import org.apache.log4j.Logger;

/**
 * Implementation for creating and updating profiles
 */

public class IOProfileUpdater implements ProfileUpdater {
  protected Logger mLogger = Logger.getLogger(getClass());
  
	/**
	 * Steps run in a fixed order: new persons, then new articles, then updates of edited objects,
	 * then the relation rebuild.
	 */
	public boolean updateProfile(final ProfileTransaction profileTransaction)
			throws PersistentStoreException, IllegalOperationException {
		// Any other ProfileTransaction implementation makes this cast throw ClassCastException.
		final ProfileTransactionImpl impl = (ProfileTransactionImpl) profileTransaction;
		ProfilePermission perm = new ProfilePermission(
				String.valueOf(profileTransaction.getProfilePerson().getId()),
				"write");
		AccessController.checkPermission(perm);
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws IllegalOperationException {
					for (Iterator it = impl.mNewPersons.iterator(); it
							.hasNext();) {
						PersonTransaction tran = (PersonTransaction) it.next();
						tran.create();
					}

					for (Iterator it = impl.mNewArticles.iterator(); it
							.hasNext();) {
						ArticleTransaction tran = (ArticleTransaction) it
								.next();
						// Each new article gets the profile person as both author and creator
						// before it is created.
						addRoleKeeper(tran, profileTransaction.getProfilePerson());
						tran.create();
					}

					for (Iterator it = impl.mEditedObjects.iterator(); it
							.hasNext();) {
						IOTransaction tran = (IOTransaction) it.next();
						tran.update();
					}

					// The rebuild runs only when the flag is set. All profile references are
					// removed, then the current list is added back with positions starting at 1;
					// for example, three articles get positions 1, 2 and 3.
					if (impl.relationsChanghed) {
						List articles = profileTransaction.getProfileArticleList();
						Type type = IOAPI
						.getAPI()
						.getTypeManager()
						.getType(Type.ArticleReferenceType,
								"profile");
						profileTransaction.getProfilePerson();
						impl.removeArticle(type);
						for (int i = 0; i < articles.size(); i++)
							impl.addArticle((Article)articles.get(i), type, i+1);
					}

					return null;
				}
			});
		} catch (PrivilegedActionException pae) {
			// The wrapped checked exception is unwrapped, so callers see its original type.
			if (pae.getException() instanceof PersistentStoreException)
				throw (PersistentStoreException) pae.getException();
			if (pae.getException() instanceof IllegalOperationException)
				throw (IllegalOperationException) pae.getException();
		}

		// When an exception is rethrown above, this line is not reached, so the flag stays set.
		impl.relationsChanghed = false;
		if (mLogger.isInfoEnabled()) {
		    mLogger.info(
		            "setting id: " + impl.mProfile.getId() + " for " + "profile transaction");
		}
		// The profile takes its id from its person.
		profileTransaction.setId(impl.mProfile.getId());
		return true;
	}

	/**
	 * Looks up the author and creator role types and gives both to the person on the article. It
	 * is called while the article transaction has not yet been created.
	 */
	void addRoleKeeper(ArticleTransaction pArticle, Person pPerson) throws IllegalOperationException {
		Type AUTHOR_TYPE = IOAPI.getAPI().getTypeManager().getType(Type.PersonArticleRoleType,"author");
		Type CREATOR_TYPE = IOAPI.getAPI().getTypeManager().getType(Type.PersonArticleRoleType,"creator");
		pArticle.addRoleKeeper(pPerson, AUTHOR_TYPE);
		pArticle.addRoleKeeper(pPerson, CREATOR_TYPE);
	}

	/**
	 * Starts from an empty ProfileImpl and locks it to get a transaction. If locking fails, the
	 * error is logged and null is returned, so callers must check for null.
	 */
	public ProfileTransaction newProfile() {
		ProfileImpl p = new ProfileImpl();
		ProfileTransaction profileTransaction = null;
		try {
			profileTransaction = (ProfileTransaction) p.lock();
		} catch (IllegalOperationException ioEx) {
		    mLogger.error(
                    "unable to create transaction on newly created profile", ioEx);
		}
		return profileTransaction;
	}

	public boolean createProfile(ProfileTransaction profileTransaction)
			throws PersistentStoreException, IllegalOperationException {
		boolean success = updateProfile(profileTransaction);
		// The lock refresh happens only after updateProfile returns; it is skipped when that call
		// throws.
		IOAPI.getAPI().getLockManager().refreshLock(profileTransaction);
		return success;
	}

	public boolean deleteProfile(ProfileTransaction profileTransaction)
			throws PersistentStoreException, IllegalOperationException {
		final ObjectUpdater ou = IOAPI.getAPI().getObjectUpdater();
		final ProfileTransactionImpl impl = (ProfileTransactionImpl) profileTransaction;
		ProfilePermission perm = new ProfilePermission(
				String.valueOf(profileTransaction.getProfilePerson().getId()),
				"delete");
		AccessController.checkPermission(perm);
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws IllegalOperationException,
						PersistentStoreException {
					// Articles added in this transaction or being edited are taken out of the
					// stored list first, so the second loop below skips them.
					impl.mArticles.removeAll(impl.mAddedArticles);
					impl.mArticles.removeAll(impl.mEditedObjects);
					int length = impl.mEditedObjects.size();
					// Only edited objects that are article transactions are deleted here; other
					// edited objects are left alone.
					for (Iterator it = impl.mEditedObjects.iterator(); it
							.hasNext();) {
						Object o = it.next();
						if (o instanceof ArticleTransaction) {
							ou.deleteArticle((ArticleTransaction) o);
						}
					}
					length = impl.mArticles.size();
					// Each remaining stored article is locked to get a transaction the updater can
					// delete.
					for (int i = 0; i < length; i++) {
						Article a = (Article) impl.mArticles.get(i);
						ou.deleteArticle((ArticleTransaction) a.lock());
					}
					// The profile person is deleted last, after all its articles.
					ou.deletePerson((PersonTransaction) impl.mProfile.lock(),
							true);

					// The person reference is cleared and every list is emptied, so this
					// transaction no longer holds the deleted profile or any queued work.
					impl.mProfile = null;
					impl.mArticles.clear();
					impl.mAddedArticles.clear();
					impl.mNewPersons.clear();
					impl.mNewArticles.clear();
					impl.mEditedObjects.clear();
					impl.mRemovedArticles.clear();
					return null;
				}
			});
		} catch (PrivilegedActionException pae) {
			if (pae.getException() instanceof PersistentStoreException)
				throw (PersistentStoreException) pae.getException();
			if (pae.getException() instanceof IllegalOperationException)
				throw (IllegalOperationException) pae.getException();
		}

		// Returns true whenever no exception is rethrown.
		return true;
	}
}

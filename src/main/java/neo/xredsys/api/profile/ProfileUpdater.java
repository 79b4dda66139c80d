/*
 * Contract for persisting profile transactions: it hands out a new transaction and creates,
 * updates or deletes a stored profile, reporting success as a boolean.
 */
package neo.xredsys.api.profile;

import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.PersistentStoreException;

public interface ProfileUpdater
{	
	public boolean updateProfile(ProfileTransaction p) throws PersistentStoreException, IllegalOperationException;
	public ProfileTransaction newProfile();
	public boolean createProfile(ProfileTransaction p) throws PersistentStoreException, IllegalOperationException;
	public boolean deleteProfile(ProfileTransaction p) throws PersistentStoreException, IllegalOperationException;
	
}

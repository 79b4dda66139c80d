package neo.xredsys.auth;

import java.security.AccessControlException;

/**
 * Interface for checking access to object in the system.
 * It is similar to the modifiable Policy class meaning that
 * core can make this decision itself or merely ask for
 * authorization from the PermissionChecker.
 *
 * Implementations of this interface must be thread-safe.
 * @param <C> class of the authorized orbject
 */
public interface PermissionChecker<C> {

	/**
	 * Checks if the authenticated user has permission to perform the action.
	 * @param pObject object to check. C or one of it's supperclasses.
	 * @param pAction action
	 * @throws IllegalArgumentException if the given might not represent a valid system object
	 * @throws AccessControlException if the authenticated user doesn't have the permissions
	 */
	void checkPermission(C pObject, String pAction) throws IllegalArgumentException, AccessControlException;
}

package neo.xredsys.auth;

import java.security.AccessControlException;

/**
 * Dummy permission checker. This permission checker doesn't check anything.
 */
public class NullPermissionChecker implements PermissionChecker {

	/**
	 * Does nothing.
	 * {@inheritDoc}
	 */
	@Override
	public void checkPermission(Object pContentObject, String pAction) throws IllegalArgumentException, AccessControlException {
		// not interested in any security
	}
}

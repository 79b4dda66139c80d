/*
 * Policy that grants every protection domain AllPermission, plus read and write user and profile
 * permissions for the user of its first ECEPrincipal, if it has one.
 */
package neo.xredsys.auth;

import java.security.AllPermission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;

/**
 * Dummy policy handler.
 * A very generous default policy.
 */
public class DummyPolicy extends Policy implements DefaultPolicyHandler {

	protected Policy mPolicy;

	@Override
	public void setDefaultPolicy(Policy pPolicy) {
		this.mPolicy = pPolicy;
	}

	@Override
	public PermissionCollection getPermissions(ProtectionDomain domain) {

		ECEPrincipal principal = null;
		for (int i = 0; i < domain.getPrincipals().length; ++i) {
			Principal tmp = domain.getPrincipals()[i];
			if (tmp instanceof ECEPrincipal) {
				principal = (ECEPrincipal) tmp;
				break;
			}
		}

		// The private helper always returns a new collection, so the fallback to the default
		// policy below is not taken.
		PermissionCollection perm = getPermissions(principal);
		if (perm == null) {
			perm = this.mPolicy.getPermissions(domain);
		}

		return perm;
	}

	private PermissionCollection getPermissions(ECEPrincipal pPrincipal) {
		Permissions permissions = new Permissions();

		// A domain with no ECEPrincipal, or one without a user, still gets AllPermission alone.
		if ((pPrincipal != null) && (pPrincipal.getUser() != null)) {
			permissions.add(new UserPermission(String.valueOf(pPrincipal.getUser().getId()), "read,write"));
			permissions.add(new ProfilePermission(String.valueOf(pPrincipal.getUser().getId()), "read,write"));
		}

		permissions.add(new AllPermission());

		return permissions;
	}
}

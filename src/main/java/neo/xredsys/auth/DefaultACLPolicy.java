/*
 * Policy that gives a protection domain the permissions precomputed on its first ECEPrincipal, and
 * delegates to the policy set through setDefaultPolicy when no such principal exists.
 */
package neo.xredsys.auth;

import java.security.PermissionCollection;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;

import org.apache.log4j.Logger;

public class DefaultACLPolicy extends Policy implements DefaultPolicyHandler {

	protected final Logger mLogger = Logger.getLogger(getClass());

	private Policy mDefaultPolicy;

	@Override
	public void setDefaultPolicy(Policy pPolicy) {
		this.mDefaultPolicy = pPolicy;
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	public PermissionCollection getPermissions(ProtectionDomain domain) {
		for (int i = 0; i < domain.getPrincipals().length; ++i) {
			Principal tmp = domain.getPrincipals()[i];
			if (tmp instanceof ECEPrincipal) {
				return ((ECEPrincipal) tmp).getPermissions();
			}
		}

		if (this.mLogger.isInfoEnabled()) {
			this.mLogger.info("No ECEPrincipal found.");
		}
		// setDefaultPolicy must have been called before a domain without an ECEPrincipal arrives,
		// as PolicyBootstrap does before installing this policy.
		return this.mDefaultPolicy.getPermissions(domain);
	}
}

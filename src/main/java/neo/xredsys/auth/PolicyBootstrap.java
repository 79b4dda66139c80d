package neo.xredsys.auth;

import java.security.Policy;

import org.apache.log4j.Logger;

/**
 * Bootstrap to install the Policy.
 */
public class PolicyBootstrap {

	/** Standard logger. */
	private final Logger mLogger = Logger.getLogger(getClass());

	/** Provider to be installed. */
	private Policy mPolicyProvider;

	/**
	 * Returns the policy provider.
	 * @return policy provider
	 */
	public Policy getPolicyProvider() {
		return this.mPolicyProvider;
	}

	/**
	 * Sets the policy provider.
	 * @param pPolicyProvider new policy provider
	 */
	public void setPolicyProvider(Policy pPolicyProvider) {
		this.mPolicyProvider = pPolicyProvider;
	}

	public void doStartService() throws Exception {
		if (this.mLogger.isDebugEnabled()) {
			this.mLogger.debug("PolicyBootstrap starting. Setting provider to " + this.mPolicyProvider);
		}

		// Fails startup instead of installing no policy.
		if (this.mPolicyProvider == null) {
			throw new IllegalStateException("Unable to instantiate engine, Default policy handler is missing");
		}

		// The current policy is captured before it is replaced. Done after setPolicy, the provider
		// would receive itself as default, and its fallback would call back into itself.
		Policy defaultPolicy = Policy.getPolicy();

		// Only handlers receive the previous policy. Other providers get no fallback.
		if (this.mPolicyProvider instanceof DefaultPolicyHandler) {
			((DefaultPolicyHandler) this.mPolicyProvider).setDefaultPolicy(defaultPolicy);
		}

		// The new policy becomes the JVM-wide policy.
		Policy.setPolicy(this.mPolicyProvider);
		try {
			oracleHack();
		}
		catch (Exception e) {
			this.mLogger.warn("Unable to add the oracle hack", e);
			// The error is rethrown so startup fails. The new java.security.Policy is already
			// installed at this point.
			throw e;
		}
	}

	/**
	 * Oracle 10g installs its own javax.security.auth.Policy.
	 * To have a correct behaviour one has to set the
	 * javax.security.auth.Policy to the PolicyFile-based
	 * policy file.
	 */
	private void oracleHack() throws Exception {
		// Newer JDKs (17 among them) have no javax.security.auth.Policy, hence no Oracle policy to reset.
		try {
			Class.forName("javax.security.auth.Policy");
		}
		catch (ClassNotFoundException e) {
			return;
		}
		// This is the separate JAAS javax.security.auth.Policy, not the java.security.Policy set
		// above.
		Object authPolicy = javax.security.auth.Policy.getPolicy();
		// The class is matched by name, so there is no compile-time dependency on it.
		if ((authPolicy != null) && (authPolicy.getClass().getName().equals("oracle.security.jazn.spi.PolicyProvider"))) {
			if (this.mLogger.isInfoEnabled()) {
				this.mLogger.info("Running Oracle 10g. Resetting javax.security.auth.Policy to com.sun.security.auth.PolicyFile.");
			}

			// The class is loaded reflectively and throws ClassNotFoundException where it is
			// absent.
			javax.security.auth.Policy.setPolicy((javax.security.auth.Policy) Class.forName("com.sun.security.auth.PolicyFile").newInstance());
		}
	}
}

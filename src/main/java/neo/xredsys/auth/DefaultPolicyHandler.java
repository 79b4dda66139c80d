/*
 * Lets a policy receive the previously installed policy to delegate to.
 */
package neo.xredsys.auth;

import java.security.Policy;

/**
 * Default policy handler.
 */
public interface DefaultPolicyHandler {

	void setDefaultPolicy(Policy pPolicy);
}

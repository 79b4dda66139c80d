/*
 * Builds DigestLoginModule instances wired with the factory's principal factory, realm DAO and
 * object loader.
 */
package com.drasatia.auth.jaas;

import javax.security.auth.spi.LoginModule;

public class DigestLoginModuleFactory extends AbstractLoginModuleFactory {

	@Override
	protected LoginModule createLoginModuleImpl() {
		return new DigestLoginModule(mPrincipalFactory,
									 mUserRealmsDao,
									 mObjectLoader);
	}
}

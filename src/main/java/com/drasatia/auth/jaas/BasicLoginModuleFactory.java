/*
 * Builds BasicLoginModule instances from the principal factory, realm DAO and object loader fields
 * inherited from AbstractLoginModuleFactory.
 */
package com.drasatia.auth.jaas;

import javax.security.auth.spi.LoginModule;

public class BasicLoginModuleFactory extends AbstractLoginModuleFactory {
    @Override
    protected LoginModule createLoginModuleImpl() {
        return new BasicLoginModule(mPrincipalFactory, mUserRealmsDao, mObjectLoader);
    }
}

package com.drasatia.auth.jaas;

import com.drasatia.nursery.Inject;

import javax.security.auth.spi.LoginModule;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.dao.UserRealmsDao;

/**
 * Base of the login module factories. The factory holds what every login
 * module needs, the principal factory, the user realms DAO and the object
 * loader, and hands a new login module to each caller of
 * {@link #createLoginModule()}. A subclass builds the module in
 * {@link #createLoginModuleImpl()}, and a subclass with more properties checks
 * them in <code>startService()</code> after calling this one.
 */
public abstract class AbstractLoginModuleFactory extends AbstractNurseryService {

    @Inject
    protected PrincipalFactory mPrincipalFactory;

    @Inject
    protected UserRealmsDao mUserRealmsDao;

    @Inject
    protected ObjectLoader mObjectLoader;

    @Override
    protected void startService() throws Exception {
        validateNotNull(mPrincipalFactory, "principalFactory");
        validateNotNull(mUserRealmsDao, "userRealmsDao");
        validateNotNull(mObjectLoader, "objectLoader");
    }

    @Override
    protected void stopService() throws Exception {
    }

    /**
     * Creates a new login module, one for each login.
     *
     * @return a login module that uses this factory's principal factory, user
     *         realms DAO and object loader
     * @throws IllegalStateException unless the factory runs
     */
    public LoginModule createLoginModule() throws IllegalStateException {
        assertServiceRunning();
        return createLoginModuleImpl();
    }

    /**
     * Creates the login module for {@link #createLoginModule()}.
     *
     * @return a new login module
     */
    protected abstract LoginModule createLoginModuleImpl();
}

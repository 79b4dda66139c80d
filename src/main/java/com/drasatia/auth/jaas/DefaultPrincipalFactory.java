/*
 * Produces ECEPrincipal objects from the user and the injected role and ACL managers, inheriting
 * caching and event invalidation from CachingPrincipalFactory.
 */
package com.drasatia.auth.jaas;

import com.drasatia.nursery.Inject;

import java.security.Principal;

import javax.security.auth.login.LoginException;

import neo.xredsys.acl.ACLManager;
import neo.xredsys.api.User;
import neo.xredsys.auth.ECEPrincipal;
import neo.xredsys.auth.RoleManager;

public class DefaultPrincipalFactory extends CachingPrincipalFactory {

    @Inject
    protected RoleManager mRoleManager;

    @Inject
    protected ACLManager mACLManager;

    @Override
    protected void startService() throws Exception {
        // Both managers are checked before super.startService, so a missing one stops startup
        // before the cache is built or the listener is registered.
        validateNotNull(mRoleManager, "roleManager");
        validateNotNull(mACLManager, "aclManager");
        super.startService();
    }

    @Override
    protected Principal createPrincipalImpl(User pUser) throws LoginException {
        return new ECEPrincipal(pUser, mRoleManager, mACLManager);
    }
}

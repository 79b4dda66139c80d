/*
 * Authenticates a username and password against Apache Shiro, then loads the matching local user.
 * The first initialize call builds a Shiro SecurityManager from an INI file on the classpath and
 * installs it globally through SecurityUtils. A static volatile flag stops later instances from
 * rebuilding it. authenticate reads credentials with a BasicCallbackParser, optionally adds a
 * default domain, and logs in through the current thread's Shiro subject. On success it loads the
 * user by the plain identifier and falls back to the domain-qualified name.
 */
package com.drasatia.auth.jaas;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import neo.nursery.BusException;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.session.ExpiredSessionException;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.util.Factory;
import org.apache.shiro.util.ThreadContext;

/**
 * LoginModule that verifies credentials using Apache Shiro User-Management module.
 *
 */
public class ShiroLoginModule extends AbstractLoginModule {

    /**
     * Static, so it is shared by every instance loaded by the same class loader; cleared once the
     * global SecurityManager is installed.
     */
    private static volatile boolean sSecurityManagerNeedsToBeInitialized = true;

    /**
     * Value of the "domain" option; null or blank turns domain qualification off.
     */
    private String mDefaultDomain;

	@SuppressWarnings("unused")
	public ShiroLoginModule() throws BusException {
		super();
	}

    @Override
    public void initialize(Subject pSubject, CallbackHandler pCallbackHandler,
                           Map<String, ?> pSharedState,
                           Map<String, ?> pOptions) {
        super.initialize(pSubject, pCallbackHandler, pSharedState, pOptions);
        // Read on every initialize, so each instance keeps its own domain even though the
        // SecurityManager is shared and built from the first instance's options only.
        mDefaultDomain = (String)pOptions.get("domain");
        // This unlocked check skips locking once setup is done; initializeSecurityManager repeats
        // the check under the lock.
        if (sSecurityManagerNeedsToBeInitialized) {
            initializeSecurityManager(pOptions);
        }
    }

    /**
     * Locks on the class object, so setup runs at most once across all instances; the
     * "configuration" option of whichever module arrives first decides the file.
     */
    private synchronized void initializeSecurityManager(Map<String, ?> pOptions) {
        synchronized (ShiroLoginModule.class) {
        if (sSecurityManagerNeedsToBeInitialized) {
            String whereToFindTheConfiguration = (String)pOptions.get("configuration");
            if (StringUtils.isBlank(whereToFindTheConfiguration)) {
                // A blank or missing option gives classpath:com/drasatia/jaas/shiro.conf; an
                // option of ldap.ini would give classpath:com/drasatia/jaas/ldap.ini.
                whereToFindTheConfiguration = "shiro.conf";
            }
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Initializing security manager");
            }
            Factory<org.apache.shiro.mgt.SecurityManager> factory =
                    new IniSecurityManagerFactory("classpath:com/drasatia/jaas/" + whereToFindTheConfiguration);
            org.apache.shiro.mgt.SecurityManager securityManager = factory.getInstance();
            // Installs the manager statically for the whole application, which
            // SecurityUtils.getSubject in authenticate relies on.
            SecurityUtils.setSecurityManager(securityManager);
            // Set only after installation, so if the factory throws, the flag stays true and a
            // later initialize tries again.
            sSecurityManagerNeedsToBeInitialized = false;
        }
        }
    }

    /**
	 * Verifies the supplied username (IDENTIFICATION) and password (SECRET)
	 * credentials using Shiro and, if they are valid, loads the matching user
	 * and returns true.
	 *
	 * @return true if authenticated, false otherwise
	 * @throws javax.security.auth.login.LoginException if any errors occured
	 */
	@Override
	protected boolean authenticate() throws LoginException {
        BasicCallbackParser callbackParser =
                new BasicCallbackParser();
        callbackParser.callback(mCallbackHandler);

        org.apache.shiro.subject.Subject user = SecurityUtils.getSubject();
        String username = !StringUtils.isBlank(mDefaultDomain) &&  !(callbackParser.getIdentifier().contains("@"))
                ? callbackParser.getIdentifier() + "@" + mDefaultDomain : callbackParser.getIdentifier();
        UsernamePasswordToken token = new UsernamePasswordToken(username, callbackParser.getSecret());

        try {
            // Shiro signals bad credentials with runtime exceptions, which are not caught here and
            // leave authenticate directly.
            user.login(token);
        } catch (UnknownSessionException | ExpiredSessionException e) {
            //seems like an old invalid session was not cleared in the previous attempt. Try invalidating the session and login again.
            mLogger.info("A user session is expired. Unbinding the user from previous session", e);
            // Drops the subject bound to this thread so getSubject builds a fresh one; the retry
            // happens once, and its failure propagates.
            ThreadContext.unbindSubject();
            user = SecurityUtils.getSubject();
            user.login(token);
        }
        if (user.isAuthenticated()) {
            try {
                // The local user is looked up first by the identifier as typed, since the Shiro
                // name may carry the added domain.
                loadUser(callbackParser.getIdentifier());
            } catch (FailedLoginException flex) {
                mLogger.error("Error while loading the user " + callbackParser.getIdentifier() + ". Authentication successful using third party service but could not load the user");
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Error while loading the user " + callbackParser.getIdentifier() + ". Authentication successful using third party service but could not load the user", flex);
                }
                // Second attempt with the domain-qualified name; a FailedLoginException here
                // propagates and fails the login.
                loadUser(token.getUsername());
            }
            return true;
        } else {
            return false;
        }
	}

}

package com.drasatia.auth.jaas;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import neo.nursery.BusException;
import neo.nursery.GlobalBus;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Type;
import neo.xredsys.api.User;
import neo.xredsys.dao.UserRealmsDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AbstractLoginModule implements LoginModule {
    protected final Logger mLogger = LoggerFactory.getLogger(getClass());
    private PrincipalFactory mPrincipalFactory;
    protected UserRealmsDao mUserRealmsDao;
    protected ObjectLoader mObjectLoader;

    private Subject mSubject;
    protected CallbackHandler mCallbackHandler;

    private boolean mSuccess;
    private boolean mCommitSuccessful;
    protected User mUser;
    protected Principal mPrincipal;


    protected AbstractLoginModule(PrincipalFactory pPrincipalFactory,
                                  UserRealmsDao pUserRealmsDao,
                                  ObjectLoader pObjectLoader) {
        mPrincipalFactory = pPrincipalFactory;
        mUserRealmsDao = pUserRealmsDao;
        mObjectLoader = pObjectLoader;
    }

    public AbstractLoginModule() throws BusException {
        this(
                (PrincipalFactory) GlobalBus.lookup("/neo/auth/DefaultPrincipalFactory"),
                (UserRealmsDao) GlobalBus.lookup("/neo/io/dao/UserRealmsDao"),
                (ObjectLoader) GlobalBus.lookup("/io/api/ObjectLoader")
        );
    }

    /**
     * Initialize this <code>LoginModule</code>.
     * <p>
     * <p>
     *
     * @param subject         the <code>Subject</code> to be authenticated. <p>
     * @param callbackHandler a <code>CallbackHandler</code> for communicating
     *                        with the end user (prompting for user names and
     *                        passwords, for example). <p>
     * @param sharedState     shared <code>LoginModule</code> state. <p>
     * @param options         options specified in the login
     *                        <code>Configuration</code> for this particular
     *                        <code>LoginModule</code>.
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map<String, ?> sharedState, Map<String, ?> options) {

        mSubject = subject;
        mCallbackHandler = callbackHandler;
    }

    /**
     * Phase 2 of authenticating a <code>Subject</code>.
     * <p/>
     * <p> This method is called if the LoginContext's
     * overall authentication succeeded
     * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
     * succeeded).
     * <p/>
     * <p> If this LoginModule's own authentication attempt
     * succeeded (checked by retrieving the private state saved by the
     * <code>login</code> method), then this method associates a
     * <code>ECEPrincipal</code>
     * with the <code>Subject</code > located in the
     * <code>LoginModule</code>.  It then returns <code>true</code> .  If this
     * LoginModule's own authentication attempt failed, then this method removes
     * any state that was originally saved.
     * <p/>
     *
     * @return <code>true</code> if this LoginModule's own login and commit
     *         attempts succeeded, or <code>false</code> otherwise.
     * @throws javax.security.auth.login.LoginException
     *          if the commit fails.
     */
    @Override
    public boolean commit() throws LoginException {
        if (!mSuccess) {
            return false;
        } else {
            // add the current user to the subject
            mPrincipal = mPrincipalFactory.createPrincipal(mUser);
            if (!mSubject.getPrincipals().contains(mPrincipal)) {
                mSubject.getPrincipals().add(mPrincipal);
            }
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("added ECEPrincipal to Subject");
            }
            mCommitSuccessful = true;
            return true;
        }
    }

    /**
     * Abort authentication (Phase 2 when Phase 1 fails).
     * <p/>
     * <p> This method is called if the LoginContext's
     * overall authentication failed.
     * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
     * did not succeed).
     * <p/>
     * <p> If this LoginModule's own authentication attempt
     * succeeded (checked by retrieving the private state saved by the
     * <code>login</code> and <code>commit</code> methods),
     * then this method cleans up any state that was originally saved.
     *
     * @return <code>false</code> if this LoginModule's own login and/or commit
     *         attempts failed, and true otherwise.
     * @throws javax.security.auth.login.LoginException
     *          if the abort fails.
     */
    @Override
    public boolean abort() throws LoginException {
        if (!mSuccess) {
            // login attempt failed -- return and unsuccessful status.
            return false;
        } else if (!mCommitSuccessful) {
            // login succeeded but overall authentication failed
            // remove and release any saved state.
            mSuccess = false;
            mCommitSuccessful = false;
            mUser = null;
            mPrincipal = null;
        } else {
            // overall authentication succeeded and commit succeeded
            // but someone else's commit failed
            logout();
        }
        return true;
    }

    /**
     * Logout a <code>Subject</code>.
     * <p/>
     * <p> This method returns <code>true</code> if this method needed
     * to perform the logout, and <code>false</code> if this
     * <code>LoginModule</code> should be ignored.
     * <p/>
     * <p> An implementation of this interface will remove all Principals it
     * associated with the <code>Subject</code > during a login, and will only
     * remove Principals which are associated with this LoginModule/
     *
     * @return true if this method was successful.
     * @throws javax.security.auth.login.LoginException if the logout fails.
     */
    @Override
    public boolean logout() throws LoginException {
        // remove and release any saved state.
        mSubject.getPrincipals().remove(mPrincipal);
        mSuccess = false;
        mCommitSuccessful = false;
        mUser = null;
        mPrincipal = null;
        return true;
    }

    protected void loadUser(String pUsername) throws FailedLoginException {
        try {
            mUser = mObjectLoader.getUser(pUsername);
        } catch (Exception e) {
            throw new FailedLoginException(e.getMessage());
        }
    }
    abstract protected boolean authenticate() throws LoginException;

    /**
     * Authenticate the user by prompting for a user name and password.
     * <p/>
     * <p/>
     *
     * @return true in all cases since this <code>LoginModule</code>
     *         should not be ignored.
     * @throws javax.security.auth.login.FailedLoginException
     *          if the authentication fails. <p>
     * @throws javax.security.auth.login.LoginException
     *          if this <code>LoginModule</code>
     *          is unable to perform the authentication.
     */
    @Override
    public boolean login() throws LoginException {
        if (mCallbackHandler == null) {
            throw new LoginException("Error: no CallbackHandler available " +
                    "to garner authentication information from the user");
        }

        boolean authenticated = authenticate();
        if (!authenticated || mUser != null) {
            mSuccess = false;
            // a banned or suspended user fails too, whether or not its secret matched
            if (mUser != null) {
                Type status = mUser.getStatus();
                if (status != null) {
                    if(status.getName().equals("banned")) {
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("User " + mUser.getUserName() + " is banned since " +
                                    mUser.getStatusChange());
                        }
                        throw new FailedLoginException("User is banned");
                    }
                    if(status.getName().equals("suspended")) {
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("User " + mUser.getUserName() + " is suspended since " +
                                    mUser.getStatusChange());
                        }
                        throw new FailedLoginException("User is suspended");
                    }
                }
            }

            if (!authenticated) {
                throw new FailedLoginException("Login failed");
            }
        }
        mSuccess = true;
        return true;
    }
}

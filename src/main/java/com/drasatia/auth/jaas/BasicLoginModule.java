/*
 * Authenticates a username and secret read from the JAAS callback handler. It looks up the user's
 * stored hash for the supplied realm and SHA1, then compares it with the hash computed from the
 * supplied values. A missing entry or a database error raises FailedLoginException, while a
 * mismatch returns false and leaves the outcome to the superclass login.
 */
package com.drasatia.auth.jaas;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import neo.nursery.BusException;
import neo.xredsys.UserRealm;
import neo.xredsys.UserRealms;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.dao.UserRealmsDao;

public class BasicLoginModule extends AbstractLoginModule {

    public BasicLoginModule() throws BusException {
    }

    /**
     * Takes its collaborators directly, avoiding the global bus lookups of the no-argument
     * constructor; BasicLoginModuleFactory uses this form.
     */
    protected BasicLoginModule(PrincipalFactory pPrincipalFactory, UserRealmsDao pUserRealmsDao, ObjectLoader pObjectLoader) {
        super(pPrincipalFactory, pUserRealmsDao, pObjectLoader);
    }

    @Override
    protected boolean authenticate() throws LoginException {
        BasicCallbackParser callbackParser = new BasicCallbackParser();
        callbackParser.callback(mCallbackHandler);

        String id = callbackParser.getIdentifier(); // we assume the username here

        UserRealm userRealm;
        try {
            // A null result means the user has no stored realms at all. The exception is thrown
            // inside the try block, but it is not an SQLException, so it passes through unchanged.
            UserRealms realms = mUserRealmsDao.getUserRealms(id);
            if(realms == null) {
                throw new FailedLoginException(String.format("Not possible to login, no password for %s", id));
            }
            userRealm = realms.get(callbackParser.getRealm(), callbackParser.getAlgorithm());
        } catch (SQLException e) {
            throw new FailedLoginException("Not possible to login : " + e.getMessage());
        }

        if(userRealm == null) {
            throw new FailedLoginException(String.format("Not possible to login, no password for %s", id));
        }

        // The user is loaded only once a stored hash exists. mUser is therefore set even when the
        // hash then mismatches, which lets login report a banned or suspended status.
        loadUser(id);
        String hash = userRealm.getHash();
        // The comparison is byte-exact, so the stored hash must use the same lowercase hex that
        // DigestUtils produces. MessageDigest.isEqual does not stop at the first differing byte.
        return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                callbackParser.getHashString().getBytes(StandardCharsets.UTF_8));
    }
}

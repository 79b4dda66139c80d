/*
 * Collects realm, username and secret through three callbacks keyed by prompt, then exposes them
 * and derives a SHA1 hex hash of username:realm:secret. BasicLoginModule compares that hash with
 * the hash stored for the same realm and algorithm.
 */
package com.drasatia.auth.jaas;

import com.drasatia.auth.Algorithm;
import com.drasatia.auth.Realm;

import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.FailedLoginException;

public class BasicCallbackParser extends AbstractCallbackParser {

    private Realm mRealm;
    private String mUsername;
    private String mSecret;

    public BasicCallbackParser() {
        mProvider.register("realm", new TextInputCallback("realm"));
        mProvider.register("username", new TextInputCallback("username"));
        mProvider.register("secret", new PasswordCallback("secret", false));
    }

    @Override
    protected void calculateFromCallbacks() {
        mRealm = new Realm(mProvider.getValue("realm"));
        mUsername = mProvider.getValue("username");
        mSecret = mProvider.getValue("secret");
    }

    @Override
    protected void checkForSanity() throws FailedLoginException {
        // mRealm is always a new Realm object after calculateFromCallbacks, so only a missing
        // username or secret can fail this check.
        if(mRealm == null || mUsername == null || mSecret == null) {
            throw new FailedLoginException("Invalid credentials");
        }
    }

    public String getIdentifier() {
        return mUsername;
    }

    public String getSecret() {
        return mSecret;
    }

    public Realm getRealm() {
        return mRealm;
    }

    public Algorithm getAlgorithm() {
        return Algorithm.SHA1;
    }

    public String getHashString() {
        // For example, username u, realm name r and secret p hash the string "u:r:p" with SHA1.
        // Call this only after callback has run, because mRealm is null before that.
        return getAlgorithm().hash(mUsername + ":" + mRealm.getName() + ":" + mSecret);
    }
}

/*
 * Answers a JAAS callback request with a username, password and optional realm fixed at
 * construction. Incoming callbacks are indexed by their prompt text, and values are written under
 * the prompts username, secret and realm, which are the names BasicCallbackParser registers.
 */
package com.drasatia.auth.jaas;

import com.drasatia.auth.Realm;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class BasicCallbackHandler implements CallbackHandler {
    private final CallbackProvider mProvider = new CallbackProvider();
    private final String mUsername;
    private final String mPassword;
    private Realm mRealm;

    public BasicCallbackHandler(String pUsername, String pPassword) {
        this(pUsername, pPassword, null);
    }

    public BasicCallbackHandler(String pUsername, String pPassword, Realm pRealm) {
        mUsername = pUsername;
        mPassword = pPassword;
        mRealm = pRealm;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // With a null array or fewer than two callbacks nothing is set, so the parser later reads
        // null values and its sanity check fails.
        if(callbacks == null || callbacks.length < 2) {
            return;
        }

        mProvider.register(Arrays.asList(callbacks));
        // setValue throws IllegalArgumentException when no callback had this prompt, so a request
        // lacking a username or secret callback fails here.
        mProvider.setValue("username", mUsername);
        mProvider.setValue("secret", mPassword);
        // Without a realm the realm callback keeps its text unset, and BasicCallbackParser then
        // builds a Realm from null.
        if(mRealm != null) {
            mProvider.setValue("realm", mRealm.getName());
        }
    }
}

/*
 * Supplies a fixed OAuth2 access token to a JAAS login: handle passes the callbacks it receives to
 * a CallbackProvider and sets the value named accessToken to the token given at construction.
 */
package com.drasatia.auth.jaas.oauth2;

import com.drasatia.auth.jaas.CallbackProvider;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class OAuth2TokenCallbackHandler implements CallbackHandler {
    private final CallbackProvider mProvider = new CallbackProvider();
    private final String mAccessToken;

    public OAuth2TokenCallbackHandler(String pAccessToken) {
        mAccessToken = pAccessToken;
    }

    @Override
    public void handle(Callback[] pCallbacks) throws IOException, UnsupportedCallbackException {
        // A null array or any count other than exactly one is ignored without error, leaving the
        // callbacks unfilled.
        if (pCallbacks != null && pCallbacks.length == 1) {
            mProvider.register(Arrays.asList(pCallbacks));
            mProvider.setValue("accessToken", mAccessToken);
        }
    }
}

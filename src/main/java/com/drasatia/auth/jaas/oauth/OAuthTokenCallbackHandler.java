/*
 * Supplies a fixed access token to a login module's callbacks. handle acts only when exactly one
 * callback is passed: it registers that callback with a CallbackProvider and sets the value under
 * accessToken, the key OAuthTokenCallbackParser registers. For null or any other count it does
 * nothing and raises no error.
 */
package com.drasatia.auth.jaas.oauth;

import com.drasatia.auth.jaas.CallbackProvider;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class OAuthTokenCallbackHandler implements CallbackHandler {
    private final CallbackProvider mProvider;
    private final String mAccessToken;

    public OAuthTokenCallbackHandler(String pAccessToken) {
        mProvider = new CallbackProvider();
        mAccessToken = pAccessToken;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        if (callbacks != null && callbacks.length == 1) {
            mProvider.register(Arrays.asList(callbacks));
            mProvider.setValue("accessToken", mAccessToken);
        }
    }
}

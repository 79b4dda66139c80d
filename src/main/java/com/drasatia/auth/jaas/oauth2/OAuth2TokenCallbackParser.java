/*
 * Reads an OAuth2 access token from JAAS callbacks: the constructor registers a TextInputCallback
 * named accessToken, calculateFromCallbacks copies its value, and checkForSanity rejects a missing
 * token.
 */
package com.drasatia.auth.jaas.oauth2;

import com.drasatia.auth.jaas.AbstractCallbackParser;

import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.FailedLoginException;

public class OAuth2TokenCallbackParser extends AbstractCallbackParser {
    private String mAccessToken;

    public OAuth2TokenCallbackParser() {
        mProvider.register("accessToken", new TextInputCallback("accessToken"));
    }

    @Override
    protected void calculateFromCallbacks() {
        mAccessToken = mProvider.getValue("accessToken");
    }

    @Override
    protected void checkForSanity() throws FailedLoginException {
        // Only null fails here; an empty string passes and is sent to the provider as given.
        if (mAccessToken == null) {
            throw new FailedLoginException("Invalid credentials");
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}

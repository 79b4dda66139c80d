/*
 * Collects the OAuth access token for a login through a single TextInputCallback keyed
 * accessToken. calculateFromCallbacks copies the answered value, and checkForSanity turns a
 * missing token into a FailedLoginException. getAccessToken returns null until the value has been
 * read.
 */
package com.drasatia.auth.jaas.oauth;

import com.drasatia.auth.jaas.AbstractCallbackParser;

import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.FailedLoginException;

public class OAuthTokenCallbackParser extends AbstractCallbackParser {
    private String mAccessToken;

	public OAuthTokenCallbackParser () {
		super();
        // We need an access token
        mProvider.register("accessToken", new TextInputCallback("accessToken"));
	}

    @Override
    protected void calculateFromCallbacks() {
        mAccessToken = mProvider.getValue("accessToken");
    }

    @Override
    protected void checkForSanity()
            throws FailedLoginException {
        if (mAccessToken == null) {
            throw new FailedLoginException("Invalid credentials");
        }
    }

    public String getAccessToken () {
        return mAccessToken;
    }
}

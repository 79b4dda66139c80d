/*
 * A LoginException raised when the provider answers 401, carrying the OAuth2 error code and the
 * optional description taken from the WWW-Authenticate header.
 */
package com.drasatia.auth.jaas.oauth2;

import javax.security.auth.login.LoginException;

public class Unauthorized extends LoginException {
    private final String mError;
    private final String mDescription;

    /**
     * No message is passed to LoginException, so getMessage returns null.
     */
    public Unauthorized(final String pError, final String pDescription) {
        mError = pError;
        mDescription = pDescription;
    }

    public String getError() {
        return mError;
    }

    public String getDescription() {
        return mDescription;
    }
}

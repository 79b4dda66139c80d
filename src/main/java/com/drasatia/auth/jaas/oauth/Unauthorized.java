/*
 * A LoginException carrying the error code and optional description from a 401 challenge; it sets
 * no message, so getMessage returns null.
 */
package com.drasatia.auth.jaas.oauth;

import javax.security.auth.login.LoginException;

public class Unauthorized extends LoginException {
    private final String mError;
    private final String mDescription;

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

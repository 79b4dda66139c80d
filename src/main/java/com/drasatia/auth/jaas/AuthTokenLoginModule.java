package com.drasatia.auth.jaas;

import javax.security.auth.login.LoginException;

import neo.nursery.BusException;

/**
 * This is a special login module to be used if you have used an authentication token to
 * login. The authentication token is an alternative secret used from client-server communication
 * channels like ESI/html pages.
 *
 */
public class AuthTokenLoginModule extends AbstractLoginModule {

    public AuthTokenLoginModule() throws BusException {
    }

    @Override
    protected boolean authenticate() throws LoginException {
        BasicCallbackParser callbackParser = new BasicCallbackParser();
        callbackParser.callback(mCallbackHandler);

        String id = callbackParser.getIdentifier(); // we assume the username here

        loadUser(id);
        return mUser.isAuthTokenValid(callbackParser.getSecret());
    }
}

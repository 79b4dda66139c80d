package com.drasatia.auth.jaas;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

public interface CallbackParser {
    /**
     * Parse the callback and throw login exception if
     * unable to
     *
     * @param pCallbackHandler
     * @throws javax.security.auth.login.LoginException
     */
    void callback(CallbackHandler pCallbackHandler) throws LoginException;
}

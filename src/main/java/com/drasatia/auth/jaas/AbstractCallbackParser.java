/*
 * Runs one callback round for a parser. The handler fills the callbacks that subclasses registered
 * in mProvider, then the subclass turns the raw values into fields and rejects incomplete input.
 * Because callback is final, every subclass follows the fixed order handle,
 * calculateFromCallbacks, checkForSanity.
 */
package com.drasatia.auth.jaas;

import java.io.IOException;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

abstract public class AbstractCallbackParser implements CallbackParser {
    protected final CallbackProvider mProvider = new CallbackProvider();

    @Override
    final public void callback(CallbackHandler pCallbackHandler) throws LoginException {
        try {
            // Passes every registered callback in registration order. The handler writes its
            // values into these same objects, which is how calculateFromCallbacks reads them
            // afterwards.
            pCallbackHandler.handle(mProvider.toArray());
        } catch (IOException e) {
            throw new LoginException(e.getMessage());
        } catch (UnsupportedCallbackException e) {
            // The method may only throw LoginException, so both handler failures are wrapped, and
            // this message names the callback the handler refused.
            throw new LoginException ("Error: " + e.getCallback().toString() +
                    " not available to garner authentication information " +
                    "from the user");
        }
        calculateFromCallbacks(); // convert from raw data to usable values
        checkForSanity(); // verify the user gave us everything needed
    }

    abstract protected void calculateFromCallbacks();

    abstract protected void checkForSanity() throws FailedLoginException;
}

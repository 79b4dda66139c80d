/*
 * Collects the fields of a challenge-response login through seven named callbacks: username,
 * realm, response, algorithm, URI, method and nonce. After callback runs, the getters expose the
 * raw values to a login module for verification; no hash is computed here. The algorithm is
 * offered as a single choice among the Algorithm enum names.
 */
package com.drasatia.auth.jaas;

import com.drasatia.auth.Algorithm;
import com.drasatia.auth.Realm;

import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.FailedLoginException;

import org.apache.commons.lang.StringUtils;

public class DigestCallbackParser extends AbstractCallbackParser {
    private String mUsername;
    private Realm mRealm;
    private String mResponse;
    private Algorithm mAlgorithm;
    private String mURI;
    /**
     * Starts as GET, but calculateFromCallbacks overwrites it with the method callback's text,
     * which is null when the handler set none.
     */
    private String mHTTPMethod = "GET";
    private String mNonce;

    public DigestCallbackParser() {
        mProvider.register("username", new NameCallback("username"));
        mProvider.register("realm", new TextInputCallback("realm"));
        mProvider.register("response", new TextInputCallback("response"));
        // Default index 0 only describes the choice for the handler. getValue reads the selected
        // indexes, so a choice the handler never set yields null.
        mProvider.register("algorithm", new ChoiceCallback("algorithm", buildAlgorithmSelection(), 0, false));
        mProvider.register("uri", new TextInputCallback("uri"));
        mProvider.register("method", new TextInputCallback("method"));
        mProvider.register("nonce", new TextInputCallback("nonce"));
    }

    /**
     * Builds the choices from enum names in declaration order, for example [MD5, SHA1], so a
     * selected name converts back with Algorithm.valueOf.
     */
    private String[] buildAlgorithmSelection() {
        Algorithm[] algorithms = Algorithm.values();
        String[] selections = new String[algorithms.length];
        for(int i = 0; i < algorithms.length; i++) {
            selections[i] = algorithms[i].name();
        }
        return selections;
    }

    @Override
    protected void calculateFromCallbacks() {
        mUsername = mProvider.getValue("username");
        mRealm = new Realm(mProvider.getValue("realm"));
        mResponse = mProvider.getValue("response");

        String algorithm = mProvider.getValue("algorithm");
        if(algorithm != null) {
            // Any name taken from these choices converts. With no selection, mAlgorithm stays null
            // or keeps the value from an earlier call on this parser.
            mAlgorithm = Algorithm.valueOf(algorithm);
        }

        mURI = mProvider.getValue("uri");
        mHTTPMethod = mProvider.getValue("method");
        mNonce = mProvider.getValue("nonce");
    }

    @Override
    protected void checkForSanity() throws FailedLoginException {
        // mRealm is always a new object at this point, so only the response, username and nonce
        // can fail the check. Whitespace-only values count as blank, and the URI, method and
        // algorithm are not required.
        if(StringUtils.isBlank(mResponse) || StringUtils.isBlank(mUsername) ||
                mRealm == null || StringUtils.isBlank(mNonce)) {
            throw new FailedLoginException("Invalid credentials");
        }
    }

    public String getIdentifier() {
        return mUsername;
    }

    public Realm getRealm() {
        return mRealm;
    }

    public String getResponse() {
        return mResponse;
    }

    public Algorithm getAlgorithm() {
        return mAlgorithm;
    }

    public String getURI() {
        return mURI;
    }

    public String getHTTPMethod() {
        return mHTTPMethod;
    }

    public String getNonce() {
        return mNonce;
    }
}

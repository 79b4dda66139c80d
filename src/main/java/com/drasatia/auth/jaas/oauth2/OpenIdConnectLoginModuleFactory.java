/*
 * Creates JAAS login modules that check a bearer access token against an OAuth2 provider's profile
 * endpoint. Each module reads the token through OAuth2TokenCallbackParser and sends a GET to the
 * configured profile URI with an Authorization Bearer header. On 200 it reads the user name from
 * the JSON body under the configured property and loads that user. A 401 becomes an Unauthorized
 * exception carrying the error fields from WWW-Authenticate, while other statuses and I/O failures
 * are logged and give false. All modules share the factory's injected configuration and
 * HttpClient.
 */
package com.drasatia.auth.jaas.oauth2;

import com.drasatia.auth.jaas.AbstractLoginModule;
import com.drasatia.auth.jaas.AbstractLoginModuleFactory;
import com.drasatia.auth.jaas.PrincipalFactory;
import com.drasatia.common.util.JSONMap;
import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.io.InputStream;

import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import neo.xredsys.api.ObjectLoader;
import neo.xredsys.dao.UserRealmsDao;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.HeaderValueParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

public class OpenIdConnectLoginModuleFactory extends AbstractLoginModuleFactory {
    @Inject private OAuth2ProviderConfiguration mOAuth2ProviderConfiguration;
    @Inject private HttpClient mHttpClient;

    @Override
    protected void startService() throws Exception {
        super.startService();
        // These asserts only run with assertions enabled; otherwise a missing dependency shows up
        // later as a NullPointerException inside authenticate.
        assert mOAuth2ProviderConfiguration != null : "OAuth2ProviderConfiguration may not be null";
        assert mHttpClient != null : "HttpClient may not be null";
    }

    @Override
    protected LoginModule createLoginModuleImpl() {
        return new OpenIdConnectLoginModule(mPrincipalFactory, mUserRealmsDao, mObjectLoader);
    }

    /**
     * A non-static inner class, so each module reads the factory's injected configuration and HTTP
     * client directly.
     */
    private final class OpenIdConnectLoginModule extends AbstractLoginModule {
        public OpenIdConnectLoginModule(
                PrincipalFactory pPricipalFactory, UserRealmsDao pUserRealmsDao, ObjectLoader pObjectLoader) {
            super(pPricipalFactory, pUserRealmsDao, pObjectLoader);
        }

        @Override
        protected boolean authenticate() throws LoginException {
            boolean authenticated = false;
            // While the configuration service is not running, no request is made and the module
            // reports not authenticated.
            if (mOAuth2ProviderConfiguration.isServiceRunning()) {
                OAuth2TokenCallbackParser parser = new OAuth2TokenCallbackParser();
                // Filling the parser from the callback handler first is what gives getAccessToken
                // a value for the header below.
                parser.callback(mCallbackHandler);
                HttpResponse response = null;
                try {
                    HttpGet method = new HttpGet(mOAuth2ProviderConfiguration.getProfileUri());
                    method.addHeader("Authorization", "Bearer " + parser.getAccessToken());
                    response = mHttpClient.execute(method);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        try (InputStream stream = response.getEntity().getContent()) {
                            String userName =
                                    new JSONMap(IOUtils.toString(stream, "UTF-8")).getAsString(
                                            mOAuth2ProviderConfiguration.getUserNameProperty());
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug(
                                        String.format("Authorization succeeded. Looking up user using username '%s'",
                                            userName));
                            }
                            // authenticated turns true only if loadUser returns normally.
                            loadUser(userName);
                            authenticated = true;
                        }
                    } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug(String.format("Authorization failed %s", response.getStatusLine()));
                        }
                        // Splits the challenge header into comma-separated name=value elements; an
                        // element named exactly error sets the code and one named
                        // error_description sets the description, with a later duplicate
                        // overriding an earlier one.
                        HeaderValueParser headerValueParser = new BasicHeaderValueParser();
                        Header authenticateHeader = response.getFirstHeader("WWW-Authenticate");
                        // A missing challenge header leaves the error as "unknown"
                        String headerFirstValue = authenticateHeader != null ? authenticateHeader.getValue() : "";
                        CharArrayBuffer headerValue = new CharArrayBuffer(headerFirstValue.length());
                        headerValue.append(headerFirstValue);
                        String code = "unknown";
                        String description = null;
                        for (HeaderElement element : headerValueParser.parseElements(
                                headerValue, new ParserCursor(0, headerFirstValue.length()))) {
                            if (element.getName().equals("error")) {
                                code = element.getValue();
                            } else if (element.getName().equals("error_description")) {
                                description = element.getValue();
                            }
                        }
                        // Unauthorized is a LoginException, not an IOException, so the catch below
                        // does not catch it and it reaches the caller, while the finally still
                        // closes the response.
                        throw new Unauthorized(code, description);
                    } else {
                        // Any status other than 200 or 401 is logged with its body and
                        // authenticate returns false.
                        StringBuilder builder = new StringBuilder();
                        builder.append(String.format("Authorization failed %s ", response.getStatusLine()));
                        try (InputStream stream = response.getEntity().getContent()) {
                            builder.append(IOUtils.toString(stream));
                        } finally {
                            // Logging sits in finally so the status line is logged even when
                            // reading the body fails; that IOException is then logged again by the
                            // catch below.
                            mLogger.error(builder.toString());
                        }
                    }
                } catch (IOException e) {
                    // Network and read failures are logged, not rethrown, so the module reports
                    // not authenticated.
                    mLogger.error("Authorization failed", e);
                } finally {
                    // response is still null when execute itself threw; closeQuietly skips a null
                    // response and suppresses close errors.
                    HttpClientUtils.closeQuietly(response);
                }
            }
            return authenticated;
        }
    }
}

/*
 * Builds login modules that accept an OAuth access token and resolve it to a local user through
 * the provider's profile endpoint. Each module is an inner instance of the factory and shares its
 * OAuthProviderConfiguration and HttpClient. authenticate reads the token through
 * OAuthTokenCallbackParser and sends it in a Bearer header. On status 200 it reads the username
 * property from the JSON body and loads that user. A 401 becomes an Unauthorized exception
 * carrying the provider's error details, while other statuses and I/O errors are logged and yield
 * false.
 */
package com.drasatia.auth.jaas.oauth;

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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.HeaderValueParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

public class OpenIdConnectLoginModuleFactory extends AbstractLoginModuleFactory {
    @Inject private OAuthProviderConfiguration mOAuthProviderConfiguration;
    @Inject private HttpClient mHttpClient;

    @Override
    protected void startService() throws Exception {
        super.startService();

        // These checks run only when the JVM has assertions enabled.
        assert mOAuthProviderConfiguration != null : "OAuthProviderConfiguration may not be null";
        assert mHttpClient != null : "HttpClient may not be null";
    }

    @Override
    protected LoginModule createLoginModuleImpl() {
        return new OpenIdConnectLoginModule(mPrincipalFactory, mUserRealmsDao, mObjectLoader);
    }

    private final class OpenIdConnectLoginModule extends AbstractLoginModule {

        public OpenIdConnectLoginModule(PrincipalFactory pPrincipalFactory, UserRealmsDao pUserRealmsDao, ObjectLoader pObjectLoader) {
            super(pPrincipalFactory, pUserRealmsDao, pObjectLoader);
        }

        @Override
        protected boolean authenticate() throws LoginException {
            // While the provider configuration is not running, the module returns false without
            // reading callbacks or contacting the provider.
            if (mOAuthProviderConfiguration.isServiceRunning()) {
                OAuthTokenCallbackParser parser =
                        new OAuthTokenCallbackParser();
                parser.callback(mCallbackHandler);

                HttpResponse response = null;
                try {
                    HttpGet method = new HttpGet(mOAuthProviderConfiguration.getProfileUri());
                    method.addHeader("Authorization", "Bearer " + parser.getAccessToken());
                    response = mHttpClient.execute(method);
                    final int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode == 200) {
                        // try-with-resources closes the stream, and the finally block closes the
                        // response, before return true takes effect.
                        try (InputStream stream = response.getEntity().getContent()) {
                            // With user name property sub and body {"sub":"alice"}, the user alice
                            // is loaded.
                            final String email = new JSONMap(IOUtils.toString(stream, "UTF-8"))
                                    .getAsString(mOAuthProviderConfiguration.getUserNameProperty());
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug(String.format("Authorization succeeded. Looking up user using username '%s'", email));
                            }
                            loadUser(email);
                            return true;
                        }
                    } else if (statusCode == 401) {
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug(String.format("Authorization failed %s", response.getStatusLine()));
                        }
                        HeaderValueParser headerValueParser = new BasicHeaderValueParser();
                        // A 401 without a challenge header is reported with the default error
                        Header authenticateHeader = response.getFirstHeader("WWW-Authenticate");
                        String header = authenticateHeader != null ? authenticateHeader.getValue() : "";
                        CharArrayBuffer buffer = new CharArrayBuffer(header.length());
                        buffer.append(header);
                        String error = "unknown";
                        String description = null;
                        // Elements are split on commas; when a name repeats, the last error or
                        // error_description value wins, and other names are ignored.
                        for (HeaderElement element : headerValueParser.parseElements(buffer, new ParserCursor(0, header.length()))) {
                            if (element.getName().equals("error")) {
                                error = element.getValue();
                            } else if (element.getName().equals("error_description")) {
                                description = element.getValue();
                            }
                        }
                        // Unlike other failures, this ends authenticate with an exception rather
                        // than false; the finally block still closes the response.
                        throw new Unauthorized(error, description);
                    } else {
                        // Any other status, including other 2xx codes, is only logged and falls
                        // through to return false.
                        mLogger.error(String.format("Authorization failed %s", response.getStatusLine()));
                    }
                } catch (IOException e) {
                    mLogger.error("Authorization failed", e);
                } finally {
                    // closeQuietly also accepts the null response left when execute throws.
                    HttpClientUtils.closeQuietly(response);
                }
            }
            return false;
        }
    }
}

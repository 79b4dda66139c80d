/*
 * Before the tests, a publication "loginpub" with password "secret" is created, and a
 * SignInProvider is started with a token and an access token for its admin. The tests reach the
 * login code three ways: TestEngine.login, a login module taken from a factory and driven by hand,
 * and a LoginContext on a named JAAS entry. Each test checks the name of the subject's first
 * ECEPrincipal and that a wrong secret throws LoginException. The provider is stopped after all
 * tests.
 */
package com.drasatia.auth.jaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.security.Principal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.drasatia.auth.Algorithm;
import com.drasatia.auth.jaas.oauth2.OAuth2TokenCallbackHandler;
import com.drasatia.auth.jaas.oauth2.Unauthorized;

import neo.nursery.TestEngine;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.User;
import neo.xredsys.auth.ECEPrincipal;

import stubs.SignInProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each kind of login logs the publication's admin in and refuses a wrong secret. The sign-in
 * stand-in on this machine answers as the token endpoint and the OpenID Connect provider.
 */
public class LoginModulesTest {

    private static final String USER = "loginpub_admin";

    /**
     * Static, so the one provider started before the tests is the one stopped after them.
     */
    private static SignInProvider sProvider;

    @BeforeClass
    public static void createTheUserAndThePeers() throws Exception {
        TestEngine.createPublication("loginpub", "secret");
        sProvider = new SignInProvider(18094);
        // tokenEndpoint logs in with "ng-token" and openIdConnect with "oidc-token"; note that the
        // two calls take user and token in opposite order.
        sProvider.addToken(USER, "ng-token");
        sProvider.addAccessToken("oidc-token", USER);
    }

    @AfterClass
    public static void stopThePeers() {
        sProvider.stop();
    }

    @Test
    public void password() throws Exception {
        // The right pair logs in, while both a wrong password and an unknown user of the same
        // publication are refused.
        assertEquals(USER, principal(TestEngine.login(USER, "secret")).getName());
        assertRefused(new Callable<Object>() {
            public Object call() throws Exception {
                return TestEngine.login(USER, "wrong");
            }
        });
        assertRefused(new Callable<Object>() {
            public Object call() throws Exception {
                return TestEngine.login("loginpub_nobody", "secret");
            }
        });
    }

    @Test
    public void digest() throws Exception {
        // The Digest response is computed from the password, so a wrong one gives a response that
        // does not match.
        assertEquals(USER, login("/neo/auth/DigestLoginModuleFactory", digest("secret")).getName());
        assertRefused(new Callable<Object>() {
            public Object call() throws Exception {
                return login("/neo/auth/DigestLoginModuleFactory", digest("wrong"));
            }
        });
    }

    @Test
    public void authToken() throws Exception {
        User user = IOAPI.getAPI().getObjectLoader().getUser(USER);
        // The token is valid for one hour (3600000 ms) from now.
        String token = user.createAuthToken("login-test", new Date(System.currentTimeMillis() + 3600000));
        Subject subject = loginThrough("AuthTokenLoginModule", new BasicCallbackHandler(USER, token));
        assertEquals(USER, principal(subject).getName());
        assertRefused(new Callable<Object>() {
            public Object call() throws Exception {
                return loginThrough("AuthTokenLoginModule", new BasicCallbackHandler(USER, "not-the-token"));
            }
        });
    }

    /**
     * The example user of the shipped INI file, the admin of the publication "example".
     */
    @Test
    public void iniFile() throws Exception {
        TestEngine.createPublication("example", "secret");
        // The login succeeds with "example-secret", while "secret", the password the publication
        // was created with above, is refused.
        Subject subject = loginThrough("ShiroLoginModule", new BasicCallbackHandler("example_admin", "example-secret"));
        assertEquals("example_admin", principal(subject).getName());
        assertRefused(new Callable<Object>() {
            public Object call() throws Exception {
                return loginThrough("ShiroLoginModule", new BasicCallbackHandler("example_admin", "secret"));
            }
        });
    }

    @Test
    public void tokenEndpoint() throws Exception {
        String factory = "/neo/auth/NGLoginModuleFactory";
        assertEquals(USER, login(factory, new BasicCallbackHandler(USER, "ng-token")).getName());
        assertRefused(new Callable<Object>() {
            public Object call() throws Exception {
                return login(factory, new BasicCallbackHandler(USER, "other-token"));
            }
        });
    }

    /**
     * More logins in a row than the shared HTTP client keeps connections per host; each must
     * give its connection back to the pool.
     */
    @Test(timeout = 60000)
    public void manyTokenLoginsInARowAllLogIn() throws Exception {
        // Twelve logins run in a row; if one waits forever for a connection, the 60000 ms timeout
        // fails the test.
        String factory = "/neo/auth/NGLoginModuleFactory";
        for (int i = 0; i < 12; i++) {
            assertEquals(USER, login(factory, new BasicCallbackHandler(USER, "ng-token")).getName());
        }
    }

    @Test
    public void openIdConnect() throws Exception {
        String factory = "/neo/auth/OpenIdConnectLoginModuleFactory";
        assertEquals(USER, login(factory, new OAuth2TokenCallbackHandler("oidc-token")).getName());
        try {
            // A token the provider does not know must throw Unauthorized carrying the error code
            // and description checked below.
            login(factory, new OAuth2TokenCallbackHandler("stale-token"));
            fail("a stale token logged in");
        } catch (Unauthorized expected) {
            assertEquals("invalid_token", expected.getError());
            assertEquals("The access token is not valid", expected.getDescription());
        }
    }

    @Test
    public void thePrincipalIsCachedUntilAnEventOnItsPersonExpiresIt() throws Exception {
        PrincipalFactory factory = TestEngine.lookup("/neo/auth/DefaultPrincipalFactory");
        User user = IOAPI.getAPI().getObjectLoader().getUser(USER);
        // Two calls for the same user return the same instance while the cache holds it.
        Principal cached = factory.createPrincipal(user);
        assertSame(cached, factory.createPrincipal(user));

        // The event names the person by object type, user id and owning publication.
        IOAPI.getAPI().getEventManager().postEvent(
                new IOEvent(this, IOEvent.OBJECT_MODIFIED, new IOHashKey(IOAtom.OBJECTTYPE_PERSON, user.getId(), user.getOwnerPublicationId())));
        // The expiry may happen after postEvent returns, so the test polls every 50 ms for up to
        // 10 s; if no new principal appears by then, assertNotSame fails.
        long end = System.currentTimeMillis() + 10000;
        while (factory.createPrincipal(user) == cached && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotSame(cached, factory.createPrincipal(user));
    }

    /**
     * Logs in through a login module of the factory at the path, as a web layer does.
     */
    private static Principal login(String pFactory, CallbackHandler pHandler) throws Exception {
        AbstractLoginModuleFactory factory = TestEngine.lookup(pFactory);
        LoginModule module = factory.createLoginModule();
        Subject subject = new Subject();
        // The shared state and the options are empty maps.
        module.initialize(subject, pHandler, new HashMap<String, Object>(), new HashMap<String, Object>());
        // login only authenticates; commit is what adds the principals to the subject, so
        // principal() would find none without it.
        module.login();
        module.commit();
        return principal(subject);
    }

    /**
     * Logs in through the entry of the program's JAAS configuration.
     */
    private static Subject loginThrough(String pEntry, CallbackHandler pHandler) throws LoginException {
        // The entry is read from the JAAS configuration in use, and login throws LoginException
        // when the modules refuse.
        LoginContext context = new LoginContext(pEntry, pHandler);
        context.login();
        return context.getSubject();
    }

    /**
     * Answers the HTTP Digest callbacks as a web layer does from the request of a client that
     * knows the password (no qop).
     */
    private static CallbackHandler digest(final String pPassword) {
        return new CallbackHandler() {
            public void handle(Callback[] pCallbacks) {
                String realm = "Profile";
                String nonce = "dcd98b7102dd2f0e8b11d0f600bfb0c093";
                Algorithm md5 = Algorithm.MD5;
                // The response is MD5(HA1:nonce:HA2), where HA1 is MD5(user:realm:password) and
                // HA2 is MD5(method:uri).
                String response = md5.hash(md5.hash(USER + ":" + realm + ":" + pPassword) + ":" + nonce + ":"
                        + md5.hash("GET:/loginpub/"));
                CallbackProvider provider = new CallbackProvider();
                provider.register(Arrays.asList(pCallbacks));
                // These values must be the same user, realm, uri, method and nonce that were
                // hashed above, or the module computes a different response.
                provider.setValue("username", USER);
                provider.setValue("realm", realm);
                provider.setValue("response", response);
                provider.setValue("algorithm", "MD5");
                provider.setValue("uri", "/loginpub/");
                provider.setValue("method", "GET");
                provider.setValue("nonce", nonce);
            }
        };
    }

    private static Principal principal(Subject pSubject) {
        // Throws NoSuchElementException when the subject holds no ECEPrincipal.
        return pSubject.getPrincipals(ECEPrincipal.class).iterator().next();
    }

    /**
     * Passes only when the call throws LoginException; a successful call reaches fail, and any
     * other exception fails the test.
     */
    private static void assertRefused(Callable<Object> pLogin) throws Exception {
        try {
            pLogin.call();
            fail("logged in with a wrong secret");
        } catch (LoginException expected) {
        }
    }
}

package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the sign-in services that the logins reach over HTTP; it is not a real provider.
 * It answers on this machine as a token-check endpoint, <code>GET /token/check?username=U&amp;token=T</code>:
 * 200 for a token it was given for that user, 403 otherwise; and as the user-info endpoint of an
 * OpenID Connect provider, <code>GET /oauth2/userinfo</code> with <code>Authorization: Bearer T</code>:
 * 200 and the user's profile as JSON for an access token it issued, else 401 with a Bearer challenge.
 */
public class SignInProvider {

    private final HttpServer mServer;

    private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();

    private final Map<String, String> mAccessTokens = new ConcurrentHashMap<String, String>();

    /**
     * Starts the provider on the port of this machine.
     */
    public SignInProvider(int pPort) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
        mServer.createContext("/token/check", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws IOException {
                String query = pExchange.getRequestURI().getQuery();
                String user = parameter(query, "username");
                String token = parameter(query, "token");
                answer(pExchange, token != null && token.equals(mTokens.get(user)) ? 200 : 403, "");
            }
        });
        mServer.createContext("/oauth2/userinfo", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws IOException {
                String authorization = pExchange.getRequestHeaders().getFirst("Authorization");
                String user = authorization != null && authorization.startsWith("Bearer ")
                    ? mAccessTokens.get(authorization.substring(7)) : null;
                if (user != null) {
                    answer(pExchange, 200, "{\"sub\":\"" + user.hashCode() + "\",\"preferred_username\":\"" + user + "\"}");
                } else {
                    pExchange.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"stubs\", "
                        + "error=\"invalid_token\", error_description=\"The access token is not valid\"");
                    answer(pExchange, 401, "");
                }
            }
        });
        mServer.start();
    }

    /**
     * Makes the token valid for the user at the token-check endpoint.
     */
    public void addToken(String pUser, String pToken) {
        mTokens.put(pUser, pToken);
    }

    /**
     * Issues the access token for the user at the user-info endpoint.
     */
    public void addAccessToken(String pAccessToken, String pUser) {
        mAccessTokens.put(pAccessToken, pUser);
    }

    public void stop() {
        mServer.stop(0);
    }

    private static String parameter(String pQuery, String pName) {
        if (pQuery != null) {
            for (String pair : pQuery.split("&")) {
                if (pair.startsWith(pName + "=")) {
                    try {
                        return URLDecoder.decode(pair.substring(pName.length() + 1), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }

    private static void answer(HttpExchange pExchange, int pStatus, String pBody) throws IOException {
        byte[] body = pBody.getBytes("UTF-8");
        pExchange.getResponseHeaders().add("Content-Type", "application/json");
        pExchange.sendResponseHeaders(pStatus, body.length == 0 ? -1 : body.length);
        OutputStream out = pExchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

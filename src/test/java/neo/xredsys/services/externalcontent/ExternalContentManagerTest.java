/*
 * Starts a local HttpServer on a free port that answers every path with an HTML page whose body
 * repeats the request's Cookie header, with status 503 while mUp is false and 200 after it is set.
 * The test fetches the page while the server is down and gets a failure, then brings the server up
 * and still gets the cached failure. Only after the manager's scheduled run completes does the
 * fetch return the body text with the cookie.
 */
package neo.xredsys.services.externalcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import neo.nursery.TestEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * External content through the program's cache: the body of a page, fetched with the caller's
 * cookies; a failed fetch is cached and fails at once until the scheduled run fetches the page
 * again.
 */
public class ExternalContentManagerTest {

    HttpServer mServer;
    /**
     * Volatile because the test thread sets it while the server's threads read it.
     */
    volatile boolean mUp;
    String mUrl;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into mUrl.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws IOException {
                // The BODY tag is in capitals and has an attribute, yet the expected result is
                // only "news for session=abc", so the manager must return just the text inside the
                // body element.
                byte[] bytes = ("<html><head><title>t</title></head><BODY class=x>news for "
                        + pExchange.getRequestHeaders().getFirst("Cookie") + "</body></html>").getBytes("UTF-8");
                pExchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                pExchange.sendResponseHeaders(mUp ? 200 : 503, bytes.length);
                OutputStream out = pExchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/page";
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    @Test
    public void failedFetchIsCachedUntilTheScheduledRunRefetchesWithTheCookies() throws Exception {
        ExternalContentManager manager = TestEngine.lookup("/neo/io/services/ExternalContentManager");
        assertSame(manager, ExternalContentManager.getExternalContentManager());
        // This cookie reaches the server as the header value "session=abc".
        Cookie[] cookies = {new Cookie("session", "abc", null, null, -1, "/", false)};

        assertFails(manager, cookies, "Could not retrieve content");
        mUp = true;
        // The server is up now, so this failure can only come from the cache.
        assertFails(manager, cookies, "Content is cached without success");

        manager.handleAlarm();
        while (manager.isExecuting()) {
            Thread.sleep(50);
        }
        assertEquals("news for session=abc", manager.get(mUrl, true, false, 1000, cookies));
    }

    private void assertFails(ExternalContentManager pManager, Cookie[] pCookies, String pMessage) {
        try {
            pManager.get(mUrl, true, false, 1000, pCookies);
            fail();
        } catch (Exception e) {
            // The message prefix tells which of the two failures happened.
            assertTrue(e.getMessage(), e.getMessage().startsWith(pMessage));
        }
    }
}

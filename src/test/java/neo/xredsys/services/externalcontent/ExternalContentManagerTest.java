package neo.xredsys.services.externalcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * External content fetched over HTTP without the cache: the body of a page, sent with the
 * caller's cookies; an error status is no content.
 */
public class ExternalContentManagerTest {

    HttpServer mServer;
    String mBase;

    @Before
    public void startServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws IOException {
                boolean found = pExchange.getRequestURI().getPath().equals("/page");
                String body = found ? "<html><head><title>t</title></head><BODY class=x>Hi "
                        + pExchange.getRequestHeaders().getFirst("Cookie") + "</body></html>" : "gone";
                byte[] bytes = body.getBytes("UTF-8");
                pExchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                pExchange.sendResponseHeaders(found ? 200 : 404, bytes.length);
                OutputStream out = pExchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    @Test
    public void bodyOfThePageComesBackAndAnErrorStatusFails() throws Exception {
        ExternalContentManager manager = new ExternalContentManager();
        Cookie[] cookies = { new Cookie("session", "abc", null, null, -1, "/", false) };

        assertEquals("Hi session=abc", manager.get(mBase + "/page", false, false, 1000, cookies));

        try {
            manager.get(mBase + "/missing", false, true, 1000, null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not retrieve content:"));
        }
    }
}

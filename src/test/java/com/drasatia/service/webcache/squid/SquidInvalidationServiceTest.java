package com.drasatia.service.webcache.squid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasatia.service.webcache.InvalidationObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * PURGE requests sent to a web cache on this machine: the URL is sent to the forced host and port
 * with the site as virtual host; a status other than 200 or 404 fails the batch.
 */
public class SquidInvalidationServiceTest {

    HttpServer mCache;
    final List<String> mRequests = new ArrayList<String>();

    @Before
    public void startCache() throws IOException {
        mCache = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mCache.createContext("/", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws IOException {
                String path = pExchange.getRequestURI().getPath();
                mRequests.add(pExchange.getRequestMethod() + " " + path + " "
                        + pExchange.getRequestHeaders().getFirst("Host"));
                pExchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : path.startsWith("/locked") ? 403 : 200, -1);
                pExchange.close();
            }
        });
        mCache.start();
    }

    @After
    public void stopCache() {
        mCache.stop(0);
    }

    @Test
    public void urlsArePurgedAtTheForcedHostAndAnErrorStatusFails() {
        SquidInvalidationService service = new SquidInvalidationService();
        service.setForceHost("127.0.0.1");
        service.setForcePort(mCache.getAddress().getPort());

        assertTrue(service.invalidateObjects(new InvalidationObject[] {
            service.createInvalidationObject("http://www.example.com/news/a.html"),
            service.createInvalidationObject("http://www.example.com/gone.html") }));
        assertEquals(2, mRequests.size());
        assertTrue(mRequests.get(0), mRequests.get(0).startsWith("PURGE /news/a.html www.example.com"));

        assertFalse(service.invalidateObjects(new InvalidationObject[] {
            service.createInvalidationObject("http://www.example.com/locked.html") }));
    }
}

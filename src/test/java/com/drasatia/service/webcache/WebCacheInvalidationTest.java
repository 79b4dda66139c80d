/*
 * Starts three things for the whole class: a local HttpServer site whose pages may be cached for
 * ten minutes, a SquidCache in front of it on SQUID_PORT, and a lookup of the engine's
 * OracleInvalidationService. Each test builds an OracleWebCache on ORACLE_PORT and creates then
 * retitles an article in a new publication as its admin. The first test polls until both the
 * article URL and its section's index page stop hitting in Squid, and until the article path is
 * among the invalidated paths. The second polls until refused attempts for its publication reach
 * the retry limit plus one, and then checks that no more arrive.
 */
package com.drasatia.service.webcache;

import static neo.xredsys.api.ArticleTestSupport.admin;
import static neo.xredsys.api.ArticleTestSupport.createArticle;
import static neo.xredsys.api.ArticleTestSupport.retitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasatia.service.webcache.oracle.OracleInvalidationService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

import neo.nursery.TestEngine;
import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTestSupport;
import neo.xredsys.api.Publication;

import stubs.OracleWebCache;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web cache invalidation services of the program react to a changed article: the Squid
 * service purges its pages from a Squid that serves the publications (their URLs are at its port
 * in the test layer), the other sends an invalidation request with basic authentication to the
 * stand-in of that commercial cache.
 */
public class WebCacheInvalidationTest {

    /**
     * Upper bound in milliseconds for each polling loop.
     */
    private static final long WAIT = 20000;

    private static final int SQUID_PORT = Integer.getInteger("test.squid.port", 18097);

    private static final int ORACLE_PORT = Integer.getInteger("test.oracle.port", 18098);

    private static HttpServer sSite;

    private static SquidCache sSquid;

    private static OracleInvalidationService sOracleService;

    @BeforeClass
    public static void startTheCaches() throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read with getAddress for
        // SquidCache.
        sSite = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sSite.createContext("/", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws IOException {
                byte[] page = ("page " + pExchange.getRequestURI().getPath()).getBytes("UTF-8");
                // max-age=600 lets Squid keep each page for ten minutes, so within the test only a
                // purge can turn a hit into a miss.
                pExchange.getResponseHeaders().set("Cache-Control", "public, max-age=600");
                pExchange.sendResponseHeaders(200, page.length);
                OutputStream out = pExchange.getResponseBody();
                out.write(page);
                out.close();
            }
        });
        sSite.start();
        sSquid = new SquidCache(SQUID_PORT, sSite.getAddress().getPort());
        sOracleService = TestEngine.lookup("/com/drasatia/service/webcache/OracleInvalidationService");
    }

    @AfterClass
    public static void stopTheCaches() throws Exception {
        sSquid.stop();
        sSite.stop(0);
    }

    @Test
    public void changingAnArticleInvalidatesItsUrlsInBothCaches() throws Exception {
        OracleWebCache oracle = new OracleWebCache(ORACLE_PORT, sOracleService.getWebcacheUser(),
            sOracleService.getWebcachePassword());
        try {
            Publication publication = ArticleTestSupport.createPublication("huwebcache");
            Article page = createAnArticle(publication);
            String url = page.getLocalUrl(publication.getId());
            // The section's index page is checked along with the article's own URL.
            String index = page.getHomeSection().getUrl() + AbstractInvalidationService.INDEX_JSP;
            // The first two gets fill the cache. The next two must hit, which proves both pages
            // are cached before the change.
            sSquid.hit(url);
            sSquid.hit(index);
            assertTrue(sSquid.hit(url) && sSquid.hit(index));

            changeTheArticle(publication, page);

            awaitPurged(url);
            awaitPurged(index);
            long end = System.currentTimeMillis() + WAIT;
            // The invalidation is matched by the URL's path only, not by the full URL.
            while (!oracle.getInvalidated().contains(new URL(url).getPath()) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(oracle.getInvalidated().toString(), oracle.getInvalidated().contains(new URL(url).getPath()));
        } finally {
            oracle.stop();
        }
    }

    @Test
    public void aRefusedInvalidationIsRetriedUpToTheRetryLimitOnly() throws Exception {
        // The server is built with a password other than the service's, so it refuses each
        // invalidation and the service retries.
        OracleWebCache oracle = new OracleWebCache(ORACLE_PORT, sOracleService.getWebcacheUser(), "another password");
        try {
            Publication publication = ArticleTestSupport.createPublication("huwebcacherefused");
            changeTheArticle(publication, createAnArticle(publication));

            // One first attempt plus getRetryLimit retries; a limit of 3 gives four refused
            // requests.
            int attempts = sOracleService.getRetryLimit() + 1;
            long end = System.currentTimeMillis() + WAIT;
            // Refused documents are matched on this publication's path, so requests from the other
            // test do not count.
            while (attemptsFor(oracle, "/huwebcacherefused/") < attempts && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // After the count is reached, waiting twenty times the service's delay before updating
            // leaves room for extra retries to show, so the equality check proves there are none.
            Thread.sleep(20 * sOracleService.getWaitMilliSecsBeforeUpdating());
            assertEquals(attempts, attemptsFor(oracle, "/huwebcacherefused/"));
        } finally {
            oracle.stop();
        }
    }

    /**
     * Waits until a get through the cache misses the page, which it then holds again.
     */
    private static void awaitPurged(String pUrl) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        boolean hit = true;
        // The loop stops at the first miss, since a get just after the purge brings the page back.
        // Gets that run before the purge has been handled still hit, so the loop keeps asking.
        while (hit && System.currentTimeMillis() < end) {
            hit = sSquid.hit(pUrl);
            Thread.sleep(100);
        }
        assertFalse(pUrl + " is still in the cache", hit);
    }

    private static int attemptsFor(OracleWebCache pCache, String pPath) {
        int attempts = 0;
        // Each refused document that mentions the path counts as one attempt.
        for (String document : pCache.getRefused()) {
            if (document.contains(pPath)) {
                attempts++;
            }
        }
        return attempts;
    }

    /**
     * Creates a published news article titled "first" in the incoming section as the admin.
     */
    private static Article createAnArticle(final Publication pPublication) throws Exception {
        return TestEngine.runAs(admin(pPublication), new PrivilegedExceptionAction<Article>() {
            public Article run() throws Exception {
                return createArticle(pPublication, "news", "first");
            }
        });
    }

    /**
     * Changes the article's title to "second" as the admin.
     */
    private static void changeTheArticle(final Publication pPublication, final Article pPage) throws Exception {
        TestEngine.runAs(admin(pPublication), new PrivilegedExceptionAction<Article>() {
            public Article run() throws Exception {
                return retitle(pPage, "second", null);
            }
        });
    }
}

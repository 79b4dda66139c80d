package com.drasatia.service.webcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drasatia.service.webcache.oracle.OracleInvalidationService;
import com.drasatia.service.webcache.squid.SquidInvalidationService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Type;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The web cache invalidation services of the program react to a changed article: the Squid
 * service purges its URLs, the other sends an invalidation request with basic authentication.
 * An HTTP server on this machine answers as the caches would.
 */
public class WebCacheInvalidationTest {

    private static final long WAIT = 20000;

    private HttpServer mCache;

    private final List<String> mRequests = new CopyOnWriteArrayList<String>();

    /** The bodies of the requests that came with credentials. */
    private final List<String> mAuthorized = new CopyOnWriteArrayList<String>();

    /** Whether the cache refuses the credentials it is given. */
    private volatile boolean mRefuse;

    private SquidInvalidationService mSquid;

    private OracleInvalidationService mOracle;

    private int mSquidPort;

    private int mOraclePort;

    @Before
    public void startCache() throws Exception {
        mSquid = TestEngine.lookup("/com/drasatia/service/webcache/SquidInvalidationService");
        mOracle = TestEngine.lookup("/com/drasatia/service/webcache/OracleInvalidationService");
        final String credentials = "Basic " + new String(Base64.encodeBase64(
                (mOracle.getWebcacheUser() + ":" + mOracle.getWebcachePassword()).getBytes("UTF-8")), "UTF-8");
        mCache = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mCache.createContext("/", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws IOException {
                String body = IOUtils.toString(pExchange.getRequestBody(), "UTF-8");
                String authorization = pExchange.getRequestHeaders().getFirst("Authorization");
                if (authorization != null) {
                    mAuthorized.add(body);
                }
                if ("POST".equals(pExchange.getRequestMethod()) && (mRefuse || !credentials.equals(authorization))) {
                    pExchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"invalidation\"");
                    pExchange.sendResponseHeaders(401, -1);
                } else {
                    mRequests.add(pExchange.getRequestMethod() + " " + pExchange.getRequestURI().getPath() + " " + body);
                    pExchange.sendResponseHeaders(200, -1);
                }
                pExchange.close();
            }
        });
        mCache.start();
        mSquidPort = mSquid.getForcePort();
        mOraclePort = mOracle.getPort();
        mSquid.setForcePort(mCache.getAddress().getPort());
        mOracle.setPort(mCache.getAddress().getPort());
    }

    @After
    public void stopCache() {
        mSquid.setForcePort(mSquidPort);
        mOracle.setPort(mOraclePort);
        mCache.stop(0);
    }

    @Test
    public void changingAnArticleInvalidatesItsUrlsInBothCaches() throws Exception {
        Publication publication = TestEngine.createPublication("huwebcache", "secret", pageType());
        Article article = changeAnArticle(publication, "huwebcache_admin");

        String path = new URL(article.getLocalUrl(publication.getId())).getPath();
        String sectionPath = new URL(article.getHomeSection().getUrl()).getPath();
        awaitRequest("PURGE " + path + " ");
        awaitRequest("PURGE " + sectionPath + AbstractInvalidationService.INDEX_JSP + " ");
        awaitRequest("POST /x-oracle-cache-invalidate <?xml");
        assertTrue(mRequests.toString(), contains("<BASICSELECTOR URI=\"" + path + "\"/>"));
    }

    @Test
    public void aRefusedInvalidationIsRetriedUpToTheRetryLimitOnly() throws Exception {
        Publication publication = TestEngine.createPublication("huwebcacherefused", "secret", pageType());
        mRefuse = true;
        changeAnArticle(publication, "huwebcacherefused_admin");

        int attempts = mOracle.getRetryLimit() + 1;
        long end = System.currentTimeMillis() + WAIT;
        while (attemptsFor("/huwebcacherefused/") < attempts && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        Thread.sleep(20 * mOracle.getWaitMilliSecsBeforeUpdating());
        assertEquals(attempts, attemptsFor("/huwebcacherefused/"));
    }

    private int attemptsFor(String pPath) {
        int attempts = 0;
        for (String body : mAuthorized) {
            if (body.contains(pPath)) {
                attempts++;
            }
        }
        return attempts;
    }

    /**
     * A content type "page" whose articles have URLs made of their title and id.
     */
    private static Map<String, Object> pageType() throws Exception {
        Map<String, Object> resources = new HashMap<String, Object>();
        resources.put("/drasatia/content-type", ("<types xmlns=\"http://xmlns.drasatia.com/2008/content-type\""
                + " xmlns:ui=\"http://xmlns.drasatia.com/2008/ui\"><content-type name=\"page\">"
                + "<ui:title-field>TITLE</ui:title-field><url>pages/{field:TITLE}-{id}.html</url><panel name=\"main\">"
                + "<field name=\"TITLE\" type=\"basic\" mime-type=\"text/plain\"/></panel></content-type></types>")
                .getBytes("UTF-8"));
        return resources;
    }

    /**
     * Creates a published page in the incoming section as the admin, then changes its title.
     */
    private static Article changeAnArticle(final Publication pPublication, String pAdmin) throws Exception {
        Subject admin = TestEngine.login(pAdmin, "secret");
        return TestEngine.runAs(admin, new PrivilegedExceptionAction<Article>() {
            public Article run() throws Exception {
                IOAPI api = IOAPI.getAPI();
                ArticleTransaction page = (ArticleTransaction) api.getObjectFactory().createArticle().lock();
                page.setOwnerPublicationId(pPublication.getId());
                page.setType(api.getTypeManager().getType(pPublication, Type.ArticleType, "page"));
                page.setState(api.getTypeManager().getType(Type.ArticleStateType, "published"));
                page.setHomeSection(api.getObjectLoader().getSectionByUniqueName(pPublication.getId(), "ece_incoming"));
                page.setElementText("TITLE", "first");
                page.create();
                page.release();
                Article created = api.getObjectLoader().getArticle(page.getId());
                page = (ArticleTransaction) created.lock();
                page.setElementText("TITLE", "second");
                page.update();
                page.release();
                return created;
            }
        });
    }

    private void awaitRequest(String pPrefix) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (!contains(pPrefix) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(pPrefix + " not in " + mRequests, contains(pPrefix));
    }

    private boolean contains(String pPart) {
        for (String request : mRequests) {
            if (request.startsWith(pPart) || request.contains(pPart)) {
                return true;
            }
        }
        return false;
    }
}

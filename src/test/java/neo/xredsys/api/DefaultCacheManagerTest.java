/*
 * Checks which entries the API cache manager drops, on a running test engine. An object-modified
 * event removes a cached layout, and an added-to event removes the relationship list cached on the
 * parent. Invalidation requests sent on the component bus expire ids from named caches down to a
 * given depth. A request is a Properties payload with 'what', 'depth' and 'ids' keys. The tests
 * check their caches right after distributePayload returns, so they expect delivery on the bus to
 * be synchronous.
 */
package neo.xredsys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import neo.nursery.TestEngine;
import neo.util.bus.ComponentBus;
import neo.util.bus.Payload;
import neo.util.cache.Cache;
import neo.util.cache.LRUCache;
import neo.xredsys.content.SectionManager;

import org.junit.Test;

/**
 * The API's cache manager: what events and invalidation requests drop from its caches.
 */
public class DefaultCacheManagerTest {

    /**
     * Inserts a bare Layout row through JDBC and returns the key the database generated, so the
     * test has a real id to load through the object loader.
     */
    private static int insertLayout(String pName) throws Exception {
        Connection connection = TestEngine.connect();
        try {
            PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO Layout (codeID, name, fileName) VALUES (1, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            statement.setString(1, pName);
            statement.setString(2, pName + ".jsp");
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            // One row was inserted, so the generated keys hold one row, whose first column is the
            // new id.
            keys.next();
            return keys.getInt(1);
        } finally {
            connection.close();
        }
    }

    @Test
    public void eventsDropTheCachedObjectsAndRelationships() throws Exception {
        TestEngine.start();
        IOAPI api = IOAPI.getAPI();
        CacheManager cache = api.getCacheManager();
        Layout layout = api.getObjectLoader().getLayout(insertLayout("he-cached-layout"));
        // Caches the loaded object and checks that the same instance comes back by hash key before
        // the event removes it.
        cache.cacheObject(layout);
        assertSame(layout, cache.getObject(layout.getHashKey()));

        // No transaction is opened here, and the entry is expected to be gone as soon as postEvent
        // returns.
        api.getEventManager().postEvent(new IOEvent("he-cache", IOEvent.OBJECT_MODIFIED, layout.getHashKey()));
        assertNull(cache.getObject(layout.getHashKey()));

        IOHashKey parent = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, 990001, 1);
        IOHashKey child = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, 990002, 1);
        // Caches one child under the parent's 'subsection' relationship; the ids are made up and
        // need no section rows, since only the cache is touched.
        cache.cacheRelationship(parent, "subsection", new IOHashKey[] { child }, null);
        assertEquals(child, cache.getRelationships(parent, "subsection")[0]);
        // The event names the child as object and the parent as second key, and the list cached on
        // the parent is what gets dropped.
        api.getEventManager().postEvent(new IOEvent("he-cache", IOEvent.OBJECT_ADDED_TO, child, parent));
        assertNull(cache.getRelationships(parent, "subsection"));
    }

    @Test
    public void anInvalidationRequestOnTheBusExpiresTheIdsDownToItsDepth() throws Exception {
        TestEngine.start();
        DefaultCacheManager manager = (DefaultCacheManager) IOAPI.getAPI().getCacheManager();
        // Both names end in 'hecache', the request's 'what'. The assertions expect the
        // 'presentation' cache to be reached at depth 'api' and the 'internal' one not.
        LRUCache<Object, String> presentation = new LRUCache<Object, String>(10);
        LRUCache<Object, String> internal = new LRUCache<Object, String>(10);
        manager.addCache("presentation-hecache", presentation);
        manager.addCache("internal-hecache", internal);
        presentation.addObject(7, "seven");
        presentation.addObject(8, "eight");
        internal.addObject(7, "seven");

        Properties request = new Properties();
        request.setProperty("what", "hecache");
        request.setProperty("depth", "api");
        // Ids are comma separated with a space; 7 is cached and gets expired, while 9 is in
        // neither cache and must not disturb the request.
        request.setProperty("ids", "7, 9");
        ComponentBus.getInstance().distributePayload(new Payload("com.drasatia.cacheinvalidationrequest", request));

        assertNull(presentation.getObject(7));
        assertEquals("eight", presentation.getObject(8));
        assertEquals("the internal cache is below the depth", "seven", internal.getObject(7));
    }

    @Test
    public void aRequestDownToTheInternalCachesExpiresASectionFromTheEnginesCaches() throws Exception {
        // The section is read as the new publication's admin, which puts it both in the API cache
        // and in the section manager's own cache, as the two assertions below check.
        final Publication publication = TestEngine.createPublication("hecacherequest", "secret");
        Section section = TestEngine.runAs(TestEngine.login("hecacherequest_admin", "secret"),
                new PrivilegedExceptionAction<Section>() {
                    public Section run() throws Exception {
                        return ArticleTestSupport.section(publication, "ece_frontpage");
                    }
                });
        int id = section.getId();
        CacheManager cache = IOAPI.getAPI().getCacheManager();
        Cache<Object, Object> internal = SectionManager.getSectionManager().getSectionCache();
        assertSame(section, cache.getObject(section.getHashKey()));
        assertNotNull(internal.getObject(id));

        Properties request = new Properties();
        request.setProperty("what", "section");
        // With depth 'internal' the request reaches the engine's section cache as well as the API
        // cache, unlike the 'api' depth in the previous test.
        request.setProperty("depth", "internal");
        request.setProperty("ids", String.valueOf(id));
        ComponentBus.getInstance().distributePayload(new Payload("com.drasatia.cacheinvalidationrequest", request));

        assertNull(cache.getObject(section.getHashKey()));
        assertNull(internal.getObject(id));
    }
}

/*
 * Checks the SQL SearchIndex table along three paths. Article creation, retitling and deletion
 * must show up as index rows, and old deleted rows must be purged. Rows removed by hand must be
 * restored by one alarm of the missing-entries service. The FieldIndexer post filter must keep
 * ArticleStringAttribute rows. Each test makes its own publication and runs article changes as
 * that publication's admin through TestEngine.runAs. Index checks go through await, which gets the
 * expected rows along with the query, so the test waits for indexing instead of reading once.
 */
package com.drasatia.search.index;

import static java.util.Collections.singletonList;
import static neo.xredsys.api.ArticleTestSupport.admin;
import static neo.xredsys.api.ArticleTestSupport.await;
import static neo.xredsys.api.ArticleTestSupport.createArticle;
import static neo.xredsys.api.ArticleTestSupport.query;
import static neo.xredsys.api.ArticleTestSupport.retitle;
import static neo.xredsys.api.ArticleTestSupport.section;
import static neo.xredsys.api.ArticleTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.security.PrivilegedExceptionAction;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.services.schedule.Schedule;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTestSupport;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOObjectUpdater;
import neo.xredsys.api.Pool;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Section;
import neo.xredsys.services.article.FieldIndexer;

import org.junit.Test;

/**
 * The SQL search index that the object updater fills as articles change, the scheduled service
 * that indexes what is missing through the index bean providers, and the field indexer's
 * ArticleStringAttribute rows.
 */
public class DatabaseIndexerTest {

    /**
     * Gives one string per SearchIndex row of an object: isDeleted, isTail, '@' and the protection
     * domain id joined together. A live row with both flags 0 reads "00@" plus the domain id. An
     * empty result means the object has no row.
     */
    private static final String ROW = "SELECT CONCAT(isDeleted, isTail, '@', protectionDomainID) FROM SearchIndex "
        + "WHERE objectID = ? AND objectType = ?";

    @Test
    public void anArticleIsIndexedAsItIsCreatedUpdatedAndDeleted() throws Exception {
        final Publication publication = ArticleTestSupport.createPublication("hrindex");
        Subject admin = admin(publication);
        Article article = TestEngine.runAs(admin, new PrivilegedExceptionAction<Article>() {
            public Article run() throws Exception {
                return createArticle(publication, "news", "Harbour reopens");
            }
        });
        ACLManager acl = TestEngine.lookup("/neo/io/managers/ACLManager");
        // The index stores the id of the persistent protection domain, which the ACLManager finds
        // from the article's domain, so the expected row is built from that id.
        int domain = acl.getPersistentProtectionDomain(article.getProtectionDomain()).getId();
        // A one-element list means exactly one row for the article: not deleted, not a tail, in
        // that domain.
        assertEquals(singletonList("00@" + domain), await(singletonList("00@" + domain), ROW, article.getId(), "article"));

        // This final copy lets the anonymous action below use the created article.
        final Article indexed = article;
        final Article updated = TestEngine.runAs(admin, new PrivilegedExceptionAction<Article>() {
            public Article run() throws Exception {
                return retitle(indexed, "Harbour closes", null);
            }
        });
        // After the retitle, entryUpdated must come to equal the article's lastModified. That
        // shows the update wrote the row again and did not leave the creation's entry in place.
        String entryUpdated = "SELECT entryUpdated FROM SearchIndex WHERE objectID = ? AND objectType = 'article'";
        List<String> expected = singletonList(query("SELECT lastModified FROM ArticleMetaContent WHERE articleID = ?",
            updated.getId()).get(0));
        assertEquals(expected, await(expected, entryUpdated, updated.getId()));

        // the deleted article's id is -1 afterwards; an update just before the delete queues an
        // entry that the delete's mark follows
        int id = updated.getId();
        TestEngine.runAs(admin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                ArticleTestSupport.delete(retitle(updated, "Harbour gone", null));
                return null;
            }
        });
        // The deleted article keeps its row with isDeleted set to 1, so the row reads "10@" plus
        // the domain: deletion only marks the row.
        assertEquals(singletonList("10@" + domain), await(singletonList("10@" + domain), ROW, id, "article"));
        DatabaseIndexer indexer = TestEngine.lookup("/com/drasatia/search/DatabaseIndexer");
        // deleted rows are kept for the configured days, then purged
        update("UPDATE SearchIndex SET entryUpdated = ? WHERE objectID = ? AND objectType = 'article'",
            new Timestamp(System.currentTimeMillis() - 8L * 24 * 3600 * 1000), id);
        // Backdating entryUpdated by eight days puts the row past the retention period the test
        // relies on. purgeDeletedItems then removes it, and ROW returns no rows.
        indexer.purgeDeletedItems();
        assertEquals(Collections.emptyList(), await(Collections.<String>emptyList(), ROW, id, "article"));
    }

    @Test
    public void theScheduledServiceIndexesWhatIsMissingThroughEveryProvider() throws Exception {
        final Publication publication = ArticleTestSupport.createPublication("hrmissing");
        final Article article = TestEngine.runAs(admin(publication), new PrivilegedExceptionAction<Article>() {
            public Article run() throws Exception {
                return createArticle(publication, "news", "Harbour reopens");
            }
        });
        // This is the first inbox of the ece_frontpage section. Its id is used for both the
        // "inbox" and "list-pool" types, so one pool is checked under two object types.
        Pool inbox = section(publication, "ece_frontpage").getInboxes().iterator().next();
        int person = IOAPI.getAPI().getObjectLoader().getUser("hrmissing_admin").getId();
        // Maps each object type to its id. Every pair must lack a row before the alarm and have
        // exactly one after it.
        Map<String, Integer> objects = new HashMap<String, Integer>();
        objects.put("article", article.getId());
        objects.put("inbox", inbox.getId());
        objects.put("list-pool", inbox.getId());
        objects.put("person", person);
        // the article and the person are indexed as they are created, the pools of new sections not
        assertEquals(singletonList("1"), await(singletonList("1"),
            "SELECT COUNT(*) FROM SearchIndex WHERE objectType = 'article' AND objectID = ?", article.getId()));
        // Waiting for the article and the person rows first makes sure the creation's own indexing
        // has finished. Otherwise it could add the rows back after the deletes below, and the
        // final check would pass without the service.
        assertEquals(singletonList("1"), await(singletonList("1"),
            "SELECT COUNT(*) FROM SearchIndex WHERE objectType = 'person' AND objectID = ?", person));
        // Removes the row of each object so that all four types are missing. For the pools the
        // delete may match nothing.
        for (Map.Entry<String, Integer> object : objects.entrySet()) {
            update("DELETE FROM SearchIndex WHERE objectType = ? AND objectID = ?", object.getKey(), object.getValue());
        }

        Schedule schedule = TestEngine.lookup("/com/drasatia/search/Schedule");
        // If the schedule is not running, the failure message is the schedule's own service
        // message.
        assertTrue(schedule.getServiceMessage(), schedule.isServiceRunning());
        IndexMissingEntriesMutexService service = TestEngine.lookup("/com/drasatia/search/IndexMissingEntriesService");
        // Calling handleAlarm directly runs one pass of the missing-entries service now, instead
        // of waiting for the schedule.
        service.handleAlarm();
        for (Map.Entry<String, Integer> object : objects.entrySet()) {
            // The type name is the message, so a failure names the type that was not indexed
            // again.
            assertEquals(object.getKey(), singletonList("1"), await(singletonList("1"),
                "SELECT COUNT(*) FROM SearchIndex WHERE objectType = ? AND objectID = ?", object.getKey(), object.getValue()));
        }
    }

    @Test
    public void theFieldIndexerKeepsTheIndexedFieldsOfTheArticles() throws Exception {
        IOObjectUpdater updater = TestEngine.lookup("/io/api/ObjectUpdater");
        final FieldIndexer fields = TestEngine.lookup("/neo/io/services/ArticleFieldIndexer");
        // The looked-up field indexer must be the same instance as the updater's post filter
        // registered as ArticleFieldIndexer, so article saves reach it.
        assertSame(fields, updater.getPostFilterMap().get("ArticleFieldIndexer"));
        final Publication publication = ArticleTestSupport.createPublication("hrfields");
        final Section incoming = section(publication, "ece_incoming");
        TestEngine.runAs(admin(publication), new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                Article zephyr = createArticle(publication, "news", "Harbour  reopens ");
                String headline = "SELECT CONCAT(field, '=', value) FROM ArticleStringAttribute WHERE articleID = ?";
                // The headline is checked at once, without waiting. It is stored upper-cased, with
                // the double space collapsed and the trailing space dropped: "Harbour  reopens "
                // becomes "HARBOUR REOPENS".
                assertEquals(singletonList("HEADLINE=HARBOUR REOPENS"), query(headline, zephyr.getId()));
                zephyr = retitle(zephyr, "Zephyr warning", null);
                // Retitling replaces the single HEADLINE row; it does not add a second one.
                assertEquals(singletonList("HEADLINE=ZEPHYR WARNING"), query(headline, zephyr.getId()));
                Article sunny = createArticle(publication, "news", "Sunny spell");
                createArticle(publication, "news", "Squall");
                // A picture article gets no headline row, so it does not appear in the
                // distribution below.
                createArticle(publication, "picture", "Not indexed");

                Map<String, Integer> distribution = new HashMap<String, Integer>();
                distribution.put("S", 2);
                distribution.put("Z", 1);
                // Counts headlines in the incoming section by first letter. "Sunny spell" and
                // "Squall" give S=2, "Zephyr warning" gives Z=1, and the picture adds nothing.
                assertEquals(distribution, fields.getDistributionCount(incoming.getId()));
                // The lower-case "zephyr" finds the one upper-cased ZEPHYR WARNING row.
                assertEquals(1, fields.getCount("zephyr"));

                int id = sunny.getId();
                ArticleTestSupport.delete(sunny);
                // Deleting the article also removes its attribute rows, so the same query now
                // returns nothing.
                assertEquals(Collections.emptyList(), query(headline, id));
                return null;
            }
        });
    }
}

/*
 * Checks the ListManager held in the registry and the ListRemovalFilter entry in the object
 * updater's filter map, then drives lists with articles whose publish dates lie hours apart. A
 * LatestArticlesQuery on the "ece_incoming" section returns ids newest first. New articles reach
 * the list through events, so the test polls for them, while a deleted article is asserted without
 * waiting. Other tests show that a from date cuts off older articles and that an unknown section
 * yields an empty list. Every read goes through ids(), which copies the live list and retries on
 * concurrent change.
 */
package neo.xredsys.content.article;

import static java.util.Arrays.asList;
import static neo.xredsys.api.ArticleTestSupport.admin;
import static neo.xredsys.api.ArticleTestSupport.newArticle;
import static neo.xredsys.api.ArticleTestSupport.section;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.security.PrivilegedExceptionAction;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTestSupport;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOObjectUpdater;
import neo.xredsys.api.LatestArticlesQuery;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Type;

import org.junit.Test;

/**
 * The latest articles of a section: read from the ArticleList table once, then kept in the list
 * cache as articles are created, and taken out by the list removal filter as they are deleted.
 */
public class ListManagerTest {

    @Test
    public void theLatestArticlesFollowNewAndDeletedArticles() throws Exception {
        ListManager lists = TestEngine.lookup("/neo/io/managers/ListManager");
        assertSame(ListManager.getInstance(), lists);
        IOObjectUpdater updater = TestEngine.lookup("/io/api/ObjectUpdater");
        // The registry entry and the updater's "ListRemovalFilter" entry must be one object, so
        // deletions made through the updater reach that filter.
        assertSame(TestEngine.lookup("/neo/io/services/ListRemovalFilter"), updater.getFilterMap().get("ListRemovalFilter"));

        final Publication publication = ArticleTestSupport.createPublication("hrlists");
        Subject admin = admin(publication);
        // One hour in milliseconds, 3,600,000; the L keeps the arithmetic long.
        final long hour = 3600 * 1000L;
        final long now = System.currentTimeMillis();
        final int[] ids = TestEngine.runAs(admin, new PrivilegedExceptionAction<int[]>() {
            public int[] run() throws Exception {
                // Published 3 h and 2 h ago; the newest comes first, so the expected order is
                // ids[1], ids[0].
                return new int[] {create(publication, "One", now - 3 * hour, "published"),
                    create(publication, "Two", now - 2 * hour, "published")};
            }
        });
        LatestArticlesQuery query = new LatestArticlesQuery(publication.getId());
        query.setSectionIds(new int[] {section(publication, "ece_incoming").getId()});
        // With only live articles asked for, the draft created below must not appear.
        query.setOnlyLive(true);
        assertEquals(asList(ids[1], ids[0]), ids(lists.getArticles(query)));

        final int[] added = TestEngine.runAs(admin, new PrivilegedExceptionAction<int[]>() {
            public int[] run() throws Exception {
                // Draft and Three share a publish date; only Three is published, so only added[1]
                // joins the list.
                return new int[] {create(publication, "Draft", now - hour, "draft"),
                    create(publication, "Three", now - hour, "published")};
            }
        });
        List<Integer> expected = asList(added[1], ids[1], ids[0]);
        // Polls every 50 ms for at most 10 s, then asserts anyway, so a timeout fails with the
        // actual list shown.
        long end = System.currentTimeMillis() + 10000;
        while (!ids(lists.getArticles(query)).equals(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, ids(lists.getArticles(query)));

        TestEngine.runAs(admin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                ArticleTestSupport.delete(IOAPI.getAPI().getObjectLoader().getArticle(ids[1]));
                return null;
            }
        });
        // Two is gone and the rest keep their order: Three, then One.
        assertEquals(asList(added[1], ids[0]), ids(lists.getArticles(query)));
    }

    @Test
    public void aFromDateMakesAnotherListThanTheSameQueryWithout() throws Exception {
        ListManager lists = TestEngine.lookup("/neo/io/managers/ListManager");
        final Publication publication = ArticleTestSupport.createPublication("hrlistfrom");
        final long hour = 3600 * 1000L;
        final long now = System.currentTimeMillis();
        final int[] ids = TestEngine.runAs(admin(publication), new PrivilegedExceptionAction<int[]>() {
            public int[] run() throws Exception {
                return new int[] {create(publication, "Old", now - 3 * hour, "published"),
                    create(publication, "New", now - hour, "published")};
            }
        });
        LatestArticlesQuery query = new LatestArticlesQuery(publication.getId());
        query.setSectionIds(new int[] {section(publication, "ece_incoming").getId()});
        assertEquals(asList(ids[1], ids[0]), ids(lists.getArticles(query)));

        // The same query object gets a from date 2 h ago: Old (3 h) falls before it and New (1 h)
        // after it, so only New remains.
        query.setFromDate(new Timestamp(now - 2 * hour));
        assertEquals(asList(ids[1]), ids(lists.getArticles(query)));
    }

    @Test
    public void aQueryForAMissingSectionFindsNoArticles() throws Exception {
        ListManager lists = TestEngine.lookup("/neo/io/managers/ListManager");
        final Publication publication = ArticleTestSupport.createPublication("hrlistnone");
        TestEngine.runAs(admin(publication), new PrivilegedExceptionAction<Integer>() {
            public Integer run() throws Exception {
                return create(publication, "Elsewhere", System.currentTimeMillis() - 3600 * 1000L, "published");
            }
        });
        LatestArticlesQuery query = new LatestArticlesQuery(publication.getId());
        // Integer.MAX_VALUE is used as a section id that no section in this publication has, while
        // the article sits in a real section.
        query.setSectionIds(new int[] {Integer.MAX_VALUE});
        assertEquals(Collections.<Integer>emptyList(), ids(lists.getArticles(query)));
    }

    /**
     * Makes a "news" article with the title, sets the state named by pState and the publish date,
     * then creates and releases it; the id is read after release.
     */
    private static int create(Publication pPublication, String pTitle, long pPublished, String pState)
            throws Exception {
        ArticleTransaction article = newArticle(pPublication, "news", pTitle);
        article.setState(IOAPI.getAPI().getTypeManager().getType(Type.ArticleStateType, pState));
        article.setPublishDate(new Timestamp(pPublished));
        article.create();
        article.release();
        return article.getId();
    }

    /**
     * Answers the ids of the list, a live view that the list manager's events change: a read that
     * meets a change reads again.
     */
    private static List<Integer> ids(List<?> pArticles) {
        // Each pass starts a new ArrayList, so a pass cut short by a change is thrown away whole;
        // Thread.yield lets the changing thread finish first.
        while (true) {
            try {
                List<Integer> ids = new ArrayList<Integer>();
                for (Object article : pArticles) {
                    ids.add(((Article) article).getId());
                }
                return ids;
            } catch (ConcurrentModificationException changed) {
                Thread.yield();
            }
        }
    }
}

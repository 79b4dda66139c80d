/*
 * Follows a "news" article as the publication admin: it is created under a lock with a source, a
 * source id and a tag, found by id, URL and source, then retitled and deleted. A registered
 * listener records the article events, and the test checks them in order at the end. Other tests
 * check the URL that the type's pattern builds, the counted URLs of equal titles, and the fallback
 * URL when a type has no pattern. They also check that a create in the root section or by a user
 * without roles is rejected.
 */
package neo.xredsys.api;

import static neo.xredsys.api.ArticleTestSupport.admin;
import static neo.xredsys.api.ArticleTestSupport.createArticle;
import static neo.xredsys.api.ArticleTestSupport.newArticle;
import static neo.xredsys.api.ArticleTestSupport.section;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.security.AccessControlException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;

import com.drasatia.classification.Tag;

import neo.nursery.TestEngine;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An article's life through its transaction, as the publication admin: created under a lock,
 * found by id, URL and source, updated and deleted, with its events, its URL from the type's
 * pattern, and its tags.
 */
public class ArticleTransactionTest {

    private static Publication sPublication;

    private static Subject sAdmin;

    @BeforeClass
    public static void createPublication() throws Exception {
        sPublication = ArticleTestSupport.createPublication("hrarticles");
        sAdmin = admin(sPublication);
    }

    @Test
    public void anArticleIsCreatedFoundUpdatedAndDeleted() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // A one-element array, so the anonymous actions can store the new id and read it back
        // later.
        final int[] id = new int[1];
        IOEventListener listener = new IOEventListener() {
            public void handleEvent(IOEvent pEvent) {
                // Each entry reads "eventType:objectId", so it can be compared with the expected
                // list.
                events.add(pEvent.getType() + ":" + pEvent.getObjectKey().getObjectId());
            }
        };
        // Only article events with a type no higher than `OBJECT_MODIFIED` pass the filter.
        IOAPI.getAPI().getEventManager().registerListener(listener, new IOEventFilter() {
            public boolean acceptEvent(IOEvent pEvent) {
                IOHashKey key = pEvent.getObjectKey();
                // the delete event's key names no publication
                return key.getObjectType() == IOAtom.OBJECTTYPE_ARTICLE && pEvent.getType() <= IOEvent.OBJECT_MODIFIED;
            }
        });
        try {
            Article article = TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Article>() {
                public Article run() throws Exception {
                    ArticleTransaction article = newArticle(sPublication, "news", "Harbour reopens");
                    article.setSource("hr-wire");
                    article.setSourceId("hr-1");
                    article.add(new Tag(URI.create("tag:harbour")));
                    article.create();
                    article.release();
                    // The id is known only after `create`.
                    id[0] = article.getId();
                    return IOAPI.getAPI().getObjectLoader().getArticle(article.getId());
                }
            });
            // The year is taken from the publish date to match `{yyyy}`, and the space in the
            // title becomes an underscore. For id 42 this gives
            // "news/<year>/Harbour_reopens-42.html".
            String year = new SimpleDateFormat("yyyy").format(article.getPublishDate());
            assertEquals(URI.create("news/" + year + "/Harbour_reopens-" + id[0] + ".html"), article.getRelativeURI());
            assertTrue(article.has(new Tag(URI.create("tag:harbour"))));

            Article updated = TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Article>() {
                public Article run() throws Exception {
                    ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
                    // Finds the article again by its relative URL and then by its source and
                    // source id, and both must give the same id.
                    Article article = loader.getArticleByUrl(loader.getArticle(id[0]).getRelativeUrl(), sPublication.getId());
                    assertEquals(id[0], article.getId());
                    assertEquals(id[0], loader.getArticle("hr-wire", "hr-1", sPublication.getId()).getId());
                    // A null transition makes `retitle` do a plain update.
                    return ArticleTestSupport.retitle(article, "Harbour closes", null);
                }
            });
            assertEquals("Harbour closes", updated.getFieldValue("TITLE"));
            assertEquals("Harbour closes", updated.getTitle());

            TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Void>() {
                public Void run() throws Exception {
                    // After the delete, both the id and the source lookup throw
                    // `NoSuchObjectException`.
                    ArticleTestSupport.delete(IOAPI.getAPI().getObjectLoader().getArticle(id[0]));
                    ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
                    try {
                        loader.getArticle(id[0]);
                        fail("a deleted article was loaded");
                    } catch (NoSuchObjectException expected) {
                    }
                    try {
                        loader.getArticle("hr-wire", "hr-1", sPublication.getId());
                        fail("a deleted article was found by its source");
                    } catch (NoSuchObjectException expected) {
                    }
                    return null;
                }
            });
            // Expected in the order the create, update and delete happen.
            List<String> expected = Arrays.asList("1:" + id[0], "3:" + id[0], "2:" + id[0]);
            long end = System.currentTimeMillis() + 10000;
            // Events may still be arriving, so this waits up to ten seconds for all three.
            while (!events.containsAll(expected) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // Keeps only the expected entries, so events for other articles drop out. The equality
            // check then tests the order and finds any duplicate.
            events.retainAll(expected);
            assertEquals(expected, events);
        } finally {
            // Unregistered in `finally` so that the listener does not outlive the test.
            IOAPI.getAPI().getEventManager().unregisterListener(listener);
        }
    }

    @Test
    public void equalURLsAreCountedAndAnOldURLStillFindsItsArticle() throws Exception {
        TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                // The "brief" pattern ends in `{counter}`, so repeats of the same title get 1,
                // then 2: "Gale_warning", "Gale_warning1", "Gale_warning2".
                Article first = createArticle(sPublication, "brief", "Gale warning");
                Article second = createArticle(sPublication, "brief", "Gale warning");
                Article third = createArticle(sPublication, "brief", "Gale warning");
                assertEquals(URI.create("briefs/Gale_warning"), first.getRelativeURI());
                assertEquals(URI.create("briefs/Gale_warning1"), second.getRelativeURI());
                assertEquals(URI.create("briefs/Gale_warning2"), third.getRelativeURI());

                // Retitling moves the article to a new URL, and its old URL still finds it.
                Article retitled = ArticleTestSupport.retitle(first, "Gale over", null);
                assertEquals(URI.create("briefs/Gale_over"), retitled.getRelativeURI());
                ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
                assertEquals(first.getId(), loader.getArticleByUrl("briefs/Gale_warning", sPublication.getId()).getId());
                assertEquals(first.getId(), loader.getArticleByUrl("briefs/Gale_over", sPublication.getId()).getId());
                return null;
            }
        });
    }

    @Test
    public void withoutAPatternTheURLIsTheArticlePageOfTheSettings() throws Exception {
        Article article = TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Article>() {
            public Article run() throws Exception {
                // "feature" has no URL pattern, so for id 42 the URL is "article42.ece".
                return createArticle(sPublication, "feature", "Lighthouse keepers & <b>lamps</b>");
            }
        });
        assertEquals(URI.create("article" + article.getId() + ".ece"), article.getRelativeURI());
        // The tags are stripped from the title, but the ampersand stays escaped as `&amp;`.
        assertEquals("Lighthouse keepers &amp; lamps", article.getStrippedElementText("TITLE"));
    }

    @Test
    public void anArticleNeedsALegalHomeSectionAndTheRightToCreateIt() throws Exception {
        try {
            TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Void>() {
                public Void run() throws Exception {
                    ArticleTransaction article = newArticle(sPublication, "news", "On the front page");
                    // the root section is a home section only where the publication allows it
                    article.setHomeSection(section(sPublication, "ece_frontpage"));
                    // The lock is released in `finally` even when `create` throws.
                    try {
                        article.create();
                    } finally {
                        article.release();
                    }
                    return null;
                }
            });
            fail("an article was created in the root section");
        } catch (IllegalOperationException expected) {
        }

        final Section incoming = TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Section>() {
            public Section run() {
                return section(sPublication, "ece_incoming");
            }
        });
        // Articles in the incoming section are counted before the attempt, so the count after it
        // shows that nothing was created.
        int articles = IOAPI.getAPI().getRelationLoader().getArticlesInSection(incoming).length;
        try {
            // A user without roles is created and logged in, then tries the same create in the
            // incoming section, which must throw `AccessControlException`.
            TestEngine.runAs(ArticleTestSupport.userWithoutRoles(sPublication, "hrarticles_nobody"),
                new PrivilegedExceptionAction<Void>() {
                    public Void run() throws Exception {
                        IOAPI api = IOAPI.getAPI();
                        ArticleTransaction article = (ArticleTransaction) api.getObjectFactory().createArticle().lock();
                        article.setOwnerPublicationId(sPublication.getId());
                        article.setType(api.getTypeManager().getType(sPublication, Type.ArticleType, "news"));
                        article.setState(api.getTypeManager().getType(Type.ArticleStateType, "published"));
                        article.setHomeSection(incoming);
                        try {
                            article.create();
                        } finally {
                            article.release();
                        }
                        return null;
                    }
                });
            fail("a user without roles created an article");
        } catch (AccessControlException expected) {
        }
        assertEquals(articles, IOAPI.getAPI().getRelationLoader().getArticlesInSection(incoming).length);
    }
}

/*
 * Checks that a published article can be staged, then published or reverted, and that a scheduled
 * service reverts staged articles after a given age. It also checks which setting turns staging on
 * or off. All tests share one publication and its admin's Subject, both made once before any test
 * runs. Each test changes articles through `retitle` inside `TestEngine.runAs`, so every API call
 * carries the admin's rights.
 */
package neo.xredsys.api;

import static neo.xredsys.api.ArticleTestSupport.admin;
import static neo.xredsys.api.ArticleTestSupport.createArticle;
import static neo.xredsys.api.ArticleTestSupport.retitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.PrivilegedExceptionAction;
import java.sql.Timestamp;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.services.schedule.Schedule;
import neo.xredsys.api.ArticleTransaction.Transition;
import neo.xredsys.api.util.ArticleUtils;
import neo.xredsys.services.article.DeleteStagedArticlesService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Staged variants of published articles: staging, publishing and reverting them as the
 * publication admin, the scheduled revert of old staged articles, and the switch that allows
 * staging (type parameter, then publication feature, then system property).
 */
public class ArticleStagingTest {

    /**
     * Shared by every test in the class; its "news" type has no staging parameter, so staging
     * there follows the publication and system settings.
     */
    private static Publication sPublication;

    private static Subject sAdmin;

    @BeforeClass
    public static void createPublication() throws Exception {
        sPublication = ArticleTestSupport.createPublication("hrstaging");
        sAdmin = admin(sPublication);
    }

    @Test
    public void aStagedChangeIsPublishedOrReverted() throws Exception {
        TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                Article article = createArticle(sPublication, "news", "Harbour reopens");
                // Staging leaves the published variant as it was: the staged article carries the
                // new title in state "draft", while `getPublishedVariant` still shows the old
                // title.
                Article staged = retitle(article, "Harbour reopens at noon", Transition.STAGE);
                assertTrue(staged.isStaged());
                assertEquals("Harbour reopens at noon", staged.getFieldValue("TITLE"));
                assertEquals("draft", staged.getState().getName());
                assertEquals("Harbour reopens", staged.getPublishedVariant().getFieldValue("TITLE"));

                // A null title leaves the staged title in place, so PUBLISH turns the staged
                // variant into the published article.
                Article published = retitle(staged, null, Transition.PUBLISH);
                assertFalse(published.isStaged());
                assertEquals("published", published.getState().getName());
                assertEquals("Harbour reopens at noon", published.getFieldValue("TITLE"));

                // The inner call stages the "dusk" title and the outer call reverts it, so the
                // article goes back to the "noon" title it had when published.
                Article reverted = retitle(retitle(published, "Harbour reopens at dusk", Transition.STAGE), null,
                    Transition.REVERT_STAGE);
                assertFalse(reverted.isStaged());
                assertEquals("published", reverted.getState().getName());
                assertEquals("Harbour reopens at noon", reverted.getFieldValue("TITLE"));
                return null;
            }
        });
    }

    @Test
    public void theScheduledServiceRevertsStagedArticlesOlderThanItsDays() throws Exception {
        // Both articles are staged as the admin and returned, so the service's run can be checked
        // against them outside the admin context.
        final Article[] articles = TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Article[]>() {
            public Article[] run() throws Exception {
                Article old = retitle(createArticle(sPublication, "news", "Old"), "Old, staged", Transition.STAGE);
                Article recent = retitle(createArticle(sPublication, "news", "Recent"), "Recent, staged", Transition.STAGE);
                return new Article[] {old, recent};
            }
        });
        // Moves lastModified back 40 days, which is 40*24*3600*1000 = 3,456,000,000 ms; the `40L`
        // keeps this in long, because the int maximum is about 2,147,000,000. The test relies on
        // 40 days being past the service's age limit and on the fresh article being within it.
        assertEquals(1, ArticleTestSupport.update("UPDATE ArticleMetaContent SET lastModified = ? WHERE articleID IN "
            + "(SELECT articleVariantID FROM ArticleVariant WHERE articleID = ?)",
            new Timestamp(System.currentTimeMillis() - 40L * 24 * 3600 * 1000), articles[0].getId()));

        Schedule schedule = TestEngine.lookup("/neo/io/services/DeleteStagedArticlesSchedule");
        assertTrue(schedule.getServiceMessage(), schedule.isServiceRunning());
        DeleteStagedArticlesService service = TestEngine.lookup("/neo/io/services/DeleteStagedArticlesService");
        // Fires the service at once instead of waiting for the schedule, then polls `isExecuting`
        // every 50 ms for up to ten seconds.
        service.handleAlarm();
        long end = System.currentTimeMillis() + 10000;
        while (service.isExecuting() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        Article old = loader.getArticle(articles[0].getId());
        // The old article's staged change has been reverted, so it is no longer staged and shows
        // its published title again.
        assertFalse(old.isStaged());
        assertEquals("Old", old.getFieldValue("TITLE"));
        Article recent = loader.getArticle(articles[1].getId());
        assertTrue(recent.isStaged());
        assertEquals("Recent, staged", recent.getFieldValue("TITLE"));
    }

    @Test
    public void stagingIsSwitchedByTheTypeThenThePublicationThenTheSystem() throws Exception {
        // The feature goes in as one "name=value" line, which switches staging off for the whole
        // publication.
        final Publication off = ArticleTestSupport.createPublication("hrstagingoff",
            ArticleUtils.ARTICLE_STAGING + "=false");
        // The "brief" type's own parameter is false, so staging is off even though this
        // publication has no switch of its own.
        assertStaging(false, sPublication, "brief");
        assertStaging(false, off, "news");
        // The "feature" type's parameter is true, which wins over the publication being switched
        // off.
        assertStaging(true, off, "feature");
        // "news" in the shared publication has neither a type parameter nor a publication feature,
        // so the system property decides.
        System.setProperty(ArticleUtils.ARTICLE_STAGING, "false");
        try {
            assertStaging(false, sPublication, "news");
        } finally {
            // Cleared in `finally` so that later tests see staging at its default.
            System.clearProperty(ArticleUtils.ARTICLE_STAGING);
        }
    }

    @Test
    public void onlyAPublishedArticleIsStagedAndOnlyAStagedOneIsPublished() throws Exception {
        TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                // `newArticle` sets the state to published; this replaces it with draft before the
                // create.
                ArticleTransaction draft = ArticleTestSupport.newArticle(sPublication, "news", "Draft");
                draft.setState(IOAPI.getAPI().getTypeManager().getType(Type.ArticleStateType, "draft"));
                draft.create();
                draft.release();
                try {
                    // Staging a draft fails with `IllegalStateException`, while the other rejected
                    // transitions below fail with `IllegalArgumentException`.
                    retitle(IOAPI.getAPI().getObjectLoader().getArticle(draft.getId()), null, Transition.STAGE);
                    fail("a draft was staged");
                } catch (IllegalStateException expected) {
                }

                Article published = createArticle(sPublication, "news", "Published");
                try {
                    retitle(published, null, Transition.PUBLISH);
                    fail("an article that is not staged was published");
                } catch (IllegalArgumentException expected) {
                }
                Article staged = retitle(published, "Published, staged", Transition.STAGE);
                try {
                    retitle(staged, null, Transition.STAGE);
                    fail("a staged article was staged again");
                } catch (IllegalArgumentException expected) {
                }
                return null;
            }
        });
    }

    /**
     * Stages a new published article of the type in the publication as its admin, and checks
     * that this succeeds exactly when staging is expected to be on.
     */
    private static void assertStaging(final boolean pOn, final Publication pPublication, final String pType)
            throws Exception {
        // Runs as the admin of the publication passed in, because the "off" publication has its
        // own admin.
        TestEngine.runAs(admin(pPublication), new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                Article article = createArticle(pPublication, pType, "Staged?");
                try {
                    // An `AssertionError` from the `pOn` check is not caught by the
                    // `IllegalArgumentException` clause, so an unexpected success still fails the
                    // test.
                    assertTrue(retitle(article, "Staged!", Transition.STAGE).isStaged());
                    assertTrue(pType + " was staged in " + pPublication.getName(), pOn);
                } catch (IllegalArgumentException e) {
                    assertFalse(e.getMessage(), pOn);
                    // Reloads the article to show that a rejected stage left nothing staged.
                    assertFalse(IOAPI.getAPI().getObjectLoader().getArticle(article.getId()).isStaged());
                }
                return null;
            }
        });
    }
}

/*
 * Creates two preview articles as the publication's admin and moves one article's stateChange in
 * ArticleMetaContent two hours into the past with plain SQL. It then fires the article cleaner's
 * alarm and expects only the backdated article to be gone. The test is skipped, not failed, when
 * run during hours 0 and 1.
 */
package neo.xredsys.content.article;

import static neo.xredsys.api.PoolTestSupport.createArticle;
import static neo.xredsys.api.PoolTestSupport.handleAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;

import neo.nursery.TestEngine;
import neo.xredsys.api.Publication;

import org.junit.Assume;
import org.junit.Test;

/**
 * The article cleaner on its schedule deletes preview articles whose state changed more than an
 * hour ago.
 */
public class ArticleCleanerTest {

    @Test
    public void previewArticlesOlderThanAnHourAreDeleted() throws Exception {
        // The cleaner deletes nothing in the first two hours of the day.
        Assume.assumeTrue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 1);
        final Publication publication = TestEngine.createPublication("hppreviewarticles", "secret");
        // Articles are created under the admin's Subject, so createArticle runs with that login.
        int[] previews = TestEngine.runAs(TestEngine.login("hppreviewarticles_admin", "secret"),
                new PrivilegedExceptionAction<int[]>() {
                    public int[] run() throws Exception {
                        return new int[] {createArticle(publication, "old", "preview", null),
                                createArticle(publication, "new", "preview", null)};
                    }
                });
        Connection connection = TestEngine.connect();
        try {
            PreparedStatement age = connection.prepareStatement(
                    "UPDATE ArticleMetaContent SET stateChange = ? WHERE articleID = ?");
            // 2 * 3600 * 1000L = 7,200,000 ms, two hours back, past the one-hour limit; the L
            // makes the product long.
            age.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 2 * 3600 * 1000L));
            age.setInt(2, previews[0]);
            // One changed row confirms that the first article has a meta-content row to backdate.
            assertEquals(1, age.executeUpdate());
        } finally {
            connection.close();
        }

        // Runs the cleaner's alarm now instead of waiting for its schedule.
        handleAlarm("/neo/io/services/ArticleCleaner");

        assertNull(ArticleManager.getArticleManager().getArticle(previews[0], publication.getId()));
        // The second preview's stateChange is still recent, so it must survive.
        assertNotNull(ArticleManager.getArticleManager().getArticle(previews[1], publication.getId()));
    }
}

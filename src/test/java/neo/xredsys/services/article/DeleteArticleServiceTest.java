/*
 * Creates a publication with two news articles and one brief, then builds the delete service twice
 * from a properties layer written to a temporary folder. The first service runs in preview mode
 * and all three articles must still exist afterwards; the second runs for real and must leave only
 * the brief. deleter writes the properties file and looks the service up through a Nursery over
 * the started engine. run fires the alarm, waits up to 20 s for the run to finish and then stops
 * the service.
 */
package neo.xredsys.services.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;

import neo.nursery.Nursery;
import neo.nursery.TestEngine;
import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTestSupport;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Publication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A deployment's layer completes the shipped bulk delete with its publication and sections:
 * the service finds the articles through the database search engine and deletes those of its
 * content types, after a run that only previews them.
 */
public class DeleteArticleServiceTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void theArticlesOfTheTypesInTheSectionsAreDeletedAfterAPreview() throws Exception {
        final Publication publication = ArticleTestSupport.createPublication("bulkdelete");
        Article[] articles = TestEngine.runAs(ArticleTestSupport.admin(publication),
            new PrivilegedExceptionAction<Article[]>() {
                public Article[] run() throws Exception {
                    return new Article[] {ArticleTestSupport.createArticle(publication, "news", "One"),
                        ArticleTestSupport.createArticle(publication, "news", "Two"),
                        ArticleTestSupport.createArticle(publication, "brief", "Three")};
                }
            });
        // The section id handed to the service as sectionIds.
        int section = ArticleTestSupport.section(publication, "ece_incoming").getId();

        DeleteArticleService preview = deleter(publication.getId(), section, true);
        run(preview);
        for (Article article : articles) {
            assertTrue(exists(article.getId()));
        }

        run(deleter(publication.getId(), section, false));
        // The service's contentTypes is news only, so the brief survives.
        assertTrue("a brief is not of the deleted types", exists(articles[2].getId()));
        assertTrue(!exists(articles[0].getId()) && !exists(articles[1].getId()));
    }

    /**
     * Answers the bulk delete of a layer of the deployment's, under the started program.
     */
    private DeleteArticleService deleter(int pPublication, int pSection, boolean pPreview) throws Exception {
        // A new folder on each call, so the preview and the real run never share a configuration.
        File layer = mFolder.newFolder();
        new File(layer, "site").mkdir();
        FileWriter writer = new FileWriter(new File(layer, "site/DeleteArticleService.properties"));
        // The serviceName carries the preview flag, for example "DeleteArticlestrue" and
        // "DeleteArticlesfalse", so the two services get different names; the other references are
        // paths of the engine's own components.
        writer.write("$class=neo.xredsys.services.article.DeleteArticleService\n"
            + "serviceName=DeleteArticles" + pPreview + "\nresourceLockManager=/io/api/ResourceLockManager\n"
            + "alarmManager=/neo/services/schedule/AlarmManager\nvalidateInterval=5\n"
            + "objectLoader=/io/api/ObjectLoader\nobjectUpdater=/io/api/ObjectUpdater\n"
            + "searchManager=/neo/io/content/SearchManager\n"
            + "publicationId=" + pPublication + "\nsectionIds=" + pSection + "\n"
            + "states=published\ncontentTypes=news\npreviewOnly=" + pPreview + "\n");
        writer.close();
        // The Nursery puts the layer over the started engine, so references such as
        // /io/api/ObjectLoader resolve to the engine's components.
        Nursery site = new Nursery(TestEngine.start(), Collections.singletonList(layer));
        return (DeleteArticleService) site.lookup("/site/DeleteArticleService");
    }

    private static void run(DeleteArticleService pService) throws Exception {
        pService.handleAlarm();
        // The 20 s bound keeps a run that never ends from hanging the test.
        long end = System.currentTimeMillis() + 20000;
        while (pService.isExecuting() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Stopping the service keeps its alarm from firing again in later tests.
        pService.doStopService();
    }

    private static boolean exists(int pArticleId) {
        try {
            // A deleted article may make the loader throw or answer null; both count as gone.
            return IOAPI.getAPI().getObjectLoader().getArticle(pArticleId) != null;
        } catch (Exception e) {
            return false;
        }
    }
}

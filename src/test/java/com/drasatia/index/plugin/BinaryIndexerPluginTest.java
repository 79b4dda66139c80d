/*
 * Two tests ask the indexer made by the BinaryIndexerPlugin service for the extra index fields of
 * a "picture" article whose BINARY field links a stored file. createPublication makes the
 * publication and the admin subject once, before any test, and both tests share them. Articles are
 * built as that admin through TestEngine.runAs. The first test stores an HTML file and reads its
 * extracted text back. The second test checks that no field appears for an article with no link,
 * with an image link, or with a link to a file that is not stored.
 */
package com.drasatia.index.plugin;

import static com.drasatia.storage.StorageTestSupport.named;
import static com.drasatia.storage.StorageTestSupport.stream;
import static neo.xredsys.api.ArticleTestSupport.admin;
import static neo.xredsys.api.ArticleTestSupport.newArticle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;

import com.drasatia.domain.Link;
import com.drasatia.search.index.Value;
import com.drasatia.storage.Storage;

import neo.nursery.TestEngine;
import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTestSupport;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Publication;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text of the binary an article links, extracted with Tika for the search index.
 */
public class BinaryIndexerPluginTest {

    /**
     * Relation given to every Link that is put in the BINARY field.
     */
    private static final String EDIT_MEDIA = "com.drasatia.edit-media";

    private static Publication sPublication;

    private static Subject sAdmin;

    @BeforeClass
    public static void createPublication() throws Exception {
        sPublication = ArticleTestSupport.createPublication("hsbinaryindex");
        sAdmin = admin(sPublication);
    }

    @Test
    public void theTextOfAStoredBinaryIsIndexed() throws Exception {
        Storage storage = TestEngine.lookup("/com/drasatia/storage/Storage");
        // The URI that storage answers for the new file is the one the article's link points to.
        final URI uri = storage.create(stream("<html><body><p>Quarterly figures</p><p>rise</p></body></html>"),
            named("figures.html"));
        Article article = TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Article>() {
            public Article run() throws Exception {
                ArticleTransaction article = newArticle(sPublication, "picture", "Figures");
                article.setFieldValue("BINARY", new Link(uri, EDIT_MEDIA, "text/html", null));
                article.create();
                // The article is created, released and then loaded again, so the indexer sees the
                // stored article rather than the transaction.
                article.release();
                return IOAPI.getAPI().getObjectLoader().getArticle(article.getId());
            }
        });
        BinaryIndexerPluginSpi provider = TestEngine.lookup("/com/drasatia/index/BinaryIndexerPlugin");

        Map<String, Value> fields = provider.createPluginIndexer().getAdditionalIndexedFields(article);
        assertEquals(Value.Type.BASIC, fields.get("binarycontent_text").getType());
        // Whitespace is collapsed, so the check does not depend on the separators the extraction
        // puts between the two paragraphs; "Quarterly figures" and "rise" give "Quarterly figures
        // rise".
        assertEquals("Quarterly figures rise", fields.get("binarycontent_text").getValue().replaceAll("\\s+", " ").trim());
    }

    @Test
    public void binariesOfOtherTypesOrMissingAreSkipped() throws Exception {
        final BinaryIndexerPluginSpi provider = TestEngine.lookup("/com/drasatia/index/BinaryIndexerPlugin");
        // A relative storage URI with no stored file behind it.
        final URI missing = URI.create("2000/1/1/0/missing.txt");
        TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                ArticleTransaction article = newArticle(sPublication, "picture", "Skipped");
                try {
                    // The unsaved transaction is indexed directly; with no BINARY field the map is
                    // empty.
                    assertTrue(provider.createPluginIndexer().getAdditionalIndexedFields(article).isEmpty());
                    article.setFieldValue("BINARY", new Link(missing, EDIT_MEDIA, "image/png", null));
                    assertTrue(provider.createPluginIndexer().getAdditionalIndexedFields(article).isEmpty());
                    article.setFieldValue("BINARY", new Link(missing, EDIT_MEDIA, "text/plain", null));
                    // A text type is also skipped when its file is missing: the map comes back
                    // empty and nothing is thrown.
                    assertTrue(provider.createPluginIndexer().getAdditionalIndexedFields(article).isEmpty());
                } finally {
                    // The article is never created, only released.
                    article.release();
                }
                return null;
            }
        });
    }
}

package com.drasatia.index.plugin;

import static com.drasatia.storage.StorageTestSupport.article;
import static com.drasatia.storage.StorageTestSupport.fields;
import static com.drasatia.storage.StorageTestSupport.named;
import static com.drasatia.storage.StorageTestSupport.pictureType;
import static com.drasatia.storage.StorageTestSupport.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Map;

import com.drasatia.domain.Link;
import com.drasatia.search.index.Value;
import com.drasatia.storage.Storage;

import neo.nursery.TestEngine;
import neo.util.stats.CompositeHitCollector;
import neo.xredsys.content.type.ArticleType;

import org.junit.Test;

/**
 * The text of the binary an article links, extracted with Tika for the search index.
 */
public class BinaryIndexerPluginTest {

    private static final String EDIT_MEDIA = "com.drasatia.edit-media";

    @Test
    public void theTextOfAStoredBinaryIsIndexed() throws Exception {
        Storage storage = TestEngine.lookup("/com/drasatia/storage/Storage");
        URI uri = storage.create(stream("<html><body><p>Quarterly figures</p><p>rise</p></body></html>"),
            named("figures.html"));
        BinaryIndexerPluginSpi provider = TestEngine.lookup("/com/drasatia/index/BinaryIndexerPlugin");

        Map<String, Value> fields = provider.createPluginIndexer().getAdditionalIndexedFields(
            article(pictureType(), fields("BINARY", new Link(uri, EDIT_MEDIA, "text/html", null))));
        assertEquals(Value.Type.BASIC, fields.get("binarycontent_text").getType());
        assertEquals("Quarterly figures rise", fields.get("binarycontent_text").getValue().replaceAll("\\s+", " ").trim());
        CompositeHitCollector hits = TestEngine.lookup("/com/drasatia/index/statistics/BinaryIndexer");
        assertTrue(hits.getStatus(false).containsKey("text/html"));
    }

    @Test
    public void binariesOfOtherTypesOrMissingAreSkipped() throws Exception {
        BinaryIndexerPluginSpi provider = TestEngine.lookup("/com/drasatia/index/BinaryIndexerPlugin");
        ArticleType type = pictureType();
        URI missing = URI.create("2000/1/1/0/missing.txt");

        assertTrue(provider.createPluginIndexer().getAdditionalIndexedFields(
            article(type, fields("BINARY", new Link(missing, EDIT_MEDIA, "image/png", null)))).isEmpty());
        assertTrue(provider.createPluginIndexer().getAdditionalIndexedFields(
            article(type, fields("BINARY", new Link(missing, EDIT_MEDIA, "text/plain", null)))).isEmpty());
        assertTrue(provider.createPluginIndexer().getAdditionalIndexedFields(
            article(type, fields("BINARY", null))).isEmpty());
    }
}

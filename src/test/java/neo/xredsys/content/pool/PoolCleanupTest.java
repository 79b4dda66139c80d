/*
 * Fires the pool cleanup alarms against freshly made publications. Two frontpagePreview index
 * pages are created, one is backdated 48 h in the Pool table, and PoolCleaner must delete only
 * that one. For cropping, the feature resource turns on pool.autoRemoval with pool.limit=6, and
 * seven articles are added to the first inbox of "ece_frontpage". PoolRemoveService then leaves
 * five. A placed entry with state "published" is kept through cropping, leaving six in all.
 */
package neo.xredsys.content.pool;

import static neo.xredsys.api.ArticleTestSupport.section;
import static neo.xredsys.api.PoolTestSupport.createArticle;
import static neo.xredsys.api.PoolTestSupport.handleAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collections;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IORelation;
import neo.xredsys.api.Pool;
import neo.xredsys.api.PoolTransaction;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Type;

import org.junit.Test;

/**
 * The cleanup services on their schedule: old preview pools go, and pools of publications with
 * automatic removal are cropped to their limit.
 */
public class PoolCleanupTest {

    @Test
    public void previewPoolsOlderThanTheTimeLimitAreDeleted() throws Exception {
        final Publication publication = TestEngine.createPublication("hppreviews", "secret");
        int[] previews = TestEngine.runAs(admin("hppreviews"), new PrivilegedExceptionAction<int[]>() {
            public int[] run() throws Exception {
                return new int[] {preview(publication), preview(publication)};
            }
        });
        Connection connection = TestEngine.connect();
        try {
            PreparedStatement age = connection.prepareStatement("UPDATE Pool SET creationDate = ? WHERE poolID = ?");
            // 48 * 3600 * 1000L = 172,800,000 ms, two days back; only the first preview is aged.
            age.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 48 * 3600 * 1000L));
            age.setInt(2, previews[0]);
            // One changed row confirms the pool id exists in Pool.
            assertEquals(1, age.executeUpdate());
        } finally {
            connection.close();
        }

        handleAlarm("/neo/io/services/PoolCleaner");

        assertNull(PoolManager.getPoolManager().getPool(previews[0], publication.getId()));
        assertNotNull(PoolManager.getPoolManager().getPool(previews[1], publication.getId()));
    }

    @Test
    public void aPoolOverTheLimitOfItsPublicationKeepsTheFirstArticlesOfItsWorkdesk() throws Exception {
        final Publication publication = TestEngine.createPublication("hpcrop", "secret", Collections.<String, Object>
                singletonMap("/drasatia/feature", "pool.autoRemoval=true\npool.limit=6\n".getBytes("ISO-8859-1")));
        final Pool desk = TestEngine.runAs(admin("hpcrop"), new PrivilegedExceptionAction<Pool>() {
            public Pool run() throws Exception {
                // Uses whichever inbox the section's iterator yields first.
                Pool desk = section(publication, "ece_frontpage").getInboxes().iterator().next();
                for (int i = 0; i < 7; i++) {
                    // Each article is added without attributes, so none of the seven is placed.
                    IOHashKey article = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, createArticle(publication, "desked " + i, null), publication.getId());
                    IOAPI.getAPI().getRelationUpdater().addArticleToPool(
                            new IORelation(IORelation.ArticleInPool, article, desk.getHashKey()));
                }
                return desk;
            }
        });
        // The object returned from runAs still sees all seven before the alarm.
        assertEquals(7, desk.getArticles().length);

        handleAlarm("/neo/io/services/PoolRemoveService");

        // Reloaded through the loader: seven articles against a limit of six leave five.
        assertEquals(5, IOAPI.getAPI().getObjectLoader().getPool(desk.getId(), publication.getId()).getArticles().length);
    }

    @Test
    public void aPoolOverTheLimitOfItsPublicationKeepsItsPlacedArticlesWithoutALayout() throws Exception {
        final Publication publication = TestEngine.createPublication("hpplaced", "secret", Collections.<String, Object>
                singletonMap("/drasatia/feature", "pool.autoRemoval=true\npool.limit=6\n".getBytes("ISO-8859-1")));
        final int placed = TestEngine.runAs(admin("hpplaced"), new PrivilegedExceptionAction<Integer>() {
            public Integer run() throws Exception {
                return createArticle(publication, "placed", null);
            }
        });
        final Pool desk = TestEngine.runAs(admin("hpplaced"), new PrivilegedExceptionAction<Pool>() {
            public Pool run() throws Exception {
                Pool desk = section(publication, "ece_frontpage").getInboxes().iterator().next();
                IORelation entry = new IORelation(IORelation.ArticleInPool,
                        new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, placed, publication.getId()), desk.getHashKey());
                // The "published" pool state attribute is what sets this entry apart from the
                // seven added below.
                entry.addAttribute("state", IOAPI.getAPI().getTypeManager().getType(Type.ArticlePoolStateType, "published"));
                IOAPI.getAPI().getRelationUpdater().addArticleToPool(entry);
                for (int i = 0; i < 7; i++) {
                    IOHashKey article = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, createArticle(publication, "desked " + i, null), publication.getId());
                    IOAPI.getAPI().getRelationUpdater().addArticleToPool(
                            new IORelation(IORelation.ArticleInPool, article, desk.getHashKey()));
                }
                return desk;
            }
        });
        // One placed entry plus seven others gives eight.
        assertEquals(8, desk.getArticles().length);

        handleAlarm("/neo/io/services/PoolRemoveService");

        Pool pool = IOAPI.getAPI().getObjectLoader().getPool(desk.getId(), publication.getId());
        assertNotNull(pool.getPoolEntry(placed));
        // Six remain in all; with the placed one kept, five of the seven others stay.
        assertEquals(6, pool.getArticles().length);
    }

    /**
     * Logs in as "<publication>_admin" with the password used when creating it.
     */
    private static Subject admin(String pPublication) throws Exception {
        return TestEngine.login(pPublication + "_admin", "secret");
    }

    private static int preview(Publication pPublication) throws Exception {
        // An index page is locked into a PoolTransaction; owner, section and the frontpagePreview
        // type are set before create(), and the id is read after release.
        PoolTransaction pool = (PoolTransaction) IOAPI.getAPI().getObjectFactory().createIndexPage().lock();
        pool.setOwnerPublicationId(pPublication.getId());
        pool.setSectionId(section(pPublication, "ece_frontpage").getId());
        pool.setType(IOAPI.getAPI().getTypeManager().getType(Type.PoolType, "frontpagePreview"));
        pool.create();
        pool.release();
        return pool.getId();
    }
}

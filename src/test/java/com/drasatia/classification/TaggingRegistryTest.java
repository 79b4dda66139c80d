/*
 * Before each test, a ContentManager is built over a pool of one connection with autocommit off,
 * and the temporary ContentTagRelation table is created on that connection. A TaggingRegistry is
 * then built on the same manager. The first test stores tags, reads them back and replaces them;
 * the second stores tags inside a transaction that fails and expects none to remain.
 */
package com.drasatia.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import neo.dbaccess.SimpleDBPoolDataConnector;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.util.dbpool.SimpleDBPoolConfig;
import neo.xredsys.content.ContentManager;

import org.junit.Before;
import org.junit.Test;

/**
 * Stores and reads the tags of an article through the ContentManager against MariaDB, the way
 * IOObjectUpdater and ArticleImpl use the registry. The pool has one connection, which holds a
 * temporary ContentTagRelation table of its own.
 */
public class TaggingRegistryTest {

    /**
     * System properties can override the URL, user and password; the defaults point at a local
     * "test" database.
     */
    private static final String URL = System.getProperty("test.jdbc.url", "jdbc:mysql://127.0.0.1:3306/test");
    private static final String USER = System.getProperty("test.jdbc.user", "root");
    private static final String PASSWORD = System.getProperty("test.jdbc.password", "");

    private static final URI ARTICLE = URI.create("internal:/article/42");
    private static final Tag SPORT = new Tag(URI.create("tag:sport"));
    private static final Tag FOOTBALL = new Tag(URI.create("tag:football"));
    private static final Tag WEATHER = new Tag(URI.create("tag:weather"));

    private ContentManager mContentManager;
    private TaggingRegistry mRegistry;

    @Before
    public void setUp() throws Exception {
        SimpleDBPoolConfig config = new SimpleDBPoolConfig();
        config.setName("taggingRegistryTest");
        config.addProp("url", URL);
        config.addProp("user", USER);
        config.addProp("password", PASSWORD);
        // A temporary table is seen only by the session that created it, so every call must get
        // this same connection.
        config.addProp("max", "1");
        SimpleDBPoolDataConnector connector = new SimpleDBPoolDataConnector();
        connector.setConfig(config);
        connector.doStartService();
        // With autocommit off, rows written inside doTransaction stay uncommitted until it ends,
        // which lets the rollback test remove them.
        connector.setAutoCommit(false);
        mContentManager = new ContentManager();
        mContentManager.setDataConnector(connector);
        mContentManager.doQuery(new TransactionOperation() {
            public void execute(Transaction pTransaction) throws SQLException {
                Statement statement = pTransaction.getConnection().createStatement();
                // Dropping the table first means setUp does not fail if the table already exists
                // on the connection.
                statement.execute("DROP TEMPORARY TABLE IF EXISTS ContentTagRelation");
                // InnoDB is transactional, so the rollback test can undo inserts into this table.
                statement.execute("CREATE TEMPORARY TABLE ContentTagRelation (contentIdentifier VARCHAR(255) NOT NULL, "
                        + "tagIdentifier VARCHAR(255) NOT NULL, relevance DOUBLE, priority INT) ENGINE=InnoDB");
                statement.close();
            }
        });
        mRegistry = new TaggingRegistry();
        mRegistry.setContentManager(mContentManager);
    }

    @Test
    public void testTagsAreReadBackInOrderAndReplacedByTheNextStore() throws SQLException {
        mRegistry.addTagsForContent(ARTICLE, Arrays.asList(relation(SPORT, 0.5), relation(FOOTBALL, 1.0)));
        List<TagRelation> tags = mRegistry.getTagsForContent(ARTICLE);
        assertEquals(Arrays.asList(SPORT, FOOTBALL), tagsOf(tags));
        // The relevances come back as stored, in the order of the stored list.
        assertEquals(0.5, tags.get(0).getRelevance(), 0.0);
        assertEquals(1.0, tags.get(1).getRelevance(), 0.0);
        // ArticleImpl.has(Tag) asks the list of relations whether it contains the tag.
        assertTrue(tags.contains(FOOTBALL));
        // Weather is not stored yet, so the list must not contain it.
        assertFalse(tags.contains(WEATHER));

        // An article transaction hands over all its tags: football removed, weather added first.
        mRegistry.addTagsForContent(ARTICLE, Arrays.asList(relation(WEATHER, 0.2), relation(SPORT, 0.5)));
        // The second store replaces the first, and the order read back follows the new list.
        assertEquals(Arrays.asList(WEATHER, SPORT), tagsOf(mRegistry.getTagsForContent(ARTICLE)));
        // Content with no tags reads back as an empty list, not null.
        assertTrue(mRegistry.getTagsForContent(URI.create("internal:/article/43")).isEmpty());
    }

    @Test
    public void testTagsStoredInAFailingTransactionAreRolledBack() throws SQLException {
        try {
            mContentManager.doTransaction(new TransactionOperation() {
                public void execute(Transaction pTransaction) throws SQLException {
                    mRegistry.addTagsForContent(ARTICLE, Arrays.asList(relation(SPORT, 1.0)));
                    // The failure comes after the tags are written, so only a rollback can remove
                    // them.
                    throw new SQLException("the article update fails after its tags");
                }
            });
            fail("the failure must reach the caller");
        } catch (SQLException e) {
            // The same exception reaches the caller.
            assertEquals("the article update fails after its tags", e.getMessage());
        }
        // Empty only if the registry wrote on the transaction's connection and the failed
        // transaction was rolled back.
        assertTrue(mRegistry.getTagsForContent(ARTICLE).isEmpty());
    }

    private static TagRelation relation(final Tag pTag, final double pRelevance) {
        // Only the tag and the relevance are supplied; the rest comes from AbstractTagRelation.
        return new AbstractTagRelation() {
            public Tag getTag() {
                return pTag;
            }

            public double getRelevance() {
                return pRelevance;
            }
        };
    }

    /**
     * Keeps the order of the relations, so the lists compare by order as well as content.
     */
    private static List<Tag> tagsOf(List<TagRelation> pRelations) {
        List<Tag> tags = new ArrayList<Tag>();
        for (TagRelation relation : pRelations) {
            tags.add(relation.getTag());
        }
        return tags;
    }
}

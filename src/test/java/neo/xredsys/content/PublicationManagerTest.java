/*
 * Exercises the whole life of a publication through the publication manager, the API object loader
 * and the object updater. Creating a publication gives it two default resources, a "story" article
 * type, an "ece_incoming" section and a "<name>_admin" user. A locked transaction writes a feature
 * resource, and the loader reads that feature back once the transaction is updated. Deleting the
 * publication removes both its row and its resources. The other tests check that a resource
 * deleted and rewritten in one transaction keeps its new bytes, and that a refused insert throws
 * SQLException and leaves no row behind.
 */
package neo.xredsys.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import neo.nursery.TestEngine;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Publication;
import neo.xredsys.api.PublicationTransaction;
import neo.xredsys.config.ServerConfig;
import neo.xredsys.content.type.TypeManager;
import neo.xredsys.persistent.PersistentFactory;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Publications as the program creates, reads and removes them.
 */
public class PublicationManagerTest {

    @Test
    public void aPublicationIsCreatedLoadedListedAndDeletedWithItsResourcesAndFeatures() throws Exception {
        // The admin user named in the last check of this block, "pubjob_admin", is derived from
        // the publication name given here.
        Publication publication = TestEngine.createPublication("pubjob", "secret");
        int id = publication.getId();
        PublicationManager manager = PublicationManager.getPublicationManager();
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        // The manager returns the older neo.xredsys.Publication type, looked up by name; its id
        // must equal the API publication's id.
        neo.xredsys.Publication stored = manager.getPublication("pubjob");

        assertEquals(id, stored.getPublicationID());
        boolean listed = false;
        // getPublications returns a raw Vector, hence the unchecked cast; the loop ORs its
        // matches, so any one entry with the id is enough.
        for (neo.xredsys.Publication listedPublication : (Vector<neo.xredsys.Publication>) manager.getPublications()) {
            listed |= listedPublication.getPublicationID() == id;
        }
        assertTrue(listed);
        // Compared as sets so the order of names is ignored; the feature resource is absent until
        // the transaction below writes it.
        assertEquals(new HashSet<String>(Arrays.asList("/drasatia/content-type", "/drasatia/layout")),
                new HashSet<Object>(publication.getResourceNames()));
        assertEquals("story", TypeManager.getInstance().getArticleType(id, "story").getName());
        assertEquals("ece_incoming", loader.getSectionByUniqueName(id, "ece_incoming").getUniqueName());
        assertEquals("pubjob_admin", loader.getUser("pubjob_admin").getUserName());

        // Bytes written to the resource stream take effect on update(); release() then gives up
        // the lock.
        PublicationTransaction transaction = (PublicationTransaction) publication.lock();
        OutputStream feature = transaction.getResourceOutputStream("/drasatia/feature");
        // The feature resource is read as ISO-8859-1 key=value lines, so this line becomes feature
        // "pool.limit" with value "7".
        feature.write("pool.limit=7\n".getBytes("ISO-8859-1"));
        transaction.update();
        transaction.release();
        assertEquals("7", loader.getPublication(id).getFeature("pool.limit"));

        IOAPI.getAPI().getObjectUpdater().deletePublication(id);
        assertNull(manager.getPublication("pubjob"));
        // The stored object is kept from before the delete so the resource manager can still be
        // asked about its resources; an empty list shows they went with the publication.
        assertTrue(manager.getResourceManager().getResourceNames(stored).isEmpty());
    }

    @Test
    public void aResourceDeletedAndWrittenAgainInOneTransactionKeepsItsNewContent() throws Exception {
        // The map gives initial bytes per resource name, so the feature starts as pool.limit=5.
        Publication publication = TestEngine.createPublication("pubrewrite", "secret",
                Collections.<String, Object>singletonMap("/drasatia/feature", "pool.limit=5\n".getBytes("ISO-8859-1")));
        PublicationTransaction transaction = (PublicationTransaction) publication.lock();
        // The delete is committed with update() before the same name is written again, so the
        // second update must not be undone by the earlier delete: expected content is the 7 line,
        // not the original 5.
        transaction.deleteResource("/drasatia/feature");
        transaction.update();
        transaction.getResourceOutputStream("/drasatia/feature").write("pool.limit=7\n".getBytes("ISO-8859-1"));
        transaction.update();
        transaction.release();
        // Read through the publication object after release, so it shows what was committed.
        InputStream feature = publication.getResourceAsStream("/drasatia/feature");
        assertNotNull(feature);
        assertEquals("pool.limit=7\n", IOUtils.toString(feature, "ISO-8859-1"));
    }

    @Test
    public void aTakenNameOrLayoutsWithoutASectionLayoutAreRefusedAndLeaveNothingBehind() throws Exception {
        TestEngine.createPublication("pubtaken", "secret");
        PublicationManager manager = PublicationManager.getPublicationManager();
        Map<String, Object> properties = new HashMap<String, Object>();
        // The layout DTD declares only articleLayout, so this layout file has no section layout at
        // all.
        properties.put("/drasatia/content-type", IOUtils.toByteArray(TestEngine.class.getResource("content-type.xml")));
        properties.put("/drasatia/layout", ("<!DOCTYPE templateDef [<!ELEMENT templateDef (articleLayout)>"
                + "<!ELEMENT articleLayout EMPTY><!ATTLIST articleLayout name CDATA #REQUIRED>]>"
                + "<templateDef><articleLayout name='story'/></templateDef>").getBytes("UTF-8"));
        ServerConfig serverConfig = TestEngine.lookup("/ServerConfig");

        // Pairs of publication name and a substring of the expected message: the first name was
        // taken just above, the second is new but meets the layout file with no section layout.
        String[][] refusals = {{"pubtaken", "already exist"}, {"pubnosectionlayout", "layout definitions"}};
        for (String[] refusal : refusals) {
            // A fresh persistent publication for each attempt, so nothing from the first refusal
            // carries over.
            neo.xredsys.Publication publication = PersistentFactory.createPublication();
            publication.setPublicationName(refusal[0]);
            try {
                manager.insertPublication(publication, serverConfig, properties);
                fail(refusal[0] + " was created");
            } catch (SQLException expected) {
                // The message doubles as the assertion text, so a mismatch shows what was actually
                // thrown.
                assertTrue(expected.getMessage(), expected.getMessage().contains(refusal[1]));
            }
        }
        assertNull(manager.getPublication("pubnosectionlayout"));
        // Exactly one row for the taken name shows the refused insert added no duplicate.
        assertEquals(1, count("select count(*) from Publication where publicationName = 'pubtaken'"));
    }

    /**
     * Returns column 1 of the first row, so the SQL must yield at least one row; the connection is
     * closed in finally even when the query throws.
     */
    private static int count(String pSql) throws Exception {
        java.sql.Connection connection = TestEngine.connect();
        try {
            java.sql.ResultSet result = connection.createStatement().executeQuery(pSql);
            result.next();
            return result.getInt(1);
        } finally {
            connection.close();
        }
    }
}

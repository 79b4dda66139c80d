package neo.xredsys.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import neo.nursery.TestEngine;
import neo.xredsys.api.PersistentStoreException;

import org.junit.Test;

/**
 * The program's text notify runs the Sybase full-text procedure only when the database is Sybase.
 */
public class VerityActionsTest {

    @Test
    public void theTextNotifyRunsOnlyOnSybase() throws Exception {
        VerityActions actions = TestEngine.lookup("/neo/io/services/VerityActions");
        assertTrue(actions.getServiceMessage(), actions.isServiceRunning());
        String product = System.getProperty("databaseProductName");
        assertEquals("MySQL", product);
        assertEquals(-1, actions.updateVerityCollections());

        System.setProperty("databaseProductName", "Sybase");
        try {
            actions.doTextNotify();
            fail("the Sybase batch ran on " + product);
        } catch (PersistentStoreException expected) {
            // the batch reached the database, which does not know it
        } finally {
            System.setProperty("databaseProductName", product);
        }
    }
}

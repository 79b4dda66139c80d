package neo.nursery;

import static org.junit.Assert.assertTrue;

import neo.xredsys.api.IOAPI;

import org.junit.Test;

/**
 * The program starts from its shipped configuration against the database.
 */
public class ProgramStartTest {

    @Test
    public void theShippedLayerStarts() throws Exception {
        TestEngine.start();
        assertTrue(IOAPI.getAPI().getObjectLoader() != null);
    }
}

/*
 * Starts the program through TestEngine, then reads the comma-separated initialServices list from
 * the shipped /nursery/Initial.properties on the classpath. Each path must resolve, and each
 * service with a running state must be running. The test then checks that the static IOAPI
 * accessors answer the same instances the nursery holds, and that the server configuration chose
 * schema TWENTY_NINE.
 */
package neo.nursery;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Properties;

import neo.dbaccess.DatabaseSchema;
import neo.xredsys.api.IOAPI;
import neo.xredsys.config.ServerConfig;

import org.junit.Test;

/**
 * The program starts from its shipped configuration against the database: every initial
 * service runs, wired into the API, on the schema that the resolver found.
 */
public class ProgramStartTest {

    @Test
    public void theShippedLayerStartsEveryInitialService() throws Exception {
        // TestEngine starts the program once per JVM and answers the same nursery on later calls.
        Nursery nursery = TestEngine.start();
        Properties initial = new Properties();
        InputStream in = getClass().getResourceAsStream("/nursery/Initial.properties");
        initial.load(in);
        in.close();
        // Each path is trimmed, because the list may have spaces after its commas.
        for (String path : initial.getProperty("initialServices").split(",")) {
            Object service = nursery.lookup(path.trim());
            // Only AbstractNurseryService reports a running state; other components only need to
            // be found.
            if (service instanceof AbstractNurseryService) {
                assertTrue(path + ": " + ((AbstractNurseryService) service).getServiceMessage(),
                    ((AbstractNurseryService) service).isServiceRunning());
            }
        }
        // assertSame shows that IOAPI's static accessor hands out the nursery's own component, not
        // a copy.
        assertSame(nursery.lookup("/io/api/API"), IOAPI.getAPI());
        assertSame(nursery.lookup("/io/api/ObjectLoader"), IOAPI.getAPI().getObjectLoader());
        assertSame(DatabaseSchema.TWENTY_NINE, ((ServerConfig) nursery.lookup("/ServerConfig")).getDatabaseSchema());
    }
}

/*
 * Tests that a Nursery builds its components from layer directories, answers them by path, starts
 * its initial services and stops them again. The first test starts over the fixture layer alone
 * and checks how the components were wired and configured. The second adds a layer written to a
 * temporary folder whose only initial service lacks a required property, so the start must fail
 * with a BusException. The third looks up an unknown path on a nursery that was never started.
 */
package neo.nursery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import com.drasatia.auth.jaas.oauth2.OAuth2ProviderConfiguration;
import com.drasatia.storage.binary.CompositeBinaryProcessorFactory;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a nursery over the small layer in src/test/resources/nursery-test.
 */
public class NurseryTest {

    /**
     * A relative path, resolved against the working directory, so these tests must run from the
     * project root.
     */
    private static final File LAYER = new File("src/test/resources/nursery-test");

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the layer
     * written by one test never reaches another.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void startBuildsWiresAndStartsTheInitialServices() throws Exception {
        Nursery nursery = new Nursery(Collections.singletonList(LAYER));
        nursery.start();

        CompositeBinaryProcessorFactory factory = (CompositeBinaryProcessorFactory) nursery
            .lookup("/test/BinaryProcessorFactory");
        // assertSame shows that the composite holds the very instance the nursery built at
        // /test/ImageProcessorFactory, not a second one.
        assertSame(nursery.lookup("/test/ImageProcessorFactory"), factory.getFactory("image/png"));
        // the composite's own @Inject size limit and reader serve the types that no factory takes
        InputStream small = factory.create("text/plain", new ByteArrayInputStream("abc".getBytes())).render();
        // Three bytes are within the size limit of 4 that the failure message below names, so the
        // text passes through unchanged.
        assertEquals("abc", IOUtils.toString(small, "UTF-8"));
        // Six bytes exceed that limit of 4, so reading the rendered stream must throw an
        // IOException; if it reads through, the test fails.
        try {
            IOUtils.toString(factory.create("text/plain", new ByteArrayInputStream("abcdef".getBytes())).render(),
                "UTF-8");
            fail("the size limit of 4 is not set");
        } catch (IOException expected) {
        }

        OAuth2ProviderConfiguration provider = (OAuth2ProviderConfiguration) nursery.lookup("/test/OAuth2Provider");
        // start() must have started the provider, since nothing else in this test starts it.
        assertTrue(provider.isServiceRunning());
        assertEquals(new URI("http://localhost/profile"), provider.getProfileUri());
        assertEquals("email", provider.getUserNameProperty());
        assertNotNull(provider.getClientIdAndSecretFor("web"));
        // The nursery also maps an instance back to the path it was built under.
        assertEquals("/test/OAuth2Provider", nursery.getComponentNameFor(provider));

        nursery.stop();
        // stop() must have stopped the provider it started.
        assertFalse(provider.isServiceRunning());
    }

    @Test
    public void aRequiredValueLeftUnsetFailsTheStart() throws Exception {
        File layer = mFolder.newFolder("layer");
        write(new File(layer, "Initial.properties"), "initialServices=/test/Unset\n");
        new File(layer, "test").mkdir();
        // Every property the provider needs is set except its profile URI, so the start fails on
        // exactly that one.
        write(new File(layer, "test/Unset.properties"),
            "$class=com.drasatia.auth.jaas.oauth2.OAuth2ProviderConfiguration\nname=test\nscope=profile\n"
                + "userNameProperty=email\nclientId.web=client\nclientSecret.web=secret\n");
        // The fixture layer comes first and the temporary layer second.
        Nursery nursery = new Nursery(Arrays.asList(LAYER, layer));
        try {
            nursery.start();
            fail("started without a profile URI");
        } catch (BusException e) {
            // The message doubles as the assertion text, so an unexpected failure shows what it
            // was.
            assertTrue(e.getMessage(), e.getMessage().contains("The property 'ProfileUri' is not set"));
        }
        assertFalse(nursery.isAvailable("/test/Nothing"));
    }

    @Test
    public void anUnknownPathIsNullOrABusException() throws Exception {
        // start() is never called: lookups work on a nursery that has not been started.
        Nursery nursery = new Nursery(Collections.singletonList(LAYER));
        assertNull(nursery.lookupSafe("/test/Nothing"));
        try {
            nursery.lookup("/test/Nothing");
            fail();
        } catch (BusException expected) {
        }
    }

    /**
     * FileWriter uses the platform's default charset, which makes no difference for the ASCII text
     * written here.
     */
    private static void write(File pFile, String pText) throws IOException {
        FileWriter writer = new FileWriter(pFile);
        writer.write(pText);
        writer.close();
    }
}

/*
 * Tests the plug-in manager that the started test engine holds and the classpath plugin it has
 * loaded, checking the plugin's validity, parameter, registered version, service routing and
 * resources. The second test sends malformed or unknown service names, which must fail without
 * throwing. The third builds a separate manager for a plugin whose requirements are unmet and
 * checks that validation followed by removal moves it to the invalid list with one error per
 * requirement.
 */
package neo.xredsys.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import neo.nursery.TestEngine;
import neo.xredsys.config.VersionManager;
import neo.xredsys.content.PublicationManager;

import org.junit.Test;

/**
 * The plug-in manager of the program loads the tests' plugin.xml from the classpath at the start,
 * checks its requirements against the running program and serves its services and resources.
 */
public class PluginManagerTest {

    @Test
    public void theStartLoadsValidatesAndServesTheClasspathPlugin() throws Exception {
        PluginManager manager = TestEngine.lookup("/neo/io/managers/PluginManager");
        PublicationManager publications = TestEngine.lookup("/neo/io/managers/PublicationManager");
        // The manager is shared: the publication manager and the static accessor must hand out
        // this very instance.
        assertSame(manager, publications.getPluginManager());
        assertSame(manager, PluginManager.getPluginManager());

        Plugin plugin = manager.getPlugin("testplugin");
        // The plugin's errors are the assertion message, so a failed validation shows its reasons.
        assertTrue(plugin.getErrors().toString(), plugin.isValid());
        assertEquals("hello", plugin.getParameter("greeting"));
        assertEquals("2.1", VersionManager.getInstance().getComponent("testplugin").getVersion());

        // The name is split at the dot into plugin "testplugin" and service "echo", and the map
        // becomes the request's attributes, so EchoPluginService copies "ping" into the response
        // under its name "echo".
        ServiceResponse response = manager.handleRequest("testplugin.echo",
            Collections.singletonMap("text", "ping"));
        assertTrue(response.isSuccess());
        assertEquals("ping", response.getAttribute("echo"));

        // A Resource with null in all but its second field is the pattern, and exactly one of the
        // plugin's resources matches it.
        List<?> resources = manager.getResourcesLike(new Resource(null, "section", null, null));
        assertEquals(1, resources.size());
        assertEquals("/testplugin/edit", ((Resource) resources.get(0)).getUri());
    }

    @Test
    public void requestsForUnknownServicesFailQuietly() throws Exception {
        PluginManager manager = TestEngine.lookup("/neo/io/managers/PluginManager");
        // Each name lacks one part: no dot, an empty plugin, an empty service, an unknown plugin,
        // an unknown service.
        for (String name : Arrays.asList("testplugin", ".echo", "testplugin.", "nosuch.echo", "testplugin.nosuch")) {
            ServiceResponse response = manager.handleRequest(name, Collections.emptyMap());
            assertFalse(name, response.isSuccess());
            assertNull(name, response.getAttribute("echo"));
        }
    }

    @Test
    public void aPluginWithUnmetRequirementsOrAnotherCoreVersionIsRemoved() throws Exception {
        TestEngine.start();
        // A fresh manager, not the engine's, so the unfit plugin never reaches the shared one.
        PluginManager manager = new PluginManager();
        Plugin plugin = new Plugin(getClass().getResource("unfit-plugin.xml"), manager);
        plugin.initialize();
        manager.addPlugin(plugin);

        // Validation runs first, so the plugin carries its errors when the invalid plugins are
        // removed.
        manager.validatePlugins();
        manager.removeInvalidPlugins();

        assertNull(manager.getPlugin("unfit"));
        assertEquals(Collections.singletonList(plugin), manager.getInvalidPlugins());
        String errors = plugin.getErrors().toString();
        // Five errors, one for each unmet requirement checked below: a table, a component, a
        // class, a required plugin and the core version engine-1.0.3.
        assertEquals(errors, 5, plugin.getErrors().size());
        assertTrue(errors, errors.contains("NoSuchPluginTable"));
        assertTrue(errors, errors.contains("/no/such/Component"));
        assertTrue(errors, errors.contains("no.such.PluginClass"));
        assertTrue(errors, errors.contains("Plugin testplugin is not installed."));
        assertTrue(errors, errors.contains("not compatible with engine-1.0.3"));
    }
}

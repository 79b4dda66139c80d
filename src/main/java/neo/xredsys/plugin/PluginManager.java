package neo.xredsys.plugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.util.StringUtil;
import neo.xredsys.config.VersionManager;

import org.apache.log4j.Category;

/**
 * Plugin Manager Service (API).  The Plugin Manager reads all the plugins and
 * validates their requirements, such that all registered plugins are valid.
 */
public class PluginManager {

    /** Logger */
    static final Category LOGGER = Category.getInstance(
            PluginManager.class);

    public static final String LDAP_ROOT = "ldapRoot";

    public static final String LDAP_GLOBAL_NAME = "globalName";

    /** By default, all plug-ins can be referred to in the publication. */
    private boolean mPluginEnabledByDefault = true;

    /** The collection of Plugins. */
    private final Map mPlugins = new HashMap();

    /** The plugins that failed validation. */
    private final List mInvalidPlugins = new ArrayList();

    /** The instance. */
    private static PluginManager mInstance;

    /**
     * Determine whether all plugins are enabled by default.  The default policy
     * is that a plugin is enabled if it is available.  By disabling the plugin
     * by default, the publication must enable plugins explicitly.
     *
     * @return true if the plugins are enabled by default.
     */
    public boolean isPluginEnabledByDefault() {
        return mPluginEnabledByDefault;
    }

    /**
     * Set whether all plugins are enabled by default.
     *
     * @param pPluginEnabledByDefault whether all plugins are enabled by
     * default.
     */
    public void setPluginEnabledByDefault(
            final boolean pPluginEnabledByDefault) {
        mPluginEnabledByDefault = pPluginEnabledByDefault;
    }

    /**
     * Get the one-and-only instance of the Plugin Manager.
     *
     * @return the plugin manager.
     */
    public static PluginManager getPluginManager() {
        // The instance is set only by doStartService. Any call before that throws.
        if (mInstance == null) {
            throw new IllegalStateException("The Plugin Manager has not " +
                "been started yet.");
        }
        return mInstance;
    }

    /**
     * Do the plugin manager start up routine.  This consists of the routines
     * locating and validating the plugins.
     */
    public void doStartService() {
        // The instance is set before loading, so getPluginManager already works while plugins load
        // and validate.
        mInstance = this;
        loadPlugins();
        // With no plugins found, validation, removal and version registration are skipped.
        if (mPlugins.size() > 0) {
            // The order matters. All plugins are validated before invalid ones are removed, and
            // only survivors get their versions registered.
            validatePlugins();
            removeInvalidPlugins();
            registerPluginVersions();
        }
    }

    /**
     * Load the plugins, this burrows through all the plugin.xml plugin
     * descriptors it can find in the classpath and attempts to load them.
     */
    public void loadPlugins() {
        try {
            // Every classpath entry can contribute a descriptor at this fixed path, and each one
            // becomes a separate plugin.
            final Enumeration resources =
                getClass().getClassLoader().getResources(
                    "com/drasatia/plugin/plugin.xml");
            if (resources.hasMoreElements()) {
                // resource found - process them
                URL u;
                Plugin p;
                while (resources.hasMoreElements()) {
                    u = (URL) resources.nextElement();
                    LOGGER.info("Found plugin from " + u + ".");

                    p = new Plugin(u, this);
                    // The name comes from parsing, so initialize must run before the name check.
                    p.initialize();
                    // A nameless descriptor is dropped here and never appears in the invalid
                    // plugin list.
                    if (StringUtil.isEmpty(p.getName())) {
                        LOGGER.warn("Plug-in descriptor " + u +
                            " did not define a name." +
                            "  Skipping plug-in.");
                    } else {
                        // A later descriptor with the same name replaces an earlier one, so
                        // classpath order decides which one is kept.
                        addPlugin(p);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Could not read plugin.xml from resources:" + e);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("StackTrace:", e);
            }
        }
    }

    /**
     * Add the plugin to the manager.  If another plugin of the same name
     * exists, the given plugin will replace it.
     *
     * @param pPlugin the plugin to add.
     */
    public void addPlugin(Plugin pPlugin) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Adding plugin " + pPlugin.getName());
        }
        mPlugins.put(pPlugin.getName(), pPlugin);
    }

    /**
     * Remove the plugin, using the plugin name to identify the plugin to
     * remove.
     */
    public void removePlugin(final Plugin plugin) {
        mPlugins.remove(plugin.getName());
    }

    /**
     * Get the plugin of the given name.
     *
     * @param pluginName the name of the plugin.
     * @return the plugin, or null
     */
    public Plugin getPlugin(final String pluginName) {
        return (Plugin) mPlugins.get(pluginName);
    }

    /**
     * Get the resources of all plugins matching the given template.
     *
     * @return the list of Resources (may be empty).
     */
    public List getResourcesLike(Resource pTemplate) {
        final List resources = new ArrayList();
        // The plugin names come from the live map, so every name looked up is present.
        for (Iterator iterator = getPluginNames().iterator(); iterator.hasNext(); ) {
            Plugin plugin = getPlugin((String) iterator.next());
            List resourcesFromPlugin = plugin.getResourcesLike(pTemplate);
            resources.addAll(resourcesFromPlugin);
        }
        return resources;
    }

    /**
     * Attempt to validate all the plugins.
     */
    public void validatePlugins() {
        for (Iterator i = mPlugins.values().iterator(); i.hasNext(); ) {
            final Plugin p = (Plugin) i.next();
            // validate runs only once per plugin, so calling validatePlugins again does not
            // recheck.
            p.validate();
            
            if (!p.isValid()) {
                LOGGER.warn("Plugin failed validation: " + p.getName());
            }
        }
    }

    /**
     * Remove all invalid plugins from the collection.
     */
    public void removeInvalidPlugins() {
        // The plugin is removed through the iterator; removing it from the map inside the loop
        // would throw ConcurrentModificationException.
        for (Iterator i = mPlugins.values().iterator(); i.hasNext(); ) {
            final Plugin p = (Plugin) i.next();

            if (!p.isValid()) {
                LOGGER.warn("Removing plugin due to failed vailidation: " +
                    p.getName());
                // Removed plugins are kept here so getInvalidPlugins can still report them.
                mInvalidPlugins.add(p);
                i.remove();
            }
        }
    }

    /**
     * Register the version of the plugins in the Version Manager.
     */
    public void registerPluginVersions() {
        for (Iterator i = mPlugins.values().iterator(); i.hasNext(); ) {
            final Plugin p = (Plugin) i.next();
            // The version is null when the descriptor had no version element.
            VersionManager.getInstance().registerComponent(p.getName(), p.getVersion(), "plugin.xml");
        }
    }

    /**
     * Return the collection of plugin names.
     * <p>
     * The return is unmodifiable.
     *
     * @return collection of plugin names
     */
    public Set getPluginNames() {
        // This is a read-only view of the live key set, so it reflects later additions and
        // removals.
        return Collections.unmodifiableSet(mPlugins.keySet());
    }

    /**
     * Get the plugins that failed validation.
     *
     * @return the invalid plugin list.
     */
    public List getInvalidPlugins() {
        return Collections.unmodifiableList(mInvalidPlugins);
    }

    /**
      * Invoke the service of the given servicename with provided parameters.
      *
      * @param pServiceName the service name
      * @param parameters the parameters
     */
    public ServiceResponse handleRequest(String pServiceName, Map parameters) {
        return handleRequest(pServiceName, new ServiceRequest(parameters));
    }

    /**
     * Invoke the service of the given servicename with provided parameters.
     *
     * @param pServiceName the service name
     * @param pRequest the request
     */
    public ServiceResponse handleRequest(String pServiceName, ServiceRequest pRequest) {
        // Split the string up in the plugin name and the service name
        int period;
        String pluginName;
        String serviceName;

        // The name is split at the first period: "foo.bar.baz" means plugin "foo" and service
        // "bar.baz".
        if ((period = pServiceName.indexOf(".")) == -1) {
            // No period, so we can't decide which one is what
            LOGGER.warn("Attempting to invoke service using service name '" +
                pServiceName + "': no service name");
            return new ServiceResponse();
        } else {
            // Period found, so extract the plugin name and service name
            pluginName = pServiceName.substring(0, period);
            serviceName = pServiceName.substring(period + 1);
        }

        // ".x" has an empty plugin name and "x." an empty service name; both are rejected.
        if (StringUtil.isEmpty(pluginName)) {
            LOGGER.warn("Attempting to invoke service using service name '" +
                pServiceName + "': empty plugin name");
            return new ServiceResponse();
        } else if (StringUtil.isEmpty(serviceName)) {
            LOGGER.warn("Attempting to invoke service using service name '" +
                pServiceName + "': empty service name");
            return new ServiceResponse();
        }

        // Get the plugin
        Plugin plugin = getPlugin(pluginName);
        if (plugin == null) {
            LOGGER.warn("Attempting to invoke service using service name '" +
                pServiceName + "': invalid plugin");
            return new ServiceResponse();
        }
        // Each failure above returns a new response whose success flag is never set.
        return plugin.handleRequest(serviceName, pRequest);
    }

    public String toString() {
        return "Plugin Manager with " + mPlugins.size() + " configured plugins ";
    }

}

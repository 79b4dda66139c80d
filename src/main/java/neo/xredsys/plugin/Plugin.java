package neo.xredsys.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import neo.nursery.GlobalBus;
import neo.util.StringUtil;
import neo.xredsys.api.Publication;
import neo.xredsys.config.VersionManager;
import neo.xredsys.content.XMLConverter;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class represents a bundled set of resources, services, parameters and
 * requirements which extends the Drasatia Content Engine functionality.
 * <p>
 * A plugin is defined by a plugin descriptor, which is read from the given
 * URL.
 * <p>
 * The Plugin Manager reads the Plugin Descriptor and registers and validates
 * the plugin as part of the startup process.
 */
public class Plugin {

    /** Logger */
    static final Category LOGGER = Category.getInstance(
            Plugin.class);

    /** Link back to the manager. */
    private final PluginManager mPluginManager;

    /** Link to descriptor. */
    private final URL mUrl;

    /** Plugin Name. */
    private String mName;

    /** List of errors to be reported back. */
    private final List mErrors = new ArrayList();

    /** The collection of requirements of this plugin. */
    private final Collection mRequirements = new HashSet();

    /** The collection of resources of this plugin. */
    private final Collection mResources = new ArrayList();

    /** The collection of parameters added to this plugin. */
    private final Map mParameters = new HashMap();

    /** List of the Drasatia Content Engine versions which can use this plugin. */
    private final Set mCoreVersions = new HashSet();

    /** The collection of services, by service name. */
    private final Map mServices = new HashMap();

    /** The plugin validation status. */
    private boolean mValid;

    /** The plugin validation attempt status. */
    private boolean mValidated;

    /** The plugins can be forced through the validation. */
    private boolean mForce;

    /** Plugin Label. */
    private String mLabel;

    /** Plugin Description. */
    private String mDescription;

    /** Plugin Version. */
    private String mVersion;

    /**
     * Create a new Plugin for the given url.  The url points to a plugin
     * descriptor, which must be opened.
     *
     * @param pUrl the URL for the plugin descriptor.
     * @param pPluginManager a link to the manager.
     */
    public Plugin(final URL pUrl, final PluginManager pPluginManager) {
        // Nothing is read here. Name, requirements and resources stay empty until initialize
        // parses the descriptor.
        mUrl = pUrl;
        mPluginManager = pPluginManager;
    }

    /**
     * Get the local name of this plugin.  The name works like an ID, and allows
     * other plugins to be represented.
     *
     * @return the name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the displayable label of this plugin.
     *
     * @return the label.
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Get the URL of the plugin descriptor.
     *
     * @return the URL
     */
    public URL getPluginURL() {
        return mUrl;
    }

    /**
     * Set the Plugin Label.
     *
     * @param pLabel the label
     */
    private void setLabel(final String pLabel) {
        mLabel = pLabel;
    }

    /**
     * Get the Plugin Description.
     *
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Set the Plugin Description.
     *
     * @param pDescription the description.
     */
    private void setDescription(final String pDescription) {
        mDescription = pDescription;
    }

    /**
     * Determine whether to force the plug-in through validation.  A forced
     * plug-in skips the dependency checks.
     *
     * @param pForce whether to force the plug-in through validation.
     */
    private void setForce(final boolean pForce) {
        mForce = pForce;
    }

    /**
     * Get the Plugin Version.
     *
     * @return the version.
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Set the Plugin Version.
     *
     * @param pVersion the version.
     */
    protected void setVersion(final String pVersion) {
        mVersion = pVersion;
    }

    /**
     * Get a parameter defined in the plugin descriptor.  Valid descriptors are
     * <pre>&lt;parameter name="mediaresolver.bundle" value="drasatia-admin"/&gt;</pre>
     *
     * @param pParameterName the name of the parameter
     * @return value the value for the parameter.  Null if it doesn't exist.
     */
    public String getParameter(final String pParameterName) {
        return (String) mParameters.get(pParameterName);
    }

    /**
     * Get the parameter names for this plugin.  The parameters are
     * name-value-pairs added to the parameter list, and allow a plugin to define
     * parameters allowing taglibs, controllers and services to adjust to their
     * environment.
     *
     * @return the immutable collection of names.
     */
    public Collection getParameterNames() {
        // This is a read-only view of the live map, so parameters added later show up in it.
        return Collections.unmodifiableSet(mParameters.keySet());
    }

    /**
     * Set a parameter as part of a plugin descriptor.  Valid descriptors are
     * <pre>&lt;parameter name="mediaresolver.bundle" value="drasatia-admin"/&gt;</pre>
     *
     * @param pParameterName the name of the parameter
     * @param pValue the value for the parameter.
     */
    protected void setParameter(final String pParameterName,
        final String pValue) {
        // A tag missing either attribute is logged and dropped, so getParameter never returns null
        // for a stored name. A repeated name keeps the last value.
        if (pParameterName == null || pValue == null) {
            LOGGER.warn("Invalid parameter tag in plugin '" +
                getName() + "': name='" + pParameterName +
                "' value='" + pValue + "'");
        } else {
            mParameters.put(pParameterName, pValue);
        }
    }

    /**
     * Register a version with this plugin.  A plugin may be used with any number
     * of the Drasatia Content Engine releases, so a plugin needs to identify
     * which releases it works with.
     *
     * @param pCoreVersion the Drasatia Content Engine version (up to a dot
     * specification)
     */
    protected void addCoreVersion(final String pCoreVersion) {
        // The value is kept as a version prefix that isUsedInCompatibleVersion matches against.
        // The set collapses duplicates.
        mCoreVersions.add(pCoreVersion);
    }

    /**
     * Figure out if the version of core engine installed is compatible with the
     * plug-in.
     *
     * @return true if the plug-in is compatible.
     */
    public boolean isUsedInCompatibleVersion() {
        // The core version is the one registered under the component "io".
        final String coreVersion = VersionManager.getInstance()
            .getComponent("io").getVersion();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking plugin '" + getName() +
                "' for compatibility with version '" + coreVersion + "'");
        }

        boolean result = false;
        // A SNAPSHOT core build accepts every plugin, whatever versions it declares.
        if (coreVersion.endsWith("SNAPSHOT")) {
            LOGGER.warn("Running a SNAPSHOT version of Drasatia Content " +
                "Engine. Compatibility checks are disabled.");
            result = true;
        } else if (mCoreVersions.size() == 0) {
            LOGGER.info("Plug-in does not specify which core version " +
                "it is linked with (<coreversion>). " +
                "Compatibility check disabled for plugin " +
                getName() + ".");
            result = true;
        } else {
            // Match the core engine version against the supported versions.
            final Iterator i = mCoreVersions.iterator();
            String version;
            // The loop does not stop at the first match. Any SNAPSHOT entry or any prefix match
            // makes the result true. The match is on a plain string prefix, so "5.1" accepts core
            // "5.1.2" and also "5.10".
            while (i.hasNext()) {
                version = (String) i.next();

                if (version.endsWith("SNAPSHOT")) {
                    LOGGER.warn("Developer release of plugin " +
                        getName() +
                        " cannot be checked for compatibility. " +
                        "Disabling check for plugin.");
                    result = true;
                } else if (coreVersion.startsWith(version)) {
                    result = true;
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Compatibility check returns: " +
                (result ? "Compatible" : "NOT compatible"));
        }

        return result;
    }

    /**
     * Determine if the plugin is enabled for a given publication.  The plugin
     * can be enabled per publication by setting the "plugin" feature in the
     * publication XML configuration, such as this:
     * <pre>
     * &lt;feature name="plugin.plugin-name.enabled" value="true"/&gt;
     * </pre>
     * <p>
     * Without the feature, the Plugin Manager's default applies.
     *
     * @return true if the plugin is enabled for the publication.
     */
    public boolean isEnabledForPublication(final Publication pPublication){
        // For a plugin named "foo" the feature looked up is "plugin.foo.enabled".
        final String feature = pPublication.getFeature(
            "plugin." + getName() + ".enabled");
        // An explicit feature value always wins. Without one, the manager default decides, and the
        // first and last branches both return that default.
        if (StringUtil.isEmpty(feature) && !mPluginManager.isPluginEnabledByDefault()){
            return false;
        } else if (!StringUtil.isEmpty(feature)) {
            return StringUtil.getBoolean(feature);
        } else {
            return mPluginManager.isPluginEnabledByDefault();
        }
    }

    /**
     * Add an error to the Plugin Descriptor error list.
     *
     * @param pError the error.
     */
    protected void addError(final String pError) {
        mErrors.add(pError);
    }

    /**
     * Get the errors.
     *
     * @return the list of errors for this plugin descriptor.
     */
    public List getErrors() {
        return Collections.unmodifiableList(mErrors);
    }

    /**
     * Add a requirement for this plugin.
     *
     * @param pRequirement the requirement.
     */
    protected void addRequirement(final Requirement pRequirement) {
        // Requirements are kept in a HashSet, so the order in which checkDependencies validates
        // them is unspecified.
        mRequirements.add(pRequirement);
    }

    /**
     * Add a resource to this plugin.
     *
     * @param resource the resource.
     */
    protected void addResource(final Resource resource) {
        mResources.add(resource);
    }

    /**
     * Get all resources matching the given resource.  The template resource can
     * have missing components - all resources matching the component is
     * returned.  If the template does not identify a target, area, type, etc,
     * all resources will be returned.
     *
     * @param pTemplate the template resource to match against.
     * @return the list of resources
     */
    public List getResourcesLike(Resource pTemplate) {
        // The list is sized for the worst case, where every resource matches. Descriptor order is
        // kept.
        final List resources = new ArrayList(mResources.size());
        Resource resource;
        for (Iterator i = mResources.iterator(); i.hasNext(); ) {
            resource = (Resource) i.next();
            if (resourcesMatch(pTemplate, resource)) {
                resources.add(resource);
            }
        }
        return resources;
    }

    /**
     * Get the first resource matching the given resource.  The template
     * resource can have missing components.  If the template does not identify
     * a target, area, type, etc, then the first resource is returned.
     *
     * @param pTemplate the template resource to match against.
     * @return the resource, or null
     */
    public Resource getResourceLike(Resource pTemplate) {
        // Resources are kept in descriptor order, so this returns the earliest matching
        // declaration.
        Resource resource;
        for (Iterator i = mResources.iterator(); i.hasNext(); ) {
            resource = (Resource) i.next();
            if (resourcesMatch(pTemplate, resource)) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Check if the two resources match.  Every type, target, task and area set
     * on the first resource must equal that of the second.
     *
     * @return true if the resources match
     */
    private boolean resourcesMatch(final Resource pResource1,
        final Resource pResource2) {
        // Null fields on the template act as wildcards, and fields set only on the candidate are
        // ignored. A template with only type "x" matches every resource of type "x". The template
        // must not be null.
        if (pResource1.getType() != null &&
            !pResource1.getType().equals(pResource2.getType())) {
            // type on 1 and 2 does not match
            return false;
        }
        if (pResource1.getTarget() != null &&
            !pResource1.getTarget().equals(pResource2.getTarget())) {
            // targets do not match
            return false;
        }
        if (pResource1.getTask() != null &&
            !pResource1.getTask().equals(pResource2.getTask())) {
            // tasks do not match
            return false;
        }
        if (pResource1.getArea() != null &&
            !pResource1.getArea().equals(pResource2.getArea())) {
            // areas do not match
            return false;
        }
        return true;
    }

    /**
     * Parse and initialise the plugin.  This is usually only called from the
     * Plugin Manager.
     */
    void initialize() {
        // Only the flags are reset. Errors, requirements, resources, parameters and services keep
        // their contents, so a second call adds the descriptor entries again.
        mValidated = false;
        mValid = false;

        InputStream stream = null;
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Reading plugin.xml from " + mUrl + ".");
            }
            stream = mUrl.openStream();
            final XMLConverter converter = XMLConverter.getInstance();
            final Handler h = new Handler();
            converter.parseSAX(stream, h);
            // Reached only when the whole descriptor parsed. validate later decides the final
            // status.
            mValid = true;
        } catch (MalformedURLException e) {
            LOGGER.warn("Unable to read plugin information from url '" +
                mUrl + "': " + e.getMessage());
            LOGGER.debug("Stack trace: ", e);
        } catch (SAXException e) {
            LOGGER.warn("Unable to parse plugin information in url '" +
                mUrl + "': " + e.getMessage());
            LOGGER.debug("Stack trace: ", e);
        } catch (IOException e) {
            LOGGER.warn("Unable to read plugin information from url '" +
                mUrl + "': " + e.getMessage());
            LOGGER.debug("Stack trace: ", e);
        } finally {
            // Remember!  Always close streams... :)
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    LOGGER.warn("Could not close stream " + mUrl + ": " + e1);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("StackTrace:", e1);
                    }
                }
            }
        }
    }

    /**
     * Validate the plugin.  This is an on-demand system, so if the plugin
     * validation has already been done, then it will not re-validate.
     */
    protected void validate() {
        // Validation runs once. Later calls keep the earlier result until initialize resets the
        // flags.
        if (mValidated) {
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Validating plugin " + getName());
        }
        // Force skips the requirement checks and the core version check. Errors already recorded
        // still make the plugin invalid in the block below.
        if (mForce) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Plugin forced through validation:" + getName());
            }
            mValid = true;
        } else if (mErrors.size() == 0) {
            mValid = checkDependencies();
        }

        // persist the errors to the log, if there is any
        if (mErrors.size() != 0) {
            mValid = false;
            LOGGER.error("Validation failed for plugin " + getName());
            String message;
            for (Iterator i = mErrors.iterator(); i.hasNext(); ) {
                message = (String) i.next();
                LOGGER.error("Failure caused by: " + message);
            }
        }

        // The plugin is marked validated even on failure, so a failed plugin is not checked again.
        mValidated = true;
    }

    /**
     * Checks the dependency list in the plugin descriptor, and test if each can
     * be fulfilled.
     *
     * @return true if the plugin dependencies are valid, false if not.
     */
    private boolean checkDependencies() {
        boolean dependenciesOk = true;
        Requirement requirement;
        boolean requirementValid;
        int index = 0;

        for (Iterator i = mRequirements.iterator(); i.hasNext(); ) {
            requirement = (Requirement) i.next();
            // One-based count used only in the log messages.
            index++;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Checking dependency " +
                    index + ": " + requirement);
            }
            requirementValid = requirement.validate(mPluginManager);
            // The result is stored on the requirement so it can be read later.
            requirement.setValid(requirementValid);
            if (!requirementValid) {
                // The message is the failure reason, followed by the requirement's own message
                // when it has one: "reason; message".
                mErrors.add(requirement.getReasonForFailure() +
                    (requirement.getErrorMessage() == null
                        ? "" : ("; " + requirement.getErrorMessage())));
            }
            // There is no short circuit. Every requirement is validated so all failures are
            // collected, not just the first.
            dependenciesOk = dependenciesOk && requirementValid;
        }

        // Add version check to the errors
        if (!isUsedInCompatibleVersion()) {
            final String coreVersion = VersionManager
                .getInstance().getComponent("io").getVersion();
            mErrors.add("This plugin can only be used with the following " +
                "versions of Drasatia " +
                mCoreVersions + ". " +
                "This plugin is not compatible with engine-" +
                coreVersion);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Dependencies validated to " + dependenciesOk +
                " after checking " + index + " dependencies.");
        }

        return dependenciesOk;
    }

    /**
     * Determine if the plugin is valid.
     *
     * @return the validation status.
     */
    public boolean isValid() {
        return mValid;
    }

    /**
     * Handle the service request.  The plugin passes the request to the
     * service of the given name.
     */
    public ServiceResponse handleRequest(final String pServiceName,
        final ServiceRequest pRequest) {
        // Success is set only when the named service exists. For an unknown name the new response
        // is returned without setting it.
        final PluginService service = (PluginService) mServices.get(pServiceName);
        final ServiceResponse response = new ServiceResponse();
        if (service != null) {
            // Success is set before the service runs, and the service receives this same response
            // object.
            response.setSuccess(true);
            service.service(pRequest, response);
        } else {
            LOGGER.warn("Plugin '" + getName() + "' does not know " +
                "the service '" + pServiceName + "'.");
        }
        return response;
    }

    public Set getServiceNames() {
        // Callers get a copy, so changes to the returned set never reach mServices.
        final Set serviceNames = new HashSet();
        serviceNames.addAll(mServices.keySet());
        return serviceNames;
    }

    /**
     * Class to parse the plugin.xml descriptor.
     * <p>
     * The plugin-descriptor element identifies the plugin with its 'name',
     * 'label' and 'force' attributes.
     * <p>
     * The description and version elements describe the plugin; the core
     * elements list the compatible engine versions in their 'version'
     * attribute.
     * <p>
     * The requires section defines requirements that must be fulfilled before
     * this plugin will be considered working.  The supported requirements are
     * table, plugin, class, sectionParameter, feature and component.
     * <p>
     * The resource elements define any fragments which can be reused by other
     * plugins.  The following parameters are supported:
     * <ul>
     * <li>type - the type of the resource
     * <li>target - the target of the resource
     * <li>task - the task of the resource
     * <li>area - the area for the fragment
     * <li>uri - the URI for the resource
     * <li>roles - space separated list of roles
     * <li>labelKey - the key into the localization pack for the label
     * <li>label - the label if the key is not resolvable
     * </ul>
     * <p>
     * Parameters can be defined for the plugin using the following element
     * <pre>
     * &lt;parameter name="mediaresolver.bundle" value="drasatia-admin"/&gt;
     * </pre>
     * <p>
     * A service can be defined for an existing component using the following
     * element
     * <pre>
     * &lt;service name="mediaresolver" component="neo.xredsys.mediaresolver.plugin.PluginService"/&gt;
     * </pre>
     */
    public class Handler extends DefaultHandler {

        /** Indicates whether we are collecting requirements. */
        private boolean mCollectingRequirements = false;

        /** List of tag name to requirement implementation. */
        final Map mValidRequirements = new HashMap();

        public Handler() {
            // These are the only requirement tags recognised inside requires. A new type needs an
            // entry here, and newInstance requires an accessible no-argument constructor.
            mValidRequirements.put("table", TableRequirement.class);
            mValidRequirements.put("plugin", PluginRequirement.class);
            mValidRequirements.put("class", ClassRequirement.class);
            mValidRequirements.put("sectionParameter", SectionParameterRequirement.class);
            mValidRequirements.put("feature", FeatureRequirement.class);
            mValidRequirements.put("component", ComponentRequirement.class);
        }

        /** The buffer for collecting characters. */
        private StringBuffer mBuffer = null;

        /** The requirement under construction. */
        private Requirement mRequirement = null;

        /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        public void startElement(final String pNameSpace,
            final String pLocalName, final String pQName,
            final Attributes atts) throws SAXException {
            // Elements are matched on the qualified name, so a namespace-prefixed tag is not
            // recognised.
            if ("plugin-descriptor".equals(pQName)) {
                mName = atts.getValue("name");
                setLabel(atts.getValue("label"));
                setForce(StringUtil.getBoolean(atts.getValue("force")));
            } else if ("requires".equals(pQName)) {
                mCollectingRequirements = true;
            } else if ("parameter".equals(pQName)) {
                setParameter(atts.getValue("name"), atts.getValue("value"));
            } else if ("core".equals(pQName)) {
                addCoreVersion(atts.getValue("version"));
            } else if ("service".equals(pQName)) {
                // The component must already exist on the bus when the descriptor is parsed.
                // Failures are only logged, not added to the errors, so they do not make the
                // plugin invalid.
                final Object o = GlobalBus.lookupSafe(atts.getValue("component"));
                if (o == null) {
                    LOGGER.error("Error parsing plugin " + getName() + ". " +
                        "Service specified but component did not exist in " +
                        "the Nursery: " + atts.getValue("component"));
                } else if (!(o instanceof PluginService)) {
                    LOGGER.error("Error parsing plugin " + getName() + ". " +
                        "Service specified but component was not a PluginService: " +
                        atts.getValue("component") + " was a " + o.getClass().getName());
                } else {
                    ((PluginService) o).setName(atts.getValue("name"));
                    // A repeated service name replaces the earlier service.
                    mServices.put(atts.getValue("name"), o);
                }
            } else if ("resource".equals(pQName)) {
                final Resource resource = new Resource();
                resource.setType(atts.getValue("type"));
                resource.setTarget(atts.getValue("target"));
                resource.setTask(atts.getValue("task"));
                resource.setArea(atts.getValue("area"));
                resource.setLabel(atts.getValue("label"));
                resource.setLabelKey(atts.getValue("labelKey"));
                resource.setUri(atts.getValue("uri"));
                resource.setPlugin(Plugin.this);
                // Roles are split on whitespace: "editor  admin" yields two roles, "editor" and
                // "admin".
                if (!StringUtil.isEmpty(atts.getValue("roles"))) {
                    final StringTokenizer tokens = new StringTokenizer(atts.getValue("roles"));
                    while (tokens.hasMoreTokens()) {
                        resource.addRole(tokens.nextToken());
                    }
                }
                addResource(resource);
            } else if ("description".equals(pQName)) {
                // Collecting starts here, and the buffer is cleared again in endElement.
                mBuffer = new StringBuffer();
            } else if ("version".equals(pQName)) {
                mBuffer = new StringBuffer();
            } else if (mCollectingRequirements) {
                if (mValidRequirements.containsKey(pQName)) {
                    try {
                        // A new requirement is created for each recognised tag and is added to the
                        // plugin when its element closes.
                        mRequirement = (Requirement)
                                ((Class)
                                mValidRequirements.get(pQName))
                                .newInstance();
                        mRequirement.acceptAttributes(atts);
                        // The buffer is opened only for requirements that read their body text.
                        // Otherwise characters discards the text.
                        if (mRequirement.isBodyOfTagUsed()) {
                            mBuffer = new StringBuffer();
                        }
                    } catch (IllegalAccessException e) {
                        LOGGER.error("Unable to understand " +
                            "requirement of type '" + pQName + "': ", e);
                    } catch (InstantiationException e) {
                        LOGGER.error("Unable to understand " +
                            "requirement of type '" + pQName + "': ", e);
                    }
                } else {
                    LOGGER.warn("Plugin requirement '" + pQName +
                        "' not recognized: requirement ignored.");
                }
            }
        }

        /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        public void characters(final char[] ch, final int start,
            final int length) throws SAXException {
            if (mBuffer != null) {
                // SAX may deliver the text of one element in several chunks, so they are appended.
                mBuffer.append(ch, start, length);
            }
        }

        /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        public void endElement(final String pNameSpace,
            final String pLocalName, final String pQName)
            throws SAXException {
            if ("plugin-descriptor".equals(pQName)) {
                // ignore this
            } else if ("requires".equals(pQName)) {
                mCollectingRequirements = false;
            } else if ("description".equals(pQName)) {
                // Clearing the buffer stops text between later elements from being collected.
                setDescription(mBuffer.toString());
                mBuffer = null;
            } else if ("version".equals(pQName)) {
                setVersion(mBuffer.toString());
                mBuffer = null;
            } else if (mCollectingRequirements) {
                // Inside requires, the current requirement is added when an element closes.
                // Nothing is added until the first requirement has been built.
                if (mRequirement != null) {
                    if (mRequirement.isBodyOfTagUsed()) {
                        // The body text must be set before the requirement is stored.
                        mRequirement.setBodyText(mBuffer.toString());
                    }
                    addRequirement(mRequirement);
                    mBuffer = null;
                    mRequirement = null;
                }
            }
        }
    }

}

/*
 * Loads, translates and caches the layout-group definitions of each publication. On a cache miss
 * it reads the publication's layout-group resource, or else the legacy layout resource converted
 * through an XSL sheet. It parses the result and localizes it with DescriptorTranslator for the
 * requested locales. Results are cached per publication and locale list. A terminal registered on
 * the component bus in the constructor drops every cached entry of a publication when either
 * layout resource of that publication is reported as modified. The lookup and the invalidation are
 * synchronized on the manager, so they never run at the same time.
 */
package neo.xredsys.content.layout;

import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.module.CanContainModules;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neo.util.XMLUtil;
import neo.util.bus.ComponentBus;
import neo.util.bus.Payload;
import neo.util.bus.Terminal;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Publication;
import neo.xredsys.content.type.ArticleTypeTranslator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;

public class DefaultLayoutGroupDefinitionManager implements LayoutGroupDefinitionManager {

    // ~ Instance fields ----------------------------------------------------------

    private EntityResolver mEntityResolver;
    private static final String DRASATIA_LAYOUT_GROUP_RESOURCE_NAME = "/drasatia/layout-group";
    private static final String DRASATIA_LEGACY_LAYOUT_RESOURCE_NAME = "/drasatia/layout";

    private Logger mLogger = Logger.getLogger(LayoutGroupDefinitionManager.class);
    /**
     * Cache of translated groups keyed by publication ID and locale list, so one publication may
     * have several entries, one per locale list asked for.
     */
    private Map<LayoutGroupKey, Map<String, GroupDescriptor>> mLayoutGroups = new LinkedHashMap<LayoutGroupKey, Map<String, GroupDescriptor>>();
    /**
     * Parsed modules keyed only by publication ID; each successful parse overwrites the entry, and
     * invalidation leaves this map untouched.
     */
    private Map<Integer, Map<Object, CanContainModules>> mModules = new HashMap<Integer, Map<Object, CanContainModules>>();
    private LayoutGroupDefinitionTerminal mTerminal = null;
    private ArticleTypeTranslator mArticleTypeTranslator;

    // ~ Constructors -------------------------------------------------------------

    public DefaultLayoutGroupDefinitionManager() {
        // Registering here means each new manager instance adds its own terminal to the bus
        // singleton.
        ComponentBus.getInstance().registerTerminal(mTerminal = new LayoutGroupDefinitionTerminal());
    }

    // ~ Methods ------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public Map<String, GroupDescriptor> getLayoutGroupDescriptors(int pPublicationID) {
        // Uses a null locale list, which forms its own cache key separate from any explicit list.
        return getLayoutGroupDescriptors(pPublicationID, null);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, GroupDescriptor> getLayoutGroupDescriptors(int pPublicationID, List<Locale> pLocales) {
        // The key compares locale lists with List.equals, so the same locales in a different order
        // miss the cache and are parsed again.
        LayoutGroupKey layoutGroupKey = new LayoutGroupKey(pPublicationID, pLocales);
        Map<String, GroupDescriptor> layoutGroups = mLayoutGroups.get(layoutGroupKey);

        if (layoutGroups == null) {

            // get the layout resource
            ObjectLoader ol = IOAPI.getAPI().getObjectLoader();
            Publication pub = ol.getPublicationById(pPublicationID);
            InputStream layoutGroupResourceStream = pub.getResourceAsStream(DRASATIA_LAYOUT_GROUP_RESOURCE_NAME);

            // retrieving layout resource failed - tries to fall back
            // to LEGACY style layout resource for backwards compatibility.
            if (layoutGroupResourceStream == null) {
                // The legacy resource is only tried when the layout-group resource is absent.
                layoutGroupResourceStream = pub.getResourceAsStream(DRASATIA_LEGACY_LAYOUT_RESOURCE_NAME);

                // try the legacy lookup
                if (layoutGroupResourceStream != null) {
                    // Converts the legacy layout format into the layout-group format before
                    // parsing; the entity resolver given through setEntityResolver is passed to
                    // the transform.
                    layoutGroupResourceStream = XMLUtil.transform(layoutGroupResourceStream, this.getClass()
                        .getResourceAsStream("/META-INF/layout-to-layout-group.xsl"), this.getEntityResolver());
                }
            }

            // Reached when neither resource exists for the publication.
            if (layoutGroupResourceStream == null) {
                throw new RuntimeException(
                    "Unable to retrieve layout definition resources.");
            } else {

                // start the parsing.
                try {
                    LayoutGroupDefinitionParser parser = new LayoutGroupDefinitionParser(layoutGroupResourceStream,
                            mArticleTypeTranslator);
                    // Parsing must finish before getAllModules and getAllLayoutGroups are read,
                    // since the translator needs both.
                    parser.parseLayoutGroupDefinitions();
                    DescriptorTranslator descriptorTranslator = new DescriptorTranslator(parser.getAllModules(),
                            parser.getAllLayoutGroups(), pLocales);
                    layoutGroups = descriptorTranslator.translate();
                    // The modules are stored before the groups, so if the translation above
                    // throws, neither map is updated.
                    mModules.put(pPublicationID, parser.getAllModules());

                    // keep the "translated" model.
                    mLayoutGroups.put(layoutGroupKey, layoutGroups);

                } catch (Exception ex) {
                    // On a parse or translation failure the error is logged and null is returned
                    // without caching, so the next call for the same key tries again.
                    mLogger.error(String.format(
                        "Unable to retrieve layout group definition for publication %s", pub.getName()), ex);
                }
            }
        }

        return layoutGroups;
    }

    /**
     * Removes every cached locale variant of the given publication; keys are selected first and
     * removed afterwards so the key set is not modified while it is being scanned.
     */
    private synchronized void invalidateLayoutGroupDefinition(final int pPublicationId) {
        Collection<LayoutGroupKey> keysToDelete = (Collection<LayoutGroupKey>) CollectionUtils.select(
            mLayoutGroups.keySet(), new Predicate() {

                public boolean evaluate(Object pObject) {
                    if (pObject == null) {
                        return false;
                    }
                    if (pObject instanceof LayoutGroupKey) {
                        LayoutGroupKey object = (LayoutGroupKey) pObject;
                        return object.mPublicationId.intValue() == pPublicationId;
                    }
                    return false;
                }
            });
        for (LayoutGroupKey key : keysToDelete) {
            mLayoutGroups.remove(key);
        }
    }

    // ~ Inner Classes ------------------------------------------------------------

    /**
     * Publication context based terminal for handling resource modifications to
     * layout resource.
     */
    class LayoutGroupDefinitionTerminal implements Terminal {

        // ~ Static fields/initializers -------------------------------------------

        private static final String DRASATIA_PUBLICATION_RESOURCE_MODIFIED = "com.drasatia.publication.resource-modified";
        private String id;

        // ~ Methods --------------------------------------------------------------

        /**
         * Invalidates layout group definition for the specific publication when
         * the layout resource is modified and has a publication id set.
         */
        public void acceptPayload(Payload pPayload) {
            // Only resource-modified payloads are handled; every other payload type is ignored.
            if (DRASATIA_PUBLICATION_RESOURCE_MODIFIED.equals(pPayload.getType())) {

                // A publication ID of 0 means the payload names no publication, so nothing is
                // invalidated and a warning is logged.
                if (pPayload.getPublicationId() != 0) {
                    String modifiedResourceName = pPayload.getAttribute("resource");
                    // Either resource name triggers invalidation because either one can be the
                    // source of the cached definition.
                    if (DRASATIA_LEGACY_LAYOUT_RESOURCE_NAME.equals(modifiedResourceName)
                            || DRASATIA_LAYOUT_GROUP_RESOURCE_NAME.equals(modifiedResourceName)) {
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug(String.format("Invalidating layout group resource since %s resource has "
                                    + "been modified for publication with ID %s",
                                modifiedResourceName, pPayload.getPublicationId()));
                        }
                        invalidateLayoutGroupDefinition(pPayload.getPublicationId());
                    }
                } else {
                    mLogger.warn("Received payload " + pPayload + " with no publication ID.");
                }
            }
        }

        public String getName() {
            return "LayoutGroupDefinitionManager";
        }

        public void setTerminalId(String pId) {
            this.id = pId;
        }

        public String getTerminalId() {
            return this.id;
        }
    }

    public EntityResolver getEntityResolver() {
        return mEntityResolver;
    }

    public void setEntityResolver(EntityResolver pEntityResolver) {
        this.mEntityResolver = pEntityResolver;
    }

    /**
     * @param pArticleTypeTranslator the mArticleTypeTranslator to set
     */
    public void setArticleTypeTranslator(ArticleTypeTranslator pArticleTypeTranslator) {
        this.mArticleTypeTranslator = pArticleTypeTranslator;
    }

    /**
     * Cache key combining publication ID and locale list; a null locale list equals only another
     * null list.
     */
    private static class LayoutGroupKey {

        private final Integer mPublicationId;
        private final List<Locale> mLocales;

        public LayoutGroupKey(Integer pPublicationId, List<Locale> pLocales) {
            this.mPublicationId = pPublicationId;
            this.mLocales = pLocales;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Combines both fields the same way equals compares them, so equal keys give equal
            // hash codes.
            result = prime * result + ((mLocales == null) ? 0 : mLocales.hashCode());
            result = prime * result + ((mPublicationId == null) ? 0 : mPublicationId.hashCode());
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof LayoutGroupKey)) {
                return false;
            }
            LayoutGroupKey other = (LayoutGroupKey) obj;
            if (mLocales == null) {
                if (other.mLocales != null) {
                    return false;
                }
            } else if (!mLocales.equals(other.mLocales)) {
                return false;
            }
            if (mPublicationId == null) {
                if (other.mPublicationId != null) {
                    return false;
                }
            } else if (!mPublicationId.equals(other.mPublicationId)) {
                return false;
            }
            return true;
        }
    }
}

package neo.xredsys.content.type;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.index.TeaserDescriptor;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neo.util.bus.ComponentBus;
import neo.util.bus.Payload;
import neo.util.bus.Terminal;
import neo.util.stream.ValidationException;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Publication;

import org.apache.log4j.Logger;

/**
 * The default implementation of the {@link TeaserTypeManager}.
 */
public class DefaultTeaserTypeManager implements TeaserTypeManager {

    /**
     * Each publication is asked for a resource at this path, and the terminal compares
     * modified-resource names against the same value.
     */
    private static final String DRASATIA_TEASER_TYPE = "/drasatia/teaser-type";

    private ArticleTypeTranslator mArticleTypeTranslator;

    private Logger mLogger = Logger.getLogger(TeaserTypeManager.class);

    /**
     * Parsed teaser types keyed by publication ID. A missing entry means not loaded yet. An entry
     * is added on the first successful load and removed when the bus reports that the teaser-type
     * resource changed.
     */
    private Map<Integer, Map<String, ArticleType>> mPublicationArticleTypes =
            Collections.synchronizedMap(new HashMap<Integer, Map<String, ArticleType>>());

    private final Terminal mTerminal;

    /**
     * Default constructor
     */
    public DefaultTeaserTypeManager() {
        // The terminal is an inner class so it can reach the map and logger of this instance.
        mTerminal = new TeaserDescriptorsTerminal();

        // Registration happens in every constructor call, so each instance gets its own
        // invalidation messages from the bus singleton.
        ComponentBus.getInstance().registerTerminal(mTerminal);
    }

    public void setArticleTypeTranslator(final ArticleTypeTranslator pArticleTypeTranslator) {
        mArticleTypeTranslator = pArticleTypeTranslator;
    }

    /**
     * Load descriptor from the publication and store them internally.
     * 
     * @param pPublicationId
     *          the id of the publications to load descriptors for.
     */
    private void loadDescriptors(final int pPublicationId) {
        // A missing resource only logs a warning and stores nothing, so the next request tries to
        // load again. A validation failure is rethrown as IllegalStateException and also stores
        // nothing.
        final Publication publication = IOAPI.getAPI().getObjectLoader().getPublicationById(pPublicationId);

        final InputStream stream = publication.getResourceAsStream(DRASATIA_TEASER_TYPE);
        if (stream != null) {
            final ContentTypeParser parser = new ContentTypeParser(stream, pPublicationId);
            try {
                parser.parseTeaserTypes();
                final Map<String, ArticleType> contentTypes = parser.getContentTypes();

                // getTeaserDescriptors reads back with the requested ID, so this key has to equal
                // pPublicationId for the entry to be found.
                mPublicationArticleTypes.put(Integer.valueOf(publication.getId()), contentTypes);
            } catch (final ValidationException e) {
                throw new IllegalStateException("Unable to validate teaser types", e);
            }
        } else {
            mLogger.warn("Unable to load teasers");
        }
    }

    /**
     * Invalidate cached descriptors for a particular publication.
     * 
     * @param pPublicationId
     *          the publication ID
     */
    private void invalidatePublicationResource(final int pPublicationId) {
        mPublicationArticleTypes.remove(Integer.valueOf(pPublicationId));
    }

    /**
     * Builds the teaser descriptor map for the given article types: each teaser type is
     * translated, and its one panel gives the teaser's properties.
     */
    private Map<String, TeaserDescriptor> convertArticleTypesToTeaserDescriptors(
            final Map<String, ArticleType> pArticleTypes, final List<Locale> pLocales) {
        final Map<String, TeaserDescriptor> teaserDescriptors = new HashMap<String, TeaserDescriptor>();

        for (final Map.Entry<String, ArticleType> entry : pArticleTypes.entrySet()) {
            final ContentDescriptor descriptor =
                    mArticleTypeTranslator.toContentDescriptor(entry.getValue(), pLocales, null, null);
            teaserDescriptors.put(entry.getKey(), new TeaserDescriptor(entry.getKey(), descriptor.getLabel(),
                    descriptor.getDescription(), descriptor.getPropertyGroups().get(0)));
        }

        return teaserDescriptors;
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, TeaserDescriptor> getTeaserDescriptors(final int pPublicationId) {
        // Same as passing an empty locale list.
        return getTeaserDescriptors(pPublicationId, Collections.<Locale> emptyList());
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, TeaserDescriptor> getTeaserDescriptors(final int pPublicationId,
            final List<Locale> pLocales) {
        // A null locale list is treated as an empty one.
        final List<Locale> locales = pLocales != null ? pLocales : Collections.<Locale> emptyList();

        // First see if the "cache" - which is not really a cache but a collection,
        // contains the parsed descriptor
        Map<String, ArticleType> map = mPublicationArticleTypes.get(Integer.valueOf(pPublicationId));
        // Loading happens only when no entry exists. loadDescriptors returns nothing, so the map
        // is read again afterwards.
        if (map == null) {
            // if it doesn't exist, load the descriptors for the particular publication
            loadDescriptors(pPublicationId);
        }

        // now get the cached version again, which may or may not exist
        map = mPublicationArticleTypes.get(Integer.valueOf(pPublicationId));

        // if it doesn't exist, then there is nothing to be done about it, but
        // return the empty map.
        if (map == null) {
            // The publication has no teaser-type resource; callers get an empty map rather than
            // null.
            return Collections.emptyMap();
        }

        // if it is here, convert its entries into teasers.
        return convertArticleTypesToTeaserDescriptors(map, locales);
    }

    /**
     * A terminal for handling updates to the teaser descriptor(s).
     */
    class TeaserDescriptorsTerminal implements Terminal {

        /**
         * Only payloads of this type can cause invalidation; all others are ignored silently.
         */
        private static final String DRASATIA_PUBLICATION_RESOURCE_MODIFIED =
                "com.drasatia.publication.resource-modified";

        private String id;

        /**
         * {@inheritDoc}
         * 
         * @see neo.util.bus.Terminal#acceptPayload(neo.util.bus.Payload)
         */
        public void acceptPayload(final Payload pPayload) {
            if (DRASATIA_PUBLICATION_RESOURCE_MODIFIED.equals(pPayload.getType())) {
                // Publication ID 0 marks a payload with no publication; it is logged and nothing
                // is invalidated.
                if (pPayload.getPublicationId() != 0) {
                    final String modifiedResourceName = pPayload.getAttribute("resource");

                    // if the resource modified is the teaser-type configuration,
                    // then invalidate the in-memory copy of that resource
                    if (DRASATIA_TEASER_TYPE.equals(modifiedResourceName)) {
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug(String.format("Invalidating resource %s for "
                                    + "publication with ID %s", modifiedResourceName, pPayload
                                    .getPublicationId()));
                        }
                        // The next getTeaserDescriptors call for this publication parses the
                        // resource again.
                        invalidatePublicationResource(pPayload.getPublicationId());
                    }
                } else {
                    mLogger.warn("Received payload " + pPayload + " with no publication ID.");
                }
            }
        }

        /**
         * {@inheritDoc}
         * 
         * @see neo.util.bus.Terminal#getName()
         */
        public String getName() {
            // Fixed name reported to the bus.
            return "TeaserTypeManager";
        }

        /**
         * {@inheritDoc}
         * 
         * @see neo.util.bus.Terminal#setTerminalId(java.lang.String)
         */
        public void setTerminalId(final String pId) {
            id = pId;
        }

        /**
         * {@inheritDoc}
         * 
         * @see neo.util.bus.Terminal#getTerminalId()
         */
        public String getTerminalId() {
            return id;
        }
    }
}

package neo.xredsys.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import neo.nursery.GlobalBus;
import neo.util.StringUtil;

import org.apache.log4j.Category;

/** Cache of the PublicationSupport instances per publication */
public final class Publications {
    /**
     * Keyed by publication name. Null values are never stored, so a null get means the name is not
     * cached yet.
     */
    private Map entries = Collections.synchronizedMap(new HashMap());

    static final Category LOGGER = Category.getInstance(Publications.class);

    /** @return the Publications instance registered in the global bus */
    protected static Publications getInstance() {
        return (Publications) GlobalBus.lookupSafe("/neo/publications/Publications");
    }

    public static PublicationSupport getSupportFor(String publicationName) {
        return getInstance().getPublication(publicationName);
    }

    /**
     * @return PublicationSupport for the publication with <code>publicationName</code>, creating a
     *         new instance if such does not exist
     */
    protected PublicationSupport getPublication(String publicationName) {
        // A component registered under /neo/publications/Pub-<name> takes precedence over the
        // default created below.
        if (entries.get(publicationName) == null) {
            // object does not exist in our cache, ask the global bus
            Object tmp = GlobalBus.lookupSafe("/neo/publications/Pub-" + publicationName);
            if (tmp != null) {
                entries.put(publicationName, tmp);

                // if PublicationSupport is a DefaultPublicationSupport, set
                // the publicationName correctly now
                if (tmp instanceof DefaultPublicationSupport) {
                    DefaultPublicationSupport tmpSup = (DefaultPublicationSupport) tmp;
                    // A name already set on the component is kept.
                    if (StringUtil.isEmpty(tmpSup.getPublicationName())) {
                        // the PublicationSupport does not have its
                        // publicationName set yet
                        tmpSup.setPublicationName(publicationName);
                    }
                }
            }
        }

        // Neither the cache nor the bus had an entry. The new default is cached, so the bus is not
        // asked again for this name until clear().
        if (entries.get(publicationName) == null) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Creating new PublicationSupport for " + publicationName);
            entries.put(publicationName, new SimplePublicationSupport(publicationName));
        }
        return (PublicationSupport) entries.get(publicationName);
    }

    /**
     * After clearing, the next lookup for each name asks the global bus again.
     */
    public void clear() {
        LOGGER.debug("Resetting PublicationSupport cache, " + "which contained " + entries.size()
                        + " elements");
        entries.clear();
    }
}

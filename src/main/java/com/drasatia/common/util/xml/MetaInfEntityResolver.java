package com.drasatia.common.util.xml;

import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves external entities and DTDs from the <code>META-INF</code> folder on the class path:
 * the last segment of the system id names the file, so <code>"file:///entities.dtd"</code> is read
 * from <code>META-INF/entities.dtd</code>. What is not there goes to the resolver this one wraps,
 * or, with none, to the parser's own resolution.
 */
public class MetaInfEntityResolver implements EntityResolver {

    private static final String META_INF = "META-INF/";

    private final Logger mLogger = Logger.getLogger(getClass());

    private final EntityResolver mNext;

    /**
     * Creates a resolver that leaves what it does not find to the parser.
     */
    public MetaInfEntityResolver() {
        this(null);
    }

    /**
     * @param pNext the resolver for what is not in <code>META-INF</code>, may be <code>null</code>
     */
    public MetaInfEntityResolver(final EntityResolver pNext) {
        mNext = pNext;
    }

    public InputSource resolveEntity(final String pPublicId, final String pSystemId) throws SAXException,
                                                                                      IOException {
        URL resource = findResource(pSystemId);
        if (resource != null) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Resolved '" + pPublicId + "', '" + pSystemId + "' to " + resource);
            }
            // The resource's own URL as system id lets relative references inside it resolve.
            InputSource source = new InputSource(resource.toExternalForm());
            source.setPublicId(pPublicId);
            source.setByteStream(resource.openStream());
            return source;
        }
        return mNext != null ? mNext.resolveEntity(pPublicId, pSystemId) : null;
    }

    private URL findResource(final String pSystemId) {
        if (pSystemId == null) {
            return null;
        }
        String name = pSystemId;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        name = name.substring(name.lastIndexOf('\\') + 1);
        if (name.length() == 0) {
            return null;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL resource = loader != null ? loader.getResource(META_INF + name) : null;
        if (resource == null) {
            resource = MetaInfEntityResolver.class.getClassLoader().getResource(META_INF + name);
        }
        return resource;
    }
}

package neo.util.xml;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves entities from the classpath. The path of the system id names the resource:
 * <code>file:///entities.dtd</code>, <code>classpath:/entities.dtd</code> and
 * <code>entities.dtd</code> all resolve to the resource <code>entities.dtd</code>. An entity that
 * is not on the classpath, or whose system id uses another scheme (http, ...), goes to the
 * resolver this one falls back on.
 */
public class ClasspathEntityResolver
    implements EntityResolver
{
    private static final Logger mLogger = Logger.getLogger(ClasspathEntityResolver.class);

    private static final String CLASSPATH_SCHEME = "classpath";

    private final EntityResolver mFallback;

    /**
     * @param pFallback the resolver for the entities not found on the classpath; may be null,
     *        in which case the parser opens them itself
     */
    public ClasspathEntityResolver(EntityResolver pFallback)
    {
        mFallback = pFallback;
    }

    public InputSource resolveEntity(String pPublicId, String pSystemId)
        throws SAXException, IOException
    {
        String resourceName = getResourceName(pSystemId);
        if (resourceName != null) {
            URL resource = getClassLoader().getResource(resourceName);
            if (resource != null) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Resolved " + pSystemId + " to " + resource);
                }
                InputSource source = new InputSource(resource.openStream());
                source.setPublicId(pPublicId);
                // Relative references inside the entity resolve next to it on the classpath.
                source.setSystemId(resource.toExternalForm());
                return source;
            }
        }
        if (mFallback != null) {
            return mFallback.resolveEntity(pPublicId, pSystemId);
        }
        return null;
    }

    /**
     * @return the classpath resource name for the system id, or null if the system id can not
     *         name one
     */
    private String getResourceName(String pSystemId)
    {
        if (pSystemId == null) {
            return null;
        }
        String path;
        try {
            URI uri = new URI(pSystemId);
            String scheme = uri.getScheme();
            if (scheme == null || "file".equalsIgnoreCase(scheme)) {
                path = uri.getPath();
            } else if (CLASSPATH_SCHEME.equalsIgnoreCase(scheme)) {
                path = uri.getSchemeSpecificPart();
            } else {
                return null;
            }
        } catch (URISyntaxException e) {
            return null;
        }
        while (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }
        return path == null || path.length() == 0 ? null : path;
    }

    private ClassLoader getClassLoader()
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClasspathEntityResolver.class.getClassLoader();
    }
}

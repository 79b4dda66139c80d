package com.drasatia.resolver;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Resolve the service path by its name.
 */
public class NamedServiceResolver
{
    /**
     * Adding a name a second time replaces its earlier URI.
     */
    private final Map<String, URI> mMap = new HashMap<String, URI>();

    /**
     * Add the mapping between service name and path.
     *
     * @param pName
     * @param pUri
     */
    public void addService(String pName, URI pUri)
    {
        mMap.put(pName, pUri);
    }

    /**
     * Get all services.
     * <p>
     * The key/names of the keys are the service names, the values are the service paths.
     * @return
     */
    public Map<String, URI> getService()
    {
        // Returns the live map, so changes made through it affect later lookups.
        return mMap;
    }

    /**
     * Resolve the path by service name.
     *
     * @param pName
     *            Service name.
     * @return path in URI format.
     */
    public URI getValue(String pName)
    {
        // Null, empty or whitespace-only names return null without a lookup, the same as an
        // unknown name.
        if (StringUtils.isNotBlank(pName))
        {
            return mMap.get(pName);
        }
        return null;
    }
}

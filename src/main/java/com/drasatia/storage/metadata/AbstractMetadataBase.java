package com.drasatia.storage.metadata;

import com.drasatia.storage.metadata.spi.MetadataSpi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Abstract class that binary elements can use as a base for building usable
 * metadata elements for content
 */
public abstract class AbstractMetadataBase
{
    /**
     * Shared metadata keys. Extractors write them, and ImageMetadataInjector reads WIDTH and
     * HEIGHT.
     */
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String FORMAT = "format";
    
    /**
     * Null when the object is created through a public no-argument constructor.
     */
    private final MetadataSpi mProvider;

    /**
     * Constructor
     *
     * @param pProvider the provider instance for this metadata generator, if
     *                  available
     */
    protected AbstractMetadataBase(MetadataSpi pProvider)
    {
        super();
        this.mProvider = pProvider;
    }

    /**
     * Utility method that adds a key/value pair to the specified map. If
     * the map doesn't already have a list matching the key, one is created.
     *
     * @param  pMetadata  The metadata map to process
     * @param  pKey       The key to add
     * @param  pValue     The value to add
     */
    protected static void add(Map<String, List<Object>> pMetadata,
                              String pKey,
                              Object pValue)
    {
        // Each key maps to a list so one key can hold several values, such as repeated tags.
        // Values are appended in call order.
        if (!pMetadata.containsKey(pKey))
        {
            pMetadata.put(pKey, new ArrayList<Object>());
        }
        pMetadata.get(pKey).add(pValue);
    }

    /**
     * Utility method that replaces all occurrences of the specified key in the
     * specified metadata map with a new list containing one value
     *
     * @param  pMetadata   The metadata map to process
     * @param  pKey        The key to replace
     * @param  pValue      The new value
     */
    protected static void replace(Map<String, List<Object>> pMetadata,
                                    String pKey,
                                    Object pValue)
    {
        // Drops every earlier value for the key, so afterwards its list holds exactly one element.
        pMetadata.remove(pKey);
        add(pMetadata, pKey, pValue);
    }

    /**
     * Get the provider for this metadata element
     *
     * @return The provider that generated the metadata, or null if none is available
     */
    protected MetadataSpi getProvider()
    {
        return mProvider;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // With no provider set, an EXIF extractor prints as
        // "EXIFMetadataExtractor[Non-provider-based]".
        return this.getClass().getSimpleName() + "[" +
                               (getProvider() != null ? getProvider().toString() :
                                                        "Non-provider-based") + "]";
    }

} // end class definition

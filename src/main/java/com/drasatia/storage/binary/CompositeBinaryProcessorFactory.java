package com.drasatia.storage.binary;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Delegates each request to the first registered factory whose pattern accepts the mime type.
 */
public class CompositeBinaryProcessorFactory extends BinaryProcessorFactory
{
    /**
     * A TreeMap keeps factories sorted by key, so the index strings decide which factory wins when
     * several patterns match. Keys compare as strings, so "10" sorts before "9".
     */
    private Map<String, BinaryProcessorFactory> factories =
                                            new TreeMap<String, BinaryProcessorFactory>();

    /**
     * @see com.drasatia.storage.binary.BinaryProcessorFactory#create(java.lang.String, java.io.InputStream)
     */
    public BinaryProcessor create(String pMimeType,
                                  InputStream pStream) throws IOException
    {
        return getFactory(pMimeType).create(pMimeType, pStream);
    }

    /**
     * Get the factory that is configured for the specified mime type
     *
     * @param  pMimeType  The mime type in question
     *
     * @return The factory that befits the mime type, or a default factory if
     *         none is found
     */
    public BinaryProcessorFactory getFactory(String pMimeType)
    {
        for (BinaryProcessorFactory factory : factories.values())
        {
            if (factory.supports(pMimeType))
            {
                return factory;
            }
        }
        // When nothing matches, a new default factory is built on every call, using this
        // composite's own size limit and reader.
        return new DefaultProcessorFactory(mMaxFileSize, mStreamReader);
    }

    /**
     * Add a new factory
     *
     * @param  pIndex    The index to use for the factory
     * @param  pFactory  The factory to add
     */
    public void addFactory(String pIndex,
                           BinaryProcessorFactory pFactory)
    {
        factories.put(pIndex, pFactory);
    }
    
    /**
     * Get all configured factories
     *
     * @return A Map<String, BinaryProcessorFactory> containing all factories,
     *         where the key is the index value
     */
    public Map<String, BinaryProcessorFactory> getFactories()
    {
        // Returns the field itself, so callers that change the map change the lookup.
        return factories;
    }
    
} // end class definition

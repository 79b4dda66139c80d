package com.drasatia.storage.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.content.type.Field;

/**
 * Implementation of the metadata injector interface that injects meta data
 * elements into the default meta data field
 */
class DefaultMetadataInjector extends AbstractMetadataBase implements
        ContentMetadataInjector
{
    /**
     * Field that receives all metadata as key/value pairs. Content types without this field are
     * left untouched.
     */
    static final String METADATA_FIELD_NAME = "COM.DRASATIA.DEFAULTMETADATA";
    
    /**
     * Default constructor (no provider is assigned)
     */
    public DefaultMetadataInjector()
    {
        // The cast selects the package-private constructor, and null leaves the provider unset.
        this((DefaultMetadataInjectorSpi) null);
    }
    
    /**
     * @param pProvider  The provider that created this injector
     */
    DefaultMetadataInjector(DefaultMetadataInjectorSpi pProvider)
    {
       super(pProvider);
    }
    
    /**
     * @see com.drasatia.storage.metadata.ContentMetadataInjector#inject(neo.xredsys.api.ArticleTransaction, java.util.Map)
     */
    @SuppressWarnings("unchecked")
    public void inject(ArticleTransaction pContent,
                       Map<String, List<Object>> pMetadata)
    {
        Field defaultMetadataField =
                pContent.getArticleType().getField(METADATA_FIELD_NAME);
        
        // Does nothing when the content type lacks the field.
        if (defaultMetadataField != null)
        {
            List<Map<String, String>> complex = toListOfComplex(pMetadata);
            // Sets the field to the complete list built from the map. An empty map yields an empty
            // list.
            pContent.setFieldValue(METADATA_FIELD_NAME, complex);            
        }
    }
    
    /**
     * Utility method that converts the content of the specified metadata map to
     * a collection of complex field objects
     *
     * @param  pMetadata  The metadata map to use as source
     *
     * @return A List of maps of {@link String} keys and values
     */
    private static List<Map<String, String>> toListOfComplex(
                                                Map<String, List<Object>> pMetadata)
    {
        List<Map<String, String>> listOfComplex = new ArrayList<Map<String,String>>();
        // One entry is produced per value, so a key with two values becomes two entries sharing
        // that key.
        for (Map.Entry<String, List<Object>> entry : pMetadata.entrySet())
        {
            for (Object value : entry.getValue())
            {
                // String.valueOf turns a null value into the text "null".
                listOfComplex.add(createComplex(entry.getKey(),
                                                String.valueOf(value)));
            }
        }
        return listOfComplex;
    }
    
    /**
     * Utility method that creates a new complex out of the specified key/value
     * pair
     *
     * @param  pKey    The key to use
     * @param  pValue  The value to use
     *
     * @return A map of string/string
     */
    private static Map<String, String> createComplex(String pKey,
                                                     String pValue)
    {
        // Each entry has exactly two keys, KEY and VALUE.
        Map<String, String> map = new HashMap<String, String>(2);
        map.put("KEY", pKey);
        map.put("VALUE", pValue);
        return map;
    }

} // end class definition

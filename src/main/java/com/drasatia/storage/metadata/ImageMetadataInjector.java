/*
 * Copies the image height and width from the metadata map into each field of the article type
 * whose height or width flag parameter is set to "true". Field names are collected from the
 * article type first. Each field then receives, as a string, the first non-null value stored under
 * HEIGHT or WIDTH.
 */
package com.drasatia.storage.metadata;

import com.drasatia.storage.metadata.spi.MetadataSpi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.content.type.Field;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of the metadata injector interface that injects the image
 * height and width into fields flagged with the corresponding parameter
 */
public class ImageMetadataInjector extends AbstractMetadataBase implements
        ContentMetadataInjector
{
    /**
     * Field parameter names; a field takes part only if its parameter value equals "true" exactly,
     * so "TRUE" or "yes" does not match.
     */
    static final String METADATA_PARAM_HEIGHT = "com.drasatia.metadata-height";
    static final String METADATA_PARAM_WIDTH = "com.drasatia.metadata-width";

    /**
     * Default constructor (no provider is assigned)
     */
    public ImageMetadataInjector()
    {
        this((ImageMetadataInjectorSpi) null);
    }

    /**
     * @param pProvider  The provider that created this injector
     */
    protected ImageMetadataInjector(MetadataSpi pProvider)
    {
        super(pProvider);
    }

    /**
     * @see com.drasatia.storage.metadata.ContentMetadataInjector#inject(neo.xredsys.api.ArticleTransaction,
     *      java.util.Map)
     */
    @SuppressWarnings("unchecked")
    public void inject(ArticleTransaction pContent,
                       Map<String, List<Object>> pMetadata)
    {
        List<String> fieldNames;
        // Height fields are filled before width fields, so a field flagged for both ends up
        // holding the width.
        fieldNames = getFieldNames(pContent, METADATA_PARAM_HEIGHT);
        for (String fieldName : fieldNames)
        {
            injectMetaData(pContent,
                           fieldName,
                           getMetaData(pMetadata, HEIGHT),
                           METADATA_PARAM_HEIGHT);
        }
        fieldNames = getFieldNames(pContent, METADATA_PARAM_WIDTH);
        for (String fieldName : fieldNames)
        {
            injectMetaData(pContent,
                           fieldName,
                           getMetaData(pMetadata, WIDTH),
                           METADATA_PARAM_WIDTH);
        }

    }

    @SuppressWarnings("unchecked")
    private List<String> getFieldNames(ArticleTransaction pContent,
                                       String pParam)
    {
        // An empty list means no field is flagged, and inject then writes nothing for that
        // parameter.
        List<String> fieldsNames = new ArrayList<String>();
        for (Field field : pContent.getArticleType().getFields())
        {
            String parameter = field.getParameter(pParam);
            if (parameter != null && parameter.equals("true"))
            {
                fieldsNames.add(field.getName());
            }
        }
        return fieldsNames;
    }

    @SuppressWarnings("unchecked")
    private void injectMetaData(ArticleTransaction pContent,
                                String pFieldName,
                                String pMetaData,
                                String pElementText)
    {
        // The name must be non-blank and the field must exist on the article type before a value
        // is written.
        if (!StringUtils.isBlank(pFieldName)
            && pContent.getArticleType().getField(pFieldName) != null)
        {
            pContent.setFieldValue(pFieldName, pMetaData);
        }
    }

    @SuppressWarnings("unchecked")
    private String getMetaData(Map<String, List<Object>> pMetadata, String pKey)
    {
        // Returns the first non-null entry converted with String.valueOf; for example, Integer 480
        // becomes "480". A missing key or a list of only nulls gives null, and that null is
        // written to the field.
        if (pMetadata.get(pKey) != null)
        {
            for (Object value : pMetadata.get(pKey))
            {
                if (value != null)
                {
                    return String.valueOf(value);
                }
            }
        }
        return null;
    }
}

package com.drasatia.profile.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neo.nursery.BusException;
import neo.nursery.GlobalBus;
import neo.util.StringUtil;
import neo.xredsys.api.Article;
import neo.xredsys.api.Publication;
import neo.xredsys.api.stopword.StopwordFoundException;
import neo.xredsys.api.stopword.StopwordManager;
import neo.xredsys.api.stopword.StopwordOccurrenceInfo;
import neo.xredsys.content.type.Field;

import org.apache.log4j.Logger;

/**
 * The util class for stopword check.
 *
 */
public class StopwordUtil
{
    private static final Logger sLogger = Logger.getLogger(StopwordUtil.class);

    /**
     * The nursery lookup runs on every call, so no manager instance is kept here.
     */
    private static final String STOPWORD_MANAGER_PATH = "/io/api/stopword/StopwordManager";

    /**
     * Gets the StopwordManager from the nursery.
     *
     * @return The stopword manager.
     */
    public static StopwordManager getStopwordManager()
    {
        // A failed lookup is logged and reported as a null return, not as a BusException.
        try
        {
            return (StopwordManager) GlobalBus.getGlobalBus().lookupSafe(STOPWORD_MANAGER_PATH);
        }
        catch (final BusException busEx)
        {
            sLogger.warn("unable to create instance of StopwordManager, nursery path: "
                    + STOPWORD_MANAGER_PATH, busEx);
            return null;
        }
    }

    /**
     * In the specified publication, get the occurrence of the stopword
     * found in the text content.
     *
     * @param pText
     *            The text content to search stopword.
     * @param pPublicationId
     *            The specified publication id.
     *
     * @return The occurrence of the stopword found in the content.
     */
    public static StopwordOccurrenceInfo getStopwordOccurrences(final String pText,
            final int pPublicationId)
    {
        // The manager is looked up anew on each call.
        return getStopwordManager().getStopwordOccurrences(pText, pPublicationId);
    }

    /**
     * In the specified publication, get the occurrence of the stopword
     * found in the text content.
     *
     * @param pText
     *            The text content to search stopword.
     * @param pPublication
     *            The specified publication.
     *
     * @return The occurrence of the stopword found in the content.
     */
    public static StopwordOccurrenceInfo getStopwordOccurrences(final String pText,
            final Publication pPublication)
    {
        return getStopwordManager().getStopwordOccurrences(pText, pPublication);
    }

    /**
     * In the specified publication, validate the text content,
     * Throw StopwordFoundException if the text content contains stopwords.
     *
     * @param pText
     *            The text content to validate.
     * @param pPublicationId
     *            The specified publication id.
     *
     * @throws StopwordFoundException
     *             The stopword is detected.
     */
    public static void validateStopwordOccurrences(final String pText,
            final int pPublicationId) throws StopwordFoundException
    {
        // Returns normally when the manager finds no stopwords and passes its
        // StopwordFoundException through otherwise.
        getStopwordManager().validateStopwordOccurrences(pText, pPublicationId);
    }

    /**
     * In the specified publication, validate the text content,
     * Throw StopwordFoundException if the text content contains stopwords.
     *
     * @param pText
     *            The text content to validate.
     * @param pPublication
     *            The specified publication.
     *
     * @throws StopwordFoundException
     *             The stopword is detected.
     */
    public static void validateStopwordOccurrences(final String pText,
            final Publication pPublication) throws StopwordFoundException
    {
        getStopwordManager().validateStopwordOccurrences(pText, pPublication);
    }

    /**
     * Get the stopword occurrences for the specified fields in the article.
     *
     * @param pArticle
     *            The specified article.
     * @param pFields
     *            The field list to check.
     *
     * @return The statistic data of the stopword occurrences of the field.
     */
    public static Map getStopwordOccurrences(final Article pArticle,
            final List pFields)
    {

        // Keys are field names and values are the occurrence info for that field. A field whose
        // text StringUtil.isEmpty reports as empty gets no entry.
        final Map fieldStopwordOccurrenceMap = new HashMap();

        String fieldName;
        String fieldText;
        StopwordOccurrenceInfo fieldOccurrenceInfo;
        // Each element of pFields is cast to String. An empty list gives an empty map.
        for (Iterator fieldIterator = pFields.iterator(); fieldIterator.hasNext();)
        {
            fieldName = (String) fieldIterator.next();
            fieldText = pArticle.getElementText(fieldName);
            if (!StringUtil.isEmpty(fieldText))
            {
                // The manager is looked up once per non-empty field. Text is always checked
                // against the article's owner publication.
                fieldOccurrenceInfo = getStopwordManager().getStopwordOccurrences(fieldText,
                        pArticle.getOwnerPublicationId());
                // A field name listed twice overwrites its own entry, so the map holds one entry
                // per name.
                fieldStopwordOccurrenceMap.put(fieldName, fieldOccurrenceInfo);
            }
        }
        return fieldStopwordOccurrenceMap;
    }

    /**
     * Get the stopword occurrences for all fields in the article.
     *
     * @param pArticle
     *            The specified article.
     *
     * @return The statistic data of the stopword occurrences of the article.
     */
    public static Map getStopwordOccurrences(final Article pArticle)
    {
        final List fieldList = getArticleFieldNames(pArticle);
        return getStopwordOccurrences(pArticle, fieldList);
    }

    /**
     * Validate the fields in the article.
     * Throw StopwordFoundException if any of it contain stopword.
     *
     * @param pArticle
     *            The specified article.
     * @param pFields
     *            The field list to check.
     *
     * @throws StopwordFoundException
     *             The stopword is found.
     */
    public static void validateStopwordOccurrences(final Article pArticle,
            final List pFields) throws StopwordFoundException
    {
        final Map occurenceMap = getStopwordOccurrences(pArticle, pFields);
        // An empty map, for example with no fields or only empty ones, lets the article pass.
        if (occurenceMap.isEmpty() || !containsStopwords(pArticle, pFields))
        {
            return;
        }
        else
        {
            // The whole per-field map goes into the exception so callers can see where the
            // occurrences were.
            throw new StopwordFoundException(
                    "Stopwords were found in article with id: " + pArticle.getId(), occurenceMap);
        }
    }

    /**
     * Validate the article.
     * Throw StopwordFoundException if any of it contain stopword.
     * @param pArticle
     *            The specified article.
     *
     * @throws StopwordFoundException
     *             The stopword is found.
     */
    public static void validateStopwordOccurrences(final Article pArticle)
            throws StopwordFoundException
    {
        final List fieldList = getArticleFieldNames(pArticle);
        validateStopwordOccurrences(pArticle, fieldList);
    }

    /**
     * Checks whether any non-empty field in the list contains stopwords.
     */
    private static boolean containsStopwords(final Article pArticle, final List pFields)
    {
        for (Iterator fieldIterator = pFields.iterator(); fieldIterator.hasNext();)
        {
            final String fieldText = pArticle.getElementText((String) fieldIterator.next());
            if (!StringUtil.isEmpty(fieldText))
            {
                try
                {
                    validateStopwordOccurrences(fieldText, pArticle.getOwnerPublicationId());
                }
                catch (final StopwordFoundException stopwordEx)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get all the name of the fields in the article.
     * @param pArticle
     *            The specified article.
     * @return The list contains the name of the fields.
     */
    private static List getArticleFieldNames(final Article pArticle)
    {
        // Names keep the order in which the article type returns its fields.
        final Field[] fields = pArticle.getArticleType().getFields();
        final List fieldList = new ArrayList();
        for (int i = 0; i < fields.length; i++)
        {
            fieldList.add(fields[i].getName());
        }
        return fieldList;
    }

}

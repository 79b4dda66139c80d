package neo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static helpers for strings: emptiness, literal replacement, splitting and parsing of
 * delimited values, and reading of boolean settings.
 */
public final class StringUtil
{
    private StringUtil()
    {
        // not for instantiation
    }

    /**
     * Tells whether a string is null or has no characters. A string of blanks is not empty.
     *
     * @param pString the string to test
     * @return true if the string is null or ""
     */
    public static boolean isEmpty(String pString)
    {
        return StringUtils.isEmpty(pString);
    }

    /**
     * Replaces every occurrence of a text by another. The text is matched literally, not as a
     * regular expression.
     *
     * @param pSource the string to search, may be null
     * @param pFind the text to replace
     * @param pReplacement the text to put in its place; null counts as ""
     * @return the new string, or pSource itself when it is null or pFind is empty
     */
    public static String replaceString(String pSource, String pFind, String pReplacement)
    {
        return StringUtils.replace(pSource, pFind, pReplacement == null ? "" : pReplacement);
    }

    /**
     * Removes the first occurrence of a text from a string.
     *
     * @param pSource the string, may be null
     * @param pRemove the text to remove
     * @return the string without the first occurrence of pRemove, or pSource when it has none
     */
    public static String removeFirst(String pSource, String pRemove)
    {
        return StringUtils.replaceOnce(pSource, pRemove, "");
    }

    /**
     * Reads a boolean setting. "true", "yes", "on" and "1" are true, in any case and with
     * surrounding blanks; anything else, null included, is false.
     *
     * @param pValue the setting
     * @return the boolean value of the setting
     */
    public static boolean getBoolean(String pValue)
    {
        String value = StringUtils.trim(pValue);
        return BooleanUtils.toBoolean(value) || "1".equals(value);
    }

    /**
     * Reads a boolean setting that has a default.
     *
     * @param pValue the setting
     * @param pDefault the value when the setting is null or blank
     * @return the default for a missing setting, otherwise {@link #getBoolean(String)}
     */
    public static boolean getBoolean(String pValue, boolean pDefault)
    {
        return StringUtils.isBlank(pValue) ? pDefault : getBoolean(pValue);
    }

    /**
     * Splits a string at each occurrence of a delimiter. The delimiter is matched literally, and
     * empty parts are left out: split(",", "a,,b") gives "a" and "b".
     *
     * @param pDelimiter the delimiter, delimiter first
     * @param pString the string to split
     * @return the parts in order; an empty array for a null or empty string
     */
    public static String[] split(String pDelimiter, String pString)
    {
        List<String> parts = splitToList(pDelimiter, pString, false);
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Parses a delimited string into its parts, each one trimmed. Blank parts are left out.
     *
     * @param pString the delimited string, may be null
     * @param pSeparator the separator between the parts
     * @return the parts in their order; empty for a null or empty string
     */
    public static Collection<String> parseStringCollection(String pString, String pSeparator)
    {
        return splitToList(pSeparator, pString, true);
    }

    /**
     * Parses a string of entries into a map: "a=1,b=2" with separators "," and "=" gives a->1 and
     * b->2. An entry is cut at the first key-value separator, so the value may contain more of
     * them; an entry without it is left out.
     *
     * @param pString the string to parse, may be null
     * @param pEntrySeparator the separator between entries
     * @param pKeyValueSeparator the separator between a key and its value
     * @param pTrim whether keys and values are trimmed
     * @param pLowerCaseKeys whether keys are turned into lower case
     * @return the map of keys to values; a later entry with the same key replaces an earlier one
     */
    public static Map<String, String> parseStringMap(String pString, String pEntrySeparator, String pKeyValueSeparator,
                                     boolean pTrim, boolean pLowerCaseKeys)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (String entry : splitToList(pEntrySeparator, pString, false))
        {
            int index = entry.indexOf(pKeyValueSeparator);
            if (index < 0)
            {
                continue;
            }
            String key = entry.substring(0, index);
            String value = entry.substring(index + pKeyValueSeparator.length());
            if (pTrim)
            {
                key = key.trim();
                value = value.trim();
            }
            if (pLowerCaseKeys)
            {
                key = key.toLowerCase();
            }
            if (key.length() > 0)
            {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Parses the numbers in a string. Every character of pDelimiters separates numbers, so
     * parseIntArray("1, 2;3", ", ;") gives 1, 2 and 3.
     *
     * @param pString the string of numbers
     * @param pDelimiters the characters that may stand between numbers
     * @return the numbers in their order; empty for a null string
     * @throws NumberFormatException if a part between delimiters is not a number
     */
    public static int[] parseIntArray(String pString, String pDelimiters)
    {
        if (pString == null)
        {
            return new int[0];
        }
        StringTokenizer tokenizer = new StringTokenizer(pString, pDelimiters);
        int[] result = new int[tokenizer.countTokens()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = Integer.parseInt(tokenizer.nextToken().trim());
        }
        return result;
    }

    /**
     * Joins the string forms of an array's elements with a separator.
     *
     * @param pArray the elements; null elements are written as ""
     * @param pSeparator the separator between elements
     * @return the joined string; "" for a null or empty array
     */
    public static String convertArrayToString(Object[] pArray, String pSeparator)
    {
        return pArray == null ? "" : StringUtils.join(pArray, pSeparator);
    }

    /**
     * Splits at each literal occurrence of the delimiter and leaves out empty parts, or blank ones
     * when the parts are trimmed.
     */
    private static List<String> splitToList(String pDelimiter, String pString, boolean pTrim)
    {
        List<String> parts = new ArrayList<String>();
        if (isEmpty(pString))
        {
            return parts;
        }
        String[] split = StringUtils.splitByWholeSeparator(pString, pDelimiter);
        for (int i = 0; i < split.length; i++)
        {
            String part = pTrim ? split[i].trim() : split[i];
            if (part.length() > 0)
            {
                parts.add(part);
            }
        }
        return parts;
    }
}

/*
 * Static helpers that wrap a string between marker strings and remove those markers again.
 */
package neo.xredsys.content.type;

public class ParserUtil {
    public final static String PREFIX = "{!@";
    public final static String SUFFIX = "@!}";

    private ParserUtil() {}

    public static String wrapWithPrefixAndSuffix(String pString) {
        return PREFIX + pString + SUFFIX;
    }

    public static String unwrapWithPrefixAndSuffix(String pString) {
        // Removes every occurrence of either marker, including ones inside the text, not only the
        // outer pair.
        return pString.replace(PREFIX, "").replace(SUFFIX, "");
    }

    public static String wrapBetween(String pString, String pAffix) {
        return pAffix + pString + pAffix;
    }

    public static String removeAffixes(String pString, String pAffix) {
        return pString.replace(pAffix, "");
    }
}

package neo.xredsys.content.search;

/**
 * Objects implementing this interface should have the ability to translate
 * a query expressed through something with a keyword syntax
 * with some kind of runnable syntax.
 */
public interface QueryTranslator {
    /**
     * Returns a query string that is runnable by a search engine.
     * <p/>
     * There is no restriction to what format this string should contain.
     * As for a string used towards a specific search engine
     *
     * @param pNaturalSql A string with words to search for
     * @return The string suitable for the implementation.
     */
    String translate(String pNaturalSql);
}

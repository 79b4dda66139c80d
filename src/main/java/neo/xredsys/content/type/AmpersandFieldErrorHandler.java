package neo.xredsys.content.type;

import org.apache.log4j.Category;

public class AmpersandFieldErrorHandler implements FieldErrorHandler {

    private static final Category LOGGER = Category.getInstance(AmpersandFieldErrorHandler.class.getName());

    /**
     * Converts all ampersands (&) that are not entities to the
     * html compliant entity &amp;.
     *
     * @param content the content that was attempted to save.
     *
     * @return the content with all ampersands that aren't entities converted into entities.
     */

    public String handleFieldError(String content) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Converting all non-entity &'s to &amp;");
        }
        // Escapes an & whose run up to whitespace, the end or the next & contains no ';'. So "a &
        // b" becomes "a &amp; b", while "&amp;" stays.
        return content.replaceAll("&([^;]*?(?=\\s|$|&))", "&amp;$1");
    }
}

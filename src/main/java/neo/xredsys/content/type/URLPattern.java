package neo.xredsys.content.type;

import java.util.Locale;

/**
 * This interface represents a URL pattern.
 *
 */
public interface URLPattern {
    /**
     * Returns the pattern thats being used for this
     * <code>URLPattern</code>.
     *
     * @return A <code>String</code>
     */
    String getPattern();

    /**
     * Returns the <code>Locale</code> thats being used
     * for this <code>URLPattern</code>.
     *
     * @return The <code>Locale</code>
     */
    Locale getLocale();

    /**
     * The <code>String</code> which should replace
     * white spaces in the URL.
     *
     * @return A <code>String</code>
     */
    String getWhiteSpaceReplacement();
}

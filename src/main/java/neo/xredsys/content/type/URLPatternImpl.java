package neo.xredsys.content.type;

import java.util.Locale;

/**
 * Implementation of the <code>URLPattern</code>.
 *
 */
public class URLPatternImpl implements URLPattern {
    private final String mPattern;
    private final Locale mLocale;
    private final String mWhiteSpaceReplacement;

    /**
     * Constructs a new <code>URLPatternImpl</code>.
     *
     * @param pPattern The pattern
     * @param pLocale The locale, or <code>null</code> for the default locale
     * @param pWhiteSpaceReplacement White space replacement, or
     *                               <code>null</code> for '_'
     */
    public URLPatternImpl(final String pPattern, final Locale pLocale,
                          final String pWhiteSpaceReplacement) {
        mPattern = pPattern;
        // The default locale is read once here. Changing it later does not affect this pattern.
        if (pLocale == null) {
            mLocale = Locale.getDefault();
        } else {
            mLocale = pLocale;
        }
        // Only null falls back to "_". An empty string is kept, so white space is then removed.
        if (pWhiteSpaceReplacement == null) {
            mWhiteSpaceReplacement = "_";
        } else {
            mWhiteSpaceReplacement = pWhiteSpaceReplacement;
        }
    }

    /**
     * @see URLPattern#getPattern().
     */
    @Override
    public String getPattern() {
        return mPattern;
    }

    /**
     * @see URLPattern#getLocale()
     */
    @Override
    public Locale getLocale() {
        return mLocale;
    }

    /**
     * @see URLPattern#getWhiteSpaceReplacement()
     */
    @Override
    public String getWhiteSpaceReplacement() {
        return mWhiteSpaceReplacement;
    }
}

package com.drasatia.common.util;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Helpers for localized texts.
 */
public final class LocaleUtil {

    private static final Logger LOGGER = Logger.getLogger(LocaleUtil.class);

    private static final ResourceBundle.Control NO_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

    private LocaleUtil() {
    }

    /**
     * Looks a text up in a resource bundle for the first of <code>pLocales</code> that has it. A
     * locale's bundle falls back to its more general ones ("no_NO" to "no"), but not to the
     * default locale of the JVM; when no locale has the text, the base bundle is asked last.
     *
     * @param pBundleName the base name of the bundle, for example a class name
     * @param pKey the key of the text
     * @param pLocales the locales in order of preference, may be <code>null</code> or empty
     * @param pNullAllowed whether a missing text gives <code>null</code>; otherwise it gives the key
     *            itself
     * @return the localized text, or <code>null</code> or the key when it is missing
     */
    public static String getLocalizedString(final String pBundleName, final String pKey,
                                            final List<Locale> pLocales, final boolean pNullAllowed) {
        if (pLocales != null) {
            for (Locale locale : pLocales) {
                if (locale != null) {
                    String text = getString(pBundleName, pKey, locale);
                    if (text != null) {
                        return text;
                    }
                }
            }
        }
        String text = getString(pBundleName, pKey, Locale.ROOT);
        if (text != null) {
            return text;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("No text for '" + pKey + "' in the bundle '" + pBundleName + "' for " + pLocales);
        }
        return pNullAllowed ? null : pKey;
    }

    private static String getString(final String pBundleName, final String pKey, final Locale pLocale) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(pBundleName, pLocale, LocaleUtil.class.getClassLoader(),
                                                             NO_FALLBACK);
            if (!bundle.containsKey(pKey)) {
                return null;
            }
            String text = bundle.getString(pKey);
            // containsKey also searches the base bundle, which is only asked after all locales
            if (!Locale.ROOT.equals(pLocale) && isBaseText(pBundleName, pKey, text)) {
                return null;
            }
            return text;
        } catch (MissingResourceException e) {
            return null;
        }
    }

    private static boolean isBaseText(final String pBundleName, final String pKey, final String pText) {
        try {
            ResourceBundle base = ResourceBundle.getBundle(pBundleName, Locale.ROOT, LocaleUtil.class.getClassLoader(),
                                                           NO_FALLBACK);
            // the same instance means the text was taken from the base bundle through the parent chain
            return base.containsKey(pKey) && base.getString(pKey) == pText;
        } catch (MissingResourceException e) {
            return false;
        }
    }
}

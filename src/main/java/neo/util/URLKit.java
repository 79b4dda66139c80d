package neo.util;

/**
 * Static helpers for URLs.
 */
public final class URLKit
{
    private URLKit()
    {
        // not for instantiation
    }

    /**
     * Appends a path to a base URL with exactly one '/' between them:
     * "http://host/news/" and "/article1.ece" give "http://host/news/article1.ece", and so do
     * "http://host/news" and "article1.ece".
     *
     * @param pBase the base URL
     * @param pPath the path to append
     * @return the joined URL; pBase when the path is null or empty; null when the base is null
     */
    public static String concat(String pBase, String pPath)
    {
        if (pBase == null)
        {
            return null;
        }
        if (pPath == null || pPath.length() == 0)
        {
            return pBase;
        }
        boolean baseSlash = pBase.endsWith("/");
        boolean pathSlash = pPath.startsWith("/");
        if (baseSlash && pathSlash)
        {
            return pBase + pPath.substring(1);
        }
        if (!baseSlash && !pathSlash && pBase.length() > 0)
        {
            return pBase + "/" + pPath;
        }
        return pBase + pPath;
    }
}

package neo.util;

/**
 * Static helpers for file names.
 */
public final class FileUtil
{
    /** Characters that file systems do not accept in a file or directory name. */
    private static final String ILLEGAL_CHARACTERS = "/\\:*?\"<>|";

    private FileUtil()
    {
        // not for instantiation
    }

    /**
     * Makes a name usable as a file or directory name: each path separator, each character that
     * file systems reject (<code>: * ? " &lt; &gt; |</code>) and each control character becomes
     * '_', and surrounding blanks are removed. "news/sport" becomes "news_sport".
     *
     * @param pName the name, may be null
     * @return the legal name, or null for null
     */
    public static String legalize(String pName)
    {
        if (pName == null)
        {
            return null;
        }
        String name = pName.trim();
        StringBuilder result = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c < ' ' || c == 0x7f || ILLEGAL_CHARACTERS.indexOf(c) >= 0)
            {
                result.append('_');
            }
            else
            {
                result.append(c);
            }
        }
        return result.toString();
    }
}

package neo.xredsys.content.article.uri;

import java.util.HashSet;
import java.util.Set;

import neo.nursery.AbstractNurseryService;

/**
 * Replaces ugly characters with proper character and skips characters that shouldn't exist on pretty fragment.
 */
public class Prettifier extends AbstractNurseryService
{
    /**
     * Setter calls add to these sets and never remove entries.
     */
    private Set<Character> mSkippingCharacters = new HashSet<Character>();

    private Set<Character> mUglyCharacters = new HashSet<Character>();

    private char mReplaceCharacter;

    /**
     * {@inheritDoc}
     */
    protected void startService() throws Exception
    {

    }

    /**
     * {@inheritDoc}
     */
    protected void stopService() throws Exception
    {

    }

    public void setSkippingCharacters(String pSkippingCharacters)
    {
        for (int i = 0; i < pSkippingCharacters.length(); i++)
        {
            mSkippingCharacters.add(pSkippingCharacters.charAt(i));
        }
    }

    public void setUglyCharacters(String pUglyCharacters)
    {
        for (int i = 0; i < pUglyCharacters.length(); i++)
        {
            mUglyCharacters.add(pUglyCharacters.charAt(i));
        }
    }

    public void setReplaceCharacter(String pReplaceCharacter)
    {
        String chars = pReplaceCharacter.trim();
        // Only the first non-whitespace character is used. A blank value throws
        // StringIndexOutOfBoundsException.
        mReplaceCharacter = chars.charAt(0);
    }

    /**
     * Prettifies <code>pText</code> by removing chars in <code>mSkippingCharacters</code> from initial text and replacing chars in
     * <code>mUglyCharacters</code> with <code>mReplaceCharacter</code>. Consecutive ugly characters are replaced by a single
     * <code>mReplaceCharacter</code>.
     * 
     * @param pText text to prettify
     * @return prettified text.
     */
    public String prettify(String pText)
    {
        StringBuilder sb = new StringBuilder();

        int length = pText.length();
        boolean isReplacingAgain = false;
        for (int i = 0; i < length; i++)
        {
            char c = pText.charAt(i);

            // Skipping is checked first, so a character in both sets is removed. Skipped
            // characters do not end a run of ugly ones, so ugly-skip-ugly yields a single
            // replacement.
            if (mSkippingCharacters.contains(c))
            {
                continue;
            }
            else if (mUglyCharacters.contains(c))
            {
                if (isReplacingAgain)
                {
                    continue;
                }
                else
                {
                    // With ugly "!?" and replacement "-", "a!?b" becomes "a-b".
                    c = mReplaceCharacter;
                    isReplacingAgain = true;
                }
            }
            else
            {
                // Any kept normal character ends the run, so the next ugly one is replaced again.
                isReplacingAgain = false;
            }

            sb.append(c);
        }
        return sb.toString();
    }

}

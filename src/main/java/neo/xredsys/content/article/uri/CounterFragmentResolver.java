package neo.xredsys.content.article.uri;

import com.drasatia.common.util.uri.Template;

import java.net.URI;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.content.article.Article;
import neo.xredsys.content.article.ArticleManager;

import org.apache.commons.collections.CollectionUtils;

/**
 * Responsible for resolving {@link #COUNTER_TEMPLATE} aka counter fragment within article fragment template.
 */
public class CounterFragmentResolver extends AbstractNurseryService implements ContentURIFragmentResolver
{
    private static final String COUNTER_FRAGMENT = "counter";

    private static final String COUNTER_TEMPLATE = "{counter}";

    /**
     * Matches zero or more digits, so an existing URI without a number also matches, with an empty
     * group.
     */
    private static final String NUMBER_REGEX = "(\\d*)";

    private ArticleManager mArticleManager;

    /**
     * @param pArticleManager the articleManager to set
     */
    public void setArticleManager(ArticleManager pArticleManager)
    {
        mArticleManager = pArticleManager;
    }

    /**
     * @return the articleManager
     */
    public ArticleManager getArticleManager()
    {
        // Falls back to the shared ArticleManager when none was injected.
        if (mArticleManager == null)
        {
            mArticleManager = ArticleManager.getArticleManager();
        }
        return mArticleManager;
    }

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

    /**
     * {@inheritDoc}
     */
    @Override
    public void resolve(Article pArticle, Template pTemplate, Locale pLocale)
    {
        // IGNORE keeps unset variables such as {counter} as text, so the replace calls below can
        // substitute them.
        String unresolvedTemplate = pTemplate.expand(Template.Unset.IGNORE);

        // check for existing counter fragment.
        String counterFragment = getPossibleCounterFragment(pArticle, unresolvedTemplate);

        // If the article already owns a URI matching this template, its number is reused,
        // including an empty one. A newly chosen number is only searched for when nothing matches.
        if (counterFragment == null)
        {
            // The form without a number is tried first. When it is free, counterFragment stays
            // null.
            String uri = unresolvedTemplate.replace(COUNTER_TEMPLATE, "");
            boolean succeeded = isUniqueURI(uri, getArticleManager());

            if (!succeeded)
            {
                // no luck with no number, try with increasing numbers.
                int counter = 0;
                // Counts up from 1 and runs one lookup per attempt. If "news/" and "news/1" are
                // taken, "news/2" is chosen.
                while (!succeeded)
                {
                    counter++;
                    uri = unresolvedTemplate.replace(COUNTER_TEMPLATE, String.valueOf(counter));
                    succeeded = isUniqueURI(uri, getArticleManager());
                }
                counterFragment = String.valueOf(counter);
            }
        }

        pTemplate.putValue(COUNTER_FRAGMENT, counterFragment);
    }

    /**
     * Builds a regular expression from <code>pUnquoted</code>, quoting literal parts and matching numbers at counter positions.
     */
    private String quote(String pUnquoted)
    {
        StringBuffer quoted = new StringBuffer();
        int startIndex = 0;
        int index = -1;
        // "news/{counter}/x" becomes \Qnews/\E(\d*)\Q/x\E. Other unset variables are quoted and
        // must match literally.
        while ((index = pUnquoted.indexOf(COUNTER_TEMPLATE, startIndex)) >= 0)
        {
            if (index > startIndex)
            {
                quoted.append(Pattern.quote(pUnquoted.substring(startIndex, index)));
            }
            quoted.append(NUMBER_REGEX);
            startIndex = index + COUNTER_TEMPLATE.length();
        }
        if (startIndex < pUnquoted.length())
        {
            quoted.append(Pattern.quote(pUnquoted.substring(startIndex)));
        }
        return quoted.toString();
    }

    /**
     * Checks if <code>pArticle</code> contains any relative URIs matching <code>pArticleRelativeURI</code>.
     * 
     * @param pArticle Article to check for matching existing relative uris.
     * @param pArticleRelativeURI relative URI to check for
     * @return the number associated with matched relative URI, otherwise <code>null</code>.
     */
    private String getPossibleCounterFragment(Article pArticle, String pArticleRelativeURI)
    {
        String quotedRegex = quote(pArticleRelativeURI);

        Pattern counterPattern = Pattern.compile(quotedRegex);
        Matcher matcher = null;

        try
        {
            for (URI relativeURI: pArticle.getRelativeURIs())
            {
                String uriString = relativeURI.toString();
                matcher = counterPattern.matcher(uriString);
                if (matcher.matches())
                {
                    // matches() requires the whole URI to match. Only the first counter group is
                    // returned.
                    return matcher.group(1);
                }
            }
        }
        catch (SQLException e)
        {
            // On a lookup failure the error is propagated, so the existing counter is not replaced.
            throw new IllegalStateException("Exception while retrieving relative uris for article with id: "
                                            + pArticle.getArticleID(), e);
        }

        return null;
    }

    /**
     * Checks if <code>pUri</code> is unique across <code>pArticleManager</code>.
     * 
     * @param pUri checked URI.
     * @param pArticleManager {@link ArticleManager} instance.
     * @return true if unique, otherwise false.
     */
    private boolean isUniqueURI(String pUri, ArticleManager pArticleManager)
    {
        // A failed lookup is propagated and never counts as unique.
        boolean isUniqueURI = true;
        try
        {
            List<Integer> articleIds = pArticleManager.getArticleIdByUrl(pUri);
            isUniqueURI = CollectionUtils.isEmpty(articleIds);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Exception while retrieving retrieving articleId with url: " + pUri, e);
        }

        return isUniqueURI;
    }

}

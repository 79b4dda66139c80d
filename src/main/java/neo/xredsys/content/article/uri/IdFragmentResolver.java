package neo.xredsys.content.article.uri;

import com.drasatia.common.util.uri.Template;

import java.util.Locale;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.content.article.Article;

/**
 * Responsible for resolving <code>'id'</code> template value in <code>pTemplate</code>.
 */
public class IdFragmentResolver extends AbstractNurseryService implements ContentURIFragmentResolver
{
    /**
     * Matches the template variable {id}.
     */
    public static final String ID = "id";

    /**
     * {@inheritDoc}
     */
    @Override
    public void resolve(Article pArticle, Template pTemplate, Locale pLocale)
    {
        // set <code>id</code> if template contains <code>&quot;id&quot;</code> template var.
        if (pTemplate.containsVariable(ID))
        {
            // Set only when the template contains {id}. Other templates are left untouched.
            pTemplate.putValue(ID, pArticle.getArticleID());
        }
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

}

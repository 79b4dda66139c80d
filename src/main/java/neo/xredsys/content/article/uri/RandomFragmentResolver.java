package neo.xredsys.content.article.uri;

import com.drasatia.common.util.uri.Template;

import java.util.Locale;
import java.util.Random;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.content.article.Article;

/**
 * {@link ContentURIFragmentResolver} that replaces &quot;{random}&quot; in the template with a random String
 */
public class RandomFragmentResolver extends AbstractNurseryService implements ContentURIFragmentResolver
{
    public static final String RANDOM = "random";

    /**
     * One Random instance is shared by all calls.
     */
    private Random random = new Random();

    /**
     * {@inheritDoc}
     */
    @Override
    public void resolve(Article pArticle, Template pTemplate, Locale pLocale)
    {
        // set a base 36 random value if template contains <code>&quot;random&quot;</code> template var.
        if (pTemplate.containsVariable(RANDOM))
        {
            // Base 36 uses 0-9 and a-z, giving up to six characters.
            pTemplate.putValue(RANDOM, Integer.toString(Math.abs(random.nextInt()), 36));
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

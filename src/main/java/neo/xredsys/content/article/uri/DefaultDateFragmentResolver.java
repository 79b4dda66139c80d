package neo.xredsys.content.article.uri;

import com.drasatia.common.util.uri.Template;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.content.article.Article;

import org.apache.commons.lang.Validate;

/**
 * Resolves date fragments in to article uris based on article publish date. All <code>pTemplate</code> variables matching with
 * <code>mSupportedDateFormats</code> are used to render {@link Article} date.
 */
public class DefaultDateFragmentResolver extends AbstractNurseryService implements ContentURIFragmentResolver
{
    /**
     * Each entry is both a template variable name and a SimpleDateFormat pattern. For example, the
     * variable "yyyy" renders a four-digit year.
     */
    private Set<String> mSupportedDateFormats;

    /**
     * @param pSupportedDateFormats the supportedDateFormats to set
     */
    public void setSupportedDateFormats(Set<String> pSupportedDateFormats)
    {
        mSupportedDateFormats = pSupportedDateFormats;
    }

    /**
     * @return the supportedDateFormats
     */
    public Set<String> getSupportedDateFormats()
    {
        return Collections.unmodifiableSet(mSupportedDateFormats);
    }

    /**
     * {@inheritDoc}
     */
    protected void startService() throws Exception
    {
        // At least one format is required.
        Validate.notEmpty(mSupportedDateFormats, "Supported date format can not be empty");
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
        for (String token: pTemplate.getVariables())
        {
            if (mSupportedDateFormats.contains(token))
            {
                // One formatter per call keeps it unshared, as SimpleDateFormat is not
                // thread-safe. The locale affects month and day names.
                pTemplate.putValue(token, new SimpleDateFormat(token, pLocale).format(pArticle.getPublishDate()));
            }
        }
    }

}

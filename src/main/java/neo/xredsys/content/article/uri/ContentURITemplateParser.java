package neo.xredsys.content.article.uri;

import com.drasatia.common.util.uri.Template;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.content.article.Article;

import org.apache.commons.lang.Validate;

/**
 * Responsible for template article fragments and returning it as an URI.
 */
public class ContentURITemplateParser extends AbstractNurseryService
{
    private static final String COUNTER_TEMPLATE = "{counter}";

    /**
     * Resolvers run in list order, and each one sees the values set by earlier ones. startService
     * requires the last one to be a CounterFragmentResolver.
     */
    private List<ContentURIFragmentResolver> mFragmentResolvers = new LinkedList<ContentURIFragmentResolver>();

    /**
     * @param pFragmentResolvers the fragmentResolvers to set
     */
    public void setFragmentResolvers(List<ContentURIFragmentResolver> pFragmentResolvers)
    {
        // Copied, so later changes to the caller's list do not change the resolver order.
        mFragmentResolvers = new LinkedList<ContentURIFragmentResolver>(pFragmentResolvers);
    }

    /**
     * @return the fragmentResolvers
     */
    public List<ContentURIFragmentResolver> getFragmentResolvers()
    {
        return Collections.unmodifiableList(mFragmentResolvers);
    }

    /**
     * {@inheritDoc}
     */
    protected void startService() throws Exception
    {
        // the counter resolver has to run last.
        Validate.isTrue(mFragmentResolvers.get(mFragmentResolvers.size() - 1) instanceof CounterFragmentResolver);
    }

    /**
     * {@inheritDoc}
     */
    protected void stopService() throws Exception
    {
    }

    /**
     * Responsible for <code>pArticleURITemplate</code> parsing.
     * 
     * @param pArticle content URI belong to.
     * @param pArticleURITemplate URI template form article fragment.
     * @param pArticleURITemplateLocale the locale of the articleURITemplate
     * @return resolved URI.
     */
    public URI parse(Article pArticle, String pArticleURITemplate, Locale pArticleURITemplateLocale)
    {
        Validate.notNull(pArticle, "Article can not be null");
        Validate.notEmpty(pArticleURITemplate, "Article URL template should not be null or empty");

        String articleURITemplate = pArticleURITemplate;
        // The counter is appended when missing, so every URI goes through the uniqueness check.
        // For example, "news/a/" becomes "news/a/{counter}".
        if (!pArticleURITemplate.contains(COUNTER_TEMPLATE))
        {
            articleURITemplate = pArticleURITemplate + COUNTER_TEMPLATE;
        }

        Template template = new Template(articleURITemplate);

        // filling template values.
        for (ContentURIFragmentResolver resolver: mFragmentResolvers)
        {
            resolver.resolve(pArticle, template, pArticleURITemplateLocale);
        }

        // collect all variables.
        return URI.create(template.expand(Template.Unset.EMPTY));
    }

}

package neo.xredsys.content.article.uri;

import com.drasatia.common.util.uri.Template;

import java.util.Locale;

import neo.xredsys.content.article.Article;

/**
 * Component implementing this interface is reponsible for resolving article fragment in <code>Template</code> form.
 */
public interface ContentURIFragmentResolver
{
    /**
     * Responsible for resolving article fragment in <code>pTemplate</code>.
     * 
     * @param pArticle Content object the URI belongs to.
     * @param pTemplate containing URI in template form.
     * @param pLocale locale of the URI template.
     */
    void resolve(Article pArticle, Template pTemplate, Locale pLocale);

}

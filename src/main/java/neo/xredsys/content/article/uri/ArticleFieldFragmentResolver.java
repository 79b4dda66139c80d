package neo.xredsys.content.article.uri;

import com.drasatia.common.util.URIUtil;
import com.drasatia.common.util.uri.Template;

import java.sql.SQLException;
import java.util.Locale;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.content.article.Article;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.TypeManager;
import neo.xredsys.content.type.URLPattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Responsible for resolving {@link #getFragmentPrefix()} prefixed plain text article fields in content URIs into actual {@link Article}
 * field values. This process involves prettifying field values.
 * <p>
 * Prettify happens in 3 steps:
 * <ol>
 * <li>Replace <i>whitespaces</i> with article url definition whitespace. If the Article doesn't have URL definition, then this step is
 * ignored.</li>
 * <li>Removes <i>skipping characters</i> and replaces <i>ugly characters</i> using the {@link Prettifier}.</li>
 * <li>Truncates the fragment so that its URI encoded form fits in the space left under {@link #getMaxUriLength()} characters.</li>
 * </ol>
 * </p>
 */
public class ArticleFieldFragmentResolver extends AbstractNurseryService implements ContentURIFragmentResolver
{
    /**
     * Upper bound on the length of the whole expanded URI. startService requires it to be above
     * zero.
     */
    private int mMaxUriLength;

    /**
     * Template variables starting with this prefix are handled here. The rest of the variable name
     * is the article field name.
     */
    private String mFragmentPrefix;

    private TypeManager mTypeManager;

    private Prettifier mPrettifier;

    /**
     * {@inheritDoc}
     */
    @Override
    public void resolve(Article pArticle, Template pTemplate, Locale pLocale)
    {
        try
        {
            String articleTypeString = pArticle.getArticleTypeString();
            // A SQLException anywhere in this block ends the whole loop and is only logged at
            // debug level. Prefixed variables not yet reached are then left unset.
            ArticleType articleType = mTypeManager.getArticleType(pArticle.getPublicationID(), articleTypeString);

            for (String token: pTemplate.getVariables())
            {
                if (token.startsWith(mFragmentPrefix))
                {
                    // For example, with prefix "field_", the token "field_title" gives the field
                    // name "title".
                    String fieldName = token.substring(mFragmentPrefix.length());
                    
                    Field field = articleType.getField(fieldName);
                    if (field == null) {
                        // Falls back to the upper-case field name for the type lookup. The element
                        // text is still read with the name as written in the template.
                        field = articleType.getField(fieldName.toUpperCase());
                    }

                    String resolvedFragment = null;
                    if (field != null)
                    {
                        String mimetype = field.getMimetype();
                        // Only plain text fields are used. Other mimetypes and unknown fields
                        // resolve to an empty value.
                        if ("text/plain".equals(mimetype))
                        {
                            resolvedFragment = pArticle.getElementText(fieldName);
                        }
                    }

                    if (resolvedFragment != null)
                    {
                        // Whitespace is replaced before prettifying, so the whitespace replacement
                        // string also passes through the skip and ugly-character rules.
                        resolvedFragment = mPrettifier.prettify(replaceWhitespaces(resolvedFragment,
                                                                                 articleType));
                    }
                    else {
                        // An empty string rather than null, so the variable is still set and
                        // expands to nothing.
                        resolvedFragment = StringUtils.EMPTY;
                    }

                    if (StringUtils.isNotEmpty(resolvedFragment))
                    {
                        // Unset variables expand as empty, so only what is already filled counts.
                        // This token and values set by later resolvers, such as the counter, add
                        // nothing to the measured length.
                        String resolvedURI = pTemplate.expand(Template.Unset.EMPTY);
                        // With a maximum of 100 and 70 characters already used, the fragment may
                        // take 30 encoded characters. If the URI is already over the limit, 0 is
                        // allowed and the fragment becomes empty.
                        int remainingLength = Math.max(mMaxUriLength - resolvedURI.length(), 0);
                        resolvedFragment = truncate(resolvedFragment, remainingLength);
                    }

                    pTemplate.putValue(token, resolvedFragment);
                }
            }
        }
        catch (SQLException e)
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Exception while retrieving article type for article with id: "
                              + pArticle.getArticleID(), e);
            }
        }
    }

    /**
     * Cuts <code>pFragment</code> until the fragment URI encoded is under <code>pLength</code> characters.
     * 
     * @param pFragment original fragment
     * @param pLength maximum number of characters pFragment on encoded form is allowed.
     * @return new string under <code>pLength</code> chars encoded.
     */
    private String truncate(String pFragment, int pLength)
    {
        // The limit applies to the encoded form, which can be longer than the text itself.
        String encodedFragment = URIUtil.encode(pFragment);
        

        // check if is trimming is required.
        if (encodedFragment.length() > pLength)
        {
            // it needs trimming.
            StringBuilder fragmentBuilder = new StringBuilder(pFragment);
            // One character is removed per pass, then the text is re-encoded. With a limit of 0
            // the loop ends at the empty string.
            do
            {
                // remove last char
                fragmentBuilder.deleteCharAt(fragmentBuilder.length() - 1);
                // and re-encode it again.
                encodedFragment = URIUtil.encode(fragmentBuilder.toString());
            }
            while(encodedFragment.length() > pLength);
            
            // re-assign legal lenght fragment.
            pFragment = fragmentBuilder.toString();
        }

        return pFragment;
    }

    /**
     * Replaces all white spaces with the white space replacement string from article type.
     * 
     * @param pResolvedText text to process
     * @param pArticleType article type holding the URL pattern
     * @return text with whitespaces replaced, or unchanged if the article type has no URL pattern.
     */
    private String replaceWhitespaces(String pResolvedText, ArticleType pArticleType)
    {
        URLPattern pattern = pArticleType.getURLPattern();
        if (pattern != null)
        {
            String whitespaceReplacement = pattern.getWhiteSpaceReplacement();
            // Trimming first keeps leading and trailing whitespace from becoming replacements.
            // Each run of whitespace becomes one replacement, so "  a   b " with "-" gives "a-b".
            // The replacement is a regex replacement string, so '$' and '\' in it are interpreted.
            pResolvedText = pResolvedText.trim().replaceAll("\\s+", whitespaceReplacement);
        }
        return pResolvedText;
    }

    // getters && setters.
    /**
     * @return the maxUriLength
     */
    public int getMaxUriLength()
    {
        return mMaxUriLength;
    }

    /**
     * @param pMaxUriLength the maxUriLength to set
     */
    public void setMaxUriLength(int pMaxUriLength)
    {
        mMaxUriLength = pMaxUriLength;
    }

    /**
     * @return the fragmentPrefix
     */
    public String getFragmentPrefix()
    {
        return mFragmentPrefix;
    }

    /**
     * @param pFragmentPrefix the fragmentPrefix to set
     */
    public void setFragmentPrefix(String pFragmentPrefix)
    {
        mFragmentPrefix = pFragmentPrefix;
    }

    public void setTypeManager(TypeManager typeManager)
    {
        mTypeManager = typeManager;
    }

    public TypeManager getTypeManager()
    {
        return mTypeManager;
    }

    public Prettifier getPrettifier()
    {
        return mPrettifier;
    }

    public void setPrettifier(Prettifier pPrettifier)
    {
        mPrettifier = pPrettifier;
    }

    /**
     * {@inheritDoc}
     */
    protected void startService() throws Exception
    {
        Validate.notNull(getPrettifier(), "Prettifier may not be null");
        Validate.notNull(getTypeManager(), "TypeManager may not be null");
        validateIsTrue(mMaxUriLength > 0, "maxUriLength");
        validateIsTrue(StringUtils.isNotBlank(mFragmentPrefix), "fragmentPrefix");
    }

    /**
     * {@inheritDoc}
     */
    protected void stopService() throws Exception
    {
    }

}

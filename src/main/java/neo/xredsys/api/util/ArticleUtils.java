package neo.xredsys.api.util;

import com.drasatia.domain.Link;

import java.util.ArrayList;
import java.util.List;

import neo.util.XMLUtil;
import neo.xredsys.api.Article;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IORelation;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.Field;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class ArticleUtils
{
    private static final Logger mLogger = Logger.getLogger(ArticleUtils.class);
    /**
     * The same key is used for the article type parameter, the publication feature and the system
     * property read in isStagingEnabled.
     */
    public static final String ARTICLE_STAGING = "com.drasatia.article.staging";

    private ArticleUtils()
    {
        // not for instantiation
    }

    /**
     * Get concatenated summary fields. For determining which fields to be
     * included article type parameter
     * <code>com.drasatia.index.summary.fields</code> is used. Mime-type of field
     * is used to determine if the value of the field is an XML-field, and if it
     * is, the value is parsed to plain text using
     * {@link XMLUtil#getTextValue(String)}
     *
     * @param pArticle
     *            article to search
     *
     * @return concatenated summary fields
     */
    public static String getSummary(Article pArticle)
    {
        // A null article throws IllegalArgumentException. An article without a type gives an empty
        // summary.
        Validate.notNull(pArticle, "Article may not be null");

        ArticleType at = pArticle.getArticleType();

        if (at != null)
        {
            StringBuilder buff = new StringBuilder();
            String summaryFields = at
                    .getParameter("com.drasatia.index.summary.fields");

            if (StringUtils.isNotBlank(summaryFields))
            {
                // Names may be separated by commas, whitespace or both, so "title, body" gives
                // title and body. A leading separator yields an empty first name, which is skipped
                // below.
                String[] field = summaryFields.split("[,\\p{Space}]+");

                for (int i = 0; i < field.length; i++)
                {
                    try
                    {
                        if (field[i].length() != 0)
                        {
                            // Both the field lookup and the value lookup use the uppercased name.
                            field[i] = field[i].toUpperCase();

                            Field f = at.getField(field[i]);

                            if (f != null)
                            {
                                Object o = pArticle.getFieldValue(field[i]);

                                // Only values whose field mime type ends in +xml are reduced to
                                // plain text.
                                if ((o != null)
                                        && (f.getMimetype() != null)
                                        && f.getMimetype().endsWith("+xml"))
                                {
                                    // strip xml

                                    o = XMLUtil.getTextValue(String.valueOf(o));
                                }

                                if (o != null)
                                {
                                    buff.append(o);
                                    // Each value is followed by a space, and the final trim
                                    // removes the last one.
                                    buff.append(' ');
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A failing field is logged and skipped; the remaining fields still
                        // contribute.
                        mLogger.warn(String.format(
                                "Could not parse field %s ignoring", field[i]),
                                e);
                    }

                }
            }

            return buff.toString().trim();
        }
        else
        {
            return "";
        }
    }

    public static boolean isBinary(Article pArticle)
    {
        if ((pArticle != null) && (pArticle.getArticleType() != null))
        {
            return pArticle.getArticleType().isBinary();
        }
        else
        {
            return false;
        }
    }

    /**
     * Checks mime-type of the items binary field and returns true if the
     * mime-type starts with image.
     *
     * @param pArticle
     *            to check
     *
     * @return true if mime-type starts with image, otherwise false
     */
    public static boolean isImage(Article pArticle)
    {
        // Reads the type's binary field. A missing link, or a mime type not starting with image,
        // gives false.
        if (isBinary(pArticle))
        {
            Link binaryLink = (Link) pArticle.getFieldValue(pArticle
                    .getArticleType().getBinaryField().getName());

            return ((binaryLink != null) && binaryLink.getMimeType()
                    .startsWith("image"));
        }
        else
        {
            return false;
        }
    }

    /**
     * Finds first image item over a relation and related items relation.
     *
     * @param pArticle
     *            article to search
     * @param pObjectLoader
     *            object loader to be used in deep search
     *
     * @return first image item if found, otherwise null
     */
    public static Article getThumbnailArticle(Article pArticle,
            ObjectLoader pObjectLoader)
    {
        Validate.notNull(pObjectLoader, "ObjectLoader may not be null");

        // The article itself is preferred. After that only its direct related articles are
        // checked, in relation order, with no deeper search.
        if (isImage(pArticle))
        {
            return pArticle;
        }

        IORelation[] relation = pArticle.getRelatedArticles();

        if (relation != null)
        {
            for (int i = 0; i < relation.length; i++)
            {
                IOHashKey key = relation[i].getRight();

                Article article = pObjectLoader.getArticle(key.getObjectId(),
                        key.getPublicationId());

                if (isImage(article))
                {
                    return article;
                }
            }
        }

        return null;
    }

    /**
     * Finds every image item related over a relation and related items related
     * relation.
     *
     * @param pArticle
     *            article to search
     * @param pObjectLoader
     *            object loader to be used in deep search
     *
     * @return list of all found image items
     */
    public static List<Article> getThumbnailArticles(Article pArticle,
            ObjectLoader pObjectLoader)
    {
        // Same order as getThumbnailArticle. The result is never null and is empty when no image
        // is found.
        List<Article> articles = new ArrayList<Article>();

        if (isImage(pArticle))
        {
            articles.add(pArticle);
        }

        IORelation[] relation = pArticle.getRelatedArticles();

        if (relation != null)
        {
            for (int i = 0; i < relation.length; i++)
            {
                IOHashKey key = relation[i].getRight();

                Article article = pObjectLoader.getArticle(key.getObjectId(),
                        key.getPublicationId());

                if (isImage(article))
                {
                    articles.add(article);
                }
            }
        }

        return articles;
    }

    /**
     * Returns true if staging is enabled for pArticle. Staging is set to
     * enabled if parameter <code>com.drasatia.article.staging</code> is set to
     * <code>true</code> in pArticle's article type or feature
     * <code>com.drasatia.article.staging</code> is set to <code>true</code> for
     * pArticle's publication. System property
     * <code>com.drasatia.article.staging</code> can be used to turn staging on
     * and off, and by default staging is turned on.
     *
     * <b>NOTE</b>: Preferred methods is to use article type parameter.
     *
     * @param pArticle
     *            to enquire
     * @param pObjectLoader
     *            used to get publication of article
     * @return true if staging is enabled for pArticle
     */
    public static boolean isStagingEnabled(Article pArticle,
            ObjectLoader pObjectLoader)
    {
        ArticleType type = pArticle.getArticleType();
        int publication = pArticle.getOwnerPublicationId();

        return isStagingEnabled(type, publication, pObjectLoader);
    }

    public static boolean isStagingEnabled(ArticleType pArticleType,
            int pPublicationId, ObjectLoader pObjectLoader)
    {
        // Precedence is article type parameter, then publication feature, then system property.
        // Only true or false, in any case, decides a level; any other value falls through, and the
        // default is enabled.
        String parameter = pArticleType.getParameter(ARTICLE_STAGING);

        if ("true".equalsIgnoreCase(parameter))
        {
            return true;
        }
        else if ("false".equalsIgnoreCase(parameter))
        {
            return false;
        }
        else
        {
            String feature = null;

            // The publication feature is consulted only for positive publication ids.
            if (pPublicationId > 0)
            {
                feature = pObjectLoader
                        .getPublicationById(pPublicationId)
                        .getFeature(ARTICLE_STAGING);
            }

            if ("true".equalsIgnoreCase(feature))
            {
                return true;
            }
            else if ("false".equalsIgnoreCase(feature))
            {
                return false;
            }
            else
            {
                String property = System.getProperty(ARTICLE_STAGING);

                // Only an explicit false disables staging here; an unset property leaves it on.
                if ("false".equalsIgnoreCase(property))
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }
    }
}

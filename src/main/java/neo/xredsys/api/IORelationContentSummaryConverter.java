package neo.xredsys.api;

import com.drasatia.domain.ContentSummary;

import java.util.List;
import java.util.Map;

/**
 * An {@link Article} can have relations with {@link Pool}s and various other
 * article related objects.. One relation type is that of article parts. These
 * are backed by an {@link ContentSummary} list as used by the
 * {@link ArticleBranch} and {@link OfflineArticleService}.
 * <p>
 * This implementation stores each {@link ContentSummary} in its native form,
 * which is the {@link ArticleRelation}.XML_RENDERING.
 * <p>
 * The essence of this class is to ease the translation between the two formats
 * while at the same time expose the relations implementation
 * 
 */
public interface IORelationContentSummaryConverter {

    /**
     * The standard relation type. This will set the type attr inside the
     * {@link IORelation} instances produced by this interface to
     * {@value}
     * 
     * @deprecated Please use the {@link #getRelationType(IORelation)} method.
     */
    @Deprecated
    String DEFAULT_RELATION_TYPE = "RELATED";
    
    /**
     * Opposite of {@link #DEFAULT_RELATION_TYPE}
     * 
     *  @deprecated Please use the {@link #getRelationType(IORelation)} method. 
     */
    @Deprecated
    String INLINE_RELATION_TYPE = "PART-OF";

    /**
     * Extracts {@link ContentSummary} lists from a list of
     * {@link IORelation}s, if any. The various lists found, if any, will be
     * grouped by the {@link IORelation}s attribute &quot;<code>type</code>
     * &quot;.
     * 
     * @param pArticle
     *            the {@link Article} whose relations to extract content
     *            summaries from.
     * 
     * @return an unmodifiable {@link Map} of {@link ContentSummary} lists
     *         grouped under each respective unique &quot;<code>type</code>
     *         &quot; attribute of the {@link IORelation}s carrying them.
     */
    Map<String, List<ContentSummary>> getContentSummariesFromIORelations(
            Article pArticle);

    /**
     * Retreives a {@link List} of {@link IORelation}s that <b>is not</b>
     * specific to this interface in any way.
     */
    List<IORelation> getRelations(Article pArticle);

    /**
     * Retrieves the {@link IORelation}s of <code>pArticle</code> that have
     * the given relation type.
     */
    List<IORelation> getRelations(Article pArticle, String pRelationType);
    
    /**
     * Returns the relation type of the given {@link IORelation}.
     */
    String getRelationType(IORelation pRelation);

    /**
     * Builds a {@link List} of IORelations into <code>pTransaction</code>
     * from the given {@link ContentSummary} list.
     * 
     * @param pTransaction
     *            the {@link ArticleTransaction} instance to append relations
     *            to.
     * @param pRelationType
     *            the relation type string to associate with all
     *            {@link IORelation} instances.
     * @param pContentSummaries
     *            the list to build {@link IORelation}s from.
     * 
     * @return a {@link List} containing {@link IORelation} counterparts of
     *         <code>pContentSummaries</code>.
     * 
     * @deprecated Use {@link #convertContentSummaryListToIORelations(IOHashKey, String, List)}
     */
    @Deprecated
    List<IORelation> convertContentSummaryListToIORelations(
            ArticleTransaction pTransaction, String pRelationType,
            List<ContentSummary> pContentSummaries);
    
    /**
     * Builds a {@link List} of IORelations with <code>pLeft</code> as source
     * from the given {@link ContentSummary} list.
     * 
     * @param pLeft the {@link IOHashKey} instance that the relations will have as source (left) reference.
     * @param pRelationType the relation type string to associate with all {@link IORelation} instances. 
     * @param pContentSummaries
     *            the list to build {@link IORelation}s from.
     * 
     * @return a {@link List} containing {@link IORelation} counterparts of
     *         <code>pContentSummaries</code>.
     */
    List<IORelation> convertContentSummaryListToIORelations(
            IOHashKey pLeft, String pRelationType,
            List<ContentSummary> pContentSummaries);
}

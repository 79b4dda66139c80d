package neo.xredsys.api;

import com.drasatia.classification.Tag;
import com.drasatia.classification.TagRelation;
import com.drasatia.domain.ContentSummary;

import java.io.IOException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.xredsys.content.type.ArticleType;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Interface for entity type Article.
 */
public interface Article extends IOObject {
  // Relation types between referable objects
  public static final String DEFAULT_RELATION_TYPE = "RELATED";
  /**
   * Relation type string for objects that are part of the article, kept apart from the default
   * "RELATED" type.
   */
  public static final String INLINE_RELATION_TYPE = "PART-OF";
  // Priority threshold for hidden articles
  public static final int HIDDEN_ARTICLE_PRIORITY = 50;
  // Priority threshold for main articles in a topic
  public static final int MAIN_IN_TOPIC_PRIORITY = -100;
  
  /**
   * Get the type of content that the produced article has
   */
  public Type getDefaultContentType();
  /**
   * Get the IDs of all publications that reference this article
   */
  public int [] getPublicationIds() throws PersistentStoreException;
  /**
   * Get the section occupied by this article from the context of a publication
   */
  public Section getLocalHomeSection(int publication) throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the section occupied by this article
   */
  public Section getHomeSection() throws PersistentStoreException, NoSuchObjectException ;
  /**
   * Get the local home sections of this article
   */
  public Set<Section> getLocalHomeSections() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the ID of the section occupied by this article
   */
  public int getHomeSectionId()throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the sections this article reference (has a relation to) in all publications using this article
   */
  public Section[] getSections() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the sections this article reference (has a relation to) in all publications using this article
   */
  public Section[] getSections(boolean allowHidden) throws PersistentStoreException, NoSuchObjectException;

  /**
   * Get the topics using this article
   */
  @Deprecated
  public Topic[] getTopics() throws PersistentStoreException, NoSuchObjectException;

  /**
   * Get the pools using this article
   */
  public Pool[] getPools() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Check if this article is a member of the given pool
   */
  public boolean inPool(Pool pool) throws PersistentStoreException;

  /**
   * Get the entities referred by the article
   */
  @Deprecated
  public IORelation[] getReferredEntities() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Non-deprecated sibling of getReferredEntities(): it returns ReferenceEntity objects rather
   * than IORelation wrappers.
   */
  public ReferenceEntity[] getReferenceEntities() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the person entities that refer this article
   */
  public IORelation[] getReferredPersons() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get content items of the given type which this article refer
   */
  @Deprecated
  public IORelation[] getReferredEntities(Type entityType) throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the article relations of this article
   */
  @Deprecated
  public IORelation[] getRelatedArticles() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the related articles
   */
  public Article [] getRelatedAPIArticles() throws PersistentStoreException, NoSuchObjectException;

  /**
   * Summaries stored under one key. The map form below returns every key at once. Neither form
   * declares store exceptions, unlike most getters here.
   */
  public List<ContentSummary> getContentSummaries(final String key);
  public Map<String, List<ContentSummary>> getContentSummaries();

  /**
   * Get keepers of roles for this article
   */
  public IORelation[] getRoleKeepers() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get keepers of roles of the given type for this article
   */
  public IORelation[] getRoleKeepers(Type roleType) throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get Person objects that is keeper of the given role type
   */
  public Person[] getPersonRoleKeepers(Type roleType) throws PersistentStoreException, NoSuchObjectException;

  /**
   * Get the layout of this article
   */
  public Layout getLayout() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the layout ID of this article
   */
  public int getLayoutId() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get content type of this article
   */
  public Type getType() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get date of last state change
   */
  public Timestamp getStateChange() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get sorting priority
   */
  public int getPriority() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Check if article has been printed in a paper version
   */
  @Deprecated
  public boolean getPrinted() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the date when the article is to be published.
   */
  public Timestamp getActivateDate() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the date where the article is not relevant for publication anymore.
   */
  public Timestamp getExpireDate() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the date when the article is made publicly available.
   */
  public Timestamp getPublishDate() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get state of the article in the current publication context.
   * Use getOriginalState() to get the state of the article in the context of the publication that
   * created it.
   */
  public Type getState() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the state of the article in the publication that it was originally inserted into
   */
  public Type getOriginalState() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the source of this article, an identifier for the source from which the content is created
   */
  public String getSource() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the source ID of this article, an identifier of the content in the source system
   */
  public String getSourceId() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the content ID of the given article, typically
   * equal to the ID of the XML template used.
   */
  @Deprecated
  public int getContentId() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Per-language overload of getContentId(); the language is given as a Type.
   */
  @Deprecated
  public int getContentId(final Type language) throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the language of this article
   */
  @Deprecated
  public Type getLanguage() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the language of this article
   */
  @Deprecated
  public Type getLanguage(final Type type) throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the title of this article
   */
  public String getTitle() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get LOCAL URL for this article to the publication with ID 'publicationId'
   */
  public String getLocalUrl(int publicationId) throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get all URLs for this article to the publication with ID 'publicationId'
   */
  public Set<String> getLocalUrls(int publicationId) throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get the URL of this article
   */
  public String getUrl() throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get URL for this article specified in the article itself prefixed with the %SRCDIR% path for the studio.
   */
  @Deprecated
  public String getRelativeUrl();
  /**
   * Get URI for this article specified in the article itself without the %SRCDIR% path for the studio.
   */
  public URI getRelativeURI();
  /**
   * Get all URIs for this article specified in the article itself without the %SRCDIR% path for the studio.
   */
  public Set<URI> getRelativeURIs();
  
  /**
   * Only the preview URL declares store exceptions; the token getter does not.
   */
  public String getPreviewUrl() throws PersistentStoreException, NoSuchObjectException;
  public String getPreviewToken();
  
  /**
   * Deprecated element access. getFieldValue and getField below address the same content by tag.
   */
  @Deprecated
  public Map<String, String> getElements() throws PersistentStoreException, NoSuchObjectException;
  
  @Deprecated
  public String getElementText(String tag);
  
  /**
   * Returns the raw field value as Object, so callers must cast. getField returns a FieldValue,
   * which can carry an attached attribute.
   */
  public Object getFieldValue(String tag);
  
  public FieldValue getField(String tag);
  
  /**
   * Feeds the named field to the caller's SAX handler. Parse errors surface as SAXException and
   * read errors as IOException.
   */
  @Deprecated
  public ContentHandler parseField(String key, ContentHandler handler) throws SAXException, IOException;

  /**
   * Check if article is in section
   */
  public boolean inSection(int sectionId)
  throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get last modified date
   */
  public Timestamp getLastModified()
  throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get creation date
   */
  public Timestamp getCreationDate()
  throws PersistentStoreException, NoSuchObjectException;
  /**
   * Get first published date
   */
  public Timestamp getFirstPublished()
  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Single-author getter beside an array form for articles with several authors.
   */
  public Person getAuthor();
  public Person[] getAuthors();

  /**
   * Get article type
   */
  public ArticleType getArticleType()
    throws PersistentStoreException, NoSuchObjectException;
  
  /**
   * The Date overload asks whether the article is live at the given time.
   */
  public boolean isLive();
  public boolean isLive(final Date time);
  
  public boolean isAgreementRequired();
  
  public AgreementInfo getAgreementInfo();
  
  /**
   * Unlike the agreement getters above, the log and last-editor getters declare store exceptions.
   */
  public Collection<ArticleLog> getLogEntries() throws PersistentStoreException, NoSuchObjectException;
  
  public Person getLastEditedBy() throws PersistentStoreException, NoSuchObjectException;
  
  /**
   * Raw Map and Set types, so elements are unchecked and callers must cast.
   */
  @Deprecated
  public Map getCategories();
  
  @Deprecated
  public Set getCategories(String dimension);
  
  @Deprecated
  public String getStrippedElementText(String tag);
  
  /**
   * Reads the flag written by ArticleTransaction.setLogging.
   */
  public boolean isLogging();
  
  public ContentSummary toContentSummary();
  
  public boolean isStaged();
  
  /**
   * Returns a separate Article and can throw NoSuchObjectException, so callers must handle the
   * case where no such variant exists.
   */
  public Article getPublishedVariant() throws NoSuchObjectException, PersistentStoreException;

  /**
   * Tag relations are read as a list. has(Tag) tests membership of one tag. ArticleTransaction.add
   * and remove change them.
   */
  public List<TagRelation> getTags() throws PersistentStoreException;
  
  public boolean has(final Tag tag);
}

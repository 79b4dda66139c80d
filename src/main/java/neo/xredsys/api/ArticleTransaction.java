/*
 * Adds write access to an Article: setters for the values Article exposes, edits to its relations
 * with sections, pools, references, related articles, role keepers, content summaries and tags,
 * validation, and a workflow move through update(Transition). Because it extends both Article and
 * IOTransaction, one object can be read through the inherited getters and changed through these
 * methods.
 */
package neo.xredsys.api;

import com.drasatia.classification.MutableTagRelation;
import com.drasatia.classification.Tag;
import com.drasatia.domain.ContentSummary;

import java.io.IOException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import org.xml.sax.SAXException;

public interface ArticleTransaction extends Article, IOTransaction {

  public void setLayout(Layout layout)
  throws PersistentStoreException, NoSuchObjectException;
  public void setLayoutId(int layoutId)
  throws PersistentStoreException, NoSuchObjectException;
  public void setType(Type type)
  throws PersistentStoreException, NoSuchObjectException;
  public void setStateChange(Timestamp stateChange)
  throws PersistentStoreException, NoSuchObjectException;
  public void setPriority(int priority)
  throws PersistentStoreException, NoSuchObjectException;
  public void setPrinted(boolean printed)
  throws PersistentStoreException, NoSuchObjectException;
  /**
   * IllegalStateException is unchecked, so listing it here and on setLastModified only documents
   * it; callers are not forced to catch it.
   */
  public void setCreationDate(Timestamp creationDate)
  throws PersistentStoreException, NoSuchObjectException , IllegalStateException;
  public void setLastModified(Timestamp lastModified)
  throws PersistentStoreException, NoSuchObjectException , IllegalStateException;
  public void setActivateDate(Timestamp activateDate)
  throws PersistentStoreException, NoSuchObjectException;
  public void setExpireDate(Timestamp expireDate)
  throws PersistentStoreException, NoSuchObjectException;
  /**
   * The parameter is named lastPublished, but it is the setter paired with Article.getPublishDate.
   */
  public void setPublishDate(Timestamp lastPublished)
  throws PersistentStoreException, NoSuchObjectException;
  public void setFirstPublished(Timestamp firstPublished)
  throws PersistentStoreException, NoSuchObjectException;
  
  public void setUpdateLastModified(boolean updateLastModified);
  public boolean getUpdateLastModified();
  
  public void setState(Type state)
  throws PersistentStoreException, NoSuchObjectException;
  public void setSource(String source)
  throws PersistentStoreException, NoSuchObjectException;
  public void setSourceId(String sourceId)
  throws PersistentStoreException, NoSuchObjectException;
  public void setTitle(String title)
  throws PersistentStoreException, NoSuchObjectException;
  
  /**
   * These three setters mirror the getters getElementText, getFieldValue and getField. The
   * deprecated one takes only a String, setFieldValue takes any Object, and setField takes a
   * FieldValue.
   */
  @Deprecated
  public void setElementText(String tag, String value);

  public void setFieldValue(String tag, Object value);
  
  /**
   * Set a Field value that has an attached attribute
   */
  public void setField(String tag, final FieldValue fieldValue);

  public void setRelativeURI(URI relativeURI);
  /**
   * Unlike setRelativeURI, this takes a setAsDefault flag that chooses whether the added URI
   * becomes the default among the set that getRelativeURIs returns.
   */
  public void addRelativeURI(URI relativeURI, boolean setAsDefault);

  /**
   * The home section can be set by Section object, by ID, or by name through the deprecated
   * overload, which can also throw IllegalOperationException. This matches getHomeSection and
   * getHomeSectionId.
   */
  public void setHomeSection(final Section homeSection)
  throws PersistentStoreException , NoSuchObjectException;
  
  /**
   * These set or remove the home section local to one publication, the values read back by
   * getLocalHomeSection(int) and getLocalHomeSections.
   */
  public void setLocalHomeSection(Section section)
  throws PersistentStoreException, NoSuchObjectException;
  
  public void removeLocalHomeSection(Section section)
  throws PersistentStoreException, NoSuchObjectException;

  public void setHomeSectionId(final int homeSectionId)
  throws PersistentStoreException , NoSuchObjectException;
  
  /**
   * Change home section for the article
   */
  @Deprecated
  public void setHomeSection(final String sectionName)
  throws IllegalOperationException , PersistentStoreException, NoSuchObjectException;
  
  /**
   * Validates article against XSD
   */
  public void validate()
    throws IOException , SAXException;
  /**
   * Validates an object against a XSD
   */
 public void validate(Object xml, String xsdUrl)
    throws IOException , SAXException;
  
 /**
  * Unlike both validate overloads, this takes no arguments and declares no checked exceptions.
  */
 public void validateArticleType();
 
 /**
  * Log all changes to this article
  */
 public void setLogging(boolean log);

 public void removeInlineImagesFromElement(String elementName, int publicationId);

 /* Relations operations */
 public boolean addToSection(Section section)
    throws PersistentStoreException, NoSuchObjectException;
 /**
  * Unlike addToSection, removal can also throw IllegalOperationException.
  */
 public boolean removeFromSection(Section section)
    throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;
 public boolean addToPool(Pool pool)
    throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;
 /**
  * A pool link can be added from a Pool or from a ready-made IORelation, and references likewise
  * from a ReferenceEntity or an IORelation.
  */
 public boolean addToPool(IORelation poolEntityRelation)
 throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;
 public boolean removeFromPool(Pool pool)
    throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;
 public boolean addReference(ReferenceEntity referenceEntity)
    throws PersistentStoreException, NoSuchObjectException;
 public boolean addReference(final IORelation referenceRelation)
 throws PersistentStoreException, NoSuchObjectException;
 public void updateReference(IORelation referenceEntity);
 public boolean removeAllReferences(ReferenceEntity referenceEntityType)
     throws PersistentStoreException, NoSuchObjectException;
 public boolean removeAllReferences(ReferenceEntity referenceEntityType, Type [] types)
     throws PersistentStoreException, NoSuchObjectException;
 public boolean removeReference(IORelation relation)
 throws PersistentStoreException, NoSuchObjectException;
 
 public boolean removeArticleRelation(Article article, Type type)
     throws PersistentStoreException, NoSuchObjectException;
 /**
  * Collection is a raw type here, so the compiler does not check what the elements are.
  */
 public boolean replaceArticleRelations(Collection articles);
 
 /**
  * These take one summary or a whole list under a key, the same kind of key that
  * Article.getContentSummaries(key) looks up.
  */
 public void addContentSummary(String key, ContentSummary contentSummary);
 public void setContentSummaries(String key, List<ContentSummary> list);

 public boolean addRoleKeeper(Person person, Type type)
 throws PersistentStoreException, NoSuchObjectException;
 /**
  * This overload also stores a free-text string with the role relation.
  */
 public boolean addRoleKeeper(Person person, Type type, String additionalInformation)
 throws PersistentStoreException, NoSuchObjectException;
 
 /**
  * Role keepers can be removed by person and role type, by person alone, or as a given array of
  * relations.
  */
 public boolean removeRoleKeeper(Person person, Type type)
 throws PersistentStoreException, NoSuchObjectException;
 public boolean removeRoleKeeper(Person person)
 throws PersistentStoreException, NoSuchObjectException;
 public boolean removeRoleKeepers(IORelation [] roleRelations)
 throws PersistentStoreException, NoSuchObjectException;
 
 /**
  * These are the values that update(Transition) accepts. Their names describe moves between staged
  * and published states, which Article reports through isStaged and getPublishedVariant.
  */
 public static enum Transition {
   STAGE,
   PUBLISH,
   UNPUBLISH_AND_KEEP_STAGED,
   UNPUBLISH_AND_KEEP_PUBLISHED,
   REVERT_STAGE,
   DELETE
 }

 /**
  * Performs the transition asked for
  */
 public void update(Transition transition)
   throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;
 
 /**
  * Returns a MutableTagRelation, so the caller can change the new tag relation after adding it.
  * remove takes the same Tag, and Article.has checks whether a tag is present.
  */
 public MutableTagRelation add(final Tag tag)
   throws IllegalArgumentException;
 public void remove(final Tag tag);
}

/*
 * Converts between the related-content relations stored on an article and ContentSummary objects
 * grouped by relation type name. Reading goes through getRelations, which copies the article's
 * relations and sorts them by their priority attribute, then getContentSummariesFromIORelations,
 * which files each relation under its type name and builds a summary from a descriptor chosen by
 * the related object's type. Writing goes the other way: an ordered summary list becomes relations
 * carrying the list position as priority and the summary's synthetic id, so a later read keeps the
 * same order and ids. The object loader, type manager and descriptor factory must be set through
 * the setters before use.
 */
package neo.xredsys.api;

import com.drasatia.common.util.CaseInsensitiveMapWrapper;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import neo.nursery.Bus;
import neo.nursery.BusException;
import neo.nursery.GlobalBus;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.ContentDescriptorFactory;
import neo.xredsys.content.type.RelationType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * A default implementation of IORelationContentSummaryConverter
 */
public class DefaultIORelationContentSummaryConverter implements IORelationContentSummaryConverter {
  /**
   * Relation attribute holding the UUID string that ties a relation to its summary across
   * conversions.
   */
  private static final String SYNTHETIC_ID_ATTRIBUTE = "syntheticId";
  protected Logger mLogger = Logger.getLogger(this.getClass());

  private ObjectLoader mObjectLoader;
  private TypeManager mTypeManager;
  private ContentDescriptorFactory mContentDescriptorFactory;

  /*
   * Finds out what type of descriptor to use by using the 
   * IORelation's right side object type
   */
  private ContentDescriptor getSummaryDescriptorForContent(IORelation pRelation){
    // Stays null when the right-side object type is not article, person or unknown.
    ContentDescriptor summaryDescriptor = null;
    // object type 1: article
    if ( pRelation.getRight().getObjectType() == IOAtom.OBJECTTYPE_ARTICLE ){
      // Loads the related article itself, because its summary descriptor depends on that article's
      // type.
      Article article = mObjectLoader.getArticle ( pRelation.getRight().getObjectId(), pRelation.getRight().getPublicationId());
      ContentDescriptor relatedContentDescriptor  = mContentDescriptorFactory.createContentDescriptorForArticle(article.getArticleType(), null);
      summaryDescriptor = relatedContentDescriptor.getSummaryDescriptor();
    }
    // object type 9: person, object type 11: external content
    else if ( pRelation.getRight().getObjectType() == IOAtom.OBJECTTYPE_PERSON || pRelation.getRight().getObjectType() == IOAtom.OBJECTTYPE_UNKNOWN){
      summaryDescriptor = ContentDescriptorArchetypes.NULL_DESCRIPTOR;
    }
    
    return summaryDescriptor;
  }

  /**
   * Builds a relation from pHashKey to the object named by the summary's content link. Articles
   * get ArticleHasRelatedArticle with the relation type named pName; persons get
   * ArticleRefersToEntity with the person reference type and pName stored in the element
   * attribute. Other object types throw IllegalArgumentException.
   */
  private IORelation getIORelation(ContentSummary pRelation, IOHashKey pHashKey, String pName) {
    IORelation result;
    Type type;
    URI href = pRelation.getContentLink().getHref();
    IOHashKey hashKey = IOHashKey.valueOf(href);
    // object type 1: article
    if (hashKey.getObjectType() == IOAtom.OBJECTTYPE_ARTICLE) {
      result = new IORelation(IORelation.ArticleHasRelatedArticle, pHashKey, hashKey);
      type = mTypeManager.getType(Type.RelationType, pName);
    } else {
      result = new IORelation(IORelation.ArticleRefersToEntity, pHashKey, hashKey);
      // object type 9: person
      if (hashKey.getObjectType() == IOAtom.OBJECTTYPE_PERSON) {
        type = mTypeManager.getType(Type.ArticleReferenceType, "person");
        result.addAttribute("element", pName);
      } else {
        throw new IllegalArgumentException(hashKey.getObjectType() + " is not supported");
      }
    }

    // Validate.notNull throws IllegalArgumentException, so an unknown relation type name is caught
    // by the list conversion just like an unsupported object type, and that summary is skipped.
    Validate.notNull(type, "The relation type with the name of '" + pName + "' does not exist.");
    result.addAttribute("type", type);
    // Copies the summary's relation id onto the relation; getContentSummary copies it back when
    // reading.
    result.setId(pRelation.getRelationID());
    return result;
  }

  @Override
  public Map<String, List<ContentSummary>> getContentSummariesFromIORelations(Article pArticle) {
    List<IORelation> relations = getRelations(pArticle);
    Map<String, List<ContentSummary>> map = new CaseInsensitiveMapWrapper();
    ArticleType articleType = pArticle.getArticleType();
    // Without an article type the result is an empty map, so every relation is left out.
    if (articleType == null) {
      return map;
    }
    RelationType[] relationTypes = articleType.getRelationTypes();
    // With no relation types configured, every relation is expected under RELATED; otherwise one
    // empty list is prepared for each configured type name.
    if (relationTypes == null || relationTypes.length == 0) {
      String name = "RELATED";
      map.put(name, new ArrayList<ContentSummary>(relations.size()));
    } else {
      for (RelationType relationType : relationTypes) {
        map.put(relationType.getName(), new ArrayList<ContentSummary>());
      }
    }
    // Relations arrive in priority order, so each list keeps that order. A relation whose type
    // name has no key, e.g. sidebar when only RELATED exists, is logged and left out.
    for (IORelation relation : relations) {
      String type = getRelationType(relation);
      List<ContentSummary> relationsForType = map.get(type);
      if(relationsForType != null) {
        relationsForType.add(getContentSummary(relation));
      }else {
        mLogger.warn(String.format("ignoring relation (%s) on content (%s): missing relation type %s", relation, pArticle, type));
      }
    }
    return map;
  }

  /**
   * Helper method to return the implementation of this interface.
   * @return an IORelationContentSummaryConverter implementation.
   */
  public static IORelationContentSummaryConverter getContentSummaryConverter() {
    try {
      Bus bus = GlobalBus.getGlobalBus();
      return (IORelationContentSummaryConverter) bus.lookup("/neo/io/content/IORelationContentSummaryConverter");
    } catch (BusException e) {
      // A failed bus lookup becomes an unchecked IllegalStateException.
      throw new IllegalStateException("Unable to find the content summary converter");
    }
  }

  @Override
  public String getRelationType(IORelation pRelation) {
    String relationType = null;
    // Person references keep their name in the element attribute and related articles keep a Type
    // under type; any other category, or a related article without a type, gives null.
    if (pRelation.getCategory() == IORelation.ArticleRefersToEntity) {
      // relation to person
      relationType = (String) pRelation.getAttribute("element");
    } else if (pRelation.getCategory() == IORelation.ArticleHasRelatedArticle) {
      Type type = (Type) pRelation.getAttribute("type");
      if (type != null) {
        relationType = type.getName();
      }
    }
    return relationType;
  }

  private ContentSummary getContentSummary(IORelation pRelation) { 
    // Reuses the relation's synthetic id when present; otherwise a random UUID is stored on the
    // relation, so converting the same relation object again yields the same id.
    String synthetic = (String) pRelation.getAttribute(SYNTHETIC_ID_ATTRIBUTE);

    if (synthetic == null) {
      synthetic = UUID.randomUUID().toString();
      pRelation.addAttribute(SYNTHETIC_ID_ATTRIBUTE, synthetic);
    }
    
    ContentDescriptor summaryDescriptor = getSummaryDescriptorForContent(pRelation);

    URI relatedContentEditUri = pRelation.getRight().toURI();
    // The link points at the related object's URI, with rel edit and the content-summary media
    // type.
    Link contentLink = new Link(
        relatedContentEditUri, 
        "edit",
        "application/vnd.drasatia.content-summary",
        "");     
    
    ContentSummary summary = new ContentSummary(summaryDescriptor, contentLink, UUID.fromString(synthetic));
    // Copies only attributes that are present and are instances of the property's declared type,
    // e.g. an Integer attribute is set only if the matching property is typed Integer or a
    // supertype of it.
    for (PropertyDescriptor propertyDescriptor : summaryDescriptor) {
      Object attributeValueOnIORelation = pRelation.getAttribute(propertyDescriptor.getName());
      if (attributeValueOnIORelation != null && propertyDescriptor.getType().isAssignableFrom(attributeValueOnIORelation.getClass())) {
        summary.setProperty(propertyDescriptor.getName(), attributeValueOnIORelation);
      }
    }

    summary.setRelationID(pRelation.getId());
    summary.setStatus(ContentSummary.Status.Ok);
    return summary;
  }

  @Override
  public List<IORelation> getRelations(Article pArticle) {
    // Copies the article's array into a new list, so sorting here and filtering in
    // getRelations(article, type) leave the article's own array unchanged.
    List<IORelation> result = new ArrayList<IORelation>(Arrays.asList(pArticle.getRelatedArticles()));
    // Ascending priority; relations without one count as -1 and come first.
    Collections.sort(result, new PriorityComporator());
    return result;
  }

  @Override
  public List<IORelation> convertContentSummaryListToIORelations(ArticleTransaction pTransaction, final String pName,
      List<ContentSummary> pList) {
    return convertContentSummaryListToIORelations(pTransaction.getHashKey(), pName, pList);
  }

  @Override
  public List<IORelation> convertContentSummaryListToIORelations(IOHashKey pHashKey, final String pName,
      List<ContentSummary> pList) {
    List<IORelation> result = new ArrayList<IORelation>();
    // A null list gives an empty result.
    if(pList != null ) {
      for (int i = 0; i < pList.size(); i++) {
        try {
            ContentSummary related = pList.get(i);
            IORelation relation = getIORelation(related, pHashKey, pName);
            relation.addAttribute(SYNTHETIC_ID_ATTRIBUTE, related.getSyntheticID().toString());
            // The list index becomes the priority, so summaries [A, B, C] get priorities 0, 1, 2
            // and read back in that order.
            relation.addAttribute("priority",i);
            result.add(relation);
        }
        catch ( IllegalArgumentException e){ //Illegalargument thrown from String to IOHASHKey couldn't parse LinkedRelation URLs correct
          mLogger.debug("Ignoring expection from IOHashkey due to it not recogniznig the external:// format used for  UnresolvedRelations",e);
        }
      }
    }
    return result;
  }

  @Override
  public List<IORelation> getRelations(Article pArticle, final String pRelationType) {
    List<IORelation> rels = getRelations(pArticle);
    // Removes in place every relation not matching pRelationType, compared ignoring case: person
    // references by their element attribute, all others by their Type name.
    CollectionUtils.filter(rels, new Predicate() {
        @Override
        public boolean evaluate(Object object) {
          IORelation relation = (IORelation) object;
          if (relation.getCategory() == IORelation.ArticleRefersToEntity) {
            String elementType = (String) relation.getAttribute("element");
            return pRelationType.equalsIgnoreCase(elementType);
          }
          Type type = (Type) relation.getAttribute("type");
          return pRelationType.equalsIgnoreCase(type.getName());
        }
      }
    );
    return rels;
  }

  public void setObjectLoader(ObjectLoader pObjectLoader) {
    mObjectLoader = pObjectLoader;
  }

  public void setTypeManager(TypeManager pTypeManager) {
    mTypeManager = pTypeManager;
  }

  public void setContentDescriptorFactory(ContentDescriptorFactory pContentDescriptorFactory) {
    mContentDescriptorFactory = pContentDescriptorFactory;
  }

  /**
   * Orders relations by their Integer priority attribute using Integer.compareTo.
   */
  private static class PriorityComporator implements Comparator<IORelation> {
    @Override
    public int compare(IORelation pLeft, IORelation pRight) {
      return getPriority(pLeft).compareTo(getPriority(pRight));
    }

    public Integer getPriority(IORelation pRelation) {
      Integer priority = (Integer) pRelation.getAttribute("priority");
      return priority == null ? -1 : priority;
    }
  }
}

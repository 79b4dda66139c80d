/*
 * Applies create, update and delete requests for relations between content objects: articles with
 * sections, pools, topics, referenced entities, role keepers and related articles, plus membership
 * of users and groups in groups, sections and protection domains. The generic createRelations,
 * updateRelations and deleteRelations dispatch each IORelation by its category to a typed method.
 * That method loads the objects and checks a permission, either a java.security permission through
 * AccessController or the injected PermissionChecker for articles. It then writes through a
 * manager, DAO or persistent object and posts IOEvents to the API's event manager. SQLException is
 * rethrown as PersistentStoreException or IllegalOperationException.
 */
package neo.xredsys.api;

import com.drasatia.nursery.Inject;

import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.Transaction;
import neo.nursery.AbstractNurseryService;
import neo.util.StringUtil;
import neo.xredsys.ArticleRelation;
import neo.xredsys.ArticleSection;
import neo.xredsys.PersonArticleRole;
import neo.xredsys.PoolEntry;
import neo.xredsys.Reference;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.acl.Role;
import neo.xredsys.auth.ECEPermission;
import neo.xredsys.auth.GroupPermission;
import neo.xredsys.auth.PermissionChecker;
import neo.xredsys.auth.PoolPermission;
import neo.xredsys.auth.PublicationPermission;
import neo.xredsys.auth.SectionPermission;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.article.ArticleRelationPair;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.dao.UserGroupDao;
import neo.xredsys.persistent.PersistentFactory;
import neo.xredsys.persistent.PersistentPool;
import neo.xredsys.persistent.PersistentSection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Priority;

/**
 * A rather complete {@link RelationUpdater} implementation.
 */
public class IORelationUpdater extends AbstractNurseryService implements RelationUpdater
{

  /**
   * Set through setUserGroupDao rather than injected, and not checked in startService. addToGroup
   * and removeFromGroup dereference it, so it must be set before any group membership call is
   * made.
   */
  private UserGroupDao mUserGroupDao;
  /**
   * Resolves Role objects from a name and a domain type and stores role grants and removals. Every
   * section, publication and protection-domain membership method goes through it, and like the DAO
   * it arrives only through its setter.
   */
  private ACLManager mACLManager;


  public UserGroupDao getUserGroupDao()
  {
    return mUserGroupDao;
  }

  public void setUserGroupDao(UserGroupDao pUserGroupDao)
  {
    this.mUserGroupDao = pUserGroupDao;
  }

  public ACLManager getACLManager()
  {
    return mACLManager;
  }

  public void setACLManager(ACLManager pACLManager)
  {
    mACLManager = pACLManager;
  }

  /**
   * Creates the persistent value objects filled in here: pool entries, references, person-article
   * roles and article relations. They are then handed to the pool objects and managers that store
   * them.
   */
  @Inject
  private PersistentFactory mPersistentFactory;
  /**
   * Checks article-level actions such as addRelation and removeRelation. Section, pool, group and
   * publication actions are checked with AccessController and explicit permission objects instead.
   */
  @Inject
  private PermissionChecker<IOObject> mPermissionChecker;

  /**
   * Fails startup if either injected collaborator is absent. The DAO and ACL manager are not part
   * of this check, so a missing one only shows up when a membership method runs.
   */
  protected void startService() throws Exception
  {
    validateNotNull(mPersistentFactory, "persistentFactory");
    validateNotNull(mPermissionChecker, "permissionChecker");
  }

  protected void stopService() throws Exception
  {
  }


  // Basic create/update/delete functionality
  public boolean createRelation(IORelation relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {
    return createRelations(new IORelation[]{relation});
  }

  /**
   * Handles the relations in array order, passing each one to the typed add method for its
   * category. The five role and pool-in-section categories throw UnsupportedOperationException,
   * and every relation before the failing one has already gone to its handler by then. A category
   * matching no branch is passed over and true is still returned. An empty array returns true with
   * no work.
   */
  public boolean createRelations(IORelation[] relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {
    for (int i = 0;i < relation.length;i++)
    {
      if (relation[i].getCategory() == IORelation.ArticleInSection)
      {
        addArticleToSection(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.ArticleInPool)
      {
        addArticleToPool(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.ArticleInTopic)
      {
        addArticleToTopic(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.ArticleRefersToEntity)
      {
        addEntityToArticle(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.ArticleHasRoleKeeper)
      {
        addArticleRoleKeeper(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.ArticleHasRelatedArticle)
      {
        addArticleRelation(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.PersonSectionRole)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.createRelation(IORelation relation) is not implemented for Category"
                + " IORealtion.PersonSectionRole.");
      }
      else if (relation[i].getCategory() == IORelation.UserGroupSectionRole)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.createRelation(IORelation relation) is not implemented "
                + "for Category IORealtion.UserGroupSectionRole");
      }
      else if (relation[i].getCategory() == IORelation.ActivePoolInSection)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.createRelation(IORelation relation) is not implemented"
                + " for Category IORealtion.ActivePoolInSection.");
      }
      else if (relation[i].getCategory() == IORelation.PoolInSection)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.createRelation(IORelation relation) is not implemented"
                + " for Category IORealtion.PoolInSection.");
      }
      else if (relation[i].getCategory() == IORelation.PersonCatalogRole)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.createRelation(IORelation relation) is not implemented"
                + " for Category IORealtion.PersonCatalogRole.");
      }
    }
    return true;
  }

  public boolean updateRelation(IORelation relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {
    return updateRelations(new IORelation[]{relation});
  }

  /**
   * Uses the same dispatch as createRelations, but ArticleInSection has no update path and throws.
   * Pool and topic relations update the pool entry, entity relations rewrite a stored reference by
   * id, and role keepers go through IOUtil's conversion.
   */
  public boolean updateRelations(IORelation[] relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {
    for (int i = 0;i < relation.length;i++)
    {
      if (relation[i].getCategory() == IORelation.ArticleInSection)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.updateRelation(IORelation relation) is not implemented for "
                + "Category IORealtion.ArticleInSection.");
      }
      else if (relation[i].getCategory() == IORelation.ArticleInPool)
      {
        updateArticlePoolRelation(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.ArticleInTopic)
      {
        updateArticleTopicRelation(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.ArticleRefersToEntity)
      {
        updateArticleEntityRelation(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.ArticleHasRoleKeeper)
      {
        updateArticleRoleKeeper(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.ArticleHasRelatedArticle)
      {
        // Routed through the batch method as a one-element array, so listeners receive
        // OBJECT_RELATION_CHANGED rather than an added event.
        updateArticleRelations(new IORelation[]{relation[i]});
      }
      else if (relation[i].getCategory() == IORelation.PersonSectionRole)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.createRelation(IORelation relation) is not implemented for "
                + "Category IORealtion.PersonSectionRole.");
      }
      else if (relation[i].getCategory() == IORelation.UserGroupSectionRole)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.createRelation(IORelation relation) is not implemented for"
                + " Category IORealtion.UserGroupSectionRole");
      }
      else if (relation[i].getCategory() == IORelation.ActivePoolInSection)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.createRelation(IORelation relation) is not implemented"
                + " for Category IORealtion.ActivePoolInSection.");
      }
      else if (relation[i].getCategory() == IORelation.PoolInSection)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.createRelation(IORelation relation) is not implemented "
                + "for Category IORealtion.PoolInSection.");
      }
      else if (relation[i].getCategory() == IORelation.PersonCatalogRole)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.createRelation(IORelation relation) is not implemented"
                + " for Category IORealtion.PersonCatalogRole.");
      }
    }
    return true;
  }

  public boolean deleteRelation(IORelation relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {
    return deleteRelations(new IORelation[]{relation});
  }

  /**
   * Mirrors createRelations for removal, in array order and with the same unsupported categories.
   * Topic removal takes the article out of both the section and its active pool.
   */
  public boolean deleteRelations(IORelation[] relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {
    for (int i = 0;i < relation.length;i++)
    {
      if (relation[i].getCategory() == IORelation.ArticleInSection)
      {
        removeArticleFromSection(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.ArticleInPool)
      {
        removeArticleFromPool(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.ArticleInTopic)
      {
        removeArticleFromTopic(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.ArticleRefersToEntity)
      {
        // A positive relation id names one stored reference, which is removed alone. With an id of
        // zero or less, every reference between the article and the entity is removed, narrowed to
        // certain types only when a Type[] is stored under the "type" attribute.
        if (relation[i].getId() > 0)
        {
          removeEntityFromArticle(relation[i]);
        }
        else
        {
          removeEntitiesFromArticle(relation[i]);
        }
      }
      else if (relation[i].getCategory() == IORelation.ArticleHasRoleKeeper)
      {
        removeArticleRoleKeeper(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.ArticleHasRelatedArticle)
      {
        removeArticleRelation(relation[i]);
      }
      else if (relation[i].getCategory() == IORelation.PersonSectionRole)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.deleteRelation(IORelation relation) is not implemented "
                + "for Category IORealtion.PersonSectionRole.");
      }
      else if (relation[i].getCategory() == IORelation.UserGroupSectionRole)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.deleteRelation(IORelation relation) is not implemented "
                + "for Category IORealtion.UserGroupSectionRole.");
      }
      else if (relation[i].getCategory() == IORelation.ActivePoolInSection)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.deleteRelation(IORelation relation) is not implemented"
                + " for Category IORealtion.ActivePoolInSection.");
      }
      else if (relation[i].getCategory() == IORelation.PoolInSection)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.deleteRelation(IORelation relation) is not implemented "
                + "for Category IORealtion.PoolInSection.");
      }
      else if (relation[i].getCategory() == IORelation.PersonCatalogRole)
      {
        throw new UnsupportedOperationException(
                "IORelationUpdater.deleteRelation(IORelation relation) is not implemented "
                + "for Category IORealtion.PersonCatalogRole.");
      }
    }

    return true;
  }

  // Relations between article and topic
  public boolean addArticleToTopic(IORelation relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {
    // Check if we are trying to add the main article to the topic
    // This is not allowed!
    // Instead use setMainArticleInTopic()
    Integer priority = (Integer) relation.getAttributes().get("priority");
    if (priority != null && priority.equals(Article.MAIN_IN_TOPIC_PRIORITY))
    {
      throw new IllegalOperationException(
              "Do not use this method to add MainArticle to a Topic. Use setMainArticleInTopic() instead.");
    }

    // Using a Section to store Topics.
    // Add the Article to the Section
    Section section = (Section) IOAPI.getAPI().getObjectLoader().getObject(relation.getRight());
    Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relation.getLeft());
    // The section link is made with the default priority of -1, whatever priority the relation
    // carries. The relation's priority only reaches the pool entry created below.
    addArticleToSection(article, section);

    // Add the Article to the pool on the Section
    // Add or Update, as the IORelation will only contain "ArticleInPool" not "ArticleInTopic"
    IORelation topicRel = null;
    // Swaps the section key on the right for the key of that section's active pool.
    // addArticleToPool then sees an ordinary pool relation with the same left key and attributes.
    topicRel = getTopicRelationWithPool(relation);
    addArticleToPool(topicRel);
    return true;
  }

  /**
   * Mirror of addArticleToTopic. The article leaves the section first and the active pool second,
   * so if the section removal throws, the pool entry is left in place.
   */
  public boolean removeArticleFromTopic(IORelation relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {

    // Check if we are trying to remove the main article from the topic
    // This is not allowed!
    Integer priority = (Integer) relation.getAttributes().get("priority");
    // The same main-article guard as on add, so the current main article cannot be removed through
    // this path either.
    if (priority != null && priority.equals(Article.MAIN_IN_TOPIC_PRIORITY))
    {
      throw new IllegalOperationException(
              "Do not use this method to add MainArticle to a Topic. Use setMainArticleInTopic() instead.");
    }

    // Remove the Article from the Section
    Section section = (Section) IOAPI.getAPI().getObjectLoader().getObject(relation.getRight());
    Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relation.getLeft());
    removeArticleFromSection(article, section);


    // Remove the article from the pool on the section.
    // Remove or Update, as the IORelation will only contain "ArticleInPool" not "ArticleInTopic"
    IORelation topicRel = null;
    topicRel = getTopicRelationWithPool(relation);
    removeArticleFromPool(topicRel);

    return true;
  }

  /**
   * Only the pool entry in the section's active pool is updated. The article's section link is
   * left as it is, so a priority change here affects ordering in the pool alone.
   */
  public boolean updateArticleTopicRelation(IORelation relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {
    IORelation topicRel = null;
    topicRel = getTopicRelationWithPool(relation);
    return updateArticlePoolRelation(topicRel);
  }

  /**
   * Makes the left article the single main article of the topic section on the right. It removes
   * the former main from the section, then adds or updates the article's entry in the active pool.
   * Next it sets MAIN_IN_TOPIC_PRIORITY on the article itself under a lock, and finally re-adds
   * the article to the section with that priority. The relation must be of category
   * ArticleInTopic. A SQLException from the section lookup becomes PersistentStoreException.
   */
  public boolean setMainArticleInTopic(IORelation relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {
    if (mLogger.isDebugEnabled())
    {
      mLogger.debug("Setting main article in topic. Relation: " + relation);
    }
    // Check if the relation is of type "ArticleInTopic"
    if (relation.getCategory() != IORelation.ArticleInTopic)
    {
      if (mLogger.isEnabledFor(Priority.ERROR))
      {
        mLogger.error(
                "Error when setting main article in topic. Relation was not of category"
                + " IORelation.ArticleInTopic. Relation was: " + relation);
      }
      throw new IllegalOperationException(
              "Error when setting main article in topic. Relation was not of category "
              + "IORelation.ArticleInTopic. Relation was: " + relation);
    }
    try
    {

      // The right key still names the section at this point. The converted relation points at the
      // section's active pool, whose section id and publication drive the lookups below.
      IORelation topicRel = getTopicRelationWithPool(relation);

      // Pool is a topic
      Pool pool = (Pool) IOAPI.getAPI().getObjectLoader().getObject(topicRel.getRight());

      // Remove article in the section that contains the former main, because
      // only one main attribute is allowed in a section
      PersistentSection ioSection = (PersistentSection) IOUtil.getIOSection(pool.getSectionId());
      // Only the first article found with the main priority is treated as the former main. A null
      // or empty result means the topic has no main yet, and nothing is removed.
      ArticleSection[] as = ioSection.getArticleRelations(Article.MAIN_IN_TOPIC_PRIORITY);
      if (as != null && as.length > 0)
      {
        ArticleSection formerMain = as[0];
        Article article = IOAPI.getAPI().getObjectLoader().getArticle(formerMain.getArticleID(), pool.getOwnerPublicationId());
        Section section = IOAPI.getAPI().getObjectLoader().getSection(formerMain.getSectionID());
        IOAPI.getAPI().getRelationUpdater().removeArticleFromSection(article, section);
      }

      // Add the article in the pool, if it is not already added
      // If pool already contained the Article, this update the relation.
      addArticleToPool(topicRel);


      // Get Article to be set as new main
      Article newMain = IOAPI.getAPI().getObjectLoader().getArticle(relation.getLeft().getObjectId(),
              pool.getOwnerPublicationId());

      // Set priority on new main article
      ArticleTransaction at = (ArticleTransaction) newMain.lock(null);
      // The lock taken above is released in finally, so a failing setPriority or update does not
      // leave the article locked.
      try
      {
        at.setPriority(Article.MAIN_IN_TOPIC_PRIORITY);
        at.update();
      }
      finally
      {
        at.release();
      }

      // Remove current article with MAIN priority, as it is the
      // section that has been turned into a topic that is the real section for
      // the article
      if (ioSection.containsArticle(newMain.getId()))
      {
        // could be same as current main
        removeArticleFromSection(newMain, pool.getSection());
      }
      // Add the new main article with MAIN priority to give the topics
      // section an updated sort order. The article is only in the pool, so
      // we need to get it to be found in the section
      addArticleToSection(newMain, pool.getSection(), Article.MAIN_IN_TOPIC_PRIORITY);

    }
    catch (SQLException de)
    {
      throw new PersistentStoreException(de);
    }
    return true;
  }

  /**
   * For a relation from article 5 to section 12 whose active pool is 34, the result keeps the
   * category, left key and attribute map. Its right key becomes (pool type, 34, publication id of
   * the section key). The section must exist and have an active pool, otherwise
   * getActivePool().getId() cannot be reached.
   */
  private IORelation getTopicRelationWithPool(IORelation relation)
          throws PersistentStoreException, NoSuchObjectException
  {
    Section section = IOAPI.getAPI().getObjectLoader().getSection(relation.getRight().getObjectId());
    IOHashKey right = new IOHashKey(IOAtom.OBJECTTYPE_POOL, section.getActivePool().getId(), relation.getRight().getPublicationId());
    return new IORelation(relation.getCategory(), relation.getLeft(), right, relation.getAttributes());
  }

  // Relations between article and section
  public boolean addArticleToSection(IORelation relation)
          throws PersistentStoreException,
          NoSuchObjectException
  {
    // A missing priority maps to -1, the same value the two-argument overload passes. The left and
    // right keys are loaded through the object loader and cast to Article and Section.
    Integer priority = (Integer) relation.getAttributes().get("priority");
    Section section = (Section) IOAPI.getAPI().getObjectLoader().getObject(relation.getRight());
    Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relation.getLeft());
    return addArticleToSection(article, section,
            (priority != null ? priority.intValue() : -1));
  }

  public boolean addArticleToSection(
          Article article, Section section)
          throws PersistentStoreException, NoSuchObjectException
  {
    return addArticleToSection(article, section, -1);
  }

  /**
   * Virtual sections are refused before the addArticle permission is checked, so they fail with
   * PersistentStoreException whatever the caller's rights. The events returned by the section's
   * addArticle are posted only after that write succeeds. A SQLException keeps only its message,
   * not its cause.
   */
  public boolean addArticleToSection(
          Article article, Section section, int priority)
          throws PersistentStoreException, NoSuchObjectException
  {
    // Make sure the section is writeable
    if (section instanceof VirtualSection)
    {
      throw new PersistentStoreException("Can not add artilces to a virtual section");
    }

    SectionPermission perm = new SectionPermission(String.valueOf(section.getId()),"addArticle");
    AccessController.checkPermission(perm);

    neo.xredsys.Section ioSection = IOUtil.getIOSection(section.getId());

    try
    {
      if (mLogger.isDebugEnabled())
        mLogger.debug("add article: " + article.getId() + " to section: " + section.getId() + " priority: " + priority);
      postEvents(ioSection.addArticle(article.getId(), priority));
    }
    catch (SQLException dbe)
    {
      throw new PersistentStoreException(dbe.getMessage());
    }
    return true;
  }

  public boolean removeArticleFromSection(IORelation pRelation) throws
          PersistentStoreException, NoSuchObjectException,
          IllegalOperationException
  {
    Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(pRelation.getLeft());
    Section section = (Section) IOAPI.getAPI().getObjectLoader().getObject(pRelation.getRight());
    return removeArticleFromSection(article, section);
  }

  /**
   * Needs the removeArticle permission on the section. Unlike the add path there is no
   * virtual-section check, and no events are posted after the removal.
   */
  public boolean removeArticleFromSection(
          Article article, Section section)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {
    SectionPermission perm = new SectionPermission(String.valueOf(section.getId()),"removeArticle");
    AccessController.checkPermission(perm);

    neo.xredsys.Section ioSection = IOUtil.getIOSection(section.getId());
    try
    {
      if (mLogger.isDebugEnabled()) mLogger.debug("remove article: " + article.getId() + " fromsection: " + section.getId());
      ioSection.removeArticle(article.getId());
    }
    catch (SQLException dbe)
    {
      throw new PersistentStoreException(dbe.getMessage());
    }
    return true;
  }

  /**
   * Deletes every section link of the article through ArticleManager in one call instead of
   * visiting sections one by one. No events are posted.
   */
  public boolean removeArticleFromAllSections(Article article)
          throws PersistentStoreException, NoSuchObjectException,
          IllegalOperationException
  {
    try {
      ArticleManager am = ArticleManager.getArticleManager();
      if (mLogger.isDebugEnabled()) mLogger.debug("Removing article: " + article.getId() + " from all sections");
      am.deleteArticleSection(article.getId());          
      return true;
    } catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
  }

  /**
   * Narrows the bulk delete to section links stored with the given priority. For example, priority
   * 3 removes only the article's links that carry priority 3 and leaves its other links in place.
   */
  public boolean removeArticleFromAllSections(Article article, int priority)
          throws PersistentStoreException, NoSuchObjectException,
          IllegalOperationException
  {
      try {
         ArticleManager am = ArticleManager.getArticleManager();
         if (mLogger.isDebugEnabled()) mLogger.debug("Removing article: " + article.getId() + " from all sections with priority " + priority);
         am.deleteArticleSection(article.getId(), priority);
         return true;
      }
      catch (SQLException e) {
         throw new PersistentStoreException(e);
   }
  }

  // Relations between article and pool
  public boolean addArticlesToPool(IORelation[] relations)
          throws PersistentStoreException, NoSuchObjectException,
          IllegalOperationException
  {
    // Every relation is validated, defaulted and permission-checked before any entry is written,
    // so one bad relation stops the whole batch. The pool is taken from the first relation alone
    // and all entries are added to it, so the array needs at least one element.
    PoolEntry[] pes = new PoolEntry[relations.length];
    try
    {
      for (int i = 0;i < relations.length;i++)
      {
        pes[i] = checkAndGetPoolEntry(relations[i]);
      }
      PersistentPool ioPool = (PersistentPool)
              IOUtil.getIOPool(relations[0].getRight().getObjectId(),
              relations[0].getRight().getPublicationId());
      ioPool.addPoolentries(pes);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  /**
   * Adds the article to the pool like addArticleToPool. It then posts OBJECT_MODIFIED for the pool
   * key only when the entry's state is named "published".
   */
  public boolean addArticleToPoolWithPresentationEvent(IORelation relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {

    // addArticleToPool fills a missing state with the desked type on this same relation. The state
    // attribute read below is therefore present once it returns.
    boolean ret = addArticleToPool(relation);

    // post this event only if the state of the added article is "published"
    if ("published".equals(((Type) relation.getAttribute("state")).getName()))
    {
      postEvent(new IOEvent(this, IOEvent.OBJECT_MODIFIED, relation.getRight()));
    }

    return ret;
  }

  /**
   * Synchronized on this updater, as is removeArticleFromPool(IORelation); the other pool methods
   * are not. The relation is checked and defaulted in checkAndGetPoolEntry, which also checks the
   * pool permission, before the single entry is written.
   */
  public synchronized boolean addArticleToPool(IORelation relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {
    PersistentPool ioPool = (PersistentPool)
            IOUtil.getIOPool(relation.getRight().getObjectId(),
            relation.getRight().getPublicationId());
    PoolEntry pe = checkAndGetPoolEntry(relation);

    try
    {
      ioPool.addPoolEntry(pe);
    }
    catch (SQLException dbe)
    {
      throw new PersistentStoreException(dbe);
    }
    return true;
  }

  /**
   * Validates the relation and writes defaults into its own attribute map: priority 0, layoutId -1
   * and the desked state, so callers see the filled values afterwards. The permission action is
   * built from the state name. For example, a relation without a state needs
   * PoolPermission(sectionId, "addRelation_desked"). activateDate and expireDate are copied as
   * given and may be null.
   */
  private PoolEntry checkAndGetPoolEntry(IORelation relation)
          throws PersistentStoreException, NoSuchObjectException,
          IllegalOperationException
  {

    if (mLogger.isDebugEnabled())
    {
      mLogger.debug("left: " + relation.left);
      mLogger.debug("right: " + relation.right);
    }

    checkNull(relation, "null relation to IORelationUpdater.addArticleToPool");
    checkLeftInvalid(relation, "relation's left is invalid in IORelationUpdater.addArticleToPool");
    checkRightInvalid(relation, "relation's right is invalid in IORelationUpdater.addArticleToPool");

    // Optional attributes with defaults: "priority", "layoutId", "state".
    // Optional attributes: "activateDate","expireDate".
    if (relation.getAttribute("priority") != null)
    {
      checkAttributeInt(relation, "priority", "priority is not Integer in IORelationUpdater.addArticleToPool");
    }
    else
    {
      relation.setAttribute("priority", new Integer(0));
    }
    if (relation.getAttribute("layoutId") != null)
    {
      checkAttributeInt(relation, "layoutId", "layoutId is not set, or not Integer in IORelationUpdater.addArticleToPool");
    }
    else
    {
      relation.setAttribute("layoutId", new Integer(-1));
    }
    if (relation.getAttribute("state") != null)
    {
      checkAttributeType(relation, "state", "state is not set, or not Type in IORelationUpdater.addArticleToPool");
    }
    else
    {
      // Default state: desked
      Type state = IOAPI.getAPI().getTypeManager().
              getType(Type.ArticlePoolStateType, "desked");
      relation.setAttribute("state", state);
    }
    PersistentPool ioPool = (PersistentPool)
            IOUtil.getIOPool(relation.getRight().getObjectId(),
            relation.getRight().getPublicationId());
    
    
    // The permission is keyed by the id of the section that owns the pool, not by the pool id.
    // Rights granted on a section therefore cover its pools.
    PoolPermission perm = new PoolPermission(String.valueOf(ioPool.getSectionID()),
            "addRelation_" + ((Type) relation.getAttribute("state")).getName());
    AccessController.checkPermission(perm);

    PoolEntry pe = mPersistentFactory.createPoolEntry();
    pe.setPoolID(relation.getRight().getObjectId());
    pe.setArticleID(relation.getLeft().getObjectId());
    pe.setLayoutID(((Integer) relation.getAttribute("layoutId")).intValue());
    pe.setActivateDate((Timestamp) relation.getAttribute("activateDate"));
    pe.setExpireDate((Timestamp) relation.getAttribute("expireDate"));
    int pri = ((Integer) relation.getAttribute("priority")).intValue();
    pe.setPriority(pri);
    
    pe.setArticlePoolState(((Type) relation.getAttribute("state")).getId());
    return pe;
  }

  /**
   * Checks removeRelation_ and addRelation_ once, for the state with code codeId, not for each
   * relation's own state. It then validates and defaults every relation and builds all entries
   * before the single removeAndAddPoolentries call. The default state here is looked up by code 1,
   * not by the name used in checkAndGetPoolEntry. The pool comes from the first relation, so the
   * array must not be empty.
   */
  public boolean replaceArticlesInPool(
          IORelation[] relations, int codeId)
          throws PersistentStoreException, NoSuchObjectException,
          IllegalOperationException
  {
    if (mLogger.isDebugEnabled()) { mLogger.debug("Removing Articles with state: " + codeId + " from Pool"); }
    PersistentPool ioPool = null;
    PoolEntry[] pEntries = new PoolEntry[relations.length];
    ioPool = (PersistentPool)
            IOUtil.getIOPool(relations[0].getRight().getObjectId(),
            relations[0].getRight().getPublicationId());

    if (ioPool != null)
    {
        Type state = IOAPI.getAPI().getTypeManager().getType(Type.ArticlePoolStateType, codeId);
        PoolPermission perm = new PoolPermission(String.valueOf(ioPool.getSectionID()), "removeRelation_" + state.getName());
        AccessController.checkPermission(perm);
        perm = new PoolPermission(String.valueOf(ioPool.getSectionID()), "addRelation_" + state.getName());
        AccessController.checkPermission(perm);
    }

    for (int i = 0;i < relations.length;i++)
    {
      if (mLogger.isDebugEnabled())
      {
        mLogger.debug("left: " + relations[i].left);
        mLogger.debug("right: " + relations[i].right);
      }

      checkNull(relations[i], "null relation to IORelationUpdater.addArticleToPool");
      checkLeftInvalid(relations[i], "relation's left is invalid in IORelationUpdater.addArticleToPool");
      checkRightInvalid(relations[i], "relation's right is invalid in IORelationUpdater.addArticleToPool");

      if (relations[i].getAttribute("priority") != null)
      {
        checkAttributeInt(relations[i], "priority", "priority is not Integer in IORelationUpdater.addArticleToPool");
      }
      else
      {
        relations[i].setAttribute("priority", new Integer(0));
      }
      if (relations[i].getAttribute("layoutId") != null)
      {
        checkAttributeInt(relations[i], "layoutId", "layoutId is not set, or not Integer in IORelationUpdater.addArticleToPool");
      }
      else
      {
        relations[i].setAttribute("layoutId", new Integer(-1));
      }

      if (relations[i].getAttribute("state") != null)
      {
        checkAttributeType(relations[i], "state", "state is not set, or not Type in IORelationUpdater.addArticleToPool");
      }
      else
      {
        // Default state: code 1
        Type state = IOAPI.getAPI().getTypeManager().getType(Type.ArticlePoolStateType, 1);
        relations[i].setAttribute("state", state);
      }

      PoolEntry pe = mPersistentFactory.createPoolEntry();
      pe.setPoolID(relations[i].getRight().getObjectId());
      pe.setArticleID(relations[i].getLeft().getObjectId());
      pe.setLayoutID(((Integer) relations[i].getAttribute("layoutId")).intValue());
      pe.setPriority(((Integer) relations[i].getAttribute("priority")).intValue());
      pe.setArticlePoolState(((Type) relations[i].getAttribute("state")).getId());
      pe.setActivateDate((Timestamp) relations[i].getAttribute("activateDate"));
      pe.setExpireDate((Timestamp) relations[i].getAttribute("expireDate"));
      pEntries[i] = pe;
    }
    try
    {
      ioPool.removeAndAddPoolentries(pEntries, codeId);
    }
    catch (SQLException dbe)
    {
      throw new PersistentStoreException(dbe.getMessage());
    }
    return true;
  }

  /**
   * Null arguments give IllegalArgumentException, and a pool id of -1 from IOUtil counts as no
   * pool and gives NoSuchObjectException. The removeRelation_ permission for the entry's state is
   * checked only when the pool has an entry for the article; without one the removal call still
   * runs.
   */
  public boolean removeArticleFromPool(
          Article article, Pool pool)
          throws PersistentStoreException, NoSuchObjectException,
          IllegalOperationException
  {
    if (article == null || pool == null)
    {
      throw new IllegalArgumentException(
              "article or pool is null in IORelationUpdater.removeArticleFromPool");
    }
    PersistentPool ioPool = (PersistentPool)
            IOUtil.getIOPool(pool.getId(), pool.getOwnerPublicationId());
    if (ioPool != null && ioPool.getPoolID() != -1)
    {
      IORelation entry = pool.getArticleRelation(article);
      if (entry != null)
      {
        PoolPermission perm = new PoolPermission(String.valueOf(ioPool.getSectionID()),
                "removeRelation_" + ((Type) entry.getAttribute("state")).getName());
        AccessController.checkPermission(perm);
      }
      try
      {
        ioPool.removePoolEntry(article.getId());
      }
      catch (SQLException dbe)
      {
        throw new PersistentStoreException(dbe.getMessage());
      }
      return true;
    }
    else
    {
      throw new NoSuchObjectException(
              "no such pool in IORelationUpdater.removeArticleFromPool");
    }
  }

    /**
     * Removes the entry identified by article, pool and the relation's priority, which must be
     * present as an Integer. getIOPoolFromRelation has already required the entry to exist and
     * checked the removeRelation permission for its state.
     */
    public boolean removeEntryFromPool(IORelation pRelation)
    {
       neo.xredsys.Pool ioPool = getIOPoolFromRelation(pRelation);
       try
       {
          PoolEntry entry = new PoolEntry();
          entry.setArticleID(pRelation.getLeft().getObjectId());
          entry.setPoolID(pRelation.getRight().getObjectId());
          entry.setPriority(((Integer) pRelation.getAttribute("priority")).intValue());
          ioPool.removePoolentries(new PoolEntry[]{entry});
       }
       catch (SQLException dbe)
       {
          throw new PersistentStoreException(dbe.getMessage());
       }
       return true;
    }

  /**
   * Removes by article id alone, so any priority on the relation is ignored. The entry must exist,
   * otherwise getIOPoolFromRelation throws IllegalArgumentException before anything is removed.
   */
  public synchronized boolean removeArticleFromPool(IORelation relation)
          throws PersistentStoreException, NoSuchObjectException,
          IllegalOperationException
  {
      neo.xredsys.Pool ioPool = getIOPoolFromRelation(relation);
      try
      {
          ioPool.removePoolEntry(relation.getLeft().getObjectId());
      }
      catch (SQLException dbe)
      {
          throw new PersistentStoreException(dbe.getMessage());
      }
      return true;
  }


   /**
    * Gets the reference to an internal pool representation
    */
   private neo.xredsys.Pool getIOPoolFromRelation(final IORelation relation)
   {
      checkNull(relation, "relation is null in IORelationUpdater.removeArticleFromPool");
      checkLeftInvalid(relation, "relation's left is invalid in IORelationUpdater.removeArticleFromPool");
      checkRightInvalid(relation, "relation's right is invalid in IORelationUpdater.removeArticleFromPool");

      // The pool and the article are loaded inside doPrivileged, so loading them does not depend
      // on the caller's own permissions. The only check applied to the caller is the
      // removeRelation_ permission for the entry's state below.
      Pool pool = (Pool) AccessController.doPrivileged
      (new PrivilegedAction()
      {
        public Object run()
        {
          return IOAPI.getAPI().getObjectLoader().getObject(relation.getRight());
        }
      });
      final Article article = (Article) AccessController.doPrivileged
      (new PrivilegedAction()
      {
        public Object run()
        {
          return IOAPI.getAPI().getObjectLoader().getObject(relation.getLeft());
        }
      });
      IORelation entry = pool.getArticleRelation(article);
      if (entry == null)
      {
        throw new IllegalArgumentException("Entry does not exist");
      }
      // Requires the pool to be a PoolImpl. Its internal pool is what both callers write to after
      // this helper returns.
      neo.xredsys.Pool ioPool = ((PoolImpl) pool).getIOPool();
      PoolPermission perm = new PoolPermission(String.valueOf(ioPool.getSectionID()),
              "removeRelation_" + ((Type) entry.getAttribute("state")).getName());
      AccessController.checkPermission(perm);
      return ioPool;
   }

  /**
   * Requires only removeRelation_published on the pool's section, whatever states the removed
   * entries have. A pool id of -1 from IOUtil means the pool was not found and gives
   * NoSuchObjectException.
   */
  public boolean removeAllArticlesFromPool(Pool pool)
          throws PersistentStoreException, NoSuchObjectException,
          IllegalOperationException
  {
    if (pool == null)
    {
      throw new IllegalArgumentException(
              "pool is null in IORelationUpdater.removeAllArticlesFromPool");
    }
    PersistentPool ioPool = (PersistentPool)
            IOUtil.getIOPool(pool.getId(), pool.getOwnerPublicationId());
    if (ioPool != null && ioPool.getPoolID() != -1)
    {
      PoolPermission perm = new PoolPermission(String.valueOf(ioPool.getSectionID()), "removeRelation_published");
      AccessController.checkPermission(perm);
      try
      {
        ioPool.removeAllPoolEntries();
      }
      catch (SQLException dbe)
      {
        throw new PersistentStoreException(dbe.getMessage());
      }
      return true;
    }
    else
    {
      throw new NoSuchObjectException(
              "no such pool in IORelationUpdater.removeAllArticlesFromPool");
    }
  }

  /**
   * Works on ids only and never loads the article. codeId limits removal to entries in that pool
   * state, while the one-argument overload below removes them all.
   */
  public boolean removeArticleFromAllPools(int articleId, int codeId) throws PersistentStoreException
  {
    try
    {
      if (mLogger.isDebugEnabled()) mLogger.debug("Removing article: " + articleId + " of type: " + codeId + " from all pools");
      PoolManager pm = PoolManager.getPoolManager();
      pm.removeArticleFromAllPools(articleId, codeId);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  public boolean removeArticleFromAllPools(int articleId) throws PersistentStoreException
  {
    try
    {
      if (mLogger.isDebugEnabled()) mLogger.debug("Removing article: " + articleId + " from all pools");
      PoolManager pm = PoolManager.getPoolManager();
      pm.removeArticleFromAllPools(articleId);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  /**
   * Checks the permission on the pool's section before anything is loaded, then removes through
   * PoolManager by pool id and logs at info level.
   */
  public void removeAllPublishedArticlesFromPool(Pool pool)
          throws PersistentStoreException, NoSuchObjectException,
          IllegalOperationException
  {
    PoolPermission perm = new PoolPermission(String.valueOf(pool.getSectionId()), "removeRelation_published");
    AccessController.checkPermission(perm);
    try
    {
      PersistentPool ioPool = (PersistentPool)
              IOUtil.getIOPool(pool.getId(), pool.getOwnerPublicationId());
      PoolManager pm = PoolManager.getPoolManager();
      pm.removePublishedArticlesFromPool(pool.getId());
      if (mLogger.isInfoEnabled()) mLogger.info("removed all published articles in pool: " + pool.getId());
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  /**
   * A null relation fails here with its own message, before the batch method is reached.
   */
  public boolean updateArticlePoolRelation(IORelation relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {

    checkNull(relation, "relation is null in IORelationUpdater.updateArticlePoolRelation");
    return updateArticlePoolRelations(new IORelation[]{relation});
  }

  /**
   * Update the relation for all the given IORelation. All relations must be
   * between a unique Pool	and many articles. If these conditions are not met, the
   * method will throw an illegal parameter exception.
   */
  public boolean updateArticlePoolRelations(IORelation[] relations)
          throws PersistentStoreException, NoSuchObjectException,
          IllegalOperationException
  {
    // A null array is rejected, while an empty one returns true without loading anything.
    if (relations == null)
    {
      throw new IllegalArgumentException(
              "relations is null in IORelationUpdater.updateArticlePoolRelations");
    }
    if (relations.length == 0)
    {
      return true;
    }
    if (mLogger.isDebugEnabled()) mLogger.debug("Update article pool relations for pool " + relations[0].getRight());

    // The pool is resolved once from the first relation. The loop below then requires every other
    // relation to have an equal right key.
    PersistentPool ioPool = (PersistentPool)
            IOUtil.getIOPool(relations[0].getRight().getObjectId(), relations[0].getRight().getPublicationId());
    if (ioPool == null)
    {
      mLogger.warn("Right side of relation was not a valid pool: " + relations[0].getRight());
      throw new NoSuchObjectException("Right side of relation was not a valid pool: " + relations[0].getRight());
    }
    IOHashKey right = relations[0].getRight();

    // Do security checks and check if all the given arguments are valid
    for (int i = 0;i < relations.length;i++)
    {
      checkNull(relations[i], "one or more relations are null in IORelationUpdater.updateArticlePoolRelations");
      checkLeftInvalid(relations[i], "one or more relations has invalid left "
              + "references in IORelationUpdater.updateArticlePoolRelations");
      checkRightInvalid(relations[i], "one or more relations has invalid right "
              + "references in IORelationUpdater.updateArticlePoolRelations");
      // Unlike the add path, no defaults are applied. priority must already be an Integer, and the
      // state Type is read for the permission action without a fallback.
      checkAttributeInt(relations[i], "priority", "one or more relations does not "
              + "have, or have invalid \"property\" attribute");
      if (!(relations[i].getRight().equals(right)))
      {
        throw new IllegalArgumentException("all relations must be to the same pool"
                + " in IORelationUpdater.updateArticlePoolRelations");
      }

      PoolPermission perm = new PoolPermission(String.valueOf(ioPool.getSectionID()),
              "addRelation_" + ((Type) relations[i].getAttribute("state")).getName());
      AccessController.checkPermission(perm);
    }
    // Entries are built only after the loop has validated and permission-checked every relation,
    // so a failure on any relation leaves the pool unchanged.
    PoolEntry[] pe = new PoolEntry[relations.length];

    for (int i = 0;i < pe.length;i++)
    {
      pe[i] = mPersistentFactory.createPoolEntry();
      pe[i].setPoolID(relations[i].getRight().getObjectId());
      pe[i].setArticleID(relations[i].getLeft().getObjectId());
      pe[i].setPriority(((Integer) relations[i].getAttribute("priority")).intValue());
      pe[i].setArticlePoolState(((Type) relations[i].getAttribute("state")).getId());
      pe[i].setActivateDate((Timestamp) relations[i].getAttribute("activateDate"));
      pe[i].setExpireDate((Timestamp) relations[i].getAttribute("expireDate"));
      // layoutId is optional here. When it is absent or not an Integer, the entry keeps whatever
      // layout the factory gave it instead of the -1 default used when adding.
      if (relations[i].getAttribute("layoutId") != null
              && relations[i].getAttribute("layoutId") instanceof Integer)
      {
        pe[i].setLayoutID(((Integer) relations[i].getAttribute("layoutId")).intValue());
      }
    }

    try
    {
      ioPool.updatePoolentries(pe);
    }
    catch (SQLException dbe)
    {
      throw new PersistentStoreException(dbe.getMessage());
    }
    return true;
  }

  // Relations between article and entity
  public boolean addEntityToArticle(IORelation relation)
          throws PersistentStoreException,
          NoSuchObjectException
  {

    // The category check comes first, then the addRelation permission on the left article. The
    // right-hand entity is not loaded; only its id is stored in the reference.
    checkValidReferenceEntity(relation);

    Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relation.getLeft());
    mPermissionChecker.checkPermission(article, "addRelation");

    try
    {

      ArticleManager am = ArticleManager.getArticleManager();
      Reference ref = mPersistentFactory.createReference();
      ref.setArticleID(relation.getLeft().getObjectId());
      ref.setReferenceID(relation.getRight().getObjectId());
      // type must be a single Type here, while the delete path reads a Type[] under the same key.
      ref.setCodeID(((Type) relation.getAttribute("type")).getId());
      ref.setPriority(((Integer) relation.getAttribute("priority")).intValue());

      // Required attributes: type, priority.
      // Optional attributes: The rest.
      Map attrs = relation.getAttributes();
      Set set = attrs.keySet();
      Iterator it = set.iterator();
      // Each remaining attribute is copied to the reference only if its value is a String. Any
      // other value is logged at warn level and dropped, so a Timestamp or Integer extra never
      // reaches the store.
      while (it.hasNext())
      {
        String key = (String) it.next();
        if (!key.equals("type") && !key.equals("priority"))
        {
          if (attrs.get(key) instanceof String)
          {
            ref.setAttribute(key, (String) attrs.get(key));
          }
          else
          {
            mLogger.warn("Relation attribute is not a string. Key=" + key + " value=" + attrs.get(key));
          }
        }
      }
      am.insertReference(ref);
      // The id generated on insert is written back to the relation. A later
      // removeEntityFromArticle or updateArticleEntityRelation can then address this exact
      // reference.
      relation.setId(ref.getRelationID());
      postEvent(new IOEvent(this, IOEvent.OBJECT_ADDED_TO, relation.getRight(), relation.getLeft()));
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  /**
   * Deletes every reference between the article and the entity, whatever its type, by passing -1
   * as the relation id and null as the type filter. No event is posted, unlike in
   * removeEntityFromArticle.
   */
  public boolean removeEntitiesFromArticle(Article article, ReferenceEntity ref)
          throws PersistentStoreException, NoSuchObjectException
  {
    try
    {

      mPermissionChecker.checkPermission(article, "removeRelation");

      ArticleManager am = ArticleManager.getArticleManager();
      am.deleteReferences(-1, article.getId(), ref.getId(), null);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  /**
   * A null or empty types array falls back to removing all references to the entity. Otherwise the
   * Types are reduced to their ids, and only those ids are passed as the filter.
   */
  public boolean removeEntitiesFromArticle(Article article, ReferenceEntity ref, Type[] types)
          throws PersistentStoreException, NoSuchObjectException
  {
    try
    {
      mPermissionChecker.checkPermission(article, "removeRelation");

      ArticleManager am = ArticleManager.getArticleManager();
      // No types given: remove all references to the entity
      if (types == null || types.length == 0)
      {
        return removeEntitiesFromArticle(article, ref);
      }
      int[] typeIds = new int[types.length];
      for (int i = 0;i < types.length;i++)
      {
        typeIds[i] = types[i].getId();
      }
      am.deleteReferences(-1, article.getId(), ref.getId(), typeIds);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  /**
   * Used by deleteRelations for relations without a positive id. The "type" attribute must be a
   * Type[] or null here, not the single Type used when adding.
   */
  public boolean removeEntitiesFromArticle(IORelation relation)
  {
    Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relation.getLeft());
    ReferenceEntity ref = (ReferenceEntity) IOAPI.getAPI().getObjectLoader().getObject(relation.getRight());
    Type[] type = (Type[]) relation.getAttribute("type");
    return removeEntitiesFromArticle(article, ref, type);
  }

  /**
   * Deletes by the relation id alone, so the relation must carry the id the insert assigned. The
   * left and right keys serve only the permission check and the event.
   */
  public boolean removeEntityFromArticle(IORelation relation)
          throws PersistentStoreException, NoSuchObjectException
  {

    checkValidReferenceEntity(relation);

    Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relation.getLeft());

    mPermissionChecker.checkPermission(article, "removeRelation");

    try
    {
      ArticleManager am = ArticleManager.getArticleManager();
      am.deleteReferences(relation.getId(), -1, -1, null);
      postEvent(new IOEvent(this, IOEvent.OBJECT_REMOVED_FROM, relation.getRight(), relation.getLeft()));
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  /**
   * Compares with equals against the constant, so a null category is rejected as well.
   */
  private void checkValidReferenceEntity(IORelation relation)
  {
    if (relation == null)
    {
      throw new IllegalArgumentException("relation == null");
    }
    if (!IORelation.ArticleRefersToEntity.equals(relation.getCategory()))
    {
      throw new IllegalArgumentException(
              "Invalid relation: Only IORelations of type" + " IORelation.ArticleRefersToEntity allowed");
    }
  }

  /**
   * An empty array passes this check, so callers that read element zero must handle that case
   * themselves.
   */
  private void checkValidReferenceEntities(IORelation[] relations)
  {
    if (relations == null)
    {
      throw new IllegalArgumentException("relations == null");
    }
    for (int i = 0;i < relations.length;i++)
    {
      checkValidReferenceEntity(relations[i]);
    }
  }

  /**
   * Deletes every reference from the article, whatever its entity or type, with the article id as
   * the only filter passed.
   */
  public boolean removeEntitiesFromArticle(Article article)
          throws PersistentStoreException, NoSuchObjectException
  {
    mPermissionChecker.checkPermission(article, "removeRelation");
    try
    {
      ArticleManager am = ArticleManager.getArticleManager();
      am.deleteReferences(-1, article.getId(), -1, null);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  /**
   * Brings the article's entity references in line with the given set, working out the difference
   * against what the article currently refers to.
   */
  public boolean replaceEntitiesOnArticle(IORelation[] relations) throws PersistentStoreException, NoSuchObjectException
  {
    checkValidReferenceEntities(relations);
    Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relations[0].getLeft());

    // Permissions are only checked against the article of the first relation.

    // WARNING: This is not transaction safe and assumes that there will be no updates
    // of any sort on the old relations while doing this.

    mPermissionChecker.checkPermission(article, "removeRelation");
    mPermissionChecker.checkPermission(article, "addRelation");

    List oldRelations = Arrays.asList(article.getReferredEntities());
    List newRelations = Arrays.asList(relations);

    // CollectionUtils.subtract relies on IORelation.equals. With old {A, B} and new {B, C}, A is
    // removed and C is added, while B stays as stored. Removals run before additions, and each
    // goes through the single-relation methods, which check permissions and post events again.
    Collection toRemove = CollectionUtils.subtract(oldRelations, newRelations);
    Collection toAdd = CollectionUtils.subtract(newRelations, oldRelations);
    Iterator i = toRemove.iterator();
    IORelation rel;
    while (i.hasNext())
    {
      rel = (IORelation) i.next();
      removeEntityFromArticle(rel);
    }

    i = toAdd.iterator();
    while (i.hasNext())
    {
      rel = (IORelation) i.next();
      addEntityToArticle(rel);
    }

    return true;

  }

  /**
   * Narrows removal from the article to the given reference types. A null or empty array removes
   * every reference the article has.
   */
  public boolean removeEntitiesFromArticle(Article article, Type[] types)
          throws PersistentStoreException, NoSuchObjectException
  {
    mPermissionChecker.checkPermission(article, "removeRelation");
    int i;
    try
    {
      // No types given: remove all references from the article
      if (types == null || types.length == 0)
      {
        return removeEntitiesFromArticle(article);
      }
      int[] typeIds = new int[types.length];
      for (i = 0;i < types.length;i++)
      {
        typeIds[i] = types[i].getId();
      }
      ArticleManager am = ArticleManager.getArticleManager();
      am.deleteReferences(-1, article.getId(), -1, typeIds);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  public boolean removeArticlesFromEntity(ReferenceEntity ref)
          throws PersistentStoreException, NoSuchObjectException
  {
    RelationLoader rl = IOAPI.getAPI().getRelationLoader();
    Article[] articles = rl.getReferringArticles(ref);

    IOHashKey[] articleKeys = new IOHashKey[articles.length];
    for (int i = 0;i < articles.length;i++)
    {
      mPermissionChecker.checkPermission(articles[i], "removeRelation");
      articleKeys[i] = articles[i].getHashKey();
    }

    return true;
  }

  public boolean removeArticlesFromEntity(ReferenceEntity ref, Type[] types) throws PersistentStoreException, NoSuchObjectException
  {
    RelationLoader rl = IOAPI.getAPI().getRelationLoader();
    Article[] articles;
    int i;
    if (types == null)
    {
      types = new Type[0];
    }
    for (int j = 0;j < types.length;j++)
    {
      articles = rl.getReferringArticles(ref, types[j]);
      for (i = 0;i < articles.length;i++)
      {
        mPermissionChecker.checkPermission(articles[i], "removeRelation");
      }
    }
    try
    {
      // No types given: remove all articles from the entity
      if (types == null || types.length == 0)
      {
        removeArticlesFromEntity(ref);
      }
      int[] typeIds = new int[types.length];
      for (i = 0;i < types.length;i++)
      {
        typeIds[i] = (types[i]).getId();
      }
      ArticleManager am = ArticleManager.getArticleManager();
      am.deleteReferences(-1, -1, ref.getId(), typeIds);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  /**
   * Needs a stored relation id above zero. The reference is rebuilt from the relation, with type
   * and priority required as on insert and non-String extras dropped, and is written over the
   * stored row. It checks addRelation rather than a separate update action, and posts no event.
   */
  public boolean updateArticleEntityRelation(IORelation relation)
          throws PersistentStoreException,
          NoSuchObjectException,
          IllegalOperationException
  {

    if (mLogger.isDebugEnabled()) mLogger.debug("updateArticleEntityRelation: " + relation);
    if (relation.getId() <= 0)
    {
      throw new IllegalArgumentException("Can not update reference without relationID: " + relation);
    }
    Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relation.getLeft());
    mPermissionChecker.checkPermission(article, "addRelation");

    try
    {
      ArticleManager am = ArticleManager.getArticleManager();
      Reference ref = mPersistentFactory.createReference();
      ref.setArticleID(relation.getLeft().getObjectId());
      ref.setReferenceID(relation.getRight().getObjectId());
      ref.setRelationID(relation.getId());
      ref.setCodeID(((Type) relation.getAttribute("type")).getId());
      ref.setPriority(((Integer) relation.getAttribute("priority")).intValue());

      // Required attributes: type, priority.
      // Optional attributes: The rest.
      Map attrs = relation.getAttributes();
      Set set = attrs.keySet();
      Iterator it = set.iterator();
      while (it.hasNext())
      {
        String key = (String) it.next();
        if (!key.equals("type") && !key.equals("priority"))
        {
          if (attrs.get(key) instanceof String)
          {
            ref.setAttribute(key, (String) attrs.get(key));
            if (mLogger.isDebugEnabled())
            {
              mLogger.debug("key : " + key);
              mLogger.debug("value: " + (String) attrs.get(key));
            }
          }
          else
          {
            mLogger.warn("Relation attribute is not a string. Key=" + key + " value=" + attrs.get(key));
          }
        }
      }
      if (mLogger.isDebugEnabled()) mLogger.debug("Updating Reference: " + ref);
      am.updateReference(ref);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  // Relations between article and layout
  public boolean setArticleLayout(int articleId, Layout l)
          throws PersistentStoreException, NoSuchObjectException
  {
    throw new UnsupportedOperationException(
            "IORelationUpdater.setArticleLayout(int articleId, Layout l) is not implemented.");
  }

  /**
   * Delegates to the id overload, which throws UnsupportedOperationException.
   */
  public boolean setArticleLayout(Article article, Layout l)
          throws PersistentStoreException, NoSuchObjectException
  {
    return setArticleLayout(article.getId(), l);
  }

  // Relations between Article and person (PersonArticleRole)
  public boolean addArticleRoleKeeper(IORelation relation)
          throws PersistentStoreException, NoSuchObjectException
  {
    // The role needs a Type under "type". The message attribute is optional and may be null.
    Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relation.getLeft());
    mPermissionChecker.checkPermission(article, "addRelation");
    try
    {
      // insertPersonArticleRoles takes a Vector, so the single role is wrapped in a one-element
      // batch.
      Vector roles = new Vector();
      ArticleManager am = ArticleManager.getArticleManager();
      PersonArticleRole par = mPersistentFactory.createPersonArticleRole();
      par.setArticleID(relation.getLeft().getObjectId());
      if (mLogger.isDebugEnabled())
      {
        mLogger.debug("addArticleRoleKeeper, article Id: " + par.getArticleID());
      }
      par.setPersonID(relation.getRight().getObjectId());
      if (mLogger.isDebugEnabled())
      {
        mLogger.debug(", ref id: " + par.getPersonID());
      }
      par.setType(((Type) relation.getAttribute("type")).getId());
      if (mLogger.isDebugEnabled())
      {
        mLogger.debug(", type id: " + par.getType());
      }
      par.setMessage(((String) relation.getAttribute("message")));
      if (mLogger.isDebugEnabled())
      {
        mLogger.debug(", message: " + par.getMessage());
      }
      roles.addElement(par);
      am.insertPersonArticleRoles(roles);
      IOEvent event = new IOEvent(this, IOEvent.OBJECT_ADDED_TO,
              relation.getRight(), relation.getLeft());
      // The event carries a shallow copy of the attributes, so later changes to the relation's map
      // do not alter what listeners receive.
      event.setParameter(new HashMap(relation.getAttributes()));
      postEvent(event);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  /**
   * Needs removeRelation on the article. The person id and an optional role type select the rows
   * to delete.
   */
  public boolean removeArticleRoleKeeper(Article article, Person person, Type roleType) throws PersistentStoreException, NoSuchObjectException
  {
    mPermissionChecker.checkPermission(article, "removeRelation");
    try
    {
      ArticleManager am = ArticleManager.getArticleManager();
      if (roleType == null)
      {  // if roleType null, remove all roles.
        am.deleteRoleKeeper(article.getId(), person.getId(), -1);
      }
      else
      {
        am.deleteRoleKeeper(article.getId(), person.getId(), roleType.getId());
      }
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  public boolean removeArticleRoleKeeper(Article article, Person person) throws PersistentStoreException, NoSuchObjectException
  {
    return removeArticleRoleKeeper(article, person, null);
  }

  /**
   * Both keys must be present, otherwise NoSuchObjectException is thrown. A missing "type"
   * attribute removes every role the person has on the article.
   */
  public boolean removeArticleRoleKeeper(IORelation relation) throws PersistentStoreException, NoSuchObjectException
  {
    if (relation.getLeft() == null || relation.getRight() == null)
    {
      throw new NoSuchObjectException("ArticleRoleKeeper could not be removed. Either article or person " + 
              "was null. Article: " + relation.getLeft() + ", person: " + relation.getRight());
    }
    
    Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relation.getLeft());
    Person person = (Person) IOAPI.getAPI().getObjectLoader().getObject(relation.getRight());
    Type type = (Type) relation.getAttribute("type");
    return removeArticleRoleKeeper(article, person, type);
  }

  /**
   * Removes the role keeper relation with the given reference id.
   *
   * @param referenceId
   * @return
   * @throws PersistentStoreException
   */
  public boolean removeRoleKeeper(int referenceId)
          throws PersistentStoreException
  {
    // Deletes by the stored reference id without loading the article or the person, and posts no
    // event.
    try
    {
      ArticleManager am = ArticleManager.getArticleManager();
      am.deleteRoleKeeper(referenceId);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  /**
   * Loads all person-article roles of the article and hands the same Vector back for deletion, so
   * exactly what was read is deleted.
   */
  public boolean removePersonArticleRoles(int articleId)
          throws PersistentStoreException
  {
    try
    {
      if (mLogger.isDebugEnabled()) mLogger.debug("Removing article-roles from article: " + articleId);
      ArticleManager am = ArticleManager.getArticleManager();
      Vector par = am.getPersonArticleRoles(articleId);
      am.deletePersonArticleRoles(par);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  /**
   * Same as the one-argument form, but reads only roles of the given type. The returned array is
   * copied into a Vector because deletePersonArticleRoles takes one.
   */
  public boolean removePersonArticleRoles(int articleId, String type)
          throws PersistentStoreException
  {
    try
    {
      if (mLogger.isDebugEnabled()) mLogger.debug("Removing article-roles from article: " + articleId);
      ArticleManager am = ArticleManager.getArticleManager();
      Vector par = new Vector(Arrays.asList(am.getPersonArticleRoles(articleId, type)));
      am.deletePersonArticleRoles(par);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  /**
   * Conversion of the relation into a PersonArticleRole is left to IOUtil. The update needs
   * addRelation on the article and posts no event.
   */
  public boolean updateArticleRoleKeeper(IORelation relation)
          throws PersistentStoreException, NoSuchObjectException
  {
    Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relation.getLeft());
    mPermissionChecker.checkPermission(article, "addRelation");
    PersonArticleRole personArticleRole = IOUtil.convertToPersonArticleRole(relation);
    ArticleManager am = ArticleManager.getArticleManager();
    try
    {
      am.updateRoleKeeper(personArticleRole);
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  // Relations between Article and article (ArticleArticle)
  public boolean addArticleRelation(IORelation relation)
          throws PersistentStoreException, NoSuchObjectException
  {
    if (mLogger.isDebugEnabled()) mLogger.debug("Adding article-article relation");
    return addArticleRelations(new IORelation[]
            {
              relation
            });
  }

  /**
   * Builds one ArticleRelationPair per relation, inserts the whole batch in one call, and then
   * posts OBJECT_ADDED_TO for each relation in array order.
   */
  public boolean addArticleRelations(IORelation[] relations)
          throws PersistentStoreException, NoSuchObjectException
  {
    try
    {
      Vector v = new Vector();
      IOEvent relEvent;
      ArticleManager am = ArticleManager.getArticleManager();
      for (int i = 0;i < relations.length;i++)
      {
        Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relations[i].getLeft());
        mPermissionChecker.checkPermission(article, "addRelation");

        // The cache key is built from the left article's id and owner publication. Only this
        // article's referredarticles cache is dropped, even when a reverse relation is also stored
        // for the right article.
        IOHashKey cacheKey = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, article.getId(), article.getOwnerPublicationId());

        // Ensure the cached related articles are dropped before events are posted,
        // so that listeners do not end up with stale data.
        IOAPI.getAPI().getCacheManager().dropRelationship(
                cacheKey, "referredarticles");


        ArticleRelation ar = getArticleRelation(relations[i]);
        // reverse is optional; when it is absent the relation is stored one way only.
        Boolean reverse = (Boolean) relations[i].getAttribute("reverse");
        if (reverse == null)
        {
          reverse = Boolean.FALSE;
        }
        if (reverse)
        {
          article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relations[i].getRight());
          mPermissionChecker.checkPermission(article, "addRelation");
          // If the reverse flag is set we must be sure that the
          // opposite relation does not already exist. So we must ask for the
          // relations from the opposite end to be sure.
          IORelation[] reverseRelations = article.getRelatedArticles();
          // Adding 5 -> 9 with reverse when article 9 already relates to 5 stores only 5 -> 9,
          // because the loop clears the flag on finding 5 among 9's targets. When the flag stays
          // set, addRelation has also been required on the right article.
          for (int k = 0;k < reverseRelations.length;k++)
          {
            if (relations[i].getLeft().getObjectId() == reverseRelations[k].getRight().getObjectId())
            {
              reverse = Boolean.FALSE;
              break;
            }
          }
        }
        ArticleRelationPair arp = new ArticleRelationPair(ar, reverse.booleanValue());
        v.addElement(arp);
      }
      // All pairs are inserted in one call after the loop, so a permission failure on any relation
      // stops the batch before anything is stored. Events follow only after the insert.
      am.insertArticleRelationPairs(v);
      for (int j = 0;j < relations.length;j++)
      {

        IORelation relation = relations[j];
        relEvent = new IOEvent(this, IOEvent.OBJECT_ADDED_TO,
                relation.getRight(), relation.getLeft());

        postEvent(relEvent);
      }
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }

    return true;
  }

  /**
   * Requires type as a Type and priority as an Integer. Unlike getArticleRelationPair it applies
   * no defaults, so both attributes must be present.
   */
  private ArticleRelation getArticleRelation(IORelation relation)
  {
    ArticleRelation ar = mPersistentFactory.createArticleRelation();
    ar.setSourceID(relation.getLeft().getObjectId());
    ar.setTargetID(relation.getRight().getObjectId());
    ar.setRelationType(((Type) relation.getAttribute("type")).getId());
    ar.setPriority(((Integer) relation.getAttribute("priority")).intValue());
    return ar;
  }

  /**
   * reverse is read only to require addRelation on the right article as well; the ArticleRelation
   * objects sent to the update carry no reverse flag. Each relation yields an
   * OBJECT_RELATION_CHANGED event after the batch update.
   */
  public boolean updateArticleRelations(IORelation[] relations)
          throws PersistentStoreException, NoSuchObjectException
  {
    try
    {
      ArticleRelation[] ars = new ArticleRelation[relations.length];
      ArticleManager am = ArticleManager.getArticleManager();
      for (int i = 0;i < relations.length;i++)
      {
        Article article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relations[i].getLeft());
        mPermissionChecker.checkPermission(article, "addRelation");
        ArticleRelation ar = getArticleRelation(relations[i]);
        Boolean reverse = (Boolean) relations[i].getAttribute("reverse");
        if (reverse == null)
        {
          reverse = Boolean.FALSE;
        }
        if (reverse)
        {
          article = (Article) IOAPI.getAPI().getObjectLoader().getObject(relations[i].getRight());
          mPermissionChecker.checkPermission(article, "addRelation");
        }
        ars[i] = ar;
      }

      am.updateArticleRelations(ars);

      for (int j = 0;j < relations.length;j++)
      {
        IORelation relation = relations[j];
        IOEvent relEvent = new IOEvent(this, IOEvent.OBJECT_RELATION_CHANGED,
                relation.getRight(), relation.getLeft());
        postEvent(relEvent);
      }
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }
    return true;
  }

  public boolean removeArticleRelation(IORelation relation)
          throws PersistentStoreException, NoSuchObjectException
  {
    return removeArticleRelations(new IORelation[]
            {
              relation
            });
  }

  /**
   * Defaults rev to false, so reverse flags on the relations are ignored and only the given
   * direction is removed.
   */
  public boolean removeArticleRelations(IORelation[] relations)
          throws PersistentStoreException, NoSuchObjectException
  {
    return removeArticleRelations(relations, false);
  }

  /**
   * Checks removeRelation on each left article, deletes all pairs in one call, then posts one
   * OBJECT_REMOVED_FROM per relation.
   */
  public boolean removeArticleRelations(IORelation[] relations, boolean rev)
          throws PersistentStoreException, NoSuchObjectException
  {
    try
    {
      Vector v = new Vector();
      ArticleRelationPair arp = null;
      IOEvent relEvent;
      ArticleManager am = ArticleManager.getArticleManager();
      Collection keyColl = new ArrayList();
      for (int i = 0;i < relations.length;i++)
      {
        Article article = (Article) IOAPI.getAPI().
                getObjectLoader().getObject(relations[i].getLeft());

        mPermissionChecker.checkPermission(article, "removeRelation");

        // A pair whose reverse flag survived means the opposite relation is removed too, so its
        // right key is remembered for the extra event below.
        arp = getArticleRelationPair(relations[i], rev);
        if (arp.hasReverse())
        {
          keyColl.add(relations[i].getRight());
        }
        v.addElement(arp);
      }
      am.deleteArticleRelationPairs(v);



      for (IORelation relation : relations)
      {
        IOEvent event = new IOEvent(this, IOEvent.OBJECT_REMOVED_FROM,
                relation.getRight(), relation.getLeft());
        postEvent(event);
      }

      // After the per-relation events, one more event lists every right key whose reverse relation
      // was removed. It is paired with the left key of the first relation only.
      if (keyColl.size() > 0)
      {
        IOHashKey[] keys = new IOHashKey[keyColl.size()];
        keyColl.toArray(keys);
        relEvent = new IOEvent(this, IOEvent.OBJECT_REMOVED_FROM,
                keys, relations[0].getLeft());

        postEvent(relEvent);
      }
    }
    catch (SQLException e)
    {
      throw new PersistentStoreException(e);
    }

    return true;
  }

  /**
   * Every event from this updater goes through the API's event manager.
   */
  private void postEvent(IOEvent event)
  {
    IOAPI.getAPI().getEventManager().postEvent(event);
  }

  private void postEvents(List<IOEvent> pEvents)
  {
    for (IOEvent event : pEvents)
    {
      postEvent(event);
    }
  }

  /**
   * Unlike getArticleRelation, a missing type falls back to 1, and a missing priority leaves the
   * factory's value. The reverse flag survives only when both rev and the attribute are true, so
   * rev false with reverse true gives a one-way pair.
   */
  private ArticleRelationPair getArticleRelationPair(IORelation relation, boolean rev)
  {
    Boolean reverse;
    ArticleRelation ar = mPersistentFactory.createArticleRelation();
    ar.setSourceID(relation.getLeft().getObjectId());
    ar.setTargetID(relation.getRight().getObjectId());
    // priority is taken when present as an Integer; otherwise the relation keeps its default.
    if (relation.getAttribute("priority") != null)
    {
      ar.setPriority(((Integer) relation.getAttribute("priority")).intValue());
    }
    if (relation.getAttribute("type") != null)
    {
      ar.setRelationType(((Type) relation.getAttribute("type")).getId());
    }
    else
    {
      ar.setRelationType(1);
    }
    reverse = (Boolean) relation.getAttribute("reverse");
    if (reverse == null || !rev)
    {
      reverse = Boolean.FALSE;
    }
    return new ArticleRelationPair(ar, reverse.booleanValue());
  }

  /**
   * Defaults to removing reverse relations too, the opposite of
   * removeArticleRelations(IORelation[]).
   */
  public boolean removeArticleRelations(Article article)
          throws PersistentStoreException, NoSuchObjectException
  {
    return removeArticleRelations(article, true);
  }

  /**
   * If reverse is true, the corresponding reverse relation will be also 
   * removed.
   */
  public boolean removeArticleRelations(Article article, boolean reverse) 
          throws PersistentStoreException, NoSuchObjectException
  {
    // A null result from the relation loader returns false without removing anything. An empty
    // array still reaches the removal, which then calls the manager with an empty Vector and posts
    // no events.
    IORelation[] relations = IOAPI.getAPI().getRelationLoader().getRelatedArticles(article);
    if (relations == null)
    {
      return false;
    }
    
    if (mLogger.isDebugEnabled())
    {
      for (IORelation rel : relations)
      {
        mLogger.debug("Related article: " + rel.getLeft() + " and " + rel.getRight());
      }
    }
    
    return removeArticleRelations(relations, reverse);
  }

  /**
   * diffRelations sorts the old and new relations into "removed", "modified" and "added" arrays,
   * which are applied in that order, one relation per call. Each step runs on its own, so a
   * failure partway leaves earlier steps applied. Removal here goes through removeArticleRelations
   * with rev false, so reverse relations are not removed.
   */
  public boolean replaceArticleRelations(int articleId, Collection rels)
          throws PersistentStoreException
  {
    Article article = IOAPI.getAPI().getObjectLoader().getArticle(articleId);
    IORelation[] oldRels = IOAPI.getAPI().getRelationLoader().getRelatedArticles(article);
    IORelation[] newRels = new IORelation[rels.size()];

    Map diff = APIUtil.diffRelations(oldRels,
            (IORelation[]) rels.toArray(newRels));

    IORelation[] removed;

    removed = (IORelation[]) diff.get("removed");
    IORelation removedRel;
    for (int i = 0;i < removed.length;i++)
    {
      removedRel = removed[i];
      removeArticleRelation(removedRel);
    }

    IORelation[] modified = (IORelation[]) diff.get("modified");

    IORelation modifiedRel;
    for (int j = 0;j < modified.length;j++)
    {
      modifiedRel = modified[j];
      updateArticleRelations(new IORelation[]
              {
                modifiedRel
              });
    }

    IORelation addedRel;
    IORelation[] added = (IORelation[]) diff.get("added");
    for (int k = 0;k < added.length;k++)
    {
      addedRel = added[k];
      addArticleRelation(addedRel);
    }

    return true;
  }

  public boolean replaceArticleRelations(int articleId, Vector rels, boolean reverse)
          throws PersistentStoreException
  {
    return replaceArticleRelations(articleId, rels);
  }

  /**
   * The built relation has only a type, so removal uses the factory priority and no reverse flag.
   */
  public boolean removeArticleRelation(Article a1, Article a2, Type type)
          throws PersistentStoreException, NoSuchObjectException
  {
    IORelation[] rels = new IORelation[1];
    HashMap attr = new HashMap(5);
    attr.put("type", type);
    rels[0] = new IORelation(IORelation.ArticleHasRelatedArticle,
            a1.getHashKey(),
            a2.getHashKey(),
            attr);
    return removeArticleRelations(rels);
  }

  // Relation between Section and layout
  public boolean addSectionLayout(Section section, Layout layout)
          throws PersistentStoreException, NoSuchObjectException
  {
    throw new UnsupportedOperationException(
            "IORelationUpdater.addSectionLayout(Section section, Layout layout) is not implemented.");
  }

  public boolean removeSectionLayout(Section section, Layout layout)
          throws PersistentStoreException, NoSuchObjectException
  {
    throw new UnsupportedOperationException(
            "IORelationUpdater.removeSectionLayout(Section section, Layout layout) is not implemented.");
  }

  public boolean setSectionLayouts(Section section, Layout[] layouts)
          throws PersistentStoreException, NoSuchObjectException
  {
    throw new UnsupportedOperationException(
            "IORelationUpdater.setSectionLayouts(Section section, Layout[] layouts) is not implemented.");
  }

  // Relation between Section and pool
  public boolean addPoolToSection(
          final Pool pool, final Section section)
          throws PersistentStoreException, NoSuchObjectException,
          IllegalOperationException
  {
    // Requires addPool on the section. The pool is added inside a ContentManager transaction, and
    // the events the section returns are collected into a final list, because the anonymous
    // operation can only reach final locals. They are posted only after doTransaction returns.
    SectionPermission perm = new SectionPermission(String.valueOf(section.getId()), "addPool");
    AccessController.checkPermission(perm);


    try
    {
      final neo.xredsys.Section ioSection = IOUtil.getIOSection(section.getId());
      
      ContentManager cm = ContentManager.getContentManager();
      final List<IOEvent> events = new ArrayList<IOEvent>();
      cm.doTransaction(new ReentrantTransactionOperation()
      {
        public void execute(Transaction t) throws SQLException
        {
          events.addAll(ioSection.addPool(t, pool.getId()));
        }
      });
      postEvents(events);
    }
    catch (SQLException dbe)
    {
      // The SQLException is kept as the cause, where several catch blocks above keep only its
      // message.
      throw new PersistentStoreException("Error while adding pool " + pool.getId() +
              " to section " + section.getId() + ": " + dbe.getMessage(), dbe);
    }
    return true;
  }

  public boolean setPoolLayout(Pool pool, Layout layout)
          throws PersistentStoreException, NoSuchObjectException
  {
    throw new UnsupportedOperationException(
            "IORelationUpdater.setPoolLayout(Pool pool, Layout layout) is not implemented."
            );
  }

  // Relation between Publication and layout
  public boolean addPublicationLayout(Publication pub, Layout layout)
          throws PersistentStoreException, NoSuchObjectException
  {
    return addPublicationLayout(pub, layout.getId());
  }

  public boolean addPublicationLayout(Publication pub, int layoutId)
          throws PersistentStoreException, NoSuchObjectException
  {
    throw new UnsupportedOperationException(
            "IORelationUpdater.addPublicationLayout(Publication pub, int layoutId) is not implemented.");
  }

  public boolean removePublicationLayout(Publication pub, Layout layout)
          throws PersistentStoreException, NoSuchObjectException
  {
    return removePublicationLayout(pub, layout.getId());
  }

  public boolean removePublicationLayout(Publication pub, int layoutId)
          throws PersistentStoreException, NoSuchObjectException
  {
    throw new UnsupportedOperationException(
            "IORelationUpdater.removePublicationLayout(Publication pub, int layoutId) is not implemented."
            );
  }

  public boolean setPublicationLayouts(Publication pub, Layout[] layouts)
          throws PersistentStoreException, NoSuchObjectException
  {
    throw new UnsupportedOperationException(
            "IORelationUpdater.setPublicationLayouts(Publication pub, Layout[] layouts) is not implemented.");
  }

    /**
     * Shared by the user and group variants, whose callers have already checked the
     * GroupPermission. The group must be a UserGroupImpl, whose internal group object is passed to
     * the DAO. The event targets the group key with a key built from the member's object type and
     * id, without a publication id.
     */
    private boolean addToGroup(int pReferenceId, int pObjectType, UserGroup pGroup) throws PersistentStoreException
    {
        final neo.xredsys.UserGroup group = ((UserGroupImpl) pGroup).mUserGroup;
        try
        {
            mUserGroupDao.addToGroup(pReferenceId, group);
            postEvent(new IOEvent(this, IOEvent.OBJECT_ADDED_TO,
                    pGroup.getHashKey(), new IOHashKey(pObjectType, pReferenceId)));
        }
        catch (SQLException e)
        {
            throw new PersistentStoreException("Error while adding entity with id " + pReferenceId + " to user group " +
                    pGroup + ": " + e, e);
        }
        return true;
    }

    /**
     * The permission is keyed by the group's owning publication, not by the group id, so addUser
     * on publication 3 covers every group that publication owns.
     */
    public boolean addUserToGroup(Person pPerson, UserGroup pGroup) throws PersistentStoreException
    {

        GroupPermission perm = new GroupPermission(String.valueOf(pGroup.getOwnerPublicationId()),"addUser");
        AccessController.checkPermission(perm);

        return addToGroup(pPerson.getId(), pPerson.getObjectType(), pGroup);
    }

    /**
     * Checks addGroup on the publication that owns the target group, then adds the nested group by
     * its id and object type.
     */
    public boolean addUserGroupToUserGroup(UserGroup userGroup, UserGroup intoGroup) throws PersistentStoreException
    {
        GroupPermission perm = new GroupPermission(String.valueOf(intoGroup.getOwnerPublicationId()),"addGroup");
        AccessController.checkPermission(perm);

        return addToGroup(userGroup.getId(), userGroup.getObjectType(), intoGroup);
    }

    /**
     * Counterpart of addToGroup, used for both persons and groups through the DAO's
     * removeUserFromGroup.
     */
    private boolean removeFromGroup(int pReferenceId, int pObjectType, UserGroup pGroup) throws PersistentStoreException
    {
        final neo.xredsys.UserGroup group = ((UserGroupImpl) pGroup).mUserGroup;
        try
        {
            mUserGroupDao.removeUserFromGroup(pReferenceId, group);
            postEvent(new IOEvent(this, IOEvent.OBJECT_REMOVED_FROM,
                    pGroup.getHashKey(),
                    new IOHashKey(pObjectType, pReferenceId)));
        }
        catch (SQLException e)
        {
            throw new PersistentStoreException("Error while removing entity with id " + pReferenceId +
                    " from user group " + pGroup + ": " + e, e);
        }
        return true;
    }


    public boolean removeUserFromGroup(Person pPerson, UserGroup pGroup) throws PersistentStoreException
    {
        GroupPermission perm = new GroupPermission(String.valueOf(pGroup.getOwnerPublicationId()),"removeUser");
        AccessController.checkPermission(perm);

        return removeFromGroup(pPerson.getId(), pPerson.getObjectType(), pGroup);
    }

    public boolean removeUserGroupFromUserGroup(UserGroup userGroup, UserGroup intoGroup) throws PersistentStoreException
    {

        GroupPermission perm = new GroupPermission(String.valueOf(intoGroup.getOwnerPublicationId()),"removeGroup");
        AccessController.checkPermission(perm);

        return removeFromGroup(userGroup.getId(), userGroup.getObjectType(), intoGroup);
    }

    /**
     * The role name is looked up with domain type "section" before delegating to the Role
     * overload's path.
     */
    public boolean addUserToSection(Person person, Section section, String pRole)
            throws PersistentStoreException
    {
        Role role = mACLManager.getRole(pRole, "section");
        return addMemberToEntry(person, section, role);
    }

    public boolean addUserToSection(Person person, Section section, Role role)
            throws PersistentStoreException
    {
        return addMemberToEntry(person, section, role);
    }

    /**
     * Goes through the section's protection domain, so section membership uses the same permission
     * and ACL path as any other domain.
     */
    public boolean addMemberToEntry(Member member, Section entry, Role pRole)
            throws PersistentStoreException
    {
        return addMemberToProtectionDomain(member, entry.getProtectionDomain(), pRole);
    }


    /**
     * A null role or domain throws IllegalArgumentException before any permission check. Persons
     * need addUser and user groups need addGroup, on the permission built from the domain. The
     * grant is then stored by the ACL manager.
     */
    public boolean addMemberToProtectionDomain(Member pMember, ProtectionDomain pProtectionDomain, Role pRole) throws PersistentStoreException
    {
        if (pRole == null)
        {
            throw new IllegalArgumentException("Role may not be null.");
        }
        Validate.notNull(pProtectionDomain, "ProtectionDomain may not be null");

        String permission = "addUser";
        if (pMember instanceof UserGroup)
        {
            permission = "addGroup";
        }
        AccessController.checkPermission(createPermissionFromProtectionDomain(pMember, pProtectionDomain, permission));
        mACLManager.addRole(pMember, pProtectionDomain, pRole);
        return true;
    }

    /**
     * Mirror of addMemberToProtectionDomain, with removeUser or removeGroup as the action and
     * deleteRole as the write.
     */
    public boolean removeMemberFromProtectionDomain(Member pMember, ProtectionDomain pProtectionDomain, Role pRole)
            throws PersistentStoreException
    {
        if (pRole == null)
        {
            throw new IllegalArgumentException("Role may not be null.");
        }
        Validate.notNull(pProtectionDomain, "ProtectionDomain may not be null");

        String permission = "removeUser";
        if (pMember instanceof UserGroup)
        {
            permission = "removeGroup";
        }
        AccessController.checkPermission(createPermissionFromProtectionDomain(pMember, pProtectionDomain, permission));
        mACLManager.deleteRole(pMember, pProtectionDomain, pRole);
        return true;
    }

    /**
     * Maps a domain to a permission. An IOHashKeyProtectionDomain of type "section" with object 7
     * gives SectionPermission("7", action), and type "publication" gives a PublicationPermission
     * on the object id. "tagstructure" uses the member's owner publication, and "contenttype" uses
     * the domain's publication id. Any other combination leaves perm null and throws
     * IllegalArgumentException, including an IOHashKeyProtectionDomain of a type other than
     * section or publication.
     */
    private ECEPermission createPermissionFromProtectionDomain(Member pMember, ProtectionDomain pProtectionDomain, String permission)
    {
        ECEPermission perm = null;
        if (pProtectionDomain instanceof IOHashKeyProtectionDomain)
        {
            IOHashKeyProtectionDomain domain = (IOHashKeyProtectionDomain) pProtectionDomain;
            if ("section".equals(pProtectionDomain.getType()))
            {
                perm = new SectionPermission(String.valueOf(domain.getObjectId()), permission);
            }
            else if ("publication".equals(pProtectionDomain.getType()))
            {
                perm = new PublicationPermission(String.valueOf(domain.getObjectId()), permission);
            }
        }
        else if ("tagstructure".equals(pProtectionDomain.getType()))
        {
            perm = new PublicationPermission(String.valueOf(pMember.getOwnerPublicationId()), permission);
        }
        else if ("contenttype".equals(pProtectionDomain.getType()))
        {
            perm = new PublicationPermission(String.valueOf(pProtectionDomain.getPublicationId()), permission);
        }
        if (perm == null)
        {
            throw new IllegalArgumentException("Unknown object, cannot add member " + pMember + "  to " +
                    pProtectionDomain);
        }
        return perm;
    }

    /**
     * The role name is resolved against the domain's own type before delegating.
     */
    public boolean addMemberToProtectionDomain(Member pMember, ProtectionDomain pDomain, String pRole) throws PersistentStoreException
    {
        return addMemberToProtectionDomain(pMember, pDomain,
                mACLManager.getRole(pRole, pDomain.getType()));
    }

    public boolean addMembersToProtectionDomain(Collection<? extends Member> pMember, ProtectionDomain pDomain, String pRole) throws PersistentStoreException
    {
        return addMembersToProtectionDomain(pMember, pDomain, mACLManager.getRole(pRole, pDomain.getType()));
    }

    /**
     * Every member's permission is checked before the single addRoleToMembers call, so one missing
     * permission grants nothing. A null role is not rejected here as it is in the single-member
     * form.
     */
    public boolean addMembersToProtectionDomain(Collection<? extends Member> pMember, ProtectionDomain pDomain, Role pRole) throws PersistentStoreException
    {
        for (Member member : pMember)
        {
            String permission = "addUser";
            if (member instanceof UserGroup)
            {
                permission = "addGroup";
            }
            AccessController.checkPermission(createPermissionFromProtectionDomain(member, pDomain, permission));
        }
        mACLManager.addRoleToMembers(pMember, pDomain,pRole);
        return true;
    }

    public boolean removeMemberFromProtectionDomain(Member pMember, ProtectionDomain pDomain, String pRole) throws PersistentStoreException
    {
        return removeMemberFromProtectionDomain(pMember, pDomain,
                mACLManager.getRole(pRole, pDomain.getType()));
    }

    /**
     * Only sections and publications are handled, both through their protection domain with the
     * role looked up by the domain's type. Any other object returns false without a change.
     */
    public boolean addUserToIOObject(Person person, IOObject ioObject, String pRole)
            throws PersistentStoreException, IllegalOperationException
    {
        ProtectionDomain domain = ioObject.getProtectionDomain();
        if (ioObject instanceof Section)
        {
            Role role = mACLManager.getRole(pRole, domain.getType());
            return addMemberToProtectionDomain(person, domain, role);
        }
        else if (ioObject instanceof Publication)
        {
            Role role = mACLManager.getRole(pRole, domain.getType());
            return addMemberToProtectionDomain(person, domain, role);
        }
        return false;
    }

    public boolean addUserGroupToSection(UserGroup userGroup, Section pSection, Role pRole)
            throws PersistentStoreException
    {
        return addMemberToEntry(userGroup, pSection, pRole);
    }

    public boolean addUserGroupToSection(UserGroup userGroup, Section pSection, String pRole)
            throws PersistentStoreException
    {
        Role role = mACLManager.getRole(pRole, "section");
        return addMemberToEntry(userGroup, pSection, role);
    }

    /**
     * The null-role check runs before the null-section check, so a null role throws even when the
     * section is null, which would otherwise return false. The permission is a SectionPermission
     * on the section id, not one built from the domain.
     */
    public boolean removeMemberFromEntry(Member member, Section entry, Role role) throws PersistentStoreException
    {
        if (role == null)
        {
            throw new IllegalArgumentException("Role may not be null.");
        }
     
        String permission = "removeUser";
        if (member instanceof UserGroup)
        {
            permission = "removeGroup";
        }
        if (entry != null)
        {
            SectionPermission perm = new SectionPermission(String.valueOf(entry.getId()), permission);
            AccessController.checkPermission(perm);
            mACLManager.deleteRole(member, entry.getProtectionDomain(), role);
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean removeUserGroupFromSection(UserGroup userGroup, Section pSection, String pRole)
            throws PersistentStoreException
    {
        Role role = mACLManager.getRole(pRole, "section");
        return removeMemberFromEntry(userGroup, pSection, role);
    }

    public boolean removeUserGroupFromSection(UserGroup userGroup, Section section, Role role)
            throws PersistentStoreException
    {
        return removeMemberFromEntry(userGroup, section, role);
    }

    /**
     * Only sections are handled, with the role looked up under type "section"; any other object
     * returns false.
     */
    public boolean removeUserFromIOObject(Person person, IOObject pObject, String pRole)
            throws PersistentStoreException
    {
        if (pObject instanceof Section)
        {
            Role role = mACLManager.getRole(pRole, "section");
            return removeMemberFromEntry(person, (Section) pObject, role);
        }
        return false;
    }

    public boolean removeUserFromSection(Person person, Section pSection, String pRole)
            throws PersistentStoreException
    {
        Role role = mACLManager.getRole(pRole, "section");
        return removeMemberFromEntry(person, pSection, role);
    }

    public boolean removeUserFromSection(Person person, Section section, Role role)
            throws PersistentStoreException
    {
        return removeMemberFromEntry(person, section, role);
    }

    public boolean addPersonToPublication(Person person, Publication pub)
            throws PersistentStoreException
    {
        return addPersonToPublication(person, pub, false);
    }

    public boolean addPersonToPublication(Person person, Publication pub, boolean isExternal)
            throws PersistentStoreException
    {
        Permission perm;
        if (!StringUtil.isEmpty(person.getUserName()))
        {
            perm = new PublicationPermission(String.valueOf(pub.getId()),"addUser");
        }
        else
        {
            perm = new PublicationPermission(String.valueOf(pub.getId()),"addPerson");
        }
        AccessController.checkPermission(perm);

        throw new UnsupportedOperationException();

    }

    public boolean removePersonFromPublication(Person person, Publication pub)
            throws PersistentStoreException
    {
        Permission perm;
        if (!StringUtil.isEmpty(person.getUserName()))
        {
            perm = new PublicationPermission(String.valueOf(pub.getId()),"removeUser");
        }
        else
        {
            perm = new PublicationPermission(String.valueOf(pub.getId()),"removePerson");
        }
        AccessController.checkPermission(perm);

        throw new UnsupportedOperationException();

    }

  /* ====================================================== */
  // Helpers
  void checkNull(IORelation relation, String message)
          throws IllegalArgumentException
  {
    if (relation == null)
    {
      throw new IllegalArgumentException(message);
    }
  }


  /**
   * A left key must be non-null and report itself valid. Both failures raise the same
   * IllegalArgumentException with the caller's message.
   */
  void checkLeftInvalid(IORelation relation, String message)
          throws IllegalArgumentException
  {
    if (relation.getLeft() == null || relation.getLeft().isValid() == false)
    {
      throw new IllegalArgumentException(message);
    }
  }


  /**
   * Same rule as checkLeftInvalid for the right key, with the key and its validity logged at debug
   * level first.
   */
  void checkRightInvalid(IORelation relation, String message)
          throws IllegalArgumentException
  {
    if (mLogger.isDebugEnabled())
    {
      mLogger.debug("rel.right: " + relation.getRight());
      mLogger.debug("rel.right isValid: " + (relation.getRight() != null && relation.getRight().isValid()));
    }

    if (relation.getRight() == null || relation.getRight().isValid() == false)
    {
      throw new IllegalArgumentException(message);
    }
  }


  /**
   * A value of another type, such as a Long priority, fails in the same way as a missing one.
   */
  void checkAttributeInt(IORelation relation, String name, String message)
          throws IllegalArgumentException
  {
    if (relation.getAttribute(name) == null ||
            (relation.getAttribute(name) instanceof Integer) == false)
    {
      throw new IllegalArgumentException(message);
    }
  }


  void checkAttributeString(IORelation relation, String name, String message)
          throws IllegalArgumentException
  {
    if (relation.getAttribute(name) == null ||
            (relation.getAttribute(name) instanceof String) == false)
    {
      throw new IllegalArgumentException(message);
    }
  }


  void checkAttributeType(IORelation relation, String name, String message)
          throws IllegalArgumentException
  {
    if (relation.getAttribute(name) == null ||
            (relation.getAttribute(name) instanceof Type) == false)
    {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Needs removeArticle on the old section and addArticle on the target, both checked before
   * SectionManager moves anything. A SQLException becomes IllegalOperationException carrying only
   * its message.
   */
  public void moveArticles(Section oldHomeSection, Section targetSection) throws IllegalOperationException
  {
    try
    {
      SectionPermission perm = new SectionPermission(String.valueOf(oldHomeSection.getId()), "removeArticle");
      AccessController.checkPermission(perm);
      SectionPermission perm2 = new SectionPermission(String.valueOf(targetSection.getId()), "addArticle");
      AccessController.checkPermission(perm2);
      SectionManager sectionManager = SectionManager.getSectionManager();
      sectionManager.moveArticles(oldHomeSection.getId(), targetSection.getId(), false, true);
    }
    catch (SQLException e)
    {
      throw new IllegalOperationException(e.getMessage());
    }
  }

  public void moveShortCuts(Section oldSection, Section targetSection) throws IllegalOperationException
  {
    try
    {
      SectionPermission perm = new SectionPermission(String.valueOf(oldSection.getId()), "removeArticle");
      AccessController.checkPermission(perm);
      SectionPermission perm2 = new SectionPermission(String.valueOf(targetSection.getId()), "addArticle");
      AccessController.checkPermission(perm2);
      SectionManager sectionManager = SectionManager.getSectionManager();
      // The same move as in moveArticles, but with the two boolean flags passed in swapped order.
      sectionManager.moveArticles(oldSection.getId(), targetSection.getId(), true, false);
    }
    catch (SQLException e)
    {
      throw new IllegalOperationException(e.getMessage());
    }
  }

  /**
   * The parent is cleared before its subsections. Each subsection's permission is checked only
   * when the recursion reaches it, so a failure deep in the tree leaves the sections already
   * visited cleared.
   */
  public void deleteShortCuts(Section sec, boolean recursive) throws IllegalOperationException
  {
    try
    {
      SectionPermission perm = new SectionPermission(String.valueOf(sec.getId()), "removeArticle");
      AccessController.checkPermission(perm);
      SectionManager sectionManager = SectionManager.getSectionManager();
      sectionManager.removeArticlesFromSection(sec.getId(), true, false);
      if (recursive)
      {
        Section[] subs = sec.getSubSections();
        for (int i = 0;i < subs.length;i++)
        {
          deleteShortCuts(subs[i], recursive);
        }
      }
    }
    catch (SQLException e)
    {
      throw new IllegalOperationException(e.getMessage());
    }
  }

  public void deleteArticlesInSection(Section sec, boolean recursive) throws IllegalOperationException
  {
    try
    {
      SectionPermission perm = new SectionPermission(String.valueOf(sec.getId()), "removeArticle");
      AccessController.checkPermission(perm);
      SectionManager sectionManager = SectionManager.getSectionManager();
      // Uses the opposite flag pair to deleteShortCuts and recurses the same way, parent first.
      sectionManager.removeArticlesFromSection(sec.getId(), false, true);
      if (recursive)
      {
        Section[] subs = sec.getSubSections();
        for (int i = 0;i < subs.length;i++)
        {
          deleteArticlesInSection(subs[i], recursive);
        }
      }
    }
    catch (SQLException e)
    {
      throw new IllegalOperationException(e.getMessage());
    }
  }
}

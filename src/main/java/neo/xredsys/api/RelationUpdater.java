package neo.xredsys.api;

import java.util.Collection;
import java.util.Vector;

import neo.xredsys.acl.Role;

/**
 * This interface defines methods for updating the <code>IORelation</code>
 * links.
 * 
 */
public interface RelationUpdater 
{

  /**
   * Create new <code>IORelation</code>.
   * @param r the new relation
       @return result of insert
       @throws PersistentStoreException if Relation doesnt exist or cant be inserted
       @throws NoSuchObjectException
       @throws IllegalOperationException the relation does not type-check
   */
  public boolean createRelation( IORelation r )
	  throws PersistentStoreException, NoSuchObjectException,
	  IllegalOperationException;

  /**
   * Create new <code>IORelation</code>s.
   *
   * @param r the new relations
   * @return result of insert
       @throws NoSuchObjectException
   */
	public boolean createRelations( IORelation[] r )
		throws PersistentStoreException, NoSuchObjectException,
		IllegalOperationException;

  /**
   * Update new <code>IORelation</code>.
   * @param r the relation to update
   * @return result of update
   @throws PersistentStoreException if Relation doesnt exist or cant be updated
   @throws NoSuchObjectException
   */
  public boolean updateRelation( IORelation r )
	  throws PersistentStoreException, NoSuchObjectException,
	  IllegalOperationException;


  /**
   * Update <code>IORelation</code>s.
   *
   * @param r the relations to update
   @throws PersistentStoreException if Relation doesnt exist or cant be updated
   @throws NoSuchObjectException
   */
	public boolean updateRelations( IORelation[] r )
		throws PersistentStoreException, NoSuchObjectException,
		IllegalOperationException;

  /**
   * Delete one <code>IORelation</code>.
   * @param r the relation to be removed
   @throws PersistentStoreException if Relation doesn t exist or cant be deleted
   @throws NoSuchObjectException
   */
  public boolean deleteRelation( IORelation r )
	  throws PersistentStoreException, NoSuchObjectException,
	  IllegalOperationException;


  /**
   * Delete <code>IORelation</code>s.
   * @param rels an array that contain the to be deleted relations
   * @return result of delete
       @throws PersistentStoreException if Relation doesn t exist or cant be deleted
       @throws NoSuchObjectException
   */
	public boolean deleteRelations( IORelation[] rels )
		throws PersistentStoreException, NoSuchObjectException,
		IllegalOperationException;

	
  /**
   * Put an article into a given section with normal type and 0 as order id.
   *
   * @param a the article
   * @param s the section
   * @return true if article was added to the section, false otherwise
        @throws PersistentStoreException       
        @throws NoSuchObjectException
   */ 
  public boolean addArticleToSection( Article a, Section s)
	  throws PersistentStoreException,
	         NoSuchObjectException;

  /**
   * Put an article into a given section with normal type and the given order id.
   *
   * @param a the article
   * @param s the section
   * @param order order in the section
   * @return true if article was added to the section, false otherwise
        @throws PersistentStoreException
        @throws NoSuchObjectException
   */
  public boolean addArticleToSection( Article a, Section s, int order)
	  throws PersistentStoreException,
	         NoSuchObjectException;

  /**
   * Put an article into a topic.
   *
   * @param relation the Article-Topic relation object containing the topic as source
   * and the article as target
   * @return true, if the relation was added successfully; otherwize false
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
   * @see neo.xredsys.api.IORelation
     */
  public boolean addArticleToTopic(IORelation relation)
	  throws PersistentStoreException,
	         NoSuchObjectException,
	         IllegalOperationException;

  /**
	 * Deletes all existing main article relations for an article in the given topic.
   *
   * @param relation containing a Article-topic relation, where the article
   * is the source object and the topic the target.
   * @return true, if the relation was removed successfully; otherwize false.
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
     */
	public boolean removeArticleFromTopic(IORelation relation)
		throws PersistentStoreException, NoSuchObjectException,
		IllegalOperationException;

  /**
   * Removes the given article in the given section from the section.
   *
   * @param a the article
   * @param section the section
   * @return true, if the relation was removed successfully; otherwize false.
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
     */
  public boolean removeArticleFromSection(Article a, Section section)
	  throws PersistentStoreException, NoSuchObjectException,
	  IllegalOperationException;

	
  /**
   * Removes the given article from all sections.
   *
   * @param a the article
   * @return true, if the relation(s) was(were) removed successfully; otherwize false.
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
     */
  public boolean removeArticleFromAllSections(Article a)
	  throws PersistentStoreException, NoSuchObjectException,
	  IllegalOperationException;

  /**
   * Removes the given article from all sections of the given publication.
   *
   * @param a the article
   * @param publication to remove from all sections of that publication
   * @return true, if the relation(s) was(were) removed successfully; otherwize false.
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
     */
  public boolean removeArticleFromAllSections(Article a, int publication)
	  throws PersistentStoreException, NoSuchObjectException,
	  IllegalOperationException;

   
  /**
   * Removes all articles in one pool and add them in new array
   *
   * @param array <code>IORelation[]</code> which contain all articles which move inside the pool.
   * @param poolkey id of the pool
   * @return true, if the relations were replaced successfully; otherwize false.
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
     */
	public boolean replaceArticlesInPool(IORelation[] array, int poolkey)
		throws PersistentStoreException, NoSuchObjectException,
    IllegalOperationException;

  /**
   * Add the given Article to the given pool with relation type of 1 and
   * default order (0).
   *
   * @param r the <code>IORelation</code> which contains a Pool as source and Article as target
   * @return true, if article(s) was(were) added to the Pool or article(s) was(were)
   *  removed from the pool. False is returned if something was wrong
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
   * @see neo.xredsys.api.IORelation
     */
  public boolean addArticleToPool(IORelation r)
	  throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;



  /**
	 * Add the given Article to the given pool with presentation event
	 * and order (0). Article is added only once with default video ordinal
	 */
	public boolean addArticleToPoolWithPresentationEvent(IORelation r)
		throws PersistentStoreException, NoSuchObjectException, IllegalOperationException;



  /**
   * Add all given articles to the given pool.
   *
   * @param r an array of <code>IORelation</code>s which contains the pool-article relations
   * @return true, if article(s) was(were) added to the Pool or article(s) was(were)
   *  removed from the pool. False is returned if something was wrong
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
     */
	public boolean addArticlesToPool(IORelation[] r)
		throws PersistentStoreException, NoSuchObjectException,
    IllegalOperationException;

  /**
   * Remove the given Article from the given pool.
   *
   * @param a the article
   * @param p the pool
   * @return true, if article(s) was(were) added to the Pool or article(s) was(were)
   *  removed from the pool. False is returned if something was wrong
   * @exception PersistentStoreException  Doesn't retrieve or modify
   * the database properly
   */
 public boolean removeArticleFromPool( Article a, Pool p)
	 throws PersistentStoreException, NoSuchObjectException,
   IllegalOperationException;

	
  /**
   * Remove the given articles from the given pool.
   *
   * @param r <code>IORelation</code> which contains the pool-article relation information
   * @return true, if article(s) was(were) added to the Pool or article(s) was(were)
   *  removed from the pool. False is returned if something was wrong
   * @exception PersistentStoreException  Doesn't retrieve or modify
   * the database properly
   */
 public boolean removeArticleFromPool( IORelation r)
	 throws PersistentStoreException, NoSuchObjectException,
   IllegalOperationException;

 	/**
 	 * Removes one pool entry given as a relation. It is a sibling of
 	 * removeArticleFromPool(IORelation) and declares the same three exceptions.
 	 */
 	public boolean removeEntryFromPool(IORelation entry)
 		throws PersistentStoreException, NoSuchObjectException,
     IllegalOperationException;

  /**
   * Remove all articles from the given pool.
   *
   * @param p the pool
   * @return true, if article(s) was(were) added to the Pool or article(s) was(were)
   *  removed from the pool. False is returned if something was wrong
   * @exception PersistentStoreException  Doesn't retrieve or modify
   * the database properly
   */
 public boolean removeAllArticlesFromPool( Pool p )
	 throws PersistentStoreException, NoSuchObjectException,
   IllegalOperationException;

  /**
   * Remove all published articles from the given pool.
   *
   * @param p the pool
     @throws PersistentStoreException Doesn't retrieve or modify the database properly
   @throws NoSuchObjectException
   */
	public void removeAllPublishedArticlesFromPool( Pool p )
		throws PersistentStoreException, NoSuchObjectException,
    IllegalOperationException;

  /**
   * Updates the <code>IORelation</code> which defined the Pool-Article
   * relation.
   *
   * @param r the updated relation instance
   * @return true, if relation was updated successfully; otherwize false.
   * @exception PersistentStoreException  Doesn't retrieve or modify
   * the database properly
   */
  public boolean updateArticlePoolRelation( IORelation r )
	  throws PersistentStoreException, NoSuchObjectException,
	  IllegalOperationException;


  /**
   * Add an entity (i.e. person, organization or location) to an
   * article, creating a new relation between the article and the
   * entity.
   *
   * @param r the <code>IORelation</code> which defines the entity-article
   * relation
   * @return true, if entity was added to the article or the addition
   * failed; otherwise false
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
     */
  public boolean addEntityToArticle(IORelation r)
	  throws PersistentStoreException, NoSuchObjectException;

	/**
   * Replace the entities (i.e. persons, organizations or locations)
   * which refers to certain article. If relation has TransientId <= 0
   * then it is assumed as new relation.
   *
   * @param relations are new entities 
   * @return true, if entity was added to the article, or the addition
   * failed; otherwise false
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
    * */
	public boolean replaceEntitiesOnArticle(IORelation[] relations)
			throws PersistentStoreException, NoSuchObjectException;
	
  /**
   * Removes the relations between an article and a specified entity
   *
   * @param article
	 * @param entity
   * @return true, if relation was removed; otherwise false
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
     */
  public boolean removeEntitiesFromArticle(Article article, ReferenceEntity entity)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Removes the relations between an article and a specified entity
   *
   * @param article <code>Article</code> instance
	 * @param entity <code>ReferenceEntity</code> instance to be used as target
	 * @param types the relation type array to be deleted.
   * @return true, if relation was removed; otherwise false
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
     */
	public boolean removeEntitiesFromArticle(Article article, ReferenceEntity entity,
	  Type[] types)
	  throws PersistentStoreException, NoSuchObjectException;



  /**
   * Removes the given relation between an article and an entity
   *
   * @param r the <code>IORelation</code> which defines the entity-article
   * relation
   * @return true, if relation was removed; otherwise false
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
     */
  public boolean
	  removeEntitiesFromArticle( IORelation r)
	  throws PersistentStoreException, NoSuchObjectException;


	/** Removes only one specific relation
	 *  between an article and an entity
	 */
  public boolean removeEntityFromArticle( IORelation r)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Removes all entity-article relations for the article
   *
   * @param a article to be used in filter
   * @return true, if relation was removed; otherwise false
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
     */
  public boolean removeEntitiesFromArticle( Article a)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Removes all entity-article relations for the article by
   * given relation type
   *
   * @param a article to be used in filter
   * @param types the relation type to be deleted.
   * @return true, if relation was removed; otherwise false
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
     */
  public boolean removeEntitiesFromArticle( Article a, Type[] types)
	  throws PersistentStoreException, NoSuchObjectException;


 		/** Deletes all article-entity relations for a given
		 *  entity;
		 *  used when deleting an person, organization or location object.
     */
 		public boolean removeArticlesFromEntity(ReferenceEntity e)
 			throws PersistentStoreException, NoSuchObjectException;

 		/** Deletes all article-entity relations for a given
		 *  entity which have one of the given <code>types</code>;
		 *  used when deleting an person, organization or location object.
     */
 		public boolean removeArticlesFromEntity(ReferenceEntity e, Type[] types)
 			throws PersistentStoreException, NoSuchObjectException;


	/** Deletes all article-pool relations for a given
	 *  article id;
	 *  used when deleting article objects.
	 *
	 * @param articleId Article ID to be used in filter
     */
	public boolean removeArticleFromAllPools(int articleId)
			throws PersistentStoreException;

	/** Deletes all article-pool relations for a given
	 *  article id;
	 *  used when deleting article objects.
     *
     * @param articleId Article ID to be used in filter
     * @param publicationId Publication ID to be used in filter
     */
	public boolean removeArticleFromAllPools(int articleId, int publicationId)
			throws PersistentStoreException;

  /**
   * Updates all the relations between the article and the entity
   *
   * @param r the <code>IORelation</code> which defines the article-entity
   * relation
   * @return true, if relation was updated; otherwise false
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
     */
  public boolean updateArticleEntityRelation( IORelation r)
	  throws PersistentStoreException, NoSuchObjectException,
	  IllegalOperationException;

  /**
   * Sets the layout of an article to be the given layout
   *
   * @param articleId id of the article which will get the new Layout.
   * @param l <code>Layout</code> object which will be the new Layout of the
   * article.
   * @return true, if new Layout is set to the Article; otherwize false.
   * @exception PersistentStoreException  Doesn't retrieve or modify the
   * database properly
     */
  public boolean setArticleLayout(int articleId, Layout l)
	  throws PersistentStoreException, NoSuchObjectException;
  /**
   * Object form of setArticleLayout(int, Layout), for callers that already hold the Article.
   */
  public boolean setArticleLayout(Article a, Layout l)
      throws PersistentStoreException, NoSuchObjectException;

  /**
   * Adds a new role keeper to an article
   *
   * @param r <code>IORelation</code> which is stored in <code>Impress</code>.
   * @return true, if the new relation is added to articleKeeper relation set;
   * otherwize false
   * @exception PersistentStoreException  Doesn't retrieve or modify the
   * database properly
     */
  public boolean addArticleRoleKeeper( IORelation r )
	  throws PersistentStoreException, NoSuchObjectException;
	/**
	 * Narrower than removeArticleRoleKeeper(Article, Person), which deletes all of the person's
	 * relations to the article. This form is limited to relations of the given role type.
	 */
	public boolean removeArticleRoleKeeper(Article a, Person p, Type type)
		throws PersistentStoreException, NoSuchObjectException;


  /**
   * Deletes all name relations of the given person
   *
   * @param a the article
   * @param p the person
   * @return true, if all relations are successfully deleted; otherwize false
   * @exception PersistentStoreException  Doesn't retrieve or modify the
   * database properly
   */
  public boolean removeArticleRoleKeeper(Article a, Person p)
	  throws PersistentStoreException, NoSuchObjectException;
  /**
   * Deletes all name relations of the given role keeper
   *
   * @param r the IORelation
   * @return true, if the given relation is successfully deleted; otherwise false
   * @exception PersistentStoreException  Doesn't retrieve or modify the
   * database properly
   */
	public boolean removeArticleRoleKeeper(IORelation r)
		throws PersistentStoreException, NoSuchObjectException;
	
  /** delete all relations to articles  by person
   * @param personId specify the person
   * @return true, if all the given relations are successfully deleted; otherwise false
     @throws PersistentStoreException Doesn't delete the IORelations properly
   */
	public boolean removePersonArticleRoles(int personId)
		throws PersistentStoreException;

 	/** delete all relations to articles with given person and role
	 * @param personId specify the person
	 * @param role the role
	 * @return true, if all the given relations are successfully deleted; otherwise false
    */
 	public boolean removePersonArticleRoles(int personId, String role)
 		throws PersistentStoreException;

  /**
   * Updates the new role keeper relation information of an article
   *
   * @param r <code>IORelation</code> which is stored in
   * <code>Impress</code>.
   * @return true, if the new relation is added to articleKeeper relation set;
   * otherwize false
   * @exception PersistentStoreException  Doesn't retrieve or modify the
   * database properly
   */
  public boolean updateArticleRoleKeeper(IORelation r)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Create new article relation.
   *
   * @param r the new relation
   * @return true if created
   * @exception PersistentStoreException  Doesn't retrieve or modify the
   * database properly
   * @see neo.xredsys.api.IORelation
   * @see neo.xredsys.api.IOClassKey
   */
  public boolean addArticleRelation(IORelation r)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Create new article relations.
   *
   * @param r the new relations
   * @return true, if created
   * @exception PersistentStoreException  Doesn't retrieve or modify the
   * database properly
   * @see neo.xredsys.api.IORelation
   * @see neo.xredsys.api.IOHashKey
     */
	public boolean addArticleRelations(IORelation[] r)
		throws PersistentStoreException, NoSuchObjectException;

  /**
   * Update article relations.
   *
   * @param r the relations
   * @return true for success
   @throws PersistentStoreException Doesn't update the IORelations properly
   */
	public boolean updateArticleRelations(IORelation[] r)
		throws PersistentStoreException, NoSuchObjectException;

  /**
   * Replaces the relations between an article and other articles. The
   * new relations must be of length two and must contain at least one
   * link with the given article as the source.
   *
   * @param a key as source relative to the relations
   * @param rels new relations that are to be used to
   * replace the old relations relative to the article;
   * if this parameter is <code>null</code>, then the
   * old relations are removed and no new ones are added
   * @param removeOldRels <code>true</code> if old relations are
   * to be removed; otherwise <code>false</code>
   * @return <code>true</code> for successful update
   @throws PersistentStoreException Doesn't update the IORelations properly
   @see neo.xredsys.api.IORelation
   */
	public boolean
		replaceArticleRelations( int a, Vector rels, boolean removeOldRels )
			throws PersistentStoreException;


	/**
   * Replaces the relations between an article and other articles. The
   * new relations must be of length two and must contain at least one
   * link with the given article as the source.
   *
   * @param a article 
   * @param rels new relations that are to be used to
   * replace the old relations relative to the article;
   * if this parameter is <code>null</code>, then the
   * old relations are removed and no new ones are added
   * @return <code>true</code> for successful update
   @throws PersistentStoreException Doesn't update the IORelations properly
   */
	public boolean replaceArticleRelations(int a, Collection rels)
		throws PersistentStoreException;

  /**
   * Delete all relations of the article.
   */
	public boolean removeArticleRelations( Article a)
		throws PersistentStoreException, NoSuchObjectException;

	
  /**
   * Delete all relations of the article, or to the article (which then deletes the inverse).
   */
	public boolean removeArticleRelations( Article a, boolean inversed )
		throws PersistentStoreException, NoSuchObjectException;


	/**
   * Deletes all deleted relations
   *
   * @param deleted are the relations that are to be deleted;
   * @param inversed if inversed is false, we delete only the relations where self is source of the relation,
   *   if true we delete the relations, where current article is the target of the relation.
   *   note: a->b, then deleting the relations for a deletes one from data store, deleting for one's inverse (b) deletes both.
   * @return <code>true</code> for successful deletion
   */
	public boolean removeArticleRelations( IORelation deleted[], boolean inversed )
		throws PersistentStoreException, NoSuchObjectException;


	/**
	 * Delete one of the relations of the article by
	 * source, target and relation type.
	 *
	 * @param source the source article
	 * @param target the target article
	 * @param type the type of relation.
   */
	public boolean
		removeArticleRelation( Article source,
                           Article target,
                           Type type )
		throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Removes a relation passed as an object, rather than one identified by source, target and
	 * type as in the overload above.
	 */
	public boolean removeArticleRelation(IORelation relation)
	  throws PersistentStoreException, NoSuchObjectException;


 /**
  * Adds a new layout-section relation
  *
  * @param c section to add layout to
  * @param l <code>Layout</code> instance to added as new layout
  * @return true, if success; otherwise false
  * @exception PersistentStoreException  Doesn't retrieve or modify the
  * database properly
    */
  public boolean addSectionLayout(Section c, Layout l)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Removes a layout-section relation
   *
   * @param c section to remove layout from
   * @param l <code>Layout</code> instance to remove from section
   * @return true, if success; otherwise false
   * @exception PersistentStoreException  Doesn't retrieve or modify the
   * database properly
     */
	public boolean removeSectionLayout(Section c, Layout l)
		throws PersistentStoreException, NoSuchObjectException;

 /**
  * Overwrites all layouts of the section.
  *
  * @param c the section
  * @param l <code>Layout</code> instances to be set.
  * @return true, if success; otherwise false
  * @exception PersistentStoreException  Doesn't retrieve or modify the
  * database properly
    */
  public boolean setSectionLayouts(Section c, Layout[] l)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Change the section of the pool
   *
   * @param p the pool
   * @param s the new section
*@throws PersistentStoreException Doesn't update the pool properly.
*@throws NoSuchObjectException
   */
	public boolean addPoolToSection(Pool p, Section s)
		throws PersistentStoreException, NoSuchObjectException,
    IllegalOperationException;

  /**
   * Update old layout of the pool with the <code>Layout</code> <code>l</code>.
   *
   * @param pool the Pool
   * @param l the Layout
   @throws PersistentStoreException Doesn't update the Layout of the <code>Pool</code> properly
   @throws NoSuchObjectException if the pool or layout does not have an ID
   */
  public boolean setPoolLayout( Pool pool, Layout l)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Adds the given <code>Layout</code> as new layout to the <code>Publication</code>
   *
   * @param pub the publication
   * @param l the layout to be added
*@throws PersistentStoreException Doesn't insert the Layout properly.
*@throws NoSuchObjectException
   */
	public boolean addPublicationLayout(Publication pub, Layout l)
		throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Key-based form of addPublicationLayout(Publication, Layout), taking the layout's id instead
	 * of a Layout instance.
	 */
	public boolean addPublicationLayout(Publication pub, int layoutId)
		throws PersistentStoreException, NoSuchObjectException;


  /**
   * Removed the given <code>Layout</code> from the <code>Publication</code>
   *
   * @param pub the publication
   * @param l the layout to be deleted
*@throws PersistentStoreException Doesn't delete the Layout properly.
*@throws NoSuchObjectException
     */
	public boolean removePublicationLayout(Publication pub, Layout l)
		throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Key-based form of removePublicationLayout(Publication, Layout), taking the layout's id
	 * instead of a Layout instance.
	 */
	public boolean removePublicationLayout(Publication pub, int layoutId)
		throws PersistentStoreException, NoSuchObjectException;

  /**
   * Removes old layouts and set's given <code>Layout</code>s as new <code>Layout</code>s
   *
   * @param pub the publication
   * @param l the layouts to be set
*@throws PersistentStoreException Doesn't update the Layout properly.
*@throws NoSuchObjectException
     */
	public boolean setPublicationLayouts(Publication pub, Layout[] l)
		throws PersistentStoreException, NoSuchObjectException;

  /**
   * Set's one of the <code>Topic</code>'s <code>Article</code> as a main article
   *
   * @param topicRelation Topic as the source and article as the target of the relation.
     @throws PersistentStoreException Doesn't set result properly
   @throws NoSuchObjectException
   @throws IllegalOperationException if the given articles are not present in this topic.
   */
	public boolean setMainArticleInTopic(IORelation topicRelation)
		throws PersistentStoreException, NoSuchObjectException,
		IllegalOperationException;

	/**
   * Adds a <code>User</code> to an <code>UserGroup</code>
   *
   * @param source <code>User</code> object which will be added to target
   * <code>Group</code> object.
   * @param target <code>UserGroup</code> object where source <code>User</code>
   * will be added.
   * @return true, if <code>User</code> was added; otherwize false;
	* */
	public boolean addUserToGroup(Person source, UserGroup target)
			throws PersistentStoreException;

  /**
   * All normal permissions in the given section are allowed for the given
   * UserGroup.
   @deprecated this method does not allow to control the security role
   */
	@Deprecated
	public boolean addUserToSection(Person src,
                                  Section trg,
                                  String sroleName)
		throws PersistentStoreException;

	/**
	 * Adds a user to a section and also defines a specific role for
   * a section.
	* */
	public boolean addUserToSection(Person src, Section trg, Role srole )
		throws PersistentStoreException;

  /**
   * All normal permissions in the given section are allowed for the given
   * UserGroup.
   @deprecated this method does not allow to control the security role
   */
	@Deprecated
	public boolean addUserGroupToSection(UserGroup src,
                                       Section trg,
                                       String sroleName)
		throws PersistentStoreException;

	/**
	 * Adds a user to a section and also defines a specific role for
   * a section.
	* */
	public boolean addUserGroupToSection(UserGroup src, Section trg, Role sroleName)
		throws PersistentStoreException;

	/**
	 * Remove the user group from the section.
   @deprecated this method does not allow to control the security role
	*/
	@Deprecated
	public boolean removeUserGroupFromSection(UserGroup source,
                                            Section target,
                                            String role)
		throws PersistentStoreException;

	/**
	 * Remove the user group from the section.
	*/
	public boolean removeUserGroupFromSection(UserGroup source, Section target, Role srole)
		throws PersistentStoreException;

	/**
	 * Nests one user group in another. Following addUserToGroup(source, target), source is the
	 * member and target is the containing group. The loader's getUserGroups(int, Member) and
	 * isMember resolve groups transitively, so members of source are affected as well.
	 */
	public boolean addUserGroupToUserGroup(UserGroup source,
                                         UserGroup target)
		throws PersistentStoreException;

	/**
	 * Inverse of addUserGroupToUserGroup, with the same source and target roles.
	 */
	public boolean removeUserGroupFromUserGroup(UserGroup source,
                                              UserGroup target)
		throws PersistentStoreException;

 	/**
   * Adds the given user to the given object and creates a role for them
     @deprecated userGroups should not be used anymore.
   */
	@Deprecated
	public boolean addUserToIOObject(Person person, IOObject object, String role)
		throws PersistentStoreException, IllegalOperationException;

	/** add publication userhouse person
	 */
	public boolean addPersonToPublication(Person person, Publication publication)
		throws PersistentStoreException; 

	/** remove a publication user/userhouse relation
	 */
	public boolean removePersonFromPublication(Person person, Publication publication)
		throws PersistentStoreException; 


 	/** Removes the given user from the given <code>UserGroup</code>
   */
	public boolean removeUserFromGroup(Person person, UserGroup group)
		throws PersistentStoreException;

  /**
   * Removes the given user form a section, it does not allow to specify a role.
   @deprecated
   */
	@Deprecated
	public boolean removeUserFromSection(Person user, Section section, String role);

	/**
	 * Removes the given user form as section.
	 */
	public boolean removeUserFromSection(Person user,
                                       Section target,
                                       Role role);

 /** Removes the given user from the given <code>IOObject</code>
  @deprecated
  */
	@Deprecated
	public boolean removeUserFromIOObject(Person person, IOObject object, String role)
		throws PersistentStoreException;

  /**
   * add member to entry
   *
   * @param m the member
   * @param entry the section
   * @param role the role
   * @return result of add
   @throws PersistentStoreException if Relation doesnt exist or cant be inserted
   @throws IllegalOperationException
   */
	public boolean addMemberToEntry(Member m, Section entry, Role role)
		throws PersistentStoreException, IllegalOperationException;


	/**
	 * Counterpart of addMemberToEntry with the same Member, Section and Role arguments. Unlike it,
	 * this declares no IllegalOperationException.
	 */
	public boolean removeMemberFromEntry(Member m, Section entry, Role role)
		throws PersistentStoreException;


	/**
     Removes person from Rolekeeper relations
     @param personId the personkey
  */
	public boolean removeRoleKeeper(int personId)
		throws PersistentStoreException;

  /**
   * Moves shortcuts from source section to target section. 
   *
   * @param source section
   * @param target section 
   @throws IllegalOperationException
   */
  public void moveShortCuts(Section source, Section target)
	  throws IllegalOperationException;

  /**
   * Moves articles from source section. Duplicate relations are deleted.
   *
   * @param source section
   * @param target section 
   @throws IllegalOperationException
   */
  public void moveArticles(Section source, Section target)
	  throws IllegalOperationException;

  /**
   * Deletes shortcuts of the section. Deleted subsections' shortcuts if recur.
   */
  public void deleteShortCuts(Section section, boolean recur)
	  throws IllegalOperationException;

  /**
   * Deletes articles of the section. If recur deletes articles of the subsections.
   */
  public void deleteArticlesInSection(Section section, boolean recur)
	  throws IllegalOperationException;


  /**
   * Creates a <code>member</code> relation to <code>domain</code> with the given <code>role</code>.
   *
   * Create UserGroup2PD relation.
   *
   * @param member of type <code>User</code> or <code>UserGroup</code>
   * @param domain security domain
   * @param role string 
     @throws PersistentStoreException if IORelation could not be created
   */
	public boolean addMemberToProtectionDomain(Member member,
                                             ProtectionDomain domain,
                                             String role)
		throws PersistentStoreException;

  	/**
     * Add a List of member relations to a security domain.
     * 
     * @param memberList List of Persons or UserGroups to add
     * @param domain security domain to add the members to
     * @param role string 
     * @return true if all member relations where added
     * @throws PersistentStoreException
     *            when the <code>UserGroup2PD</code> relation could not be created.
     */
   public boolean addMembersToProtectionDomain(Collection<? extends Member> memberList,
                    					                   ProtectionDomain domain,
                    					                   String role)
    	throws PersistentStoreException;

	/**
   * Creates a <code>member</code> relation to <code>domain</code> with the given <code>role</code>.
   *
   * Create UserGroup2PD relation.
   *
   * @param member of type <code>User</code> or <code>UserGroup</code>
   * @param domain security domain
   * @param role security role
     @throws PersistentStoreException if IORelation could not be created
     @see neo.xredsys.acl.Role
   */
	public boolean addMemberToProtectionDomain(Member member,
                                             ProtectionDomain domain,
                                             Role role)
		throws PersistentStoreException;

  /**
   * Removes a <code>member</code> from <code>domain.members</code>
   * with a specific <code>role</code>.
   *
   * Fetch and remove the appropiate UserGroup2PD relation.
   *
   * @param member of type <code>User</code> or <code>UserGroup</code>
   * @param domain security domain
   * @param role string
     @throws PersistentStoreException If the relation could not be deleted
   */
	public boolean removeMemberFromProtectionDomain(Member member,
                                                  ProtectionDomain domain,
                                                  String role)
		throws PersistentStoreException;

	/**
	 * Role-typed counterpart of removeMemberFromProtectionDomain(Member, ProtectionDomain,
	 * String).
	 */
	public boolean removeMemberFromProtectionDomain(Member member,
                                                  ProtectionDomain domain,
                                                  Role role)
		throws PersistentStoreException;

  /**
   * Role-typed counterpart of the String-role addMembersToProtectionDomain. According to that
   * method's contract, true means every member relation was added.
   */
  public boolean addMembersToProtectionDomain(Collection<? extends Member> members,
                           					          ProtectionDomain domain,
                           					          Role role)
		throws PersistentStoreException;

} // end interface

package neo.xredsys.api;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * This interface defines all object loaders of an <code>IO</code>
 * source. The data source does not know about objects loaded via
 * this loader. This is <b>NOT</b> a cache.
 * 
 */
public interface RelationLoader 
{

  /**
   * Returns publication primary keys as plain ints, not Publication objects. A caller that needs
   * the objects must load them separately.
   */
  public int[] getPublicationsWithArticle(int articleId)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the <code>Section</code> which contain the given <code>Article</code>.
   *
   * @param a the <code>Article</code>
   * @return an array of <code>Section</code>
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if relations does not exist
   */
  public Section[] getSectionsWithArticle(Article a)
	  throws PersistentStoreException, NoSuchObjectException;

	/**
   * Retrieves all sections where an article belongs to
   * except certain type (maybe home sections aren't interesting right now).
   *
   * @param a the <code>Article</code>
   * @param type the excluded type of the section relation
   * @return an array of <code>Section</code>(may be empty but never <code>null</code>).
   */
	 public Section[] getSectionsWithArticleExludeType(Article a, int type)
	  throws PersistentStoreException, NoSuchObjectException;

   /**
    * Gets all sections where an article belongs to excluding certain relations.
    * 
    * @param a
    *            the <code>Article</code>
    * @param type
    *            the excluded type of the section relation
    * @param includeSubsectionsOfSection if true, the subsections are also searched
    * @return an array of <code>Section</code>(may be empty but never
    *         <code>null</code>).
    */
	 public Section[] getSectionsWithArticleExludeType(Article a, int type, boolean includeSubsectionsOfSection)
	   throws PersistentStoreException, NoSuchObjectException;

     /**
      * Retrieves all sections where an article belongs to
      * considering a given publication
      *
      * @param a the <code>Article</code>
      * @param publicationId Publication Id
      * @return an array of <code>Section</code>(may be empty but never <code>null</code>).
      */
 		public Section[] getSectionsWithArticle(Article a, int publicationId)
 	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all sections where an article belongs to.
   * 
   * @param a
   *            the <code>Article</code>
   * @param searchSubSection if true, the subsections are also searched
   * @return an array of <code>Section</code>
   */
	public Section[] getSectionsWithArticle(Article a, boolean searchSubSection)
	  throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Key-based form of getSectionsWithArticle(Article, int), for callers that hold only the
	 * article's primary key and not an Article instance.
	 */
	public Section[] getSectionsWithArticle(int articleId, int publicationId)
	  throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Key-based form of getSectionsWithArticle(Article, boolean). When searchSubSection is true,
	 * subsections are searched as well.
	 */
	public Section[] getSectionsWithArticle(int articleId, boolean searchSubSection)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all topics which contain the given <code>Article</code>.
   *
   * @param a the <code>Article</code>
   * @return an array of <code>Topic</code>
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if relations does not exist
   */
  public Topic[] getTopicsWithArticle(Article a)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all articles which belongs to given section.
   *
   * @param sectionId Primary Key of the <code>Section</code> to get needed
   * relations from.
   * @return an array of <code>Article</code>
   * @param publicationId Primary Key of the <code>Publication</code> the <code>Section</code> belongs to.
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if relations does not exist
   */
  public Article[] getArticlesInSection(int sectionId, int publicationId)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all articles which belongs to given section.
   *
   * @param sectionId Primary Key of the <code>Section</code> to get needed
   * relations from.
   * @param publicationId Primary Key of the <code>Publication</code> the <code>Section</code> belongs to.
   * @param includeSubsections true, if subsections should be recursively included; otherwise false.
   * @return an array of <code>Article</code>
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if relations does not exist
   */
  public Article[] getArticlesInSection(int sectionId, int publicationId, boolean includeSubsections)
	  throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Membership test by primary keys only. Unlike getSectionsWithArticle(int, int), it takes no
	 * publication id.
	 */
	public boolean isInSection(int articleId, int sectionId)
	  throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Unlike isInSection, this declares only NoSuchObjectException. Callers therefore cannot
	 * receive a PersistentStoreException from it.
	 */
	public boolean isInTopic(int articleId, int topicId)
		throws NoSuchObjectException;

  /**
   * Gets all articles which belongs to given section.
   *
   * @param s section to get needed relations from.
   * @return an array of <code>Article</code>
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if relations does not exist
   */
  public Article[] getArticlesInSection(Section s)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all articles which belongs to given section.
   *
   * @param s the section to get needed relations from.
   * @param includeSubsections true, if subsections should be recursively included; otherwise false.
   * @return an array of <code>Article</code>
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if relations does not exist
   */
  public Article[] getArticlesInSection(Section s, boolean includeSubsections)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all articles which have the given section as home section.
   *
   * @param sectionId Primary Key of the <code>Section</code> to get needed
   * relations from.
   * @return an array of article ids
   * @param publicationId Primary Key of the <code>Publication</code> the <code>Section</code> belongs to.
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if relations does not exist
   */
  public int[] getArticleIdsInHomeSection(int sectionId, int publicationId)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all articles which have the given section as home section.
   *
   * @param sectionId Primary Key of the <code>Section</code> to get needed
   * relations from.
   * @param publicationId Primary Key of the <code>Publication</code> the <code>Section</code> belongs to.
   * @param includeSubsections true, if subsections should be recursively included; otherwise false.
   * @return an array of article ids
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if relations does not exist
   */
  public int[] getArticleIdsInHomeSection(int sectionId, int publicationId, boolean includeSubsections)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all articles which have the given section as home section.
   *
   * @param s section to get needed relations from.
   * @return an array of article ids
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if relations does not exist
   */
  public int[] getArticleIdsInHomeSection(Section s)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all articles which have the given section as home section.
   *
   * @param s the section to get needed relations from.
   * @param includeSubsections true, if subsections should be recursively included; otherwise false.
   * @return an array of article ids
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if relations does not exist
   */
   public int[] getArticleIdsInHomeSection(Section s, boolean includeSubsections)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the <code>Pool</code> which contain the given <code>Article</code>.
   *
   * @param a the <code>Article</code>
   * @return an array of <code>Pool</code>, or <code>null</code> if the article does not have anny pools
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if relations does not exist
   */
  public Pool[] getPoolsWithArticle(Article a)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the <code>Article</code>s in the given <code>Pool</code>.
   *
   * @param poolId Primary Key of the <code>Pool</code>
   * @param publicationId Primary Key of the <code>Publication</code> the <code>Pool</code> belongs to.
   * @return an array of <code>IORelation</code>s with the Article-Pool relations
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if poolId is <code>null</code> or
   * does not exist
   */
  public IORelation[] getArticlesInPool(int poolId, int publicationId)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the <code>Article</code>s in the given <code>Pool</code>.
   *
   * @param poolId Primary Key of the <code>Pool</code>
   * @param publicationId Primary Key of the <code>Publication</code> the <code>Pool</code> belongs to.
   * @param usePresentationPeriod True, if only active entries (presentation period) should be included,
   *  otherwise false to include all entries.
   * @return an array of <code>IORelation</code>s with the Article-Pool relations
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if poolId is <code>null</code> or
   * does not exist
   */
  public IORelation[] getArticlesInPool(int poolId, int publicationId, boolean usePresentationPeriod)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the <code>Article</code>s in the given <code>Pool</code>.
   *
   * @param poolId Primary Key of the <code>Pool</code>
   * @param publicationId Primary Key of the <code>Publication</code> the <code>Pool</code> belongs to.
   * @param usePresentationPeriod True, if only active entries (presentation period) should be included,
   *  otherwise false to include all entries.
   * @param relevantTime The relevant time for querying the entries.
   * This is a db repository function.
   * @return an array of <code>IORelation</code>s with the Article-Pool relations
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if poolId is <code>null</code> or
   * does not exist
   */
	public IORelation[] getArticlesInPool(int poolId, int publicationId, boolean usePresentationPeriod, Date relevantTime)
		throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the <code>Article</code>s in the given <code>Pool</code>.
   *
   * @param p the <code>Pool</code>
   * @return an array of <code>IORelation</code>s with the Article-Pool relations
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if p is <code>null</code> or
   * does not exist
   */
  public IORelation[] getArticlesInPool(Pool p)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the <code>Article</code>s in the given <code>Pool</code>.
   *
   * @param p the <code>Pool</code>
   * @param usePresentationPeriod True, if only active entries (presentation period) should be included,
   *  otherwise false to include all entries.
   * @return an array of <code>IORelation</code>s with the Article-Pool relations
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if p is <code>null</code> or
   * does not exist
   */
  public IORelation[] getArticlesInPool(Pool p, boolean usePresentationPeriod)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the <code>Article</code>s in the given <code>Pool</code>.
   *
   * @param p the <code>Pool</code>
   * @param usePresentationPeriod True, if only active entries (presentation period) should be included,
   *  otherwise false to include all entries.
   * @param relevantTime The relevant time for querying the entries.
   * This is a db repository function.
   * @return an array of <code>IORelation</code>s with the Article-Pool relations
   * @exception PersistentStoreException
   * @exception NoSuchObjectException if p is <code>null</code> or
   * does not exist
   */
	public IORelation[] getArticlesInPool(Pool p, boolean usePresentationPeriod, Date relevantTime)
		throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all relations of Articles in a Pool
   *
   * @param poolId Primary key of Pool
   * @param publication the Publication
   * @return an array of <code>IORelation</code>s, or <code>null</code> if nothing there
   */
	public IORelation[] getArticlesInPool(int poolId, Publication publication)
		throws PersistentStoreException, NoSuchObjectException;

  /**
   * Get relation between Article <code>a</code> and Pool <code>p</code>
   * if one exists.
   *
   * @param a <code>Article</code>.
   * @param p <code>Pool</code>.
   * @return an <code>IORelation</code> if one exists, null otherwise
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
   */
  public IORelation getArticlePoolRelation( Article a, Pool p )
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Get relations between Article <code>a</code> and Pool <code>p</code>.
   *
   * @param a the <code>Article</code>
   * @param p the <code>Pool</code>
   * @return a list containing the relations between the given article and pool,
   *  which might be empty
   * @exception PersistentStoreException
   * @exception NoSuchObjectException
   */
  public List getArticlePoolRelations( Article a, Pool p )
	  throws PersistentStoreException, NoSuchObjectException;


  /**
   * Gets the relations between articles and the given entity
   *
   * @param a Article from which relations are searched
   * @param entity Entity
   * @param types Types of the relation between the article and entity
   */
  public IORelation[]
	  getReferredEntities(Article a, ReferenceEntity entity, Type[] types )
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets relations between Article and Entity
   *
   * @param a Article
   * @param entity Entity
   * @param type Type of relation
   * @return IORelation
     @throws PersistentStoreException Doesn't retrieve the <code>IORelation</code> properly or the entity is null
     @throws NoSuchObjectException Exception is thrown if no such object exists
   * */
		public IORelation[] getReferredEntities(Article a,
																						ReferenceEntity entity,
																						Type type )
			throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the relations between the given article and its referred
   * entities
     */
  public IORelation[] getReferredEntities(Article a)
	  throws PersistentStoreException, NoSuchObjectException;
  /**
   * Gets the referred entities, i.e. a person, organization or location
   * that is related to the article
     */    
  public ReferenceEntity[]
	  getReferenceEntities(Article a )
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the relations between articles and the given entity
     */
  public IORelation[] getReferredEntities(Article a, Type type)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the relations between articles and the given entity
     */
  public IORelation[] getReferredEntities(Article a, Type[] types)
	  throws PersistentStoreException, NoSuchObjectException;


  /**
   * Gets the referred persons that is related to the article and has
   * the given properties
     */    
  public IORelation[] getReferredPersons(Article a)
	  throws PersistentStoreException, NoSuchObjectException;



	/** gets (all) referring articles for an entity */
	public Article[] getReferringArticles(ReferenceEntity o)
			throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the relations between all referring articles and the given
   * entity
     */
  public IORelation[]
	  getReferringArticleRelations(ReferenceEntity e);

  /**
   * Gets the relations between all referring articles and the given
   * entity whose relations are of the given type.
     */
  public IORelation[]
	  getReferringArticleRelations(ReferenceEntity e, Type type);


  /**
   * Gets all articles related to the entity by the specified
   * relation type
     */
  public Article[]
	  getReferringArticles(ReferenceEntity e, Type type)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all articles related to the entity by the specified
   * relation type and using a certain field
     @deprecated
   */
  @Deprecated
  public Article[]
	  getReferringArticles(ReferenceEntity e,
						   Type type, String referenceField)
	  throws PersistentStoreException, NoSuchObjectException;



  /**
   * Gets all Articles in a Section.
   *
   * @param sectionId is the Section ID associated with the Articles.
   * @param publicationId The Publication ID
   * @return an array of <code>Article</code>s
   */
  public Article[] getArticles(int sectionId, int publicationId)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all ids of the Articles in a Section.
   *
   * @param sectionId is the Section ID associated with the Articles.
   * @param publicationId The Publication ID
   * @return a collection of article ids
   @throws PersistentStoreException Doesn't retrieve the Article IDs properly
   @throws NoSuchObjectException Article Key is null
   */
  public Collection getArticleIds(int sectionId, int publicationId)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the Layout of the article.
   *
   * @param article <code>Article</code> object where the needed relation is
   * stored.
   * @return the <code>Layout</code> of the article
     */
  public Layout
	  getArticleLayout(Article article)
	  throws PersistentStoreException, NoSuchObjectException;
  /**
   * Gets all relations between an article and its keepers (i.e. photographer
   * photo-editor, etc...).
   *
   @param   a the Article.
   @return An array of <code>IORelation</code>s between the given article
   * and its keepers.
   */
	public IORelation[] getArticleRoleKeepers(Article a)
		throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all relations between an article and its keepers (i.e. photographer
   * photo-editor, etc...) by the specified role
   *
   @param   a the Article.
   @param   role the role of the keepers.
   @return An array of <code>IORelation</code>s between the given article
   * and its keepers.
   */
	public IORelation[] getArticleRoleKeepers(Article a, Type role)
		throws PersistentStoreException, NoSuchObjectException;
  /**
   * Gets the article keepers of article specified by specific role keeper
   * type.
   *
   * @param article the article.
   * @param roleKeeper the keeper role to be returned.
   * @return an array of keepers (persons).
   * @exception PersistentStoreException  Doesn't retrieve the Persons properly
   * @exception NoSuchObjectException if no result
   */
  public Person[]
	  getRoleKeepers(Article article, Type roleKeeper)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the related articles
   */
  public IORelation[]
	  getRelatedArticles( Article a )
	  throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Overload of getRelatedArticles(Article) that adds the recursive flag. Like the other forms,
	 * it returns relations rather than Article objects, so source, target and relation type stay
	 * available to the caller.
	 */
	public IORelation[] getRelatedArticles( Article a, boolean recursive)
		throws PersistentStoreException, NoSuchObjectException;


  /**
   * Gets the related articles to an article.
   *
   * @param  a the requested article
   * @param  relationType the type of the relation
   * @return related articles as <code>IORelation</code>s
		@throws PersistentStoreException Doesn't retrieve the Articles properly
   @throws NoSuchObjectException if no result
   */
  public IORelation[]
	  getRelatedArticles(Article a, Type relationType)
	  throws PersistentStoreException, NoSuchObjectException;



  /**
   * Gets all sub-sections for the specified section.
   *
   * @param sectionId Section on which children are looked for
   * @param publicationId Primary Key of the <code>Publication</code> the <code>Section</code> belongs to.
   * @return an array that contain <code>Section</code>s
   * @exception PersistentStoreException  Doesn't retrieve the Subsections properly
   * @exception NoSuchObjectException The specifies section does not have any Subsections
   */
  public Section[] getSubSections(int sectionId, int publicationId)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all SectionKeys for the specified Section.
   *
   * @param sectionId parent of the section looking for
   * @param publicationId Primary Key of the <code>Publication</code> the <code>Section</code> belongs to.
   * @return an array of section keys
   * @throws PersistentStoreException Doesn't retrieve the Subsections properly
   */ 
  public IOHashKey[] getSubSectionKeys(int sectionId, int publicationId)
	  throws PersistentStoreException;

  /**
   * Gets all Sub Sections for the specified Section.
   *
   * @param section o requied section
   * @return an array that contain Sections
   * @exception PersistentStoreException  Doesn't retrieve the Subsections properly
   * @exception NoSuchObjectException The specifies section does not have any Subsections
   */
  public Section[] getSubSections(Section section)
	  throws PersistentStoreException, NoSuchObjectException;

  /*
   * Gets the keys of the virtual sections of the given source
   */
 	public IOHashKey[] getVirtualSectionsForSource(IOHashKey sourceKey)
 		throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all Pools which belongs to the <code>Section</code>
   * specified by <code>sectionId</code>.
   *
   * @param sectionId Primary Key of the <code>Section</code>
   * @param publicationId Primary Key of the <code>Publication</code> the <code>Section</code> belongs to.
   * @return an array which contain all Pools of the specified Section
   * @exception PersistentStoreException  Doesn't retrieve the Pools properly
   * @exception NoSuchObjectException if section does not have any Pools
   */
  public Pool[] getPools(int sectionId, int publicationId)
	  throws PersistentStoreException, NoSuchObjectException;


  /**
   * Gets all Pool-Section relations which belongs to the <code>Section</code>
   * specified by <code>sectionId</code>.
   *
   * @param sectionId Primary Key of the <code>Section</code>
   * @param publicationId Primary Key of the <code>Publication</code> the <code>Section</code> belongs to.
   * @return an array which contain IO relations of all Pools of the specified Section
   * @exception PersistentStoreException  Doesn't retrieve the Pools properly
   * @exception NoSuchObjectException if section does not have any Pools
   */
  public IORelation[]
	  getPoolRelations(int sectionId, int publicationId)
	  throws PersistentStoreException, NoSuchObjectException;


  /**
   * Gets all Pools which belongs to the specified Section.
   *
   * @param section required section
   * @return an array with Pools
   * @exception PersistentStoreException  Doesn't retrieve the Pools properly
   * @exception NoSuchObjectException if Section is null or does not have any Pools
   */
  public Pool[] getPools(Section section)
	  throws PersistentStoreException, NoSuchObjectException;

 /**
	 * Gets pool-section relations of a section.
	 *
	 * @param section required section
	 * @return an array which contain pool-section relations
	 * @exception PersistentStoreException  Doesn't retrieve
	     pool-section relations properly
	 * @exception NoSuchObjectException if Section is null or does not have any Pools
	 */
	 public IORelation[] getPoolRelations(Section section)
		 throws PersistentStoreException, NoSuchObjectException;



  /**
   * Gets the active Pool which belongs to the <code>Section</code>
   * specified by <code>sectionId</code>.
   *
   * @param sectionId Primary Key of the <code>Section</code>
   * @param publicationId Primary Key of the <code>Publication</code> the <code>Section</code> belongs to.
   * @return active Pool in Specified Section
   * @exception PersistentStoreException  Doesn't retrieve the Pools properly
   * @exception NoSuchObjectException if section does not have any Pools
   */
  public Pool getActivePool(int sectionId, int publicationId)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the active Pool relation which belongs to the <code>Section</code>
   * specified by <code>sectionId</code>.
   *
   * @param sectionId Primary Key of the <code>Section</code>
   * @param publicationId Primary Key of the <code>Publication</code> the <code>Section</code> belongs to.
   * @return IO relation containing active Pool specified in Section
   * @exception PersistentStoreException  Doesn't retrieve the Pools properly
   * @exception NoSuchObjectException if section does not have any Pools
   * and/or that section has not active pool
   */
  public IORelation getActivePoolRelation(int sectionId, int publicationId)
	  throws PersistentStoreException, NoSuchObjectException;


	 /**
		* Gets the active Pool which belongs to the Section given
		* by <code>Section</code> object <code>bas</code>.
		*/
	 public Pool getActivePool(Section bas)
		 throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the active pool relation which belongs to the Section given
   * by <code>Section</code> object <code>section</code>.
   *
   * @param section the section <code>section</code>
   * @return active pool-section relation in this root
   * @exception PersistentStoreException  Doesn't retrieve the Pools properly
   * @exception NoSuchObjectException if section does not have any Pools
   * and/or that section has not active pool
   */
  public IORelation getActivePoolRelation(Section section)
	  throws PersistentStoreException, NoSuchObjectException;



  /**
   * Gets the <code>Section</code> that this Pool belongs to.
   *
   * @param p the <code>Pool</code> object
   * @return the <code>Section</code> which this Pool belongs
   * @exception PersistentStoreException  Doesn't retrieve the Section properly
   * @exception NoSuchObjectException the Pool does not belong to any section
   */
  public Section getSection(Pool p)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
       * Gets all Layouts specified for the Section.
       *
       * @param sectionId Section to get Layouts for
       * @return an array of Section Layouts
   * @exception PersistentStoreException Does not retrieve relations properly
   * @exception NoSuchObjectException
     */
  public Layout[]
	  getSectionLayouts(int sectionId)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets all Layouts specified for the Section.
   *
   * @param section Section to get Layouts for
   * @return an array of Section Layouts
   * @exception PersistentStoreException Does not retrieve relations properly
   * @exception NoSuchObjectException
     */
  public Layout[]
	  getSectionLayouts(Section section)
	  throws PersistentStoreException, NoSuchObjectException;


  /**
   * Gets the Root Section of the Section Tree
   *
   * @param publicationId Primary Key of the <code>Publication</code>
   * @return Root Section
   * @exception PersistentStoreException
   * @exception NoSuchObjectException RootSection does not exist
   */
	public Section getRootSection(int publicationId)
	throws PersistentStoreException, NoSuchObjectException;


  /**
   * Gets the Root Section of the Section Tree of given publication
   *
   * @param pub the publication
   * @return Root Section
   * @exception PersistentStoreException
   * @exception NoSuchObjectException RootSection does not exist
   */
	public Section getRootSection(Publication pub)
	throws PersistentStoreException, NoSuchObjectException;

	/**
   * Gets the Root Section Id of the Section Tree
   *
   * @param publicationId Primary Key of the <code>Publication</code>
   * @return Root Section Id
   * @exception PersistentStoreException
   * @exception NoSuchObjectException RootSection does not exist
   */
	public int getRootSectionId(int publicationId)
	throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the Root Section Id of the Section Tree
   *
   * @param publication the <code>Publication</code> instance
   * @return Root Section Id
   * @exception PersistentStoreException
   * @exception NoSuchObjectException RootSection does not exist
   */
	public int getRootSectionId(Publication publication)
	throws PersistentStoreException, NoSuchObjectException;

	/**
	 * Retrieves subsections of a section which are
	 * visible within current user context.
	 *
	 * @param parentSection
	 * @return List containing Section objects. Might be empty.
	 */
	public List<Section>
		getAccessibleSubSections(Section parentSection);


	/**
   * Gets the Default Section of the Section Tree
   *
   * @param publicationId Primary Key of the <code>Publication</code>
   * @return Default Section
   * @exception PersistentStoreException
   * @exception NoSuchObjectException DefaultSection does not exist
   */
	public Section getDefaultSection(int publicationId)
	throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the Default Section of the Section Tree
   *
   * @param publication the <code>Publication</code> instance
   * @return Default Section
   * @exception PersistentStoreException
   * @exception NoSuchObjectException DefaultSection does not exist
   */
	public Section getDefaultSection(Publication publication)
	throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the layout of the pool (note, not the active layout of the pool, but the physical layout)
   *
   * @param poolId Primary Key of the <code>Pool</code>
   * @return The Layout of the specified Pool
   * @exception PersistentStoreException
   * @exception NoSuchObjectException The pool does not exist
     */
  public Layout getPoolLayout(int poolId)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the layout of the pool (note, not the active layout of the pool, but the physical layout)
   *
   * @param pool the <code>Pool</code> instance
   * @return The Layout of the specified Pool
   * @exception PersistentStoreException
   * @exception NoSuchObjectException The pool does not exist
     */
  public Layout getPoolLayout(Pool pool)
	  throws PersistentStoreException, NoSuchObjectException;

   /**
    * Get all layouts of a publication.
    *
    * @param publicationId the publication id
    * @return the layouts
    * @exception PersistentStoreException
    * @exception NoSuchObjectException
  */
  public Layout[]
	  getPublicationLayouts(int publicationId)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
    * Get all layouts of a publication.
    *
    * @param pub the publication
    * @return the layouts
    * @exception PersistentStoreException
    * @exception NoSuchObjectException
  */
  public Layout[]
	  getPublicationLayouts(Publication pub)
	  throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the <code>UserGroup</code>s which contains the given
   * <code>UserGroup</code>.
   *
   * @param ug the <code>UserGroup</code>
   * @return a collection of <code>UserGroup</code>
   * @exception NoSuchObjectException if relations does not exist
   */
  public Collection<UserGroup>
	  getUserGroupsFromUserGroup(UserGroup ug)
	  throws NoSuchObjectException;

  /**
   * Gets the <code>User</code>s which contains the given
   * <code>UserGroup</code>.
   *
   * @param ug the <code>UserGroup</code>
   * @return a collection of <code>User</code>
   * @exception NoSuchObjectException if relations does not exist
     */
  public Collection<User>
	  getUsersFromUserGroup(UserGroup ug)
	  throws NoSuchObjectException;

  /**
   *  Gets the users related to a section
     */
  public Collection getRelatedUsers(Section section)
	  throws NoSuchObjectException;

	/** get the related user-groups to an section
		*/
	public Collection getRelatedUserGroups(Section section)
			throws NoSuchObjectException;


 /**
    * Gets all Articles which are produced by the given person
    *
    * @param person the Person
    * @return an array of Articles
    * @exception PersistentStoreException   Doesn't retrieve the Articles properly
  */
	public Article[] getArticlesByRoleKeeper(Person person)
		throws PersistentStoreException, NoSuchObjectException;

  /**
   * Gets the relationships of the given publication to other
     @param activeOnly boolean indicating if only active relations should be returned
   */
  public Collection<Integer> getPublicationRelations(int publicationId, boolean activeOnly);

	/**
	 * Looks up a child of the given parent section id by its directory name. It returns a section
	 * id as an int, not a Section, and declares only PersistentStoreException.
	 */
	public int getSubSectionByDirectoryName(int parentSection, String d) throws PersistentStoreException;



  /**
   * Gives the editable content list behind a ListPool. It takes the ListPool type, not a general
   * Pool.
   */
  public EditableContentList getContentListForPool(ListPool pool)
    throws PersistentStoreException, NoSuchObjectException;

  /**
   * Fetches a single pool entry relation by its own primary key, not by pool or article id. It
   * declares no checked exceptions.
   */
  public IORelation getPoolEntry(int pkey);

	/** get user-groups which contain given user directly */
	public Collection<UserGroup> getUserGroups(Member domainMember);

  /**
	 * Gets all <code>UserGroup</code>s which contain the given member for the
   * given publication after resolving transitive memberships.
	 */
	public Collection<UserGroup> getUserGroups(int publicationId,
                                             Member domainMember);

  /** get protection domains where the given member is one */
  public Collection<ProtectionDomain> getProtectionDomains(Member m);

  /** resolve user-groups transitively and tell whether given member is
      member of given user-group */
  public boolean isMember(Member member, UserGroup group);

}

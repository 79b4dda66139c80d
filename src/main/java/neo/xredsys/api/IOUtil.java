package neo.xredsys.api;

import java.sql.SQLException;

import neo.util.StringUtil;
import neo.xredsys.PersonArticleRole;
import neo.xredsys.content.PublicationManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.entity.EntityManager;
import neo.xredsys.content.layout.LayoutManager;
import neo.xredsys.content.person.PersonManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.persistent.PersistentFactory;

/**
 * Static helpers over the manager singletons. Each one turns SQLException into
 * PersistentStoreException, so callers see one exception type.
 */
class IOUtil {

    /**
     * Get the Publication with the given publication id from IO.
     *
     * @param pubId The id of the publication.
     * @return Publication The found publication.
     */
    protected static neo.xredsys.Publication getIOPublication(int pubId) throws PersistentStoreException {
        try {
            PublicationManager pm = PublicationManager.getPublicationManager();
            return pm.getPublication(pubId);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Get the Pool with the given pool id from IO.
     *
     * @param poolId The id of the pool.
     * @param publicationId The id of the publication that the pool is related to.
     * @return Pool The found pool.
     * @throws PersistentStoreException
     */
    protected static neo.xredsys.Pool getIOPool(int poolId, int publicationId) throws PersistentStoreException {

        try {
            PoolManager pm = PoolManager.getPoolManager();
            return pm.getPool(poolId, publicationId);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Get the Section with the given section id from IO.
     *
     * @param sectionId The id of the section.
     * @return Section The found section.
     */
    protected static neo.xredsys.Section getIOSection(int sectionId) throws PersistentStoreException {

        try {
            SectionManager sm = SectionManager.getSectionManager();
            return sm.getSection(sectionId);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Get the Section with the given section name and publication id
     * from IO.
     *
     * @param publicationId The id of the publication.
     * @param sectionName The name of the section.
     * @return Section The found section.
     */
    protected static neo.xredsys.Section getIOSection(int publicationId,
                                                      String sectionName)
            throws PersistentStoreException {
        try {
            SectionManager sm = SectionManager.getSectionManager();
            return sm.getSection(publicationId, sectionName);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Get the Section with the given s.Section.uniqueName and publication id
     * from IO.
     *
     * @param pPublicationId The id of the publication.
     * @param pUniqueName    The name of the section.
     * @return Section The found section.
     */
    protected static neo.xredsys.Section getIOSectionByUniqueName(int pPublicationId, String pUniqueName) throws PersistentStoreException {
        try {
            SectionManager sm = SectionManager.getSectionManager();
            // The argument order differs from this method: unique name first, publication id
            // second.
            return sm.getSectionByUniqueName(pUniqueName, pPublicationId);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Get the Section with the source and sourceId
     * from IO.
     *
     * @param publicationId The id of the publication.
     * @param source        The source .
     * @param sourceId      The name of the section.
     * @return Section The found section.
     * @throws PersistentStoreException
     *          If the database lookup fails.
     */
    protected static neo.xredsys.Section getIOSection(int publicationId,
                                                      String source,
                                                      String sourceId)
            throws PersistentStoreException {
        try {
            SectionManager sm = SectionManager.getSectionManager();
            return sm.getSection(publicationId, source, sourceId);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Get the Article with the given article id from IO.
     *
     * @param articleId The id of the article.
     * @return Article The found article.
     */
    protected static neo.xredsys.content.article.Article getIOArticle(int articleId) throws PersistentStoreException {
        try {
            ArticleManager am = ArticleManager.getArticleManager();
            return am.getArticle(articleId, 0);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Get the ReferenceEntity with the given id from IO.
     *
     * @param refId The id of the reference entity.
     * @return ReferenceEntity The found reference entity.
     * @throws PersistentStoreException
     *          If the database lookup fails.
     */
    protected static neo.xredsys.ReferenceEntity getIOReferenceEntity(int refId)
            throws PersistentStoreException {
        try {
            EntityManager em = EntityManager.getEntityManager();
            return em.getReferenceEntity(refId);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Ask the persistence layer for an user
     *
     * @param pUserId the id of the user we are looking for
     * @return the user object.
     */
    protected static neo.xredsys.User getIOUser(int pUserId) {
        try {
            // This compiles without a throws clause, so PersistentStoreException must be an
            // unchecked exception.
            return PersonManager.getPersonManager().getUser(pUserId);
        } catch (SQLException ex) {
            throw new PersistentStoreException(ex);
        }
    }

    /**
     * Ask the persistence layer for an person
     *
     * @param pPersonId the id of the person we are looking for
     * @return the person object.
     */
    protected static neo.xredsys.Person getIOPerson(int pPersonId) {
        try {
            return PersonManager.getPersonManager().getPerson(pPersonId);
        } catch (SQLException ex) {
            throw new PersistentStoreException(ex);
        }
    }

    /**
     * Get the Layout with the given layout id from IO.
     *
     * @param layoutId The id of the layout.
     * @return Layout The found layout.
     */
    protected static neo.xredsys.Layout getIOLayout(int layoutId) throws PersistentStoreException{

        try {
            LayoutManager lm = LayoutManager.getLayoutManager();
            return lm.getLayout(layoutId);
        } catch (SQLException e) {
            throw new PersistentStoreException(e);
        }
    }

    /**
     * Converts the given array of IO sections to Section API objects using the
     * API's ObjectLoader. 
     *
     * @param s An array of IO sections.
     * @return Array of API sections.
     */
    protected static Section[] convertToAPISection(neo.xredsys.Section[] s){
        // A null input gives an empty array, never null.
        if (s == null) {
            return new Section[0];
        }
        ObjectLoader ol = IOAPI.getAPI().getObjectLoader();
        Section[] apiSections = new Section[s.length];
        for (int i = 0; i < s.length; i++){
            // Each section is fetched again through the ObjectLoader by id, one lookup per
            // element, in input order. A null element throws NullPointerException.
            apiSections[i] = ol.getSection(s[i].getId());
        }

        return apiSections;
    }

    /**
     * Converts the given array of IO pools to Pool API objects
     *
     * @param s An array of IO pools.
     * @return Array of API pools.
     */
    protected static Pool[] convertToAPIPool(neo.xredsys.Pool[] s) {
        if (s == null) {
            return new Pool[0];
        }
        Pool[] pools = new Pool[s.length];
        // Pools are wrapped directly, with no lookup through the ObjectLoader.
        for (int i = 0; i < pools.length; i++)
            pools[i] = new PoolImpl(s[i]);
        return pools;
    }

    /**
     * Converts an EntityType id to the matching ObjectType id. Only the
     * Person entity type has a matching ObjectType; all others give -1.
     * 
     * @param entityTypeInt EntityType id represented as an integer.
     * @return ObjectType id represented as an integer.
     */
    protected static int convertEntityTypeToObjectType(int entityTypeInt){
        
        //Get type from EntityType id
        Type entityType = IOAPI.getAPI().getTypeManager().getType(Type.EntityType, entityTypeInt);
        
        //Return correct ObjectType for the EntityType
        if (entityType.getName().equals("Person")){
            // Only the exact, case-sensitive name "Person" gives a value other than -1. An unknown
            // id makes getType return null, and the getName call then throws NullPointerException.
            return IOAtom.OBJECTTYPE_PERSON;
        } else if (entityType.getName().equals("Publication")){
            return -1;
        } else if (entityType.getName().equals("Company")){
            return -1;
        } else if (entityType.getName().equals("Product")){
            return -1;
        }
        return -1;
    }

    /**
     * Converts an annotated relation to a {@link neo.xredsys.PersonArticleRole}.
     *
     * @param relation
     *
     * @return A PersonArticleRole
     *
     * @throws NoSuchObjectException Will be thrown if the relation, its article,
     * its person or its role is missing.
     */
    protected static PersonArticleRole convertToPersonArticleRole(IORelation relation) throws NoSuchObjectException {
        // Checked in this order, so the first missing part decides the message.
        if (relation == null){
            throw new NoSuchObjectException("Could not get PersonArticleRole from relation. Relation was null.");
        }else if (relation.getLeft() == null){
            throw new NoSuchObjectException("Could not get PersonArticleRole from relation. Article was null.");
        }else if (relation.getRight() == null){
            throw new NoSuchObjectException("Could not get PersonArticleRole from relation. Person was null.");
        }

        //Get data from the annotated relation
        neo.xredsys.PersonArticleRole personArticleRole = PersistentFactory.createPersonArticleRole();
        // The left side of the relation is the article and the right side is the person.
        personArticleRole.setArticleID(relation.getLeft().getObjectId());
        personArticleRole.setPersonID(relation.getRight().getObjectId());

        /* 
         * Attribute: Role
         */
        Object role = relation.getAttribute("role");
        if(role == null){
            throw new NoSuchObjectException("Could not get PersonArticleRole from relation. Role was null.");
        }
        // The role attribute must be a Type, or the cast throws ClassCastException. Only its id is
        // kept.
        personArticleRole.setType(((Type) role).getId());

        /*
         * Attribute: Message
         */
        String message = (String) relation.getAttribute("message");
        // A null or empty message leaves the role's message unset.
        if (!StringUtil.isEmpty(message)){
            personArticleRole.setMessage(message);
        }

        return personArticleRole;
    }
}

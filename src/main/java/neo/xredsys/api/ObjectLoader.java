package neo.xredsys.api;

import java.net.URI;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import neo.xredsys.acl.Role;
import neo.xredsys.api.util.ArticleIterator;

/**
 * The ObjectLoader allows navigation of the content objects between
 * each other. An example is to fetch an Article by id or by name.
 */

public interface ObjectLoader {

    /**
     * Type, id and publication id are all plain ints, so the compiler cannot catch a swapped
     * order. NoSuchObjectException is unchecked, so callers are not forced to handle it.
     */
    public IOObject getObject(
        int type,
        int id,
        int pubId)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Same lookup driven by an IOHashKey, which carries type and id together.
     */
    public IOObject getObject(IOHashKey iokey)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Fetch ReferenceEntity object.
     */
    public ReferenceEntity getReferenceEntity(int type, int localId)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Here source comes before type, unlike the (int type, int localId) overload above.
     */
    public ReferenceEntity getReferenceEntity(
        String source,
        int type)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Fetch ReferenceEntity object.
     * @param type of the referenced object
     * @param source The source and id to the type refered.
     * @param createNew If true: creates a new ReferenceEntity if a start version 
     *                           wasn't found.
     *                 if false: throws an exception if no start version 
     *                           was found.
     * @return the associated ReferenceEntity
     */
    public ReferenceEntity getReferenceEntity(
        String source,
        int type,
        boolean createNew)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * fetch multiple ReferenceEntity objects in a single request
     * 
     */
    public ReferenceEntity[] getReferenceEntities(
        String type,
        Type source,
        int id,
        boolean create)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Two String parameters in a row, so swapping source and referenceData still compiles.
     */
    public ReferenceEntity getReferenceEntity(
        String source,
        String referenceData,
        int type)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Here createNew is an int and type is a Type object, where the three-argument overload above
     * takes an int type and a boolean.
     */
    public ReferenceEntity getReferenceEntity(
        String source,
        String referenceData,
        Type type,
        int createNew)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Fetch the references e.g. all objects that refer to the selected
     * objects reference entity via the <b>REFERENCEDBY</b> relation.
     */
    public int[] getReferenceEntityIds(int type, int id)
        throws PersistentStoreException;

    public Collection<ArticleLog> getArticleLogEntries(int id)
        throws PersistentStoreException;

    /**
     * Narrows the previous lookup to the given number of days.
     */
    public Collection<ArticleLog> getLatestArticleLogEntries(int id, int days)
        throws PersistentStoreException;

    /**
     * Returns a List, so entries keep an order, where the shorter overloads return a Collection.
     */
    public List<ArticleLog> getLatestArticleLogEntries(
        int id,
        int days,
        int revisions,
        boolean payloadxml)
        throws PersistentStoreException;

    /**
     * An article is found by name within a section in a publication. The section is given by
     * symbol or id, and the publication by object or id.
     */
    public Article getArticle(
        java.lang.String articleName,
        java.lang.String sectionSymbol,
        Publication pub)
        throws PersistentStoreException, NoSuchObjectException;

    public Article getArticle(
        java.lang.String articleName,
        int sectionid,
        Publication pub)
        throws PersistentStoreException, NoSuchObjectException;

    public Article getArticle(int articleId, Publication pub)
        throws PersistentStoreException, NoSuchObjectException;

    public Article getArticle(
        java.lang.String articleName,
        java.lang.String sectionSymbol,
        int pubId)
        throws PersistentStoreException, NoSuchObjectException;

    public Article getArticle(
        java.lang.String articleName,
        int sectionId,
        int pubId)
        throws PersistentStoreException, NoSuchObjectException;

    public Article getArticle(int articleId, int pubId)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Id-only lookup with no publication given, unlike the overloads above.
     */
    public Article getArticle(int id)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Only PersistentStoreException is declared, but the unchecked NoSuchObjectException can still
     * reach callers.
     */
    public Article getArticle(int id, String version, int publicationId)
        throws PersistentStoreException;

    /**
     * Fetches several articles by id in one call.
     */
    public Article[] getArticles(int [] ids)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * typeExpr is a String expression, not a numeric object type, and results come back as an
     * ArticleIterator.
     */
    public ArticleIterator getArticlesByType(String typeExpr, int pubId)
            throws PersistentStoreException, NoSuchObjectException;

    /**
     * Get an article, given a URL
     * @param url
     * @param pubId
     * @return the article or null
     */
    public Article getArticleByUrl(String url, int pubId)
            throws PersistentStoreException, NoSuchObjectException;

    public Section getSection(int id)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Returns an int id rather than a Section and declares no exceptions.
     */
    public int getSectionIdByURIAlias(int publicationId, URI uri);

    /**
     * Raw Vector, so callers cast elements themselves; getSectionsIds returns bare ids instead.
     */
    public Vector getSections(int id)
        throws PersistentStoreException, NoSuchObjectException;

	public int[] getSectionsIds(int id)
		throws PersistentStoreException, NoSuchObjectException;

    /**
     * Get sections, links included.
     */
    public Collection<Section> getNonInheritSections(int id);

    /**
     * Return a list of sections, evt. with their sub-sections connected.
     * @param sectid The id of the root section
     * @param recurse Should subsections be fetched (with the same property)
     */
    public Vector getSections(int sectid, int recurse)
        throws PersistentStoreException, NoSuchObjectException;
    /**
     * Adds a publication id to the recursive form above; recurse is an int, not a boolean.
     */
    public Vector getSections(int sectid, int recurse, int pubId)
            throws PersistentStoreException, NoSuchObjectException;
    public Vector getSectionsByState(int sectid, int type)
            throws PersistentStoreException, NoSuchObjectException;

    /**
     * The first int is a publication id here, while in getSection(int sectId, String, String)
     * below it is a section id.
     */
    public Section getSection(int pubId, java.lang.String name)
        throws PersistentStoreException, NoSuchObjectException;

    public Section[] getVirtualSections(int sourceSectionId)
        throws PersistentStoreException;

    public Section[] getVirtualSource()
        throws PersistentStoreException;

    /**
     * Same parameters as getSection(int pubId, String name), but this one matches on the unique
     * name.
     */
    public Section getSectionByUniqueName(int pubId, java.lang.String name)
        throws PersistentStoreException, NoSuchObjectException;

    public Section getSectionByUrl(java.lang.String url)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Restricts the URL lookup of the previous overload to one publication.
     */
    public Section getSectionByUrl(java.lang.String url, int pubId)
        throws PersistentStoreException, NoSuchObjectException;

    public Section getSection(
        int sectId,
        java.lang.String name,
        java.lang.String symbol)
        throws PersistentStoreException, NoSuchObjectException;

    public Pool getPool(int id, int tcontext)
        throws PersistentStoreException, NoSuchObjectException;

    public Layout getLayout(int id)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Returns the implementation class PublicationImpl, while getPublicationById returns the
     * Publication interface.
     */
    public PublicationImpl getPublication(int id)
        throws PersistentStoreException, NoSuchObjectException;

    public Publication getPublicationById(int publicationId)
        throws PersistentStoreException, NoSuchObjectException;

    public Collection getFriendlyIds(int type)
        throws PersistentStoreException;

    public Collection getExportedIds(int type)
        throws PersistentStoreException;

    /**
     * Returns the OK TOO EXPOSE publicationIDs for a given user
     *
     * @param person
     * @return publicationIds Ids of the publications
     */
    public Collection<Integer> getFriendlyPublicationIds(Person person)
        throws PersistentStoreException;

    /**
     * Returns the OK TOO EXPOSE publications for a given user
     *
     * @param person
     * @return publications Collection of publications
     */
    public Collection getFriendlyPublications(Person person)
        throws PersistentStoreException;

    public Publication getPublication(java.lang.String name)
        throws PersistentStoreException, NoSuchObjectException;

    public Publication[] getPublications()
        throws PersistentStoreException;

    public int[] getPublicationIds()
            throws PersistentStoreException;

    /**
     * One overload takes a Person and the other a user id; both return that user's publications.
     */
    public Publication[] getPublications(Person login)
        throws PersistentStoreException, NoSuchObjectException;

    public Publication[] getPublications(int userId)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * The second parameter picks the publication to fetch from. The one-argument form below uses
     * the publication where the person was written.
     */
    public Person getPerson(
        int id, 
        int publicationIdWhereToFetchThePerson)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Fetch the person in the publication where it was written.
     */
    public Person getPerson(int id)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Fetch a set of Persons belonging to a Publication.
     * Performe a case-insensitive compare on the <code>name</code>.
     */
    public List<Person> getPersons(
        String name, 
        List<Publication> publications)
        throws SQLException ;

    /**
     * Tell's if the user is in a usergoup owning the IOObject passed in.
     * @return true if the member belongs to the owning UserGroup
     * @throws IllegalOperationException if the Owning protection domain
     * does not belong to any UserGRoup
     */
    public boolean hasRole(
        Member user, 
        IOObject object, 
        String role)
        throws NoSuchObjectException;

    /** 
     * Get the IOObject associated with ProtectionDomain, figure out the owning domain and
     * the the tentative rights of the member in the owning domain
     */
    public boolean hasRole(
        Member user, 
        ProtectionDomain pd, 
        String role);

    /** 
     * check acl
     */
    public boolean isAuthorized(
        UserGroup ug, 
        Section section, 
        String objectElement)
        throws NoSuchObjectException;

    /** 
     * check acl
     */
    public boolean hasRoleFromGroup(
        Person member, 
        Section section, 
        String objectElement)
        throws NoSuchObjectException;

    /**
     * @param source String describing the source for which to find the user
     * @param UID    String describing the ID within the source, to find the
     * user
     * @return       A Person object, or null if no person matches the source/UID
     *               combination in the publication pubId.
     */
    public Person getPersonBySourceAndSourceId(
        String source,
        String UID,
        int pubId)
            throws PersistentStoreException, NoSuchObjectException;

    /**
     * Fetch a user using a source and UID. Should only really be called
     * from a super user, because it operates over a set of publications,
     * but it has no way of accessing that set.
     * @param source String describing the source for which to find the user
     * @param sourceid    String describing the ID within the source, to find the
     * user
     * @param localpub The localpublication used.
     * @return       A User object, or null if no user matches the source/sourceid
     *               combination in the publication pubId.
     */
    public User getUserBySourceAndSourceId(
        String source,
        String sourceid,
        int localpub)
            throws PersistentStoreException, NoSuchObjectException;

    /**
     * Fetch super-user.
     * @param username An username
     * @return the super user or null
     */
    public User getUser(String username)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Takes a name plus a publication ID, separate from the username-only super-user lookup above.
     */
    public User getUser(
        java.lang.String name, 
        int pubId)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * This method checks the users PubList only, if no such
     * publication is listed for the user, then null is returned
     *
     * Fetch the User object belonging to a user.
     * @param userId - The id of the user to find the User for.
     * @param pubId - The publication in branch search.
     * @return The corresponding User object or null.
     */
    public User getUser(int userId, int pubId)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * This method checks the users PubList only, if no such
     * publication is listed for the user, then null is returned
     *
     * Fetch the User object belonging to a user.
     * @param login - A Person object to find the User for.
     * @param publicationId - The publication in branch search.
     * @return The corresponding User object or null.
     */
    public User getUser(
        Person login, 
        int publicationId)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * The int is named userId as declared, and no exceptions are declared.
     */
    public UserGroup getUserGroup(
        java.lang.String name, 
        int userId);

    public UserGroup getUserGroup(int id, int pubId);

    /**
     * get the members of a UserGroup
     */

    public Collection getMembers(UserGroup userGroup)
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * No publication id is given; the overload below narrows the result to one publication branch.
     */
    public Collection getUserSections(User user, String role)
        throws PersistentStoreException;

    /**
     * which section has this user my/your i.e. personal responsibility for
     * in the branch declared by <code>pubId</code>.
     *
     * @param user An user
     * @param role The role of the user
     * @param pubId The publication id for which branch to retrieve the sections
     * @return The collection of section id's belonging to the user where the
     * users role is admin.
     */
    public Collection getUserSections(
        User user,
        String role,
        int pubId)
        throws PersistentStoreException;

    /**
     * Finds the sections from the user where the role for the user
     * is higher than <code>role</code>
     * <p>
     * Used only for managers 
     */
    public Map getUserSectionsWitRoles(
        User user,
        String role,
        int pubId)
        throws PersistentStoreException;

    /**
     * Returns a collecion of articles that has a certain state
     * @param state
     */
    public Collection getArticlesByState(int state)
        throws PersistentStoreException;

    /**
     * Same state lookup, with an array of section ids added.
     */
    public Collection getArticlesByState(int state, int [] sections)
            throws PersistentStoreException;

    /**
     * Returns a collecion of articles that was last modified by the supplied user
     * @param userId
     * @param days
     */
    public int [] getArticlesByUser(int userId, int days)
            throws PersistentStoreException ;

    public AgreementInfo getAgreementInfo(int id)
        throws PersistentStoreException, NoSuchObjectException;

    public boolean isPubAdmin(Person person);

    public UserGroup getPublicationUsersGroup(int publicationId)
        throws PersistentStoreException;

    /**
     * Counterpart of generateToken for the same object; validity is tied to the time slot set
     * through setTimeSlot.
     */
    public boolean isTokenValid(IOObject object, String tokenId);

    /**
     * Generates a token string for <code> object </code>.
     * The token is valid in the current time slot and the next
     * @param object
     */
    public String generateToken(IOObject object);

    /**
     * Set the current token time slot.
     * 
     * @param time 
     */
    public void setTimeSlot(long time);

    public long getTimeSlot();

    /**
     * This retrieves the section parameters for a section.
     * Should ONLY be used on the server
     */
    public String getSectionParameter(int sectionId, String name);
    /**
     * Returns names only; getSectionParameters gives the name-to-value map.
     */
    public Set getSectionParameterNameSet(int sectionId);

    /**
     * The declared variants are separate methods from the plain getters, so check what each
     * returns before swapping one for the other.
     */
    public String getDeclaredSectionParameter(int sectionId, String name);
    public Set getDeclaredSectionParameterNameSet(int sectionId);
    public Map getDeclaredSectionParameters(int sectionId);
    public Map getSectionParameters(int sectionId);

    public boolean existsSectionWithUrl(String url);
    /**
     * Limits the URL check of the previous overload to one publication.
     */
    public boolean existsSectionWithUrl(String url, int publicationId);

    /**
     * Takes the role name first and the user group name second, both Strings.
     */
    public Role getRole(String name, String userGroupName);
}

package neo.xredsys.api;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Read access to a publication and its layouts, sections, features and resources. Most getters
 * throw NoSuchObjectException when no publication with this id exists in the database. The
 * hasSection variants declare no checked exceptions. The typed layout getters filter by the layout
 * type names "frontpage_element", "section", "frontpage_content" and "article". getGridLayouts is
 * deprecated in favour of getSectionLayouts. Resource names must start with a slash;
 * getResourceAsStream returns null when the resource is absent, and getResourceNames returns an
 * empty list when there are none. Writing or deleting resources goes through
 * PublicationTransaction.
 */
public interface Publication extends IOObject
{
  /**
   * Returns all creatable article types for this publication
   *
   * @return Collection The different types of articles for this publication
   */
  Collection getArticleTypes();

  /**
   * Returns all Layouts used by this Publication
   *
   * @return array containing all Layouts
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is
   *                               found in the database.
   */
  Layout[] getLayouts() throws PersistentStoreException,
                               NoSuchObjectException;

  /**
   * Returns all Layouts used by this Publication with the type "frontpage_element".
   *
   * @return List
   */
  List getElementLayouts();

  /**
   * Returns all Layouts used by this Publication with the type "section".
   *
   * @return List
   */
  List<Layout> getSectionLayouts();

  /**
   * Use the getSectionLayout method instead!
   * Returns all Layouts used by this Publication with the type "frontpage_content"
   *
   *
   * @return List
   * @deprecated use getSectionLayout
   */
  @Deprecated
  List<Layout> getGridLayouts();

  /**
   * Returns all Layouts used by this Publication with the type "article".
   *
   * @return List
   */
  List<Layout> getArticleLayouts();

  /**
   * Returns all Layouts of the specified type used by this Publication
   *
   * @param t the type to filter Layouts by
   * @return List
   */
  List getLayouts(Type t);

  /**
   * Add a Layout to the list of Layouts used by this Publication.
   *
   * @param l The Layout to add to the list of Layouts
   * @return the result reported by the relation updater.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database or publication was modified
   */
  boolean addLayout(Layout l) throws PersistentStoreException,
                                     NoSuchObjectException;

  /**
   * Remove a Layout from the list of Layouts used by the Publication.
   *
   * @param l The Layout to remove from the list of Layout
   * @return true if there was such a Layout in the publication before
   *         calling this method, otherwise false.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is
   *                               found in the database
   */
  boolean removeLayout(Layout l) throws PersistentStoreException,
                                        NoSuchObjectException;

  /**
   * Set the list of Layouts the Publication should have.
   * This will override the old list of Layouts the Publication had.
   *
   * @param l an array of the new Layouts for the Publication the
   *          old list will be overridden.
   * @return true if there was some changes, otherwise false
   * @throws PersistentStoreException
   * @throws NoSuchObjectException    if no Publication with the given id is found
   *                                  in the database
   */
  boolean setLayouts(Layout[] l) throws PersistentStoreException,
                                        NoSuchObjectException;

  /**
   * Returns the root section of this Publication
   *
   * @return Section
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database
   */
  Section getRootSection() throws PersistentStoreException,
                                  NoSuchObjectException;

  /**
   * Returns the default section for the publication
   *
   * @return Section
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database or publication, or no default section exists
   */
  Section getDefaultSection() throws PersistentStoreException,
                                     NoSuchObjectException;

  /**
   * Returns a String describing the history of this Publication.
   * @return A String describing the history of this Publication.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database
   */
  String getHistory() throws PersistentStoreException,
                             NoSuchObjectException;

  /**
   * Returns a String describing this Publication.
   *
   * @return A String describing this Publication.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database
   */
  String getInformation() throws PersistentStoreException,
                                 NoSuchObjectException;

  /**
   * Returns the ISBN of this Publication.
   *
   * @return The ISBN of this Publication.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database
   */
  String getIsbn() throws PersistentStoreException,
                          NoSuchObjectException;

  /**
   * Returns the ISSN of this Publication.
   *
   * @return The ISSN of this Publication.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database
   */
  String getIssn() throws PersistentStoreException,
                          NoSuchObjectException;

  /**
   * Returns the name of this Publication
   *
   * @return The name of this Publication.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database
   */
  String getName() throws PersistentStoreException,
                          NoSuchObjectException;

  /**
   * Returns the root of this Publication.
   *
   * @return The root of this Publication.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database
   */
  String getRoot() throws PersistentStoreException,
                          NoSuchObjectException;

  /**
   * Returns the dynamo-root of this Publication.
   *
   * @return The dynamo-root of this Publication.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database
   */
  String getDynamoRoot() throws PersistentStoreException,
                                NoSuchObjectException;

  /**
   * Returns the advertisment-id of this Publication
   *
   * @return int the advertisement id
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database
   */
  int getAdvertisementId() throws PersistentStoreException,
                                  NoSuchObjectException;

  /**
   * Returns the subscription-id of this Publication
   *
   * @return int the subscription id
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database
   */
  int getSubscriptionId() throws PersistentStoreException,
                                 NoSuchObjectException;

  /**
   * Returns the publser-id of this Publication
   *
   * @return int the publisher id
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database
   */
  int getPublisherId() throws PersistentStoreException,
                              NoSuchObjectException;

  /**
   * Get the features of this Publication
   *
   * @return Properties the feature defined for this Publication
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database
   */
  Properties getFeatures() throws PersistentStoreException,
                                  NoSuchObjectException;

  /**
   * Returns the specific feature of this publication
   *
   * @param feature name of the feature.
   * @return String the content of the specified feature.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if no Publication with the given id is found
   *                               in the database
   */
  String getFeature(String feature) throws PersistentStoreException,
                                           NoSuchObjectException;

  /**
   * Scans the publication layouts for templates.
   *
   * @throws PersistentStoreException
   */
  void scanPublicationLayouts() throws PersistentStoreException,
                                       NoSuchObjectException;

  /**
   * Returns all sections for this Publication.
   *
   * @return A Vector containing all sections for this Publication in the database
   */
  Vector getSections() throws PersistentStoreException,
                              NoSuchObjectException;

  /**
   * Check whether this Publication has a section with the given unique name
   *
   * @param sectionUniqueName the unique name of the Section we want to know if exists
   * @return <code>true</code> if the given Section exists
   * @see Section
   */
  boolean hasSection(String sectionUniqueName);

  /**
   * Check whether this Publication has a section with the given source and source name
   *
   * @param pSource       the source source of the section
   * @param pSourceId     the source id of the section
   * @return <code>true</code> if the given Section exists
   * @see Section
   */
  boolean hasSection(String pSource, String pSourceId);

  /**
   * Check whether this Publication has a section with the given id.
   *
   * @param sectionId the id of the Section we want to know if exists
   * @return <code>true</code> if the given Section exists
   * @see Section
   */
  boolean hasSection(int sectionId);

  /**
   * Returns the publication resource with the given name.
   *
   * @param resourceName is formatted on the same way as a "layout-template",
   *                     i.e. use a '/' between folders/categories.
   * @return null if no resource was found with that name.
   * @throws PersistentStoreException
   * @throws IllegalArgumentException if resourceName string does not start
   *                                  with a slash;
   */
  InputStream getResourceAsStream(String resourceName)
      throws PersistentStoreException;

  /**
   * Returns the names of all resources for this Publication.
   *
   * @return a list of resource names. The list will be empty if no resources were found.
   * @throws PersistentStoreException
   */
  List getResourceNames() throws PersistentStoreException;

  /**
   * Returns string that will define which encoding to use.
   *
   * @return The encoding to use.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException
   */
  String getEncoding() throws PersistentStoreException,
                              NoSuchObjectException;

  /**
   * Get the url used for this publication
   *
   * @return the url used to access this publication
   * @throws PersistentStoreException
   * @throws NoSuchObjectException
   */
  String getUrl() throws PersistentStoreException,
                         NoSuchObjectException;
}

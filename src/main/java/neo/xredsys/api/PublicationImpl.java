package neo.xredsys.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import neo.util.StringUtil;
import neo.xredsys.content.PublicationManager;
import neo.xredsys.content.type.ArticleType;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The Publication class is one of the main objects in
 * Drasatia Engine. It represents an publication in Drasatia. A publication
 * contains a number of sections.
 */
public class PublicationImpl extends IOObjectImpl implements Publication
{
  //////////////////////////////////////////////////////////////////////////
  // Constants

  private static final String ENCODING = "encoding";
  /**
   * Last fallback for getEncoding, used when neither the publication feature nor the system
   * property gives a value.
   */
  private static final String ISO88591 = "ISO-8859-1";
  protected static final String STOP_WORD_URI = "/drasatia/stop-words";

  /** The IOPublication this publication is wrapping. */
  neo.xredsys.Publication ioPublication;

  /**
   * Default constructor. Creates default instance of publication.
   */
  public PublicationImpl()
  {
    // -1 is the id given to a publication built without one.
    this(IOAtom.ID_INVALID);
  }

  /**
   * Creates a publication with the given id.
   *
   * @param pubId The id of the publication.
   */
  public PublicationImpl(int pubId)
  {
    super(pubId, pubId);
  }

  /**
   * Constructor for creating a new instance as a copy of the specified publication.
   *
   * @param pub Publication to copy.
   */
  public PublicationImpl(Publication pub)
  {
    super(pub);
  }

  /**
   * Constructor to instantiate an Publication using a IOPublication.
   *
   * @param pub An IOPublication to base this Publication on.
   */
  public PublicationImpl(neo.xredsys.Publication pub)
  {
    // The id comes from the wrapped publication, and setting it here spares the first getter a
    // load through checkLoaded.
    this(pub.getPublicationID());
    setIOPublication(pub);
  }

  //////////////////////////////////////////////////////////////////////////
  // neo.xredsys.Publication related methods

  /**
   * Returns the IOPublication this publication is wrapping.
   * <p/>
   * In some cases this will return null if the publication object has not been
   * refreshed or loaded from db.
   *
   * @return neo.xredsys.Publication
   */
  protected neo.xredsys.Publication getIOPublication()
  {
    return this.ioPublication;
  }

  /**
   * Sets the specified IOPublication to be contained in this publication.
   *
   * @param v IOPublication to contain in this publication.
   */
  protected void setIOPublication(neo.xredsys.Publication v)
  {
    this.ioPublication = v;
  }

  //////////////////////////////////////////////////////////////////////////
  // Overridden

  public IOTransaction getTransactionObjectImpl()
  {
    return new PublicationTransactionImpl(this);
  }

  /**
   * Always true for publications.
   */
  public boolean isStillValid()
  {
    return true;
  }

  public Collection getArticleTypes()
  {
    // Arrays.asList is a fixed-size view of the array, so the result is copied into an ArrayList
    // to give callers a list they can add to or remove from.
    ArticleType at[] = neo.xredsys.content.type.TypeManager.getInstance().getArticleTypes(this.getId());
    List articleTypes = Arrays.asList(at);
    return new ArrayList(articleTypes);
  }

  public Section getRootSection()
          throws PersistentStoreException, NoSuchObjectException
  {
    return IOAPI.getAPI().getRelationLoader().getRootSection(this);
  }

  public Section getDefaultSection()
          throws PersistentStoreException, NoSuchObjectException
  {
    return IOAPI.getAPI().getRelationLoader().getDefaultSection(this);
  }

  public Layout[] getLayouts()
          throws PersistentStoreException, NoSuchObjectException
  {
    return IOAPI.getAPI().getRelationLoader().getPublicationLayouts(this);
  }

  /**
   * Returns all Layouts used by this Publication with the type "frontpage_element".
   *
   * @return List
   */
  public List getElementLayouts()
  {
    return getLayouts(
            IOAPI.getAPI().getTypeManager().getType(Type.LayoutType,
            "frontpage_element"));
  }

  /**
   * Returns all Layouts used by this Publication with the type "section".
   *
   * @return List
   */
  public List<Layout> getSectionLayouts()
  {
    return getLayouts(
            IOAPI.getAPI().getTypeManager().getType(Type.LayoutType,
            "section"));
  }

  /**
   * Use the getSectionLayout method instead!
   * Returns all Layouts used by this Publication with the type "frontpage_content"
   * @deprecated
   *
   * @return List
   */
  public List<Layout> getGridLayouts()
  {
    return getLayouts(
            IOAPI.getAPI().getTypeManager().getType(Type.LayoutType,
            "frontpage_content"));
  }

  /**
   * Returns all Layouts used by this Publication with the type "article".
   *
   * @return List
   */
  public List<Layout> getArticleLayouts()
  {
    return getLayouts(
            IOAPI.getAPI().getTypeManager().getType(Type.LayoutType, "article"));
  }

  /**
   * Returns all Layouts of the specified type used by this Publication
   *
   * @param t the type to filter Layouts by
   * @return List
   */
  public List getLayouts(Type t)
  {
    // Keeps the order of getLayouts(). If the type lookup returns null, no layout's type equals it
    // and the result is empty.
    Layout[] layouts = getLayouts();
    List result = new ArrayList();
    for (int i = 0; i < layouts.length; i++)
    {
      if (layouts[i].getType().equals(t))
      {
        result.add(layouts[i]);
      }
    }
    return result;
  }

  public boolean addLayout(Layout l)
          throws PersistentStoreException, NoSuchObjectException
  {
    return IOAPI.getAPI().getRelationUpdater().addPublicationLayout(this, l);
  }

  public boolean removeLayout(Layout l)
          throws PersistentStoreException, NoSuchObjectException
  {
    return IOAPI.getAPI().getRelationUpdater().
            removePublicationLayout(this, l);
  }

  public boolean setLayouts(Layout[] l)
          throws PersistentStoreException, NoSuchObjectException
  {
    return IOAPI.getAPI().getRelationUpdater().
            setPublicationLayouts(this, l);
  }

  //////////////////////////////////////////////////////////////////////////
  // Own methods

  public void refresh() throws PersistentStoreException, NoSuchObjectException
  {
    // For an invalid id the wrapped publication is left as it was, so checkLoaded then throws if
    // nothing was loaded before.
    if (this.isValid())
    {
      setIOPublication(IOUtil.getIOPublication(this.getId()));
    }
  }

  /**
   * Loads the publication if needed and throws an NoSuchObjectException if it
   * could not be loaded.
   *
   * @throws PersistentStoreException
   */
  protected void checkLoaded()
          throws PersistentStoreException, NoSuchObjectException
  {
    // Loads at most once. After a successful load, later getters reuse the wrapped publication
    // until refresh() is called.
    if (this.getIOPublication() == null)
    {
      this.refresh();
    }

    // Still null after refresh means the id is invalid or no such publication exists.
    if (this.getIOPublication() == null)
    {
      throw new NoSuchObjectException("The publication does not exist.");
    }
  }

  public String getHistory()
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    return this.getIOPublication().getHistory();
  }

  public String getInformation()
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    return this.getIOPublication().getInformation();
  }

  public String getIsbn()
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    return this.getIOPublication().getIsbn();
  }

  public String getIssn()
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    return this.getIOPublication().getIssn();
  }

  public String getName()
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    return this.getIOPublication().getPublicationName();
  }

  public String getRoot()
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    return this.getIOPublication().getRoot();
  }

  public String getDynamoRoot()
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    return this.getIOPublication().getDynamoRoot();
  }

  public String getUrl()
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    return this.getIOPublication().getUrl();
  }

  public int getAdvertisementId()
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    return this.getIOPublication().getAdvertismentID();
  }

  public int getSubscriptionId()
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    return this.getIOPublication().getSubscriptionID();
  }

  public int getPublisherId()
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    return this.getIOPublication().getPublisherID();
  }

  public Properties getFeatures()
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    return this.getIOPublication().getFeatures();
  }

  public String getFeature(String feature)
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    return this.getIOPublication().getFeature(feature);
  }

  public void scanPublicationLayouts()
          throws PersistentStoreException, NoSuchObjectException
  {
    this.checkLoaded();
    try
    {
      PublicationManager.getPublicationManager().
              scanPublicationLayouts(this.getIOPublication());
    }
    catch (SQLException e)
    {
      // Both checked store failures are reported to callers as PersistentStoreException.
      throw new PersistentStoreException(e);
    }
    catch (IOException e)
    {
      throw new PersistentStoreException(e);
    }
  }

  /**
   * Always false for publications.
   */
  public boolean nameModified()
  {
    return false;
  }

  public Vector getSections()
          throws PersistentStoreException, NoSuchObjectException
  {
    return IOAPI.getAPI().getObjectLoader().getSections(this.getId());
  }

  public boolean hasSection(String pSectionUniqeName)
  {
    return IOAPI.getAPI().getPresenceChecker().
            isSectionPresent(this.getId(), pSectionUniqeName);
  }

  public boolean hasSection(String pSource, String pSourceId)
  {
    return IOAPI.getAPI().getPresenceChecker().
            isSectionPresent(this.getId(), pSource, pSourceId);
  }

  public boolean hasSection(int pSectionId)
  {
    return IOAPI.getAPI().getPresenceChecker().
            isSectionPresent(this.getId(), pSectionId);
  }


  public InputStream getResourceAsStream(String pResourceName)
          throws PersistentStoreException
  {
    if (!pResourceName.startsWith("/"))
    {
      throw new IllegalArgumentException("resource name '"
              + pResourceName + "' does not start with a slash");
    }
    // Publication resources share a store keyed with a "publication:" prefix, e.g. "/css/a.css" is
    // read as "publication:/css/a.css".
    byte[] o = PublicationManager.getPublicationManager().
            getResourceManager().getResource(this.getIOPublication(),
            "publication:" + pResourceName);
    if (o == null)
    {
      return null;
    }
    else
    {
      // Each call returns a new stream over the fetched bytes.
      return new ByteArrayInputStream(o);
    }

  }

  public List getResourceNames()
          throws PersistentStoreException
  {
    List resourceNames = PublicationManager.getPublicationManager().
            getResourceManager().
            getResourceNames(this.getIOPublication());
    List result = new ArrayList();
    Iterator i = resourceNames.iterator();
    while (i.hasNext())
    {
      String resourceName = (String) i.next();
      // Only names under "publication:/" are kept, with the prefix stripped. For example
      // "publication:/css/a.css" becomes "/css/a.css", which is the form getResourceAsStream
      // accepts.
      if (resourceName.startsWith("publication:/"))
      {
        result.add(resourceName.substring("publication:".length()));
      }
    }

    return result;
  }

  public String getEncoding() throws PersistentStoreException, NoSuchObjectException
  {
    // Lookup order: the publication's "encoding" feature, then the "encoding" system property,
    // then ISO-8859-1.
    String encoding = getFeature(ENCODING);
    if (StringUtil.isEmpty(encoding))
    {
      encoding = System.getProperty("encoding");
    }

    if (StringUtil.isEmpty(encoding))
    {
      encoding = ISO88591;
    }

    return encoding;
  }

  public ProtectionDomain getProtectionDomain()
          throws PersistentStoreException, NoSuchObjectException
  {
    return getDefaultProtectionDomain();
  }

  public boolean isPreview()
  {
    return false;
  }

  /**
   * Changes whenever the name or the features change. Both are appended in a fixed order, and the
   * result is the hash code as a hex string.
   */
  public String getChecksum()
  {
    HashCodeBuilder builder = new HashCodeBuilder(31, 37);
    builder = builder.append(this.getName());
    builder = builder.append(this.getFeatures().toString());
    return Integer.toHexString(builder.toHashCode());
  }
}

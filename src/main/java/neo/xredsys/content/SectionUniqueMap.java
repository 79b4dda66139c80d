package neo.xredsys.content;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.HashMap;

import neo.dbaccess.Transaction;
import neo.nursery.GlobalBus;
import neo.util.StringUtil;
import neo.xredsys.Section;
import neo.xredsys.api.EventManager;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Publication;
import neo.xredsys.api.services.AsyncEventListenerService;

import org.apache.commons.lang.Validate;

/**
 * Maintains a mapping between all the different keys to a section and its id
 */

public class SectionUniqueMap extends AsyncEventListenerService {

  /**
   * mUniqueMap maps "pub.uniqueName" and "pub.parent.child" path keys to section ids. mInverseMap
   * maps an id to {uniqueKey, sectionKey}, so stale keys can be dropped after a rename or delete.
   */
  private static final String SEPARATOR = ".";
  /**
   * Misses are cached here as -1 but never enter mInverseMap. An event for that section, a bypass
   * lookup or a flush replaces them.
   */
  private HashMap mUniqueMap = new HashMap();
  private HashMap mInverseMap = new HashMap();
  private ObjectLoader mObjectLoader = null;
  private EventManager mEventManager;

  /**
   * Constructs an instance of this class.
   */
  public SectionUniqueMap() {
    super(false);
  }

  public ObjectLoader getObjectLoader() {
    return mObjectLoader;
  }

  public void setObjectLoader(ObjectLoader pLoader) {
    mObjectLoader = pLoader;
  }

  public String getRevision() {
    return "$Revision: #1 $";
  }

  public void startEventListener() {
   if(mLogger.isDebugEnabled())
    mLogger.debug("Starting SectionUniqueMap as a service.");
    // check values
    Validate.notNull(getCollector(),
         "Collector is null, will not start the '"+getClass().getName()+"' service");

  }

  public void stopEventListener() {
    if(mLogger.isDebugEnabled())
      mLogger.debug("Stopping SectionUniqueMap.");
    synchronized (this) {
      mUniqueMap.clear();
      mInverseMap.clear();
    }
  }

  /**
   * Retrieve a singleton instance of the section unique map
   */
  public static SectionUniqueMap getInstance() {
    return (SectionUniqueMap)GlobalBus.lookupSafe("/neo/io/content/cache/SectionUniqueMap");
  }

  /**
   * Flush and reload cache
   */
  public void flush()
      throws Exception {
    // Holding the class lock keeps two flushes from interleaving their stop and start steps.
    synchronized (SectionUniqueMap.class) {
      doStopService();
      doStartService();
    }
  }

  /**
   * Returns the id of the section with the given name. If no section
   * exists with the unique name, -1 is returned.
   *
   * @param pPublicationName	if no publication name is present, cache will not work
   * @param pUniqueName			name
   * @param pBypassCache    if set the parameter is true we will check DB directly without provide an answer from cache
   * @return					section id
   */
  public int getSectionID(String pPublicationName, String pUniqueName, boolean pBypassCache) {
    // Key is publication name, separator, unique name, e.g. "news.sports".
    StringBuffer key = new StringBuffer();
    key.append(pPublicationName);
    key.append(SEPARATOR);
    key.append(pUniqueName);


    Integer sectionID;
    synchronized (this) {
      sectionID = (Integer)mUniqueMap.get(key.toString());
    }
    // A cached -1 counts as a hit too. A bypass call always queries the database and then
    // refreshes the cache.
    if (sectionID != null && !pBypassCache)
      return sectionID.intValue();

    Publication publication = mObjectLoader.getPublication(pPublicationName);
    int publicationID = publication.getId();
    Section s = null;
    try {
      s = SectionManager.getSectionManager().getSectionByUniqueName(pUniqueName, publicationID);
    }
    catch (SQLException e) {
      mLogger.error("Could not look up section " + key, e);
      return -1;
    }
    if (s != null) {
        neo.xredsys.api.Section section = mObjectLoader.getSection(s.getSectionID());
        // Because the section is passed, addToMap rebuilds the unique key from the section and
        // also stores its full path key.
        addToMap(publication, section, key.toString(),section.getId());
        return section.getId();
    }

    // Caches the miss under the requested key.
    addToMap(publication, null, key.toString(), -1);
    return -1;
  }

  /**
   * Returns the id of the section with the given name. If no section
   * exists with the unique name, -1 is returned.
   *
   * @param pPublicationID		publication id
   * @param pUniqueName			  name
   * @param pBypassCache      if set the parameter is true we will check DB directly without provide an answer from cache
   * @return					        section id
   */
  public int getSectionID(int pPublicationID, String pUniqueName, boolean pBypassCache) {
    return getSectionID(null, pPublicationID, pUniqueName, pBypassCache);
  }

  /**
   * Returns the id of the section with the given name. If no section
   * exists with the unique name, -1 is returned.
   *
   * @param t					        transaction
   * @param pPublicationID		publication id
   * @param pUniqueName			  name
   * @param pBypassCache      if set the parameter is true we will check DB directly without provide an answer from cache
   * @return					section id
   */
  public int getSectionID(Transaction t, int pPublicationID, String pUniqueName, boolean pBypassCache) {
     // Empty names return -1 without touching the cache.
     if(StringUtil.isEmpty(pUniqueName))
        return -1;

     PublicationManager pm = PublicationManager.getPublicationManager();
     neo.xredsys.Publication publication = null;

     try {
       // With a transaction, the publication is read inside it.
       if (t!=null) {
          publication = pm.getPublication(t, pPublicationID);
       } else {
          publication = pm.getPublication(pPublicationID);
       }
   } catch (SQLException e) {
   }

   // An unknown publication returns -1 and caches nothing.
   if (publication == null) return -1;


   return getSectionID(publication.getPublicationName(), pUniqueName, pBypassCache);
 }


  /**
   * Walks parents up to the root, prepending each name. Section "c" under "b" under root "a" in
   * publication "p" gives "p.a.b.c". It runs privileged, so the name and parent calls use this
   * class's permissions.
   */
  private String generateSectionKey(final neo.xredsys.api.Section pSection, final Publication pPublication) {
    return (String)AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        final StringBuffer sectionKey = new StringBuffer();
        neo.xredsys.api.Section section = pSection;

        // get section names to build full name
        neo.xredsys.api.Section parent;
        sectionKey.append(section.getName());
        while ((parent = section.getParent()) != null) {
          sectionKey.insert(0, SEPARATOR);
          sectionKey.insert(0, parent.getName());
          section = parent;
        }

        sectionKey.insert(0, SEPARATOR);
        sectionKey.insert(0, pPublication.getName());
        return sectionKey.toString();
      }
    });
  }

  /**
   * Returns null when the section has no unique name. Then only the path key is stored.
   */
  private String generateUniqueKey(neo.xredsys.api.Section section, Publication publication) {
    String uniqueName = section.getUniqueName();
    StringBuffer uniqueKey = null;

    if (!StringUtil.isEmpty(uniqueName))  {
      uniqueKey = new StringBuffer();
      uniqueKey.append(publication.getName());
      uniqueKey.append(SEPARATOR);
      uniqueKey.append(uniqueName);
    }
    if(uniqueKey == null)
      return null;

    return uniqueKey.toString();
  }

  /**
   * Adds the unique id mapping to this cache.
   *
   * @param	pSection		section for which to add a unique id mapping
   */
  private synchronized void addToMap(Publication pPublication, neo.xredsys.api.Section pSection, String pUniqueKey, int pSectionId) {
    Integer sectionID = new Integer(pSectionId);
    String oldNames[] = (String[]) mInverseMap.get(sectionID);
    String sectionKey = null;
    String uniqueKey = pUniqueKey;
    if(pSection != null)  {
      sectionKey = generateSectionKey(pSection, pPublication);
      uniqueKey = generateUniqueKey(pSection, pPublication);
    }
    // Fill both uniquemap and the inverse map
    if(mLogger.isDebugEnabled())
      mLogger.debug("Adding " + sectionKey + " to map.");
    if(mLogger.isDebugEnabled() && uniqueKey != null)
      mLogger.debug("Adding " + uniqueKey + " to map.");

    if(sectionKey != null)
      mUniqueMap.put(sectionKey, sectionID);
    if(uniqueKey != null)
      mUniqueMap.put(uniqueKey, sectionID);
    // Order {unique, section} must match the index comparison below and removeFromMap.
    String keys[] = {uniqueKey, sectionKey};
    if(pSectionId == -1)
      return;
    mInverseMap.put(sectionID, keys);
    if(oldNames != null) {
      for(int i = 0; i < oldNames.length; i++) {
        String oldName = oldNames[i];
        if(oldName != null && (keys[i] == null || !oldName.equals(keys[i]))) {
          //The new key is null, or it's not equal to the old key. Remove 
          //the old key from the map
          if(mLogger.isDebugEnabled()) {
            mLogger.debug("Removing old key=" + oldName);
          }
          mUniqueMap.remove(oldName);
        }
      }
    }
  }
  /**
   * Removes the given section id from the map and the
   * inverse map.
   *
   *@param sectionId       The id to remove
   *@param publicationId   The id of the publication this event occured in.
   */
  public synchronized void removeFromMap(int sectionId, int publicationId) {
    // -1 never has an inverse entry, so there is nothing to remove.
    if(sectionId == -1) return;
    Integer sectionID = new Integer(sectionId);
    Object keys[] = (Object[]) mInverseMap.get(sectionID);
    if(keys == null)
      return;
    for(int i = 0; i < keys.length; i++) {
      if(keys[i] != null) {
        if(mLogger.isDebugEnabled()) {
          mLogger.debug("Removing key=" + keys[i]+ " from map.");
        }

        mUniqueMap.remove(keys[i]);
      }
    }
    if(mLogger.isDebugEnabled()) {
      mLogger.debug("Removing key=" + sectionID + " from inverse map.");
    }

    mInverseMap.remove(sectionID);
  }


  protected void handle(IOEvent pEvent) {
    // Types 1 and 3 re-add the section's keys. Type 2 drops them by id.
    if(pEvent.getType() == IOEvent.OBJECT_MODIFIED ||
       pEvent.getType() == IOEvent.OBJECT_CREATED) {
      int publicationID = pEvent.getObjectKey().getPublicationId();
      if(publicationID == -1)
        return;
      Publication publication = mObjectLoader.getPublicationById(publicationID);
      if(publication == null)
        return;
      try {
        neo.xredsys.api.Section section = (neo.xredsys.api.Section)pEvent.getObject();
        if(section != null) {
          if(mLogger.isDebugEnabled())
            mLogger.debug("Updating map.");
          // keep both the unique map and the inverse map up to date
          addToMap(publication, section, null, section.getId());
        }

      }
      catch (SQLException sqle) {

      }
    } else if(pEvent.getType() == IOEvent.OBJECT_DELETED) {
      removeFromMap(pEvent.getObjectKey().getObjectId(), pEvent.getObjectKey().getPublicationId());
    }
  }

  protected boolean accept(IOEvent pEvent) {
    try {
      // only section events are handled
      if(pEvent.getObjectKey().getObjectType() != IOAtom.OBJECTTYPE_SECTION)
        return false;
      return true;
    }
    catch(Exception e) {
      return false;
    }
  }
}

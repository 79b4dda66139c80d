/*
 * Manages publications on top of transactional database access. It looks them up by ID or name
 * through an optional cache keyed both ways, and creates a publication with its resources, default
 * layouts, default sections, admin user and access rights. It also deletes a publication with the
 * rows that refer to it and keeps publication relations in the Refererer table. Most reads and
 * writes run as TransactionOperation objects passed to the content manager's doTransaction, with
 * inner action classes handing results back in fields. Layouts come from a layouts XML resource
 * parsed with a publication-aware entity resolver, and a bus terminal registered in startService
 * rescans layouts or reloads features when a publication's resources change.
 */
package neo.xredsys.content;

import com.drasatia.common.util.xml.MetaInfEntityResolver;
import com.drasatia.nursery.Inject;
import com.drasatia.search.index.DatabaseIndexer;
import com.drasatia.search.index.IndexBean;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import neo.dbaccess.DBUtil;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.nursery.GlobalBus;
import neo.util.ExceptionUtil;
import neo.util.StreamUtil;
import neo.util.bus.ComponentBus;
import neo.util.bus.NopTerminal;
import neo.util.bus.Payload;
import neo.util.cache.Cache;
import neo.xredsys.Layout;
import neo.xredsys.Person;
import neo.xredsys.Publication;
import neo.xredsys.PublicationRelation;
import neo.xredsys.Publisher;
import neo.xredsys.Section;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.acl.Role;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOHashKeyProtectionDomain;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.ProtectionDomain;
import neo.xredsys.api.ResourceLockManager;
import neo.xredsys.api.User;
import neo.xredsys.config.ServerConfig;
import neo.xredsys.content.layout.LayoutManager;
import neo.xredsys.content.layout.TemplateManager;
import neo.xredsys.content.type.TypeManager;
import neo.xredsys.dao.PersonDao;
import neo.xredsys.persistent.PersistentFactory;
import neo.xredsys.persistent.PersistentLayout;
import neo.xredsys.persistent.PersistentPublication;
import neo.xredsys.plugin.PluginManager;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilIntrospector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * PublicationManager takes care of all publication related content, in the
 * services layer.
 */
public class PublicationManager extends AbstractManager {

    /**
     * Optional cache of publications, filled under two keys per publication, its ID and its name;
     * when null, every lookup goes to the database and deletePublication expires nothing.
     */
    Cache publicationCache;
    /**
     * Bus terminal created and registered by startService and unregistered by stopService; null
     * until the service has started.
     */
    private Terminal mTerminal;
    // The ComponentBus used by the PublicationManager
    private ComponentBus mComponentBus;
    // Indexer
    private DatabaseIndexer mIndexer;
    /**
     * Supplies and stores publication resources: the layouts XML read by scanPublicationLayouts
     * and the slash-prefixed byte array properties written by insertPublication.
     */
    private ResourceManager mResourceManager;
    /**
     * Property key of the content type document that insertPublication requires; the older
     * article-type key below is used instead when this one is missing or empty.
     */
    private static final String DRASATIA_CONTENT_TYPE =
            "/drasatia/content-type";
    // Supported for backwards compatibility
    private static final String DRASATIA_ARTICLE_TYPE =
            "/drasatia/article-type";
    /**
     * Property key and resource name of the layouts XML; insertPublication parses it to create
     * default layouts, and the bus terminal rescans layouts when a resource with this name
     * changes.
     */
    private static final String DRASATIA_LAYOUT = "/drasatia/layout";
    /**
     * Resource name whose modification makes the bus terminal reload features of a cached
     * publication.
     */
    private static final String DRASATIA_FEATURE = "/drasatia/feature";
    /**
     * Creates protection domains, looks up roles and grants them to the admin user during
     * insertPublication.
     */
    private ACLManager mACLManager;
    /**
     * Saves the admin person and supplies the entity manager used to look up the Person entity
     * type and the published state.
     */
    private PersonDao mPersonDAO;
    /**
     * Releases the indexer lock taken at the start of deletePublication.
     */
    private ResourceLockManager mResourceLockManager;
    /**
     * Injected; startService fails if this or the content manager is missing.
     */
    @Inject
    private PersistentFactory mPersistentFactory;
    /**
     * Runs the TransactionOperation objects built throughout this class through doTransaction.
     */
    @Inject
    private ContentManager mContentManager;

    public ACLManager getACLManager() {
        return mACLManager;
    }

    public void setACLManager(ACLManager pACLManager) {
        this.mACLManager = pACLManager;
    }

    public PersonDao getPersonDAO() {
        return mPersonDAO;
    }

    public void setPersonDAO(PersonDao pPersonDAO) {
        this.mPersonDAO = pPersonDAO;
    }

    /**
     * Sets the databaseIndexer.
     * @param pIndexer The indexer to set
     */
    public void setDatabaseIndexer(DatabaseIndexer pIndexer) {
        this.mIndexer = pIndexer;
    }

    /**
     * Returns the indexer.
     * @return DatabaseIndexer
     */
    public DatabaseIndexer getDatabaseIndexer() {
        return mIndexer;
    }
  
    /**
     * A null cache is allowed and turns caching off; both getPublicationFromCache and
     * addPublicationToCache check for it.
     */
    public void setPublicationCache(Cache publicationCache){
        this.publicationCache = publicationCache;
    }
    
    public Cache getPublicationCache(){
        return publicationCache;
    }

    public ResourceLockManager getResourceLockManager() {
        return mResourceLockManager;
    }

    public void setResourceLockManager(
            ResourceLockManager pResourceLockManager) {
            this.mResourceLockManager = pResourceLockManager;
    }
    
    /**
     * copies the publication meta-data from src into dest
     */
    public void copyPublication(Publication src,
                                Publication dest) {
        // Only the ID and URL are copied; the name, publisher and every other field of dest keep
        // their values.
        dest.setPublicationID(src.getPublicationID());
        dest.setUrl(src.getUrl());
    }

    /**
     * Loads every publication row inside one transaction and returns them in the order the select
     * yields as a new Vector; the cache is neither read nor filled here.
     */
    public Vector<Publication> getPublications() throws java.sql.SQLException {

        final Vector<Publication> pubs = new Vector<Publication>();
        // The fresh instance only supplies the concrete persistent class so the introspector can
        // find its Fossil mapping; none of its field values are used.
        Publication publication = mPersistentFactory.createPublication();

        mContentManager.doTransaction(
            new TransactionOperation() {
                public void execute(Transaction t) throws SQLException {
                    Fossil c = t.getIntrospector().getFossil(publication.getClass());

                    // A select without criteria returns all rows of the mapped table, each cast to
                    // Publication as it is added.
                    Object[] o = c.select(t.getConnection());
                    for (int i = 0; i < o.length; i++) {
                        pubs.addElement((Publication) o[i]);
                    }
                }
            });
        return pubs;
    }

    /**
     * Same pattern as getPublications, applied to publisher rows and returned as an untyped
     * Vector.
     */
    public Vector getPublishers() throws java.sql.SQLException {

        final Vector pubs = new Vector();
        Publisher publisher = mPersistentFactory.createPublisher();

        mContentManager.doTransaction(new TransactionOperation() {
                public void execute(Transaction t) throws SQLException {
                    Fossil c = t.getIntrospector().getFossil(publisher.
                        getClass());

                    Object[] o = c.select(t.getConnection());
                    for (int i = 0; i < o.length; i++) {
                        pubs.addElement(o[i]);
                    }
                }
            });
        return pubs;
    }

    /**
     * Transaction step that loads one publication by name; after execute, p holds the first
     * matching row or stays null when none matches.
     */
    public class GetPublicationByNameAction implements TransactionOperation {
        String publicationName;
        Publication p;

        public GetPublicationByNameAction(String publicationName) {
            this.publicationName = publicationName;
        }

        public void execute(Transaction t) throws java.sql.SQLException {
            PersistentPublication shandle = mPersistentFactory.
                                            createPublication();
            Fossil c = t.getIntrospector().getFossil(shandle.getClass());

            Hashtable where = new Hashtable();
            where.put("publicationName", publicationName);
            // Only the first element is used, so a name matching several rows yields whichever row
            // the select returns first.
            Object[] o1 = c.select(where, true, t.getConnection());

            if (o1.length > 0) {
                p = (Publication) o1[0];
            }

            // A found publication is cached under both its ID and its name, so a later lookup by
            // ID also skips the database.
            if (p != null){
                addPublicationToCache(p);
            }
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Retrieving publication from db returned " + p);
        }
    }

    /**
     * Checks the cache by name first and opens a transaction only on a miss; returns null when no
     * row has this name. Example: a first call for "news" queries the database and caches the row,
     * and a second call returns the cached object.
     */
    public Publication getPublication(String publicationName)
        throws java.sql.SQLException {

        Publication p = getPublicationFromCache(publicationName);
        if (p != null) { return p; }

        GetPublicationByNameAction gpa =
            new GetPublicationByNameAction(publicationName);
        mContentManager.doTransaction(gpa);
        return gpa.p;
    }

    /**
     * Boxes the ID to an Integer before the keyed cache lookup.
     */
    protected final Publication getPublicationFromCache(int publicationID){
       return getPublicationFromCache(Integer.valueOf(publicationID));
    }

    /**
     * Returns null both when no cache is set and when the key is absent; callers treat null as a
     * miss and fall back to the database.
     */
    protected final Publication getPublicationFromCache(Object key){

       if (publicationCache != null){
          Object o = publicationCache.getObject(key);
          if (o != null){
              if (LOGGER.isDebugEnabled()){
                   LOGGER.debug("Retrieving publication from cache " + key);
              }
              return (Publication) o;
          } else {
              if (LOGGER.isDebugEnabled()) LOGGER.debug("Could not find a publication with key:'"+key+"'");
          }
       }
       return null;
    }

    //helper for parsing layouts.xml
    private List nodeListNameAttributeToList(NodeList list) {
      List result = new ArrayList();
        for (int i = 0; i < list.getLength(); i++)
            result.add(list.item(i).getAttributes().getNamedItem("name").getNodeValue());
        return result;
    }

    /**
     * Transaction step that loads one publication by primary key, using a probe object that
     * carries only the ID; p stays null when no row matches.
     */
    class GetPublicationAction implements TransactionOperation {
        int publicationID;
        Publication p;

        public GetPublicationAction(int publicationID) {
            this.publicationID = publicationID;
        }

        public void execute(Transaction t) throws java.sql.SQLException {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Retrieving publication from db: "+publicationID);
            Publication publication = mPersistentFactory.createPublication();
            publication.setPublicationID(publicationID);
            Fossil c = t.getIntrospector().getFossil(publication.getClass());
            // The probe's ID is the lookup key; a null result leaves p null and skips caching.
            p = (Publication) c.select(publication, t.getConnection());
            if (p != null){
                addPublicationToCache(p);
            }
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Retrieving publication from db returned " + p);
        }
    }

    /**
     * Stores the same object under two keys so lookups by ID and by name hit one entry;
     * deletePublication expires both keys.
     */
    private final void addPublicationToCache(Publication p){
       // Put the publication in the cache
       if (publicationCache != null){
           publicationCache.addObject(p.getPublicationID(), p);
           publicationCache.addObject(p.getPublicationName(), p);
       }
    }

    /**
     * ID 0 is treated as no publication and returns null without touching the cache or the
     * database.
     */
    public Publication getPublication(int publicationID)
        throws SQLException {
        if (publicationID == 0) {
            return null;
        }

        Publication p = getPublicationFromCache(publicationID);
        if (p != null) {
            return p;
        }

        GetPublicationAction gpa = new GetPublicationAction(publicationID);
        mContentManager.doTransaction(gpa);
        return gpa.p;
    }

    /**
     * Variant for callers already inside a transaction: runs the load step directly on t instead
     * of opening a new one. Unlike the overload without a transaction, ID 0 is not
     * short-circuited.
     */
    public Publication getPublication(Transaction t, int publicationID)
        throws SQLException {
       Publication p = getPublicationFromCache(publicationID);
        if (p != null) {
            return p;
        }
        GetPublicationAction gpa = new GetPublicationAction(publicationID);
        gpa.execute(t);
        return(gpa.p);
    }
  
    //must be called inside of transaction
    private void insertLayout(Transaction t, final Publication p, List layouts, String type, String pPrefix) throws SQLException {
         // Inserts one layout row per name and links it to the publication, all within the
         // caller's transaction t. Example: type "section", prefix "sec_" and name "main" give
         // file /template/sec_main.jsp, name main and symbol template/main.
         final LayoutManager layoutManager = LayoutManager.getLayoutManager();
         for (int i = 0; i < layouts.size(); i++) {
             String fileName = "/template/" + pPrefix + layouts.get(i) + ".jsp";
             String symbol = (String) layouts.get(i);
             PersistentLayout layout = mPersistentFactory.createLayout();
             layout.setFileName(fileName);
             layout.setName(symbol);
             layout.setSymbol("template/" + symbol);
             final int l = layoutManager.getLayoutType(type);
             layout.setLayoutType(l);
             layoutManager.insertLayout(t, layout);
             // The layout ID is read after insertLayout has run, so the link row uses the ID that
             // insert produced.
             p.insertPublicationLayout(t, layout.getLayoutID());
         }
    }
    
    /**
     * Requires at least one sectionLayout and one articleLayout element. If either is missing,
     * nothing is inserted and an SQLException is thrown, so the surrounding transaction operation
     * fails.
     */
    private void createDefaultLayoutsFromLayoutsXmlDocument(Transaction t, Publication p, Document layoutsXml) throws SQLException {
        List articleLayouts  =
           nodeListNameAttributeToList(layoutsXml.getElementsByTagName("articleLayout"));
        
        List sectionLayouts  = 
           nodeListNameAttributeToList(layoutsXml.getElementsByTagName("sectionLayout"));

        if (LOGGER.isDebugEnabled()){
           LOGGER.debug("There are "+(articleLayouts!=null?articleLayouts.size():-1)+" article layouts to be processed");
           LOGGER.debug("There are "+(sectionLayouts!=null?sectionLayouts.size():-1)+" section layouts to be processed");
        }
        
        if (articleLayouts == null || articleLayouts.size() <= 0 || 
            sectionLayouts == null || sectionLayouts.size() <= 0 ){
            LOGGER.error("There is something wrong with the layouts.xml file. Required template definitions are missing.");
            throw new SQLException("There is something wrong with the layouts.xml file. Required template definitions are missing.");
        };
        
        //we found all template definition, lets start that program

        insertLayout(t, p, sectionLayouts, "section", "sec_");
        // Section layouts are inserted before article layouts, both in the caller's transaction t.
        insertLayout(t, p, articleLayouts, "article", "art_");

    }

    /**
     * Adds layouts named under pTagname in the XML that the publication does not yet have for that
     * layout type, matching by name. Existing layouts are left unchanged, and layouts no longer
     * listed in the XML are not removed. Each new layout is inserted and linked in its own
     * transaction.
     */
    private void diffLayout(Document pLayoutsXml, Publication pPublication,
                            String pTagname, String pLayoutType, String pPrefix)
                            throws SQLException {
        List layouts = nodeListNameAttributeToList(pLayoutsXml.getElementsByTagName(pTagname));
        int type = getLayoutManager().getLayoutType(pLayoutType);
        Vector existingLayouts = pPublication.getLayouts(type);
        // Indexes existing layouts by name; if two share a name the later one wins, which does not
        // change the containment check below.
        Map<String, Layout> hash = new HashMap<String, Layout>();
        for (int i = 0; i < existingLayouts.size(); i++) {
            Layout l = (Layout) existingLayouts.elementAt(i);
            hash.put(l.getName(), l);
        }
        for (Object layout : layouts) {
            String f = (String) layout;
            if (hash.containsKey(f))
                continue;
            final PersistentLayout l = mPersistentFactory.createLayout();
            l.setLayoutType(type);
            l.setFileName("/template/" + pPrefix + f + ".jsp");
            l.setName(f);
            l.setSymbol("template/" + f);
            final Publication pub = pPublication;
            mContentManager.doTransaction(new TransactionOperation() {
                public void execute(Transaction t) throws java.sql.SQLException {
                    getLayoutManager().insertLayout(t, l);
                    pub.insertPublicationLayout(t, l.getLayoutID());
                }
            });
        }
    }

    /**
     * Reads the publication's layouts XML from the resource manager and parses it with validation.
     * It then adds any newly declared article, section, grid and element layouts and reloads the
     * publication's templates. Parser setup and XML errors are rethrown as SQLException with the
     * original as cause, while I/O errors pass through unchanged.
     */
    public void scanPublicationLayouts(Publication p)
        throws SQLException, IOException {
        try {
            Document layoutsXml =   
              parseInPublicationContext(p, new InputSource(StreamUtil.makeByteInputStream(
                               getResourceManager().getResource(p, "publication:" + DRASATIA_LAYOUT))));
            diffLayout(layoutsXml, p, "articleLayout", "article", "/art_");
            diffLayout(layoutsXml, p, "sectionLayout", "section",  "/sec_");
            diffLayout(layoutsXml, p, "gridLayout", "frontpage_content",  "/grid");
            diffLayout(layoutsXml, p, "elementLayout", "frontpage_element",  "/fp_");
            // Templates are reloaded only after all four diffs have succeeded; an exception in any
            // diff skips the reload.
            TemplateManager.getTemplateManager().reload(p);
        } catch (ParserConfigurationException e) {
            throw ((SQLException) ExceptionUtil.initCause(
                    new SQLException(e.getMessage()), e));
        } catch (SAXException e) {
            throw ((SQLException) ExceptionUtil.initCause(
                    new SQLException(e.getMessage()), e));
        }
    }
  
    /**
     * Looks the plugin manager up on the global bus at each call instead of keeping a reference.
     */
    public PluginManager getPluginManager() {
        return (PluginManager) GlobalBus.lookupSafe(
                "/neo/io/managers/PluginManager");
    }

    /**
     * Deletes a publication, including all its data. A lock is aquired from the <code>mIndexer<code> for the duration
     * of the operation in order to avoid concurrency problems with the <code>DatabaseIndexer<code>.
     * @param pPublicationID
     * @throws SQLException
     */
    public void deletePublication(final int pPublicationID) throws SQLException {
        // Locking the indexer is the first step; a null lock means it could not be obtained, and
        // the method fails before anything is deleted.
        String lock = mIndexer.lock();
        if (lock == null) {
            throw new IllegalStateException("Can't lock indexer");
        }
        try {
          // The name is read before deletion because the cache entry stored under the name key has
          // to be expired once the rows are gone.
          Publication pub = getPublication(pPublicationID);
          final String publicationName;
          if (pub != null) {
              publicationName = pub.getPublicationName();
          }else {
              publicationName = null;
          }
          // Everything below runs in one transaction and removes rows before the rows their
          // subqueries or references depend on.
          mContentManager.doTransaction( new TransactionOperation(){
          public void execute(Transaction t) throws java.sql.SQLException{
              /*
               * Purge ResourceLock and LockFragment rows to keep the database consistent.
               * Fetch all referenceIDs of the publication about to be deleted.
               * In a second step find their lockIDs (lockIDs are refered by ResourceLock.lockID as well as LockFragment.lockID)
               * Finaly delete all LockFragments and ResourceLocks for the selected
               * lock ids.
               */
              long start = System.currentTimeMillis();
              // Lock rows go first: referenceIDs of the publication's reference entities are
              // matched against ResourceLock.personID to find lock IDs, then LockFragment and
              // ResourceLock rows with those IDs are deleted.
              List<Integer> personIds = getAllReferenceIdsOfPublication(t, pPublicationID);
              List<Integer> lockIds = getLockIdsOfDeletedPersons(t, personIds);
              deleteLockReferences(t, lockIds);
              if (LOGGER.isInfoEnabled()) {
                  LOGGER.info("Deleting LockFragments and ResourceLocks used " + (System.currentTimeMillis() - start) +
                              "ms.");
              }

                  start = System.currentTimeMillis();
                  // Deletes delegated to other managers follow in this order: reference entities,
                  // articles, pools and sections, each timed and logged at info level.
                  getEntityManager().deleteReferenceEntities(t, pPublicationID);
                  if (LOGGER.isInfoEnabled()){
                      LOGGER.info("Deleting ReferenceEntities used " + (System.currentTimeMillis() - start) + "ms.");
                  }
                  start = System.currentTimeMillis();
                  getArticleManager().deleteArticles(t, pPublicationID);
                  if (LOGGER.isInfoEnabled()){
                      LOGGER.info("Deleting Articles used " + (System.currentTimeMillis() - start) + "ms.");
                  }
                  start = System.currentTimeMillis();
                  getPoolManager().deletePools(t, pPublicationID);
                  if (LOGGER.isInfoEnabled()){
                      LOGGER.info("Deleting Pools used " + (System.currentTimeMillis() - start) + "ms.");
                  }
                  start = System.currentTimeMillis();
                  getSectionManager().deleteSections(t, pPublicationID);
                  if (LOGGER.isInfoEnabled()){
                      LOGGER.info("Deleting Sections used " + (System.currentTimeMillis() - start) + "ms.");
                  }
                  start = System.currentTimeMillis();

                  // Refererer rows are removed from both sides, where this publication is the
                  // referenceID and where it is the Pub_referenceID, matching the two columns that
                  // addFriendlyId writes.
                  String refererer =
                      "delete from Refererer where referenceID=?";

                  String refererer2 =
                      "delete from Refererer where Pub_referenceID=?";

                  // SectionLayout and Layout rows are found through PublicationLayout, so both
                  // deletes must run before the PublicationLayout rows are removed; in the reverse
                  // order their subqueries would match nothing.
                  String sectionLayout =
                      "delete from SectionLayout where layoutID in " +
                      "(select layoutID from PublicationLayout where referenceID=?)";

                  String layout =
                      "delete from Layout where layoutID in " +
                      "(select layoutID from PublicationLayout where referenceID=?)";

                  String publicationLayout =
                      "delete from PublicationLayout where referenceID=?";

                  String publication = "delete from Publication where referenceID=?";

                  String publicationResource = "delete from PublicationResource where referenceID=?";
                  
                  // Search index rows are kept but lose their reference to this publication's
                  // protection domains before those domains and their access control lists are
                  // deleted.
                  String searchIndex = "update SearchIndex set protectionDomainID = null where protectionDomainID in (select protectionDomainID from ProtectionDomain where publicationID=?)";

                  String acl = "delete from AccessControlList where protectionDomainID in (select protectionDomainID from ProtectionDomain where publicationID=?)";

                  String protectionDomains = "delete from ProtectionDomain where publicationID=?";

                  Connection conn = t.getConnection();
                  PreparedStatement stmt = null;
                  try {
                      stmt = conn.prepareStatement(refererer);
                      // Every statement binds the publication ID, as a BigDecimal, to its single
                      // placeholder.
                      stmt.setBigDecimal(1, BigDecimal.valueOf((long)pPublicationID));
                      int deleted = stmt.executeUpdate();
                      // Each statement is closed right after it runs; the finally block closes the
                      // last one again, which JDBC treats as a no-op on a closed statement.
                      stmt.close();
                      if (isLoggingInfo()) {
                          logInfo("Deleted " + deleted + " rows in Refererer table.");
                      }
                      stmt = conn.prepareStatement(refererer2);
                      stmt.setBigDecimal(1, BigDecimal.valueOf((long)pPublicationID));
                      deleted = stmt.executeUpdate();
                      stmt.close();
                      if (isLoggingInfo()) {
                          logInfo("Deleted " + deleted + " rows in Refererer table.");
                      }
                      stmt = conn.prepareStatement(sectionLayout);
                      stmt.setBigDecimal(1, BigDecimal.valueOf((long)pPublicationID));
                      deleted = stmt.executeUpdate();
                      stmt.close();
                      if (isLoggingInfo()) {
                          logInfo("Deleted " + deleted + " rows in SectionLayout table.");
                      }
                      stmt = conn.prepareStatement(layout);
                      stmt.setBigDecimal(1, BigDecimal.valueOf((long)pPublicationID));
                      deleted = stmt.executeUpdate();
                      stmt.close();
                      if (isLoggingInfo()) {
                          logInfo("Deleted " + deleted + " rows in Layout table.");
                      }
                      stmt = conn.prepareStatement(publicationLayout);
                      stmt.setBigDecimal(1, BigDecimal.valueOf((long)pPublicationID));
                      deleted = stmt.executeUpdate();
                      stmt.close();
                      if (isLoggingInfo()) {
                          logInfo("Deleted " + deleted + " rows in PublicationLayout table.");
                      }
                      stmt = conn.prepareStatement(publicationResource);
                      stmt.setBigDecimal(1, BigDecimal.valueOf((long)pPublicationID));
                      deleted = stmt.executeUpdate();
                      stmt.close();
                      if (isLoggingInfo()) {
                          logInfo("Deleted " + deleted + " rows in PublicationResource table.");
                      }
                      stmt = conn.prepareStatement(searchIndex);
                      stmt.setBigDecimal(1, BigDecimal.valueOf((long) pPublicationID));
                      deleted = stmt.executeUpdate();
                      stmt.close();
                      if (isLoggingInfo()) {
                          logInfo("Set protectionDomainID to null in " + deleted + " rows in SearchIndex table.");
                      }
                      
                      // Access control lists go before their protection domains because both
                      // statements find the domains by publicationID through the ProtectionDomain
                      // table.
                      stmt = conn.prepareStatement(acl);
                      stmt.setBigDecimal(1, BigDecimal.valueOf((long) pPublicationID));
                      deleted = stmt.executeUpdate();
                      stmt.close();
                      if (isLoggingInfo()) {
                          logInfo("Deleted " + deleted + " rows in AccessControlList table.");
                      }
                      stmt = conn.prepareStatement(protectionDomains);
                      stmt.setBigDecimal(1, BigDecimal.valueOf((long) pPublicationID));
                      deleted = stmt.executeUpdate();
                      stmt.close();
                      if (isLoggingInfo()) {
                          logInfo("Deleted " + deleted + " rows in ProtectionDomain table.");
                      }
                      // The Publication row itself is deleted last, after every row that refers to
                      // it.
                      stmt = conn.prepareStatement(publication);
                      stmt.setBigDecimal(1, BigDecimal.valueOf((long)pPublicationID));
                      deleted = stmt.executeUpdate();
                      stmt.close();
                      if (isLoggingInfo()) {
                          logInfo("Deleted " + deleted + " rows in Publication table.");
                      }
                  } finally {
                      if (stmt!=null) {
                          stmt.close();
                      }
                  }
                  if (LOGGER.isInfoEnabled()){
                      LOGGER.info("Deleting Publication used " + (System.currentTimeMillis() - start) + "ms.");
                  }
          }});
          // Expiry happens only after the transaction returns normally; if it throws, the cache
          // keeps both entries.
          if (publicationCache != null) {
              publicationCache.expireObject(pPublicationID);
              if (publicationName != null){
                  publicationCache.expireObject(publicationName);
              }
          }
        } finally {
            // The lock is released through the resource lock manager whether deletion succeeded or
            // failed.
            mResourceLockManager.release(lock);
        }
        // Cleanup runs only when deletion completed without an exception, after the lock has been
        // released.
        mIndexer.doCleanup();
    }

    /**
     * Deletes the referenced lock fragments and resource locks from the database.
     * @param pLockIds
     * @throws SQLException
     */
    private void deleteLockReferences(Transaction pTransaction, List<Integer> pLockIds) throws SQLException {
       // With no lock IDs there is nothing to delete; an empty list would also leave the IN clause
       // with no placeholders and no closing parenthesis.
       if (pLockIds.isEmpty()) {
           return;
       }
       StringBuilder deleteFromLockFragmentSql =
           new StringBuilder("delete from LockFragment where LockFragment.lockID in (");
       StringBuilder deleteFromResourceLockSql = new StringBuilder("delete from ResourceLock where ResourceLock.lockID in (");
       // Both statements get one placeholder per lock ID, for example lock IDs 4 and 9 give "in
       // (?,?)"; LockFragment rows are deleted before ResourceLock rows.
       buildPreparedStatements(pLockIds, deleteFromResourceLockSql);
       buildPreparedStatements(pLockIds, deleteFromLockFragmentSql);
       executeDelete(pTransaction, pLockIds, deleteFromLockFragmentSql.toString(), "LockFragment");
       executeDelete(pTransaction, pLockIds, deleteFromResourceLockSql.toString(), "ResourceLock");
    }

    /**
     * Executes a deletion given by <code>pSql<code> in the database.
     * @param pLockIds 
     * @param pSql
     * @param pTableName
     * @throws SQLException
     */
    private int executeDelete(Transaction pTransaction, List<Integer> pLockIds, String pSql, String pTableName) throws SQLException {
        // Binds the IDs in list order to placeholders 1 to n, so pSql must hold exactly
        // pLockIds.size() placeholders, as built by buildPreparedStatements; returns the number of
        // deleted rows.
        Connection conn = pTransaction.getConnection();
        PreparedStatement stmt = null;
        int deleted;
        try {
            stmt = conn.prepareStatement(pSql);
            for (int i = 0; i < pLockIds.size(); i++) {
                // The Integer is unboxed and widened to long for BigDecimal.valueOf.
                stmt.setBigDecimal(i+1, BigDecimal.valueOf(pLockIds.get(i)));
            }
            deleted = stmt.executeUpdate();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Delted %d rows from %s table", deleted, pTableName));
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return deleted;
    }

    /**
     * Appends one '?' placeholder per id and the closing parenthesis to the given SQL.
     * @return the number of inserted '?'
     */
    private int buildPreparedStatements(List<Integer> pIds, StringBuilder pSql) {
        // Example: IDs 3, 8 and 5 append "?,?,?)". An empty list appends nothing, not even the
        // closing parenthesis, so callers check for empty first.
        int listSize = pIds.size();
        int lastIndex = listSize - 1;
        for (int i = 0; i < listSize; i++) {
            pSql.append("?");
            if (i != lastIndex) {
                pSql.append(",");
            } else {
                pSql.append(")");
            }
        }
        return listSize;
    }

    /**
     * Finds all referenceIDs of the given <code>pPublicationID</code>.
     * @param pTransaction
     * @param pPublicationID
     * @return a list with the referenceIDs of all reference entities of the given publication.
     * @throws SQLException
     */
    private List<Integer> getAllReferenceIdsOfPublication(Transaction pTransaction, int pPublicationID) throws SQLException {
        // Returns the referenceIDs in the order the database yields them, possibly empty, never
        // null.
        List<Integer> referenceIds = new ArrayList<Integer>();
        String sql = "Select ReferenceEntity.referenceID from ReferenceEntity where ReferenceEntity.publicationID=?";
        PreparedStatement stmt = null;
        try {
            stmt = pTransaction.getConnection().prepareStatement(sql);
            stmt.setBigDecimal(1, BigDecimal.valueOf(pPublicationID));
            // The result set is not closed separately; closing the statement in the finally block
            // closes it as well.
            ResultSet result = stmt.executeQuery();
            while (result.next()) {
                int id = result.getInt(1);
                referenceIds.add(Integer.valueOf(id));
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return referenceIds;
    }

    /**
     * Finds all locks of the given <code>pPersonIds</code>
     * @param pTransaction
     * @param pPersonIds
     * @return
     * @throws SQLException
     */
    private List<Integer> getLockIdsOfDeletedPersons(Transaction pTransaction, List<Integer> pPersonIds) throws SQLException {
        // Empty input returns an immutable empty list without querying the database, and
        // deleteLockReferences then returns at once.
        if (pPersonIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<Integer> lockIds = new ArrayList<Integer>();
        StringBuilder sql = new StringBuilder("Select ResourceLock.lockID from ResourceLock where ResourceLock.personID in (");
        // The returned count equals the number of placeholders and drives the binding of each ID
        // to its position.
        int listSize = buildPreparedStatements(pPersonIds, sql);
        PreparedStatement stmt = null;
        try {
            stmt = pTransaction.getConnection().prepareStatement(sql.toString());
            for (int i = 0; i < listSize; i++) {
                stmt.setBigDecimal(i+1, BigDecimal.valueOf(pPersonIds.get(i)));
            }
            ResultSet result = stmt.executeQuery();
            while (result.next()) {
                int id = result.getInt(1);
                lockIds.add(id);
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return lockIds;
    }

    /**
     * Creates a publication with everything it needs in one transaction, then initialises types
     * and templates and fires events. The property checks run before the transaction, so a missing
     * content type or layouts XML fails with IllegalArgumentException and nothing is written.
     * Inside the transaction, any failure is logged and rethrown as SQLException.
     */
    public void insertPublication(final Publication pPublication,
                                  final ServerConfig pServerConfig,
                                  final Map<String, Object> pProperties)
        throws SQLException, IllegalOperationException {
        // Two properties are required, the content type and the layouts XML. The content type is
        // taken from DRASATIA_ARTICLE_TYPE when DRASATIA_CONTENT_TYPE is absent or empty. The
        // password may be null; it is passed unchanged to the admin person.
        final String password = (String) pProperties.get("password");
        byte[] contentType = (byte[]) pProperties.get(DRASATIA_CONTENT_TYPE);
        if (contentType == null || contentType.length == 0) {
            // backwards compatibility
            contentType = (byte[]) pProperties.get(DRASATIA_ARTICLE_TYPE);
            if (contentType == null || contentType.length == 0) {
                throw new IllegalArgumentException(DRASATIA_CONTENT_TYPE +
                    " property must be set when creating publication");
            }
        }
        final byte[] layout = (byte[]) pProperties.get(DRASATIA_LAYOUT);
        if (layout == null || layout.length == 0) {
            throw new IllegalArgumentException(DRASATIA_LAYOUT +
                " property must be set when creating publication");
        }
        SectionUniqueMap.getInstance();
        // Collects the events returned by section inserts so they are fired after the transaction
        // rather than inside it.
        final List sectionEvents = new ArrayList();
        mContentManager.doTransaction(new TransactionOperation() {
            public void execute(Transaction t) throws java.sql.SQLException {


                try {

                    // check if we already have a pub with that name

                    Publication oldPublication = getPublication(pPublication.
                        getPublicationName());
                    // A duplicate name is rejected before any row is inserted; this
                    // IllegalArgumentException becomes an SQLException in the catch below.
                    if (oldPublication != null) {
                        throw new IllegalArgumentException(
                            "There already exist a publication with the name " +
                            pPublication.getPublicationName());
                    }

                    // Columns passed to the insert: publicationName only when it is set,
                    // publisherIDBD and yearEstablished always.
                    Vector<String> cols = new Vector<String>();

                    FossilIntrospector introspector = t.getIntrospector();

                    Fossil cortex = introspector.getFossil(mPersistentFactory.
                        createPublication().getClass());

                    if (pPublication.getPublicationName() != null) {
                        cols.addElement("publicationName");
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(pPublication.getPublicationName());
                        LOGGER.debug(pPublication.getPublisherIDBD());
                    }
                    cols.addElement("publisherIDBD");
                    // A missing establishment date is set to the current time as a java.sql.Date,
                    // which changes the caller's object.
                    if (pPublication.getYearEstablished() == null) {
                        Date toDay = new Date();
                        pPublication.setYearEstablished(new java.sql.Date(
                            toDay.getTime()));
                    }
                    cols.addElement("yearEstablished");


                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(pPublication.getYearEstablished());
                        LOGGER.debug(cols);
                    }

                    cortex.insert(pPublication,
                                  cols.toArray(new String[0]),
                                  t.getConnection());
                    // The generated ID is read back right after the insert and set on
                    // pPublication, because the resources, layouts, sections, admin person and
                    // protection domains below all use it.
                    int pubID = DBUtil.getIdentity(t.getConnection(),
                        cortex.getTableName());
                    pPublication.setPublicationID(pubID);

                    // run through the properties map to see what
                    // resources that we have to create.
                    for (Map.Entry<String, Object> entry : pProperties.entrySet()) {
                       // Each property whose key starts with a slash and whose value is a byte
                       // array is stored as a resource named "publication:" plus the key, so the
                       // content type and layouts XML are stored too; entries such as password are
                       // skipped.
                       if (entry.getKey().startsWith("/")) {
                              Object o = entry.getValue();
                              if (o instanceof byte[]) {
                                 getResourceManager().setResource(t,
                                                                   pPublication,
                                                                  "publication:"+entry.getKey(),
                                                                  (byte[]) o);
                              }
                         }
                     }
                                    
                    try {
                        
                       // The layouts XML is parsed with validation in the context of the new
                       // publication, after its resources were stored; any parse or insert failure
                       // becomes an IllegalArgumentException with the cause attached.
                       Document layoutsDocument = parseInPublicationContext(pPublication,
                            new InputSource(StreamUtil.makeByteInputStream(layout)));
                        // insert default layouts in database from layouts.xml document
                        createDefaultLayoutsFromLayoutsXmlDocument(t, pPublication, layoutsDocument);
                    } catch (Exception e) {
                            throw ((IllegalArgumentException) ExceptionUtil.
                                initCause(

                                        new IllegalArgumentException(
                                                "An error occured while looking at the layout definitions: " +
                                    e.getMessage()),
                                                e));
                    }
     
                    // Default sections come next; their index beans are collected so they reach
                    // the indexer together with the admin person's bean.
                    List<IndexBean> indexBeans = createDefaultSections(t, pPublication, sectionEvents);
                    int entity = mPersonDAO.
                        getEntityManager().
                        getEntityType(t, "Person");
                    int state = mPersonDAO.
                        getEntityManager().
                        getEntityState(t, "published");
                    // The admin person is named after the publication: for publication "news" the
                    // user name is news_admin, the first name news and the surname Administrator.
                    Person person = new Person();
                    person.setUserName(pPublication.getPublicationName() +
                                       "_admin");
                    person.setPassword(password);
                    person.setPublicationID(pPublication.getPublicationID());
                    person.setFirstName(pPublication.getPublicationName());
                    person.setEntityType(entity);
                    person.setEntityState(state);
                    person.setSurName("Administrator");
                    mPersonDAO.savePerson(t, person);

                    // set acl

                    ObjectLoader objectLoader = IOAPI.getAPI().
                                                getObjectLoader();
                    // The user is fetched back by the user name just saved and then receives the
                    // roles below.
                    final User
                        user =
                        objectLoader.
                        getUser(pPublication.getPublicationName() + "_admin");

                    // these are the roles that a publication admin
                    // gets
                     String[][] roles = {
                       {"publicationadmin", "publication"},
                        {"useradmin", "section"},

                        {"reader", "section"},
                        {"administrator", "section"},
                        {"editor", "section"},
                        {"journalist", "section"}};

                    // Each role pair is a role name and its scope; the admin gets all six on a
                    // protection domain keyed to the publication itself, created inside this
                    // transaction.
                    ProtectionDomain protectionDomain = new
                        IOHashKeyProtectionDomain(new IOHashKey(IOAtom.ObjectType.
                        publication, pPublication.getPublicationID()),
                                                  pPublication.getPublicationID());
                    protectionDomain =
                        mACLManager.
                        createProtectionDomain(t, protectionDomain);
                    for (int i = 0; i < roles.length; i++) {
                        Role role = mACLManager.getRole(t, roles[i][0],
                            roles[i][1]);
                        mACLManager.addRole(t, user, protectionDomain,
                                             role);
                    }

                    // Read and write roles for typed articles are granted on the protection domain
                    // that the type manager returns for this publication.
                    ProtectionDomain contentTypeProtectionDomain =
                        TypeManager.
                        getInstance().
                        getProtectionDomainFor(
                    				pPublication.getPublicationID());

                    Role reader =
                        mACLManager.
                        getRole(t, "articleWithContentTypeReader",
                                         "contenttype");
                    Role writer =
                        mACLManager.
                        getRole(t, "articleWithContentTypeWriter",
                                         "contenttype");

                    mACLManager.addRole(t, user,
                                         contentTypeProtectionDomain,
                                         reader);
                    mACLManager.addRole(t, user,
                                         contentTypeProtectionDomain,
                                         writer);
                    // The admin person's bean joins the section beans, and the whole list is sent
                    // to the indexer from within the transaction.
                    indexBeans.add(new IndexBean(person.getReferenceID(),
                                    IndexBean.IndexBeanType.PERSON.getValue(),
                                    person.getLastModified(),
                                    protectionDomain));
                    mIndexer.insertSearchContent(indexBeans);
                } catch (Exception e) {
                    // Non-SQL exceptions, including the IllegalArgumentExceptions above, are
                    // wrapped in an SQLException carrying the original as cause; SQLExceptions are
                    // rethrown unchanged.
                    LOGGER.error(
                        "An exception occured when creating the publication; ",
                        e);
                    if (e instanceof SQLException) {
                        throw (SQLException) e;
                    } else {
                        throw ((SQLException) ExceptionUtil.
                               initCause(
                                   new SQLException(e.getMessage()), e));
                    }
                }
            }
        });

        // some types needs to be initialized for the new publications
        // eg. built in types.
        TypeManager tm = TypeManager.getInstance();
        // Runs after the transaction: loading the article types initialises built-in types for the
        // new ID, then the publication's template definitions are parsed.
        tm.getArticleTypes(pPublication.getPublicationID());
        TemplateManager.getTemplateManager().parseDef(pPublication);
        
        // Section events are fired before the publication's own OBJECT_CREATED event.
        triggerEvents(sectionEvents);

        // The hash key carries the publication ID twice, as object ID and as publication ID.
        IOHashKey pubHashKey =
            new IOHashKey(IOAtom.OBJECTTYPE_PUBLICATION,
                          pPublication.getPublicationID(),
                          pPublication.getPublicationID());
        triggerEvent(new IOEvent(this, IOEvent.OBJECT_CREATED,
                                 pubHashKey));

    }

    /**
    * Create the default sections used with every publication,
    * namely the frontpage section and the incoming section for articles
    *
    * @param t         the transaction
    * @param pPublication the publication the sections belong to
    * @param pSectionEvents a list of events to be triggered after the commit
    *
    * @throws SQLException  if an exception occurred during database
    * access.
    */
    private List<IndexBean> createDefaultSections(Transaction t, Publication pPublication, List pSectionEvents) throws SQLException {
        // Builds the two default sections, frontpage at the top and incoming below it, adds their
        // insert events to pSectionEvents and returns one index bean for each.
        List<IndexBean> beans = new ArrayList<IndexBean>();
        Section top = mPersistentFactory.createSection();
        top.setPublicationID(pPublication.getPublicationID());
        top.setSectionName("frontpage");
        top.setDirectoryName("");
        // The frontpage has an empty directory name and the unique name ece_frontpage, with
        // section type frontpage and category permanent.
        top.setUniqueName("ece_frontpage");
        top.setInheritAccess(false);
        top.setSectionType(getSectionManager().getSectionType("frontpage"));
        top.setSectionCategory(getSectionManager().getSectionCategory("permanent"));
        pSectionEvents.addAll(getSectionManager().insertSection(t, top));
        // The frontpage's protection domain is loaded once and used for both index beans.
        ProtectionDomain protectionDomain = mACLManager.getPersistentProtectionDomain(t,top.getProtectionDomain());
        beans.add(new IndexBean(top.getId(), 
                                IndexBean.IndexBeanType.SECTION.getValue(),
                                top.getLastModified(),
                                protectionDomain));
        Section incoming = mPersistentFactory.createSection();
        incoming.setPublicationID(pPublication.getPublicationID());
        incoming.setSectionName("New Articles");
        incoming.setDirectoryName("incoming");
        incoming.setUniqueName("ece_incoming");
        top.setInheritAccess(false);
        incoming.setSectionType(getSectionManager().getSectionType("default"));
        incoming.setSectionCategory(getSectionManager().getSectionCategory("permanent"));
        // The incoming section is inserted under the frontpage by the section ID read from top
        // after its insert.
        pSectionEvents.addAll(getSectionManager().insertSection(t, top.getSectionID(), incoming, null, null, true));
        beans.add(new IndexBean(incoming.getId(),
                                IndexBean.IndexBeanType.SECTION.getValue(),
                                incoming.getLastModified(),
                                protectionDomain));
        return beans;
    }
  
  
    public void setResourceManager(ResourceManager pResourceManager) {
        mResourceManager = pResourceManager;
    }

    public ResourceManager getResourceManager() {
        return mResourceManager;
    }

    /**
     * Falls back to the shared ComponentBus instance when none has been set.
     */
    public ComponentBus getComponentBus() {
        return mComponentBus == null?ComponentBus.getInstance():mComponentBus;
    }
    
    public void setComponentBus(ComponentBus pComponentBus) {
        mComponentBus = pComponentBus;
    }
    
    protected void startService() throws Exception {
        super.startService();

        // Start-up fails if either injected collaborator is missing.
        validateNotNull(mPersistentFactory,"persistentFactory");
        validateNotNull(mContentManager,"contentManager");

        // The terminal is kept so stopService can unregister the same instance.
        getComponentBus().registerTerminal(mTerminal = new Terminal());
    }
    
    protected void stopService() throws Exception {
        super.stopService();
        // Unregisters through getComponentBus again, so the bus must not be changed between start
        // and stop.
        getComponentBus().unregisterTerminal(mTerminal);
    }

    public Document parseInPublicationContext(Publication pPubl, InputSource pDocument)
           throws ParserConfigurationException, SAXException, IOException {
        // Validates by default.
        return parseInPublicationContext(pPubl, pDocument, true);
    }
    
    public Document parseInPublicationContext(Publication pPubl, InputSource pDocument, boolean pValidating)
           throws ParserConfigurationException, SAXException, IOException {
       // Each call builds a new factory and builder, so calls share no parser state.
       DocumentBuilderFactory parserFactory =   DocumentBuilderFactory.newInstance();
       parserFactory.setValidating(pValidating);
       DocumentBuilder documentBuilder     =   parserFactory.newDocumentBuilder();
       // Entity references are resolved by a MetaInfEntityResolver that is given a
       // PublicationResourceEntityResolver for pPubl.
       documentBuilder.setEntityResolver(new MetaInfEntityResolver(
         new PublicationResourceEntityResolver(getPublicationManager(), pPubl)));
       return documentBuilder.parse(pDocument);
    }
    
    /**
     * Transaction step that loads publication relations: rows whose source is the ID, or with
     * reverse set, rows whose destination is the ID; related stays null when nothing matches.
     */
    class GetPublicationRelationAction implements TransactionOperation {
        int publicationID;
        PublicationRelation[] related = null;
        boolean reverse = false;

        GetPublicationRelationAction(int publicationID) {
            this.publicationID = publicationID;
        }

        GetPublicationRelationAction(int publicationID, boolean reverse) {
            this.publicationID = publicationID;
            this.reverse = reverse;
        }

        public void execute(Transaction t) throws SQLException {
            PublicationRelation ref =
                mPersistentFactory.createPublicationRelation();
            Fossil c = t.getIntrospector().getFossil(ref.getClass());
            Hashtable where = new Hashtable();
            if (reverse) {
                where.put("destIDBD", BigDecimal.valueOf((long)publicationID));

            } else {
                where.put("sourceIDBD", BigDecimal.valueOf((long)publicationID));
            }
            Object[] result = c.select(where, true, t.getConnection());

            if (result != null && result.length > 0) {
                related = new PublicationRelation[result.length];
                // Copies into a typed array because the select returns Object[].
                System.arraycopy(result, 0, related, 0, result.length);
            }
        }
    }

    /**
     * Forward relations only; returns null, not an empty array, when there are none.
     */
    public PublicationRelation[] getFriendlyIDs(int publicationID)
            throws SQLException {
        GetPublicationRelationAction gpra =
            new GetPublicationRelationAction(publicationID);
        mContentManager.doTransaction(gpra);
        return gpra.related;
    }

    /**
     * With reverse false the source column is matched, with true the destination column; returns
     * null when nothing matches.
     */
    public PublicationRelation[] getPublicationRelations(int publicationID,
        boolean reverse)
            throws SQLException {
        GetPublicationRelationAction gpra =
            new GetPublicationRelationAction(publicationID, reverse);
        mContentManager.doTransaction(gpra);
        return gpra.related;
    }

    /**
     * Adds one Refererer row; deleteFriendlyID removes it, and deletePublication removes every row
     * on either side.
     */
    public void addFriendlyId(int publicationID, int friendlyId)
            throws SQLException {
        SetPublicationRelationAction gpra =
            new SetPublicationRelationAction(publicationID, friendlyId);
        mContentManager.doTransaction(gpra);
    }

    /**
     * Transaction step that writes one Refererer row with the publication as Pub_referenceID and
     * the friendly ID as referenceID.
     */
    class SetPublicationRelationAction implements TransactionOperation {
        int publicationID;
        int friendlyId;
        PublicationRelation[] related = null;

        SetPublicationRelationAction(int publicationID, int friendlyId) {
            this.publicationID = publicationID;

            this.friendlyId = friendlyId;
        }

        public void execute(Transaction t) throws SQLException {
            PreparedStatement st = null;
            try {
                st = t.getConnection().prepareStatement(
                        "insert into Refererer (Pub_referenceID,referenceID) values(?,?)");

                st.setBigDecimal(1, BigDecimal.valueOf((long)publicationID));

                st.setBigDecimal(2, BigDecimal.valueOf((long)friendlyId));
                st.execute();
            } catch (SQLException e) {
                throw e;
            } finally {
                if (st!=null) {
                    st.close();
                }
            }

        }
    }

    /**
     * Removes the relation that addFriendlyId created for the same two IDs.
     */
    public void deleteFriendlyID(int publicationID, int friendly)
            throws SQLException {
        DeletePublicationRelationAction gpra =
            new DeletePublicationRelationAction(publicationID, friendly);
        mContentManager.doTransaction(gpra);
    }

    /**
     * Deletes the Refererer row matching both IDs; when none matches, nothing is deleted and no
     * error is raised.
     */
    class DeletePublicationRelationAction implements TransactionOperation {
        int publicationID;
        int friendlyId;
        PublicationRelation[] related = null;

        DeletePublicationRelationAction(int publicationID, int friendlyId) {
            this.publicationID = publicationID;

            this.friendlyId = friendlyId;
        }

        public void execute(Transaction t) throws SQLException {
            PreparedStatement st = null;
            try {
                st = t.getConnection().prepareStatement(
                        "delete from Refererer where Pub_referenceID=? and referenceID=?");
                st.setBigDecimal(1, BigDecimal.valueOf((long)publicationID));

                st.setBigDecimal(2, BigDecimal.valueOf((long)friendlyId));
                st.execute();
            } catch (SQLException e) {
                throw e;
            } finally {
                if (st!=null) {
                    st.close();
                }
            }
        }
    }

    /**
     * Same query as a reverse GetPublicationRelationAction: relations whose destination is the
     * given publication; related stays null when nothing matches.
     */
    class FindExportedPubsAction implements TransactionOperation {
        int publicationID;
        PublicationRelation[] related = null;

        FindExportedPubsAction(int publicationID) {
            this.publicationID = publicationID;
        }

        public void execute(Transaction t) throws SQLException {
            PublicationRelation ref =
                mPersistentFactory.createPublicationRelation();
            Fossil c = t.getIntrospector().getFossil(ref.getClass());
            Hashtable where = new Hashtable();
            where.put("destIDBD", BigDecimal.valueOf((long)publicationID));
            Object[] result = c.select(where, true, t.getConnection());

            if (result != null && result.length > 0) {
                related = new PublicationRelation[result.length];
                System.arraycopy(result, 0, related, 0, result.length);
            }
        }
    }

    /**
     * Returns the relations that point at this publication, or null when there are none.
     */
    public PublicationRelation[] getExported(int publicationID)
            throws SQLException {
        FindExportedPubsAction gpra =
            new FindExportedPubsAction(publicationID);
        mContentManager.doTransaction(gpra);
        return gpra.related;
    }

    /**
     * Bus listener that reacts only to resource-modified payloads carrying a non-zero publication
     * ID; every other payload is ignored.
     */
    class Terminal extends NopTerminal {
        public void acceptPayload(Payload pPayload) {                
            if ("com.drasatia.publication.resource-modified".equals(pPayload.getType()) &&
                pPayload.getPublicationId() != 0 ){
                // A changed layouts resource rescans the publication's layouts, loading the
                // publication through the cache or the database; errors are logged and not passed
                // back to the bus.
                if ("/drasatia/layout".equals(pPayload.getAttribute("resource"))) {
                    try {
                         LOGGER.info("Layouts were modified for publication "+pPayload.getPublicationId());
                         scanPublicationLayouts(getPublication(pPayload.getPublicationId()));
                    } catch (Exception e) {
                         LOGGER.error("Unable to scan publication layouts for publication id "+pPayload.getPublicationId()+": ", e);
                    }
                } else if ("/drasatia/feature".equals(pPayload.getAttribute("resource"))) {
                    try {
                         LOGGER.info("Features were modified for publication "+pPayload.getPublicationId());
                         // Features are reloaded only for a publication already in the cache; an
                         // uncached publication is skipped.
                         Publication publication = getPublicationFromCache(pPayload.getPublicationId());
                         if (publication!=null) {
                            publication.initFeatures();
                         }
                    } catch (Exception e) {
                         LOGGER.error("Unable to reload features for publication id "+pPayload.getPublicationId()+": ", e);
                    }
                }
           }
        }
    
        public String getName() {
             return "PublicationManager";
        }
    }
}

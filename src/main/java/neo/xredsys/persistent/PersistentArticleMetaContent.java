/*
 * Database-backed article meta-content that reads and writes the article's section links,
 * relations and layout through fossils, the column mappings between these objects and table rows.
 * Each operation is an inner action object, run either inside a caller's Transaction (the
 * overloads taking one) or in a new one through the shared ContentManager, using doQuery for reads
 * and doTransaction for writes. Adding a section collects IOEvents: callers of the transactional
 * overload must fire them, while the standalone overload fires them after its transaction.
 * createFossil delegates to populateFossil so subclasses can append columns.
 */
package neo.xredsys.persistent;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.dynamo.SearchFossil;
import neo.xredsys.ArticleMetaContent;
import neo.xredsys.ArticleRelation;
import neo.xredsys.ArticleSection;
import neo.xredsys.Layout;
import neo.xredsys.Pool;
import neo.xredsys.Section;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.content.AbstractManager;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

/**
 * This is the ArticleMetaContent specific to storing in a database
 *
 */
public class PersistentArticleMetaContent extends ArticleMetaContent
                                  implements FossilFactory
{

    /**
     * The managers are looked up once when the class loads and are shared by every instance and
     * inner action.
     */
    static ContentManager contentManager = ContentManager.getContentManager();
  static SectionManager sectionManager  = SectionManager.getSectionManager();
  static PoolManager poolManager = PoolManager.getPoolManager();

    /**
     * Decides whether populateFossil maps the uuid column; it is fixed at construction.
     */
    private final boolean mDoWeHaveTheUuidColumn;



  /**
   * Constructor
   */
  public PersistentArticleMetaContent()
  {
      // The default mapping includes the uuid column.
      this(true);
  }


    public PersistentArticleMetaContent(final boolean pDoWeHaveTheUuidColumn)
    {
        mDoWeHaveTheUuidColumn = pDoWeHaveTheUuidColumn;

    }

  /**
   * Is this article currently in a pool? That is, was it to be placed on a section through a pool
   * but not manually placed through an article section
   */
  @Override
  public boolean inPool(int sectionID) throws SQLException
  {
    SectionManager sm = SectionManager.getSectionManager();
    Section s = sm.getSection(sectionID);

    // Resolves the section's active pool; when no pool is found, the article counts as not in a
    // pool.
    Pool p = poolManager.getPool(s.getActivePoolId(), 0);
    return p == null ? false : p.inPool(articleID);
  }

  /**
   * inner class used by getArticleRelations()
   *
   */
  public class GetArticleRelationsAction implements TransactionOperation
  {
    /**
     * Stays null when the article has no relations, because the array is allocated only for a
     * non-empty select; getArticleRelations returns that null.
     */
    ArticleRelation[] result;
    @Override
    public void execute(Transaction t) throws SQLException
    {
      ArticleRelation instance = PersistentFactory.createArticleRelation();
      Fossil f = t.getIntrospector().getFossil(instance.getClass());
      Hashtable where = new Hashtable();
      where.put("sourceIDBD", getArticleID());
      // Selects the relation rows whose sourceIDBD equals this article's id, so only relations
      // starting from this article are returned.
      Object[] o = f.select(where,true, t.getConnection());
      if (o.length > 0)
      {
        result = new ArticleRelation[o.length];
        System.arraycopy(o, 0, result, 0, o.length);
      }
    }
  }

  /**
   * Return the relations for this article
   *
   * @return an array of ArticleRelation
   * @see ArticleRelation
   */
  @Override
  public ArticleRelation[] getArticleRelations() throws SQLException
  {
    GetArticleRelationsAction gar = new GetArticleRelationsAction();
    // Runs as a read through doQuery; the result is read from the action afterwards.
    contentManager.doQuery(gar);
    return gar.result;
  }

  /**
   * inner class used for adding a section.
   *
   */
  public class AddSectionAction implements TransactionOperation
  {
    /**
     * A priority of 0 means none was given. events gathers the IOEvents of one execute call for
     * the caller to read.
     */
    int sectionID;
    int priority;
    List events = new Vector();
    public AddSectionAction(int pSectionId)
    {
      this(pSectionId, 0);
    }
    public AddSectionAction(int pSectionId, int pPriority)
    {
      sectionID = pSectionId;
      priority = pPriority;
    }
    @Override
    public void execute(Transaction t) throws SQLException
    {
      PersistentArticleSection pas = PersistentFactory.createArticleSection();
      Fossil f = t.getIntrospector().getFossil(pas.getClass());
      // Looks for an existing link row of this article and section; both ids are ints concatenated
      // into the SQL.
      StringBuilder sql = new StringBuilder(f.getSelectStatement());
      sql.append(" where articleID=").append(getArticleID()).append(" and sectionID=").append(sectionID);
      pas.setArticleID(getArticleID());
      pas.setSectionID(sectionID);
      // Only a positive priority is set on the new row; otherwise priority is left unset.
      if (priority > 0)
      {
        pas.setPriority(priority);
      }
      Statement stmt = null;
      try
      {
        stmt = t.getConnection().createStatement();
        ResultSet rs = stmt.executeQuery(sql.toString());
        // Nothing is inserted and no event is produced when the link already exists, so adding the
        // same section twice yields an empty events list.
        if (!rs.next())
        {
          f.insert(pas, t.getConnection());
          // -1 stands for an unknown publication when the section cannot be found, and both event
          // keys still carry it.
          int pubID = -1;
          Section s = sectionManager.getSection(sectionID);
          if (s != null)
          {
            pubID = s.getPublicationID();
          }
          // 101: create event, keys of type 2 (section) and 1 (article)
          events.add(new IOEvent(this, IOEvent.OBJECT_ADDED_TO, new IOHashKey(IOAtom.OBJECTTYPE_SECTION, sectionID, pubID), new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, getArticleID(), pubID)));
          // touchSection may return null, so its events are added only when present.
          List sectionEvents = sectionManager.touchSection(t, sectionID);
          if (sectionEvents != null)
          {
            events.addAll(sectionEvents);
          }
          // The list database is updated in the same transaction as the insert.
          AbstractManager.getListDBManager().addArticleToSection(t, sectionID, getArticleID());
        }
      }
      finally
      {
        // Closing the statement also closes the ResultSet it produced.
        if (stmt != null) stmt.close();
      }
    }
  }

  /**
   * Add a section to an article
   *
   * @param t
   * @param sectionID
   * @return List of IOEvents
   * @see IOEvent
   */
  @Override
  public List addSection(Transaction t, int sectionID)throws SQLException
  {
    // A priority of 0 means the new link gets no explicit priority.
    return addSection(t, sectionID, 0);
  }

  @Override
  public List addSection(Transaction t, int pSectionId, int pPriority)throws SQLException
  {
    AddSectionAction asa = new AddSectionAction(pSectionId, pPriority);
    // Runs inside the caller's transaction and hands back the events unfired; the caller must
    // trigger them.
    asa.execute(t);
    return asa.events;
  }



  /**
   * Add a section to an article
   *
   * @param sectionID
   */
  @Override
  public void addSection(int sectionID) throws SQLException
  {
    AddSectionAction asa = new AddSectionAction(sectionID);
    // Events are triggered only after doTransaction returns, once the insert has run in its own
    // transaction.
    contentManager.doTransaction(asa);
    ArticleManager.getArticleManager().triggerEvents(asa.events);
  }








  /**
   * Sets the priority column of an article-section link row with an update, not an insert. It then
   * tells the list database whether the section is now the home section.
   */
  public class SetHomeSectionAction implements ReentrantTransactionOperation
  {
    int sectionID;
    int pri;
    public SetHomeSectionAction(int sectionID, int pri)
    {
      this.sectionID = sectionID;
      this.pri = pri;
    }
              @Override
              public void execute(Transaction t)
              throws SQLException
              {
          PersistentArticleSection pas = PersistentFactory.createArticleSection();
          Fossil f = t.getIntrospector().getFossil(pas.getClass());
          pas.setArticleID(getArticleID());
          pas.setSectionID(sectionID);
          pas.setPriority(pri);
          f.update(pas, t.getConnection());
          // Only PRIORITY_HOMESECTION passes true, so local home sections and PRIORITY_NULL both
          // pass false.
          AbstractManager.getListDBManager().updateHomeSection(t, sectionID, getArticleID(), pri == ArticleMetaContent.PRIORITY_HOMESECTION);
              }
    }

  /**
   * mark a section as the home section for an article
   *
   * @param t
   * @param sectionID
   */
  @Override
  public void setHomeSection(Transaction t, int sectionID) throws SQLException
  {
      SetHomeSectionAction  asa = new SetHomeSectionAction(sectionID, ArticleMetaContent.PRIORITY_HOMESECTION);
      // Runs in the caller's transaction, unlike the overload below, which opens its own.
      asa.execute(t);
  }

    /**
     * mark a section as the home section for an article
     *
     * @param sectionID
     */
    @Override
    public void setHomeSection(int sectionID) throws SQLException
    {
        final SetHomeSectionAction  asa = new SetHomeSectionAction(sectionID, ArticleMetaContent.PRIORITY_HOMESECTION);
        contentManager.doTransaction(asa);
    }

    /**
     * Installs a local home section. In the case of local home sections the
     * priority in the article section table will be set to 2.
     *
     * @param sectionID
     */
    public void setLocalHomeSection(int sectionID) throws SQLException
    {
        final SetHomeSectionAction  asa = new SetHomeSectionAction(sectionID, ArticleMetaContent.PRIORITY_LOCALHOMESECTION);
        contentManager.doTransaction(asa);
    }


    /**
     * Remove the section as the home section for an article.
     *
     * @param sectionID
     */
    @Override
    public void removeHomeSection(int sectionID) throws SQLException
    {
        // Removal resets the link's priority to PRIORITY_NULL through an update; the link row
        // itself stays.
        final SetHomeSectionAction  asa = new SetHomeSectionAction(sectionID, ArticleMetaContent.PRIORITY_NULL);
        contentManager.doTransaction(asa);
    }

    /**
     * Remove a LOCAL home section for an article.
     *
     * @param sectionID
     */
    public void removeLocalHomeSection(int sectionID) throws SQLException
    {
        // Performs the same update as removeHomeSection, so a local home section is cleared the
        // same way as a normal one.
        removeHomeSection(sectionID);
    }

  /**
   ** Inner class created by getSections methods.
   *
   */
  class GetSectionsAction implements TransactionOperation
  {
      Section[] sections = null;
      /**
       * -1 disables the type filter, so the no-argument constructor returns every section of the
       * article.
       */
      int codeID = -1;
      public GetSectionsAction()
      {
      }
      public GetSectionsAction(int codeID)
      {
          this.codeID = codeID;
      }
    @Override
    public void execute(Transaction t)  throws SQLException
    {

      ArticleSection instance = PersistentFactory.createArticleSection();
      Fossil f = t.getIntrospector().getFossil(instance.getClass());

      Hashtable where = new Hashtable();
      where.put("articleIDBD",getArticleIDBD());
      Object[] o = f.select(where,true, t.getConnection());

      Collection tmp = new ArrayList();
      for (int i=0; i < o.length; ++i)
      {
        instance = (ArticleSection) o[i];
        // Each section is loaded in the same transaction and kept when its type equals codeID or
        // no filter is set. An article with no links gives an empty array, not null.
        Section s = sectionManager.getSection(t, instance.getSectionID());
        if (s.getSectionType() == codeID || codeID == -1)
        {
          tmp.add(s);
        }
      }
      sections = new Section[tmp.size()];
      tmp.toArray(sections);
    }
  }

    /**
     * Get the section where an article is
     *
     * @param t
     * @return an array of Section
     */
    public Section[] getSections(Transaction t) throws SQLException
    {
        GetSectionsAction asa  = new GetSectionsAction();
        // Reuses the caller's transaction instead of running a separate query.
        asa.execute(t);
        return  asa.sections;
    }

    /**
     * Get the section where an article is
     *
     * @return an array of Sections
     */
    @Override
    public Section[] getSections() throws SQLException
    {
        GetSectionsAction asa  = new GetSectionsAction();
        contentManager.doQuery(asa);
        return asa.sections;
    }

  /**
   * Get the sections of a certain type where an article is
   *
   * @param codeID
   * @return an array of Sections
   * @see Section
   */
  @Override
  public Section[] getSections(int codeID) throws SQLException
  {
    GetSectionsAction asa  = new GetSectionsAction(codeID);
    contentManager.doQuery(asa);
    // codeID is compared with each linked section's getSectionType.
    return asa.sections;
  }

    /**
     * Get the layout for the entire article
     *
     * @return the layout
     * @see Layout
     */
    @Override
    public Layout getLayout() throws SQLException
    {
        PersistentLayout pLayout = new PersistentLayout();
        pLayout.setLayoutID(this.layoutID);
        // Uses the transaction from getTransaction, then selects the layout row by example with
        // only layoutID filled in.
        Transaction t = getTransaction();
        Connection c = t.getConnection();
        Fossil f = t.getIntrospector().getFossil(PersistentLayout.class);
        return (Layout) f.select(pLayout, c);
    }



    @Override
    public Fossil createFossil () {
        final SearchFossil retval = new SearchFossil();
        // Base columns are added first; subclasses override populateFossil, call super and then
        // append their own columns.
        populateFossil(retval);
        return retval;
    }


    void populateFossil(final SearchFossil retval)
    {
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "articleIDBD", "ArticleMetaContent", "articleID", true));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "layoutIDBD", "ArticleMetaContent", "layoutID"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "articleTypeBD", "ArticleMetaContent", "codeID"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "stateChange", "ArticleMetaContent", "stateChange"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "priority", "ArticleMetaContent", "priority"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "printed", "ArticleMetaContent", "isPrinted"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "publishDate", "ArticleMetaContent", "publishDate"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "expireDate", "ArticleMetaContent", "expireDate"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "activateDate", "ArticleMetaContent", "activateDate"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "articleStateBD", "ArticleMetaContent", "Art_codeID"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "creationDate", "ArticleMetaContent", "creationDate"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "lastModified", "ArticleMetaContent", "lastModified"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "firstPublished", "ArticleMetaContent", "firstPublished"));
        // The uuid column is mapped only when the constructor flag was true, so schemas without it
        // never reference that column.
        if (mDoWeHaveTheUuidColumn) {
            retval.addColumnProperty(new ColumnProperty(getClass(),
                    "UUID", "ArticleMetaContent", "uuid"));
        }
        // articleIDBD is the only key of this mapping.
        retval.addKey("articleIDBD");
    }


}

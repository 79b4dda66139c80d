/*
 * Persists a publication and runs the database work that is scoped to it. That work covers
 * removing a layout, listing layouts of one type, finding the frontpage, topicRoot and default
 * sections, listing articles and deleting aged frontpage preview pools. Each piece of work is a
 * TransactionOperation inner class. A public wrapper either runs it inside the caller's
 * Transaction or hands it to the ContentManager through doTransaction or doQuery. The managers and
 * the factory are static, are looked up once when the class loads and are shared by every
 * instance. createFossil maps bean properties to Publication table columns, with publicationIDBD
 * as the key.
 */
package neo.xredsys.persistent;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.nursery.GlobalBus;
import neo.util.TimeUtil;
import neo.xredsys.Layout;
import neo.xredsys.Publication;
import neo.xredsys.PublicationLayout;
import neo.xredsys.Section;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.article.Article;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.layout.LayoutManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

/**
 * Publication type object which is persistent.
 */
public class PersistentPublication
	extends Publication
	implements FossilFactory
{
	
	/**
	 * Shared by all instances; the other managers are fetched in the static block below, once per
	 * class load.
	 */
	static ContentManager contentManager = ContentManager.getContentManager();
	static SectionManager sectionManager;
	static ArticleManager articleManager;
	static PoolManager poolManager;
	static PersistentFactory sPersistentFactory;

	static {
		sectionManager = SectionManager.getSectionManager();
		articleManager = ArticleManager.getArticleManager();
		poolManager = PoolManager.getPoolManager();
		// Resolved by its GlobalBus path; the instance code uses it to create section, pool and
		// article meta content handles whose classes select the Fossil mappings.
		sPersistentFactory = (PersistentFactory) GlobalBus.lookupSafe("/neo/io/content/PersistentFactory");
	}
	
	/**
	 * Section IDs cached per instance, where 0 means not looked up yet. A lookup that finds
	 * nothing leaves 0, so the next call queries again.
	 */
	int topSectionID = 0;
	int incomingSectionID = 0;
	int allSectionID = 0;
	int topicRootID = 0;
    
    /**
     * Removes one layout from this publication. Before the Layout row is deleted, every section
     * layout, article meta content or pool row that pointed at it is pointed at a replacement
     * layout of the same type. One OBJECT_MODIFIED event per affected object is collected in
     * events for the caller to trigger after execute returns.
     */
    public class RemoveLayoutAction implements TransactionOperation {
        int layoutID;
        /**
         * -1 means no replacement has been chosen; execute then picks one from this publication's
         * layouts of the same type.
         */
        int replacementLayoutID = -1;
        public List events = new ArrayList();
        
        public RemoveLayoutAction(int layoutID) {
            this.layoutID = layoutID;
        }
        
        public void execute(Transaction t)
            throws SQLException
        {
            PersistentPublicationLayout pl = PersistentFactory.createPublicationLayout();
            PersistentLayout l = PersistentFactory.createLayout();
            pl.setLayoutID(layoutID);
            pl.setPublicationID(getPublicationID());
            l.setLayoutID(layoutID);
            
            Fossil pplc = t.getIntrospector().getFossil(pl.getClass());
            Fossil plc = t.getIntrospector().getFossil(l.getClass());
            
            
            // Only this branch reloads l from the database; the type switches below depend on the
            // layout type read here.
            if (replacementLayoutID == -1) {
                // Get the layout to find out its layout type
                l = (PersistentLayout) plc.select(l, t.getConnection());

                // The loop overwrites the candidate on every match, so the last differing layout
                // in name order wins. For example, with layouts 5, 7 and 9 and layoutID 7, the
                // replacement becomes 9.
                Vector allLayoutsInPublication = getLayouts(t, l.getLayoutType());
                for (int i = 0; i < allLayoutsInPublication.size() ; i++) {
                    Layout  aLayout = (Layout) allLayoutsInPublication.get(i);
                    if (aLayout.getLayoutID() != layoutID)
                        replacementLayoutID =  aLayout.getLayoutID();
                }
            }

            // Happens when this publication has no other layout of that type; the exception is
            // thrown before any update or delete runs.
            if (replacementLayoutID == -1)
                throw new SQLException("Attempted to delete the last layout (" + layoutID + "). No replacement available.");

            LayoutManager layoutManager = LayoutManager.getLayoutManager();
            
            // Migrate and fix the top layout of each section
            // that uses this layout.
            String replaceLayoutSql = null;
            String objectIdsSql = null;
            int objectType = -1;
            
            // The layout type picks the table to migrate: article and section layouts go to the
            // section layout table, frontpage_content to article meta content, and
            // frontpage_element to pools. Any other type leaves replaceLayoutSql null, so only the
            // link row and the layout row are deleted and no events are queued.
            if(   (l.getLayoutType() == layoutManager.getLayoutType("article"))
                || (l.getLayoutType() == layoutManager.getLayoutType("section"))
            )
            {
            	// Perform replacement in sectionLayout table
                Fossil pslc = t.getIntrospector().getFossil(PersistentSectionLayout.class);
                // Column and table names come from the Fossil mapping rather than literals, so the
                // SQL follows whatever columns the mapping declares.
                String sectionLayoutLayoutIDColumn = pslc.getColumnFromProperty("layoutIDBD").getColumnName();
                String pslcSectionIDColumn = pslc.getColumnFromProperty("sectionIDBD").getColumnName();
                
                // Migrate old layout
                replaceLayoutSql 
                	= "UPDATE " + pslc.getTableName() 
                	+ " SET " + sectionLayoutLayoutIDColumn + " = " + replacementLayoutID
                	+ " WHERE " + sectionLayoutLayoutIDColumn + " = " + layoutID;
                
                // Select sections
                objectIdsSql
                	= "SELECT " + pslcSectionIDColumn
                    + " FROM " + pslc.getTableName()
                    + " WHERE " + sectionLayoutLayoutIDColumn + " = " + layoutID;
                // Events for this branch are keyed as section objects.
                objectType = IOAtom.OBJECTTYPE_SECTION; 	
            }
            
            if (l.getLayoutType() == layoutManager.getLayoutType("frontpage_content"))
            {
            	// Perform replacement in articleMetaContent table
                Fossil pamcc = t.getIntrospector().getFossil(sPersistentFactory.createArticleMetaContent().getClass());
                String amcLayoutIDColumn = pamcc.getColumnFromProperty("layoutIDBD").getColumnName();
                String amcArticleIDColumn= pamcc.getColumnFromProperty("articleIDBD").getColumnName();
                
                // Migrate old layout
                replaceLayoutSql
                	= "UPDATE " + pamcc.getTableName() 
                	+ " SET " + amcLayoutIDColumn + " = " + replacementLayoutID 
                	+ " WHERE " + amcLayoutIDColumn + " = " + layoutID;
                
                // Select articles
                objectIdsSql
                	= "SELECT " + amcArticleIDColumn
                    + " FROM " + pamcc.getTableName()
                    + " WHERE " + amcLayoutIDColumn + " = " + layoutID;
                objectType = IOAtom.OBJECTTYPE_POOL; 
            }
            if (l.getLayoutType() == layoutManager.getLayoutType("frontpage_element"))
            {
            	// Perform replacement in pool table
                Fossil ppc = t.getIntrospector().getFossil(sPersistentFactory.createPool().getClass());
                String poolLayoutIDColumn = ppc.getColumnFromProperty("layoutIDBD").getColumnName();
                String poolIDColumn= ppc.getColumnFromProperty("poolIDBD").getColumnName();
                
                // Migrate old layout
                replaceLayoutSql
                	= "UPDATE " + ppc.getTableName() 
                	+ " SET " + poolLayoutIDColumn + " = " + replacementLayoutID 
                	+ " WHERE " + poolLayoutIDColumn + " = " + layoutID;

                // Select pools
                objectIdsSql
                	= "SELECT " + poolIDColumn
                    + " FROM " + ppc.getTableName()
                    + " WHERE " + poolLayoutIDColumn + " = " + layoutID;
                objectType = IOAtom.OBJECTTYPE_POOL; 
            }

            // done turns true only after both deletes succeed; the finally block uses it to decide
            // whether the queued events survive.
            Statement stmt = null;
            boolean done = false;
            try {
	            if (replaceLayoutSql!=null) {
	            	stmt = t.getConnection().createStatement();

	                contentManager.logDebug(objectIdsSql);
	                // The select has to run before the update, because afterwards no rows
	                // reference layoutID and the affected objects could not be found.
	                ResultSet rs = stmt.executeQuery(objectIdsSql);
	                while (rs.next())
                	{
                		int theId = rs.getInt(1);
                		int pubId =  getPublicationID();
                		
	                	// Each affected ID gets an event keyed by the chosen object type, the ID
	                	// and this publication's ID.
	                	events.add(new IOEvent(layoutManager, IOEvent.OBJECT_MODIFIED, new IOHashKey(objectType, theId, pubId)));
                	}
	            	
		            contentManager.logDebug(replaceLayoutSql);
		            int count = stmt.executeUpdate(replaceLayoutSql);

		            contentManager.logInfo("Migrated " + count + " sections from offending layout");
	            }
                
            	// The PublicationLayout link row, keyed by this publication and the layout, is
            	// removed before the Layout row itself.
            	pplc.delete(pl, t.getConnection());
            	plc.delete(l, t.getConnection());
            	done = true;
            }
            finally {
            	if (stmt != null)
            		stmt.close();
            	// Events are only kept for triggering when the removal succeeded
            	if (!done)
            		events.clear();
            }
        }
    }
    
    /**
     * Runs inside the caller's transaction and triggers the events as soon as execute returns,
     * while that transaction is still open.
     */
    public void removeLayout(Transaction t, int layoutID)
        throws SQLException
    {
        RemoveLayoutAction gla = new RemoveLayoutAction(layoutID);
        
        gla.execute(t);
        
        sectionManager.triggerEvents(gla.events);
    }
    
    /**
     * Runs in its own transaction through the ContentManager. If execute fails, its finally block
     * has already emptied events, so no stale modifications are announced.
     */
    public void removeLayout(int layoutID)
        throws SQLException
    {
        RemoveLayoutAction gla = new RemoveLayoutAction(layoutID);
        
        contentManager.doTransaction(gla);
        
        sectionManager.triggerEvents(gla.events);
    }
    
    /**
     * Links an existing layout to this publication by inserting a PublicationLayout row, which
     * makes it visible to getLayouts.
     */
    public void insertPublicationLayout(Transaction t, int layoutID)
        throws SQLException
    {
        PublicationLayout pp = PersistentFactory.createPublicationLayout();
        Fossil c = t.getIntrospector().getFossil(pp.getClass());
        pp.setLayoutID(layoutID);
        pp.setPublicationID(getPublicationID());

        c.insert(pp, t.getConnection());
    }
    
    /**
     * Collects the layouts of one type that are linked to this publication through
     * PublicationLayout, in name order.
     */
    public class GetLayoutsAction implements TransactionOperation
    {
        int layoutType;
        Vector layouts = new Vector();
        
        public GetLayoutsAction(int layoutType) {
            this.layoutType = layoutType;
        }
        public void execute(Transaction t)
            throws SQLException
        {
            PersistentLayout lhandle = PersistentFactory.createLayout();
            PublicationLayout phandle = PersistentFactory.createPublicationLayout();
            
            Fossil c = t.getIntrospector().getFossil(lhandle.getClass());
            Fossil c2 = t.getIntrospector().getFossil(phandle.getClass());
            
            // LayoutTypeBD and layoutIDBD are contained by Layout table

            String codeIDColumn = c.getColumnNameFromProperty("layoutTypeBD");
            String layoutIDColumn = c.getColumnNameFromProperty("layoutIDBD");
            String layoutIDColumn2 = c2.getColumnNameFromProperty("layoutIDBD");
            String publicationIDColumn = c2.getColumnNameFromProperty("publicationIDBD");
            
            // The Layout select is filtered by type and by a subquery that lists the layout IDs
            // linked to this publication. The PublicationLayout table name is written literally
            // here, while its columns come from the mapping.
            String sql = c.getSelectStatement()
            + " WHERE " + codeIDColumn + " = " + layoutType
            + " AND " + layoutIDColumn + " in " 
            +"(SELECT " + layoutIDColumn2 + " FROM PublicationLayout"
            + " WHERE " + publicationIDColumn + " = " + getPublicationID() + ") order by name";


            Statement stmt = null;
            try {
	            stmt = t.getConnection().createStatement();

	            // processResultSet turns each row into a layout object of the mapped class; an
	            // empty result leaves layouts empty.
	            Object[] o = c.processResultSet(stmt.executeQuery(sql));
	            for (int i = 0; i < o.length; i++) {
	                layouts.addElement(o[i]);
	            }
            }
            finally {
            	if (stmt != null)
            		stmt.close();
            }
        }
    }
    
    /**
     * Runs inside the caller's transaction; RemoveLayoutAction uses this overload to find
     * replacements within its own transaction.
     */
    public Vector getLayouts(Transaction t, int layoutType)
        throws SQLException
    {
        GetLayoutsAction gla = new GetLayoutsAction(layoutType);
        
        gla.execute(t);
        
        return gla.layouts;
    }
    
    /**
     * Runs as a query through the ContentManager instead of inside a caller's transaction.
     */
    public Vector getLayouts(int layoutType)
        throws SQLException
    {
        GetLayoutsAction gla = new GetLayoutsAction(layoutType);
        
        contentManager.doQuery(gla);
        
        return gla.layouts;
    }
	
	
	/**
	 * Finds a section of this publication whose type matches the given type name, which
	 * sectionManager turns into its numeric code. section stays null when there is no match.
	 */
	class SectionAction implements TransactionOperation {
		
		String sectionType;
		Section section;
		
		public SectionAction(String sectionType) {
			this.sectionType = sectionType;
		}
		
		public void execute(Transaction t) throws SQLException {
			Dictionary selector = new Hashtable();
			PersistentSection shandle = sPersistentFactory.createSection();
			selector.put("publicationIDBD", getPublicationIDBD());
			int sType = sectionManager.getSectionType(sectionType);
			selector.put("sectionTypeBD", BigDecimal.valueOf(sType));
			Fossil c = t.getIntrospector().getFossil(shandle.getClass());
			
			Object[] objs = c.select(selector, true, t.getConnection());
			
			// When several sections match, the first returned object is used.
			if (objs.length > 0) {
				section = (Section) objs[0];
			} 
		}
	}

	public Section getTopSection()
		throws SQLException
	{
		return getTopSection(null);
	}

	/**
	 * Looks up the frontpage section ID once and caches it. A null t runs the lookup through
	 * doQuery; otherwise it runs inside t. The section itself is always fetched from
	 * sectionManager by ID, not taken from the lookup result. If no section is found, the method
	 * logs an error and returns null.
	 */
	public Section getTopSection(Transaction t)
		throws SQLException
	{
		if (topSectionID == 0) {
			// fetch it
	        SectionAction sectionAction  = new SectionAction("frontpage");
	        if(t==null) {
	        	contentManager.doQuery(sectionAction);
	        } else {
	        	sectionAction.execute(t);
	        }
			if (sectionAction.section != null) {
				topSectionID = sectionAction.section.getSectionID();
			}
		}
        if (topSectionID > 0) {
        	if(t==null) {
        		return sectionManager.getSection(topSectionID);
        	} else {
        		return sectionManager.getSection(t, topSectionID);
        	}
        } else {
            contentManager.logError("PersistentPublication.getTopSection: Frontpage Section not found");
            return null;
        }
	}
	
	public Section getTopicRoot()
		throws SQLException
	{
		return getTopicRoot(null);
	}
	
	/**
	 * Works like getTopSection, but for the topicRoot section type, with its own cached ID.
	 */
	public Section getTopicRoot(Transaction t)
		throws SQLException
	{
		if (topicRootID == 0) {
			// fetch it
	        SectionAction sectionAction  = new SectionAction("topicRoot");
	        if(t==null) {
	        	contentManager.doQuery(sectionAction);
	        } else {
	        	sectionAction.execute(t);
	        }
			if (sectionAction.section != null) {
				topicRootID = sectionAction.section.getSectionID();
			}
		}
        if (topicRootID > 0) {
        	if(t==null) {
        		return sectionManager.getSection(topicRootID);
        	} else {
        		return sectionManager.getSection(t, topicRootID);
        	}
        } else {
            contentManager.logError("PersistentPublication.getTopicRoot: TopicRoot not found");
            return null;
        }
	}

	/**
	 * Finds the section of type default the same way. It has no transaction overload and runs the
	 * lookup through doTransaction rather than doQuery.
	 */
	public Section getIncomingSection()
        throws SQLException
    {
        if (incomingSectionID == 0) {
            // fetch it
            SectionAction sectionAction  = new SectionAction("default");
			contentManager.doTransaction(sectionAction);
            if (sectionAction.section != null) {
                incomingSectionID = sectionAction.section.getSectionID();
            }
        }
        if (incomingSectionID > 0) {
            return sectionManager.getSection(incomingSectionID);
        } else {
            contentManager.logError("PersistentPublication.getIncomingSection: IncomingSection not found");
            return null;
        }
	}

	/**
	 * Return all articles in this publication.
	 */
	public Article[] getArticles()
        throws SQLException
	{
		// Final so that the anonymous operation can fill it; it is read only after doTransaction
		// returns.
		final Vector v = new Vector();
		contentManager.doTransaction(new TransactionOperation() 
		{
			public void execute(Transaction t)
				throws SQLException
			{
		        Connection conn = t.getConnection();
                
		        PersistentArticleSection pas = PersistentFactory.createArticleSection();
		        PersistentSection ps = sPersistentFactory.createSection();
                
		        Fossil articleSectionC = t.getIntrospector().getFossil(pas.getClass());
		        Fossil SectionC = t.getIntrospector().getFossil(ps.getClass());
                
		        String artSecArtIDColumn = articleSectionC.getColumnNameFromProperty("articleIDBD");
		        String artSecSecIDColumn = articleSectionC.getColumnNameFromProperty("sectionIDBD");
		        String secSecIDColumn = SectionC.getColumnNameFromProperty("sectionIDBD");
		        String secRefIDColumn = SectionC.getColumnNameFromProperty("publicationIDBD");
                
		        // Joins ArticleSection to Section on the section ID and filters on the section's
		        // publication column. DISTINCT makes an article that sits in several sections of
		        // this publication appear only once.
		        String sql="SELECT DISTINCT " + artSecArtIDColumn + " FROM ArticleSection " +
		        ",Section " +
		        "WHERE " + artSecSecIDColumn + " = " + secSecIDColumn + 
		        " AND " + secRefIDColumn + " = " + Integer.toString(getPublicationID());
		        contentManager.logDebug("sql " + sql);

	            Statement stmt = null;
	            try {
	            	stmt = conn.createStatement();
			        ResultSet rs = stmt.executeQuery(sql);
			        while(rs.next()){
			        	// Each ID is loaded separately through articleManager while the result set
			        	// is still open, one lookup per row.
			        	Article tmp = articleManager.getArticle(rs.getInt(1),getPublicationID());
			        	v.addElement(tmp);
			        }
		        }
                finally {
                	if (stmt != null)
                		stmt.close();
                }
			}
		});
		
		// If no article matched, the result is a zero-length array rather than null.
		Article[] result = new Article[v.size()];
        v.copyInto(result);
        return result;
	}
    
    /**
     * Deletes frontpagePreview pools attached to this publication's sections whose creation date
     * is before a cutoff timestamp derived from old by TimeUtil.getModifiedTimestamp.
     */
    public class DeleteUnusedPreviewPoolsAction implements TransactionOperation {
        int old;
        public DeleteUnusedPreviewPoolsAction(int old) {
            this.old = old;
        }
        
        public void execute(Transaction t) throws SQLException {
                Timestamp yesterDay = TimeUtil.getModifiedTimestamp(old);
                int preType = poolManager.getPoolType("frontpagePreview");
                Fossil poolC = t.getIntrospector().getFossil(sPersistentFactory.createPool().getClass());
                Fossil sectionPoolC = t.getIntrospector().getFossil(PersistentSectionPool.class);
                Fossil sectionC = t.getIntrospector().getFossil(PersistentSection.class);
                String sectionRefIDColumn = sectionC.getColumnNameFromProperty("publicationIDBD"); 
                String sectionSectionIDColumn = sectionC.getColumnNameFromProperty("sectionIDBD"); 
                String sectionPoolSectionIDColumn = sectionPoolC.getColumnNameFromProperty("sectionIDBD"); 
                String sectionPoolPoolIDColumn = sectionPoolC.getColumnNameFromProperty("poolIDBD"); 
                String poolCodeIDColumn = poolC.getColumnNameFromProperty("poolTypeBD");
                String poolPoolIDColumn = poolC.getColumnNameFromProperty("poolIDBD");
                // Appends the SectionPool and Section tables to the pool select and joins section
                // to section pool to pool. It then keeps only pools of the preview type in
                // sections of this publication.
                String sql = poolC.getSelectStatement()
                    + ",SectionPool"
                    + ",Section "
                    + "WHERE " 
                    + sectionRefIDColumn + "=" + getPublicationID()
                    + " AND " + sectionPoolSectionIDColumn + "=" + sectionSectionIDColumn
                    + " AND " + sectionPoolPoolIDColumn + "=" + poolPoolIDColumn
                    + " AND " + poolCodeIDColumn		 
                    + "= " + Integer.toString(preType);
                Statement stmt = null;
                try {
                	stmt = t.getConnection().createStatement();

                    Object p[] = poolC.processResultSet(stmt.executeQuery(sql));
                    for(int i = 0; i< p.length; i++) {
                        PersistentPool temp = (PersistentPool) p[i];
                        // The age test runs in Java rather than in SQL, and it is strict: a pool
                        // created exactly at the cutoff is kept. The pool's entries and its
                        // section links are removed before the pool row itself.
                        if(temp.getCreationDate().before(yesterDay)) {
                            temp.removeAllPoolEntries(t);
                            sectionManager.removeSectionPools(t, temp.getPoolID());
                            poolManager.deletePool(t, temp.getPoolID());
                        }
                    }
                }
                finally {
                	if (stmt != null)
                		stmt.close();
                }
        
        }
    }

	/**
	 * Runs the cleanup in its own transaction through the ContentManager.
	 */
	public void deleteUnusedPreviewPools(int old)
        throws SQLException
	{
        DeleteUnusedPreviewPoolsAction dpa = new DeleteUnusedPreviewPoolsAction(old);
        contentManager.doTransaction(dpa);
	}

    /**
     * Runs the cleanup inside the caller's transaction, so it commits or rolls back with the
     * caller's other work.
     */
    public void deleteUnusedPreviewPools(Transaction t, int old)
        throws SQLException
	{
        DeleteUnusedPreviewPoolsAction dpa = new DeleteUnusedPreviewPoolsAction(old);
        dpa.execute(t);

	}
	/**
	 * Maps each bean property to a Publication column. publicationIDBD is stored in the
	 * referenceID column and is the only key used for selects, updates and deletes.
	 */
	public Fossil createFossil()
	{

		Fossil c = new Fossil();		
        	c.addColumnProperty(new ColumnProperty(getClass(),"publicationIDBD","Publication","referenceID"));
        	c.addColumnProperty(new ColumnProperty(getClass(),"advertismentIDBD","Publication", "advertismentID"));
        	c.addColumnProperty(new ColumnProperty(getClass(),"subscriptionIDBD","Publication", "subscriptionID"));
        	c.addColumnProperty(new ColumnProperty(getClass(),"publisherIDBD","Publication", "publisherID"));
        	c.addColumnProperty(new ColumnProperty(getClass(),"publicationName","Publication", "publicationName"));
        	c.addColumnProperty(new ColumnProperty(getClass(),"issn","Publication", "ISSN"));
        	c.addColumnProperty(new ColumnProperty(getClass(),"isbn","Publication", "ISBN"));
        	c.addColumnProperty(new ColumnProperty(getClass(),"noOfVolumes","Publication", "noOfVolumes"));
        	c.addColumnProperty(new ColumnProperty(getClass(),"yearEstablished","Publication", "yearEstablished"));
        	c.addColumnProperty(new ColumnProperty(getClass(),"information","Publication", "information"));
        	c.addColumnProperty(new ColumnProperty(getClass(),"history","Publication", "history"));
        	c.addColumnProperty(new ColumnProperty(getClass(),"root","Publication", "Root"));
        	c.addColumnProperty(new ColumnProperty(getClass(),"url","Publication", "URL"));
        	c.addColumnProperty(new ColumnProperty(getClass(),"dynamoRoot","Publication", "dynamoRoot"));
		c.addKey("publicationIDBD");
		return c;
	}

}

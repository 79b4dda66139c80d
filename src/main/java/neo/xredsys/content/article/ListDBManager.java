package neo.xredsys.content.article;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.dbaccess.DBUtil;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.util.StringUtil;
import neo.xredsys.ArticleMetaContent;
import neo.xredsys.PoolEntry;
import neo.xredsys.Section;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.LatestArticlesQuery;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Publication;
import neo.xredsys.api.RelationLoader;
import neo.xredsys.api.VirtualSection;
import neo.xredsys.config.ServerConfig;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.SectionManager;

import org.apache.log4j.Logger;

/**
 * Maintains the ArticleList and SectionPath tables and queries them for latest articles. Every
 * operation has a variant that uses the caller's transaction and one that runs through
 * ContentManager.
 */
public class ListDBManager implements LatestArticlesLoader {
   protected final Logger mLogger = Logger.getLogger(getClass());
   
   private ObjectLoader mObjectLoader; 
   private RelationLoader mRelationLoader;
   private ServerConfig mServerConfig;
   
   private HashMap mHints = new HashMap(); 
   public final static String MYSQL_HINT_ARTICLE_LIST_QUERY = "MySQL_ArticleListQuery";
   
   public ListDBManager() {
      mHints.put(MYSQL_HINT_ARTICLE_LIST_QUERY, "use index (ArtList_id_idx)");
   }

   public ObjectLoader getObjectLoader() {
		return mObjectLoader;
	}
	public void setObjectLoader(ObjectLoader pObjectLoader) {
		mObjectLoader = pObjectLoader;
	}
	
	public void setRelationLoader(RelationLoader pRelationLoader) {
		mRelationLoader = pRelationLoader;
	}
	public RelationLoader getRelationLoader() {
		return mRelationLoader;
	}
	public ServerConfig getServerConfig()
	{
		return mServerConfig;
	}
	public void setServerConfig(ServerConfig pServerConfig)
	{
		mServerConfig = pServerConfig;
	}	
   public void addHint(String pHintName, String pHint) {
      mHints.put(pHintName, pHint);
   }

   public String getHint(String pHintName) {
      return (String)mHints.get(pHintName);
   }
   
   /**
    * Returns a copy of the map, so changes to it do not affect the hints used for queries.
    */
   public Map getHints() {
      return (Map)mHints.clone();
   }
   
   public void doStartService() {
   }
   
	/**
	 * Returns an array of all stateTypes that should be included when
	 * querying for objects. The method handles the onlyLive flag
	 *  
	 * @param pOnlyLive 
	 * @throws SQLException
	 */
	private int[] resolveStates(boolean pOnlyLive) throws SQLException {
		// With onlyLive only the published state is used. Otherwise every state type except
		// preview is used, and the array is sized one smaller than the state type map to leave out
		// that single preview entry.
		int[] states;
		ArticleManager am = ArticleManager.getArticleManager();
		if(pOnlyLive) {
			int published = am.getStateType("published");
			states = new int[] {published};
		} else {
			int size = am.getStateTypes().size();
			int preview = am.getStateType("preview");
			states = new int[size-1];
			int i = 0;
			for(Iterator en = am.getStateTypes().values().iterator(); en.hasNext(); ) {
				Integer state = (Integer)en.next();
				if(state.intValue() != preview) 
					states[i++] = state.intValue();
			}
		}

		return states;
	}   
	
   /**
    * The buffer raises the row limit beyond the query's max. SQL errors are rethrown as
    * PersistentStoreException.
    */
   public int[] getLatestArticleIds(LatestArticlesQuery pQuery, int pBuffer) throws PersistentStoreException {
      GetArticleIDsAction gaids = new GetArticleIDsAction(pQuery, pBuffer);
      try {
         ContentManager.getContentManager().doQuery(gaids);
         return gaids.mArticleIds;
      } catch(SQLException e) {
         throw new PersistentStoreException(e);
      }
   }
   
   /**
    * Builds and runs the latest-articles query. The SQL text and bound values are kept in fields
    * so toString can log them.
    */
   class GetArticleIDsAction implements TransactionOperation {
      int[] mArticleIds = null;
      int mBuffer;
      String mSqlString = "";
      List mWhereValues = new ArrayList();
      LatestArticlesQuery mQuery = null;
      
      public GetArticleIDsAction(LatestArticlesQuery pQuery, int pBuffer) {
         mQuery = pQuery;
         mBuffer = pBuffer;
      }

      public String toString() {
         StringBuffer buffer = new StringBuffer("ListDBManager.GetArticleIDsAction - ");
         buffer.append(mSqlString);
         buffer.append(": ");
         int len = mWhereValues.size();
         for(int i = 0; i < len; i++) {
            buffer.append(mWhereValues.get(i));
            if(i < len-1)
               buffer.append(", ");
         }
         return buffer.toString();
      }
      
      /**
       * Executes the query
       * @param t The transaction to use for the query
       * @throws SQLException
       */
      public void execute(Transaction t) throws SQLException {
         boolean fieldSearch = false;
         String expression = mQuery.getExpression();
         int sep=0;
         // A field search needs both an expression and a field. A leading wildcard is rejected;
         // '*' is translated to the SQL '%'.
         if(expression != null && mQuery.getField() != null) {
            if(expression.startsWith("*"))  
               throw new IllegalArgumentException("Will not perform search that starts with wildecard.");
            
            fieldSearch = true;
            expression = StringUtil.replaceString(expression, "*", "%");
         }
            
         StringBuffer sql = new StringBuffer();

         // An empty orderBy means publishDate. The value "none" leaves out the ORDER BY clause.
         String orderBy = mQuery.getOrderBy();
         if(StringUtil.isEmpty(orderBy))
            orderBy = "publishDate";
		   
         sql.append("SELECT ");
         // DISTINCT is needed because an article can match several section paths (subsections, or
         // more than one requested section). The ordering column is selected too, because with
         // DISTINCT many databases require ORDER BY columns to appear in the select list.
         sql.append("DISTINCT list.articleID");
         
         // The date filters below use the same column as the ordering: lastModified for
         // "lastChangedDate", publishDate otherwise.
         if("lastChangedDate".equalsIgnoreCase(orderBy))
            sql.append(", list.lastModified");
         else 
            sql.append(", list.publishDate");
         
         if(fieldSearch) 
            sql.append(", asa.value");
         
         // The index hint is placed right after the ArticleList alias. It is only used on MySQL
         // and only while the hint is non-empty, so setting it to "" through addHint disables it.
         if("MySQL".equalsIgnoreCase(getServerConfig().getDatabaseProductName()) && !StringUtil.isEmpty(getHint(MYSQL_HINT_ARTICLE_LIST_QUERY))) {
            sql.append(" FROM ArticleList list ");
            sql.append(getHint(MYSQL_HINT_ARTICLE_LIST_QUERY));
            sql.append(", SectionPath sp");
         } else {
            sql.append(" FROM ArticleList list, SectionPath sp");
         }
         if(fieldSearch)
            sql.append(", ArticleStringAttribute asa");
         
         // Rows are joined through virtualSource rather than sectionID. A section is therefore
         // listed with the articles of the section it points to, or with its own articles when
         // virtualSource equals its own id.
         sql.append(" WHERE list.sectionID = sp.virtualSource ");
         int[] sectionIds=mQuery.getSectionIds(); 
         // With no sections given, the publication's root section is used, which together with
         // includeSubSections covers the whole publication.
         if(sectionIds==null || sectionIds.length==0){
            sectionIds=new int[1];
            sectionIds[0]=IOAPI.getAPI().getObjectLoader().getPublication(mQuery.getPublicationID()).getRootSection().getId();
         }
         StringBuffer sqlForSectionPath = new StringBuffer();
         for(int i=0;i<sectionIds.length;i++) {
            // Sections whose path cannot be resolved are skipped.
            String path=getPath(t, sectionIds[i], mQuery.getIncludeSubSections());
            if(path!=null){
               sqlForSectionPath.append("sp.sectionPath ");
		         // A path ending in '%' comes from includeSubSections and needs LIKE. For example
		         // "1-3-%" matches "1-3-" and "1-3-7-". An exact path uses '='.
		         if (path.endsWith("%"))
                  sqlForSectionPath.append("like");
		         else
		            sqlForSectionPath.append("=");
               sqlForSectionPath.append(" ?");
               sqlForSectionPath.append(" OR ");
		         mWhereValues.add(path);
		      }
         }
         // If no requested section resolves to a path, the query matches no section and returns
         // no articles.
         if(sqlForSectionPath.length()>0){
            sql.append(" AND ("+sqlForSectionPath);
            // drop the trailing " OR "
            sql.delete(sql.length()-4,sql.length());
            sql.append(")");
         } else {
            mArticleIds = new int[0];
            return;
         }

         if(mQuery.getHomeSectionOnly()) {
            sql.append(" AND list.isHomeSection = ?");
            // The boolean is boxed to Boolean and later bound with setBoolean.
            mWhereValues.add(mQuery.getHomeSectionOnly());
	   	  }	
		
         // This tests the section state in SectionPath; the article state is filtered separately
         // below.
         if(mQuery.getOnlyLive()) {
	 		   SectionManager sectionManager = SectionManager.getSectionManager();
			   int stateTypeId = sectionManager.getSectionStateType("published");
			   sql.append(" AND sp.state = ?");
			   mWhereValues.add(java.math.BigDecimal.valueOf(stateTypeId));
   		}
         if(mQuery.getFromDate() != null) {
            if("lastChangedDate".equalsIgnoreCase(orderBy))
               sql.append(" AND list.lastModified >= ? ");
            else
               sql.append(" AND list.publishDate >= ? ");
		         mWhereValues.add(mQuery.getFromDate());
 		   }
         if(mQuery.getToDate() != null) {
            if("lastChangedDate".equalsIgnoreCase(orderBy))
               sql.append(" AND list.lastModified <= ? ");
            else
               sql.append(" AND list.publishDate <= ? ");
		         mWhereValues.add(mQuery.getToDate());
		   }
		
         // States and article types are plain integers and are written into the SQL as literals
         // instead of bound parameters.
         int[] states = resolveStates(mQuery.getOnlyLive());
         if(states != null && states.length > 0) {
            sql.append(" AND list.articleState in (");
            for(int i = 0; i < states.length; i++) {
               sql.append(states[i]);
               if(i < states.length - 1)
                  sql.append(", ");
            }
            sql.append(")");
         }
         Collection types = mQuery.getIncludeArticleTypes();
         if( types != null && types.size() > 0 )  {
            sql.append( " AND list.articleType in (" );
            for ( Iterator it = types.iterator(); it.hasNext(); ) {
               // Every element of the type collection must be an Integer.
               Integer type = (Integer)it.next();
               sql.append( type.toString() );
               if ( it.hasNext() )
                  sql.append(", ");
            }
            sql.append(")");
         }		  
         
         // A live article must be activated and not yet expired at this moment. The same timestamp
         // is bound to both conditions.
         if(mQuery.getOnlyLive()) {
            java.sql.Timestamp today = new java.sql.Timestamp(System.currentTimeMillis());
            sql.append(" AND list.activateDate <= ?");
            sql.append(" AND list.expireDate >= ?");
            mWhereValues.add(today);
            mWhereValues.add(today);
         }
		
         if(fieldSearch) {
            sql.append(" AND list.articleID=asa.articleID and asa.field=?");
            // The field name and the compared values are upper-cased, so the stored values are
            // expected in upper case.
            mWhereValues.add(mQuery.getField().toUpperCase());

            // an unescaped '-' denotes a range search
            sep = expression.indexOf("-");
            // The first '-' splits the expression into a range only when it is not escaped. "A-C"
            // becomes BETWEEN 'A' AND 'C'. "A\-C" is unescaped to "A-C" and matched with LIKE.
            // Since only the first '-' is checked, a later unescaped '-' never starts a range.
            if(sep > 0 &&  expression.charAt(sep -1) != '\\') {
               mWhereValues.add(expression.substring(0, sep).toUpperCase());
               mWhereValues.add(expression.substring(sep + 1).toUpperCase());
               sql.append(" and value between ? and ?");
            } else {
               if(sep > 0)
                  expression = StringUtil.replaceString(expression, "\\-", "-");

               sql.append(" and asa.value like ?");
               mWhereValues.add(expression.toUpperCase());
            }
         }
         
         // A field search always orders by the field value and ignores orderBy. An unknown orderBy
         // falls back to publishDate.
         if(!orderBy.equalsIgnoreCase("none")) {
            if(fieldSearch) 
               sql.append(" ORDER BY asa.value");
            else if(orderBy.equalsIgnoreCase("publishDate"))
               sql.append(" ORDER BY list.publishDate");
            else if(orderBy.equalsIgnoreCase("lastChangedDate"))
               sql.append(" ORDER BY list.lastModified");
            else
               sql.append(" ORDER BY list.publishDate");

            if(mQuery.getDescending())
               sql.append(" DESC");
            else 
               sql.append(" ASC");
          
            // Articles with equal field values are ordered by descending id, so their order is
            // stable.
            if(fieldSearch)
               sql.append(", list.articleID DESC");
	  	    }		
	     
         mSqlString = sql.toString();

         // -1 means no row limit. Otherwise the limit is max plus the buffer, e.g. max 10 and
         // buffer 5 fetch at most 15 rows.
         if(mQuery.getMax() != -1)
            mSqlString = DBUtil.addMaxRows(mSqlString, mQuery.getMax() + mBuffer);
         
         if(mLogger.isDebugEnabled()) {
            mLogger.debug(mSqlString);
            mLogger.debug("params: " + mWhereValues);
         }
         
         PreparedStatement stmt = null;
         try {
            stmt = t.getConnection().prepareStatement(mSqlString); 
            // Each value is bound by its runtime type. Any value that is not a BigDecimal, String
            // or Boolean is cast to Timestamp, so query dates must be Timestamps or a
            // ClassCastException is thrown. The list order must match the order in which the "?"
            // markers were appended above.
            for(int i = 0; i < mWhereValues.size(); i++) { 
               if(mWhereValues.get(i) instanceof java.math.BigDecimal) 
                  stmt.setBigDecimal(i + 1, (java.math.BigDecimal)mWhereValues.get(i)); 
               else if (mWhereValues.get(i) instanceof String) 
                  stmt.setString(i+1, (String) mWhereValues.get(i));
               else if (mWhereValues.get(i) instanceof Boolean) 
                  stmt.setBoolean(i+1, ((Boolean) mWhereValues.get(i)).booleanValue());
               else
                  stmt.setTimestamp(i + 1, (java.sql.Timestamp)mWhereValues.get(i));
            }

            ResultSet rs = stmt.executeQuery();
            ArrayList v = new ArrayList();
            // Only the article id is read; the other selected columns exist for DISTINCT and
            // ordering.
            while(rs.next()) 
               v.add(Integer.valueOf(rs.getInt(1)));

            if(mLogger.isDebugEnabled()) 
               mLogger.debug("result: " + v);

            // Ids are kept in query order. No match gives an empty array, not null.
            mArticleIds = new int[v.size()];
            for(int i = 0; i < v.size(); i++)
               mArticleIds[i] = ((Integer)v.get(i)).intValue();
         } finally {
            if(stmt != null)
               stmt.close();
         }
      }
   }

   /**
    * Adds an article to a section path.
    * 
    * @param pSectionID The id of the section the article will be added to (table Section).
    * @param pArticleId The id of the article that will be added (table ArticleMetaContent)
    * @throws SQLException
    */
   public void addArticleToSection(int pSectionID, int pArticleId) throws SQLException {
      try {
         Article a = ArticleManager.getArticleManager().getArticle(pArticleId, -1);
         Section s = SectionManager.getSectionManager().getSection(pSectionID);
         AddArticleToSectionAction action = new AddArticleToSectionAction(s, a);
         ContentManager.getContentManager().doQuery(action);
      } catch(SQLException e) {
         throw new PersistentStoreException(e.getMessage(), e);
      }
   }

   public void addArticleToSection(Transaction t, int pSectionId, int pArticleId) throws SQLException {
      Article a = ArticleManager.getArticleManager().getArticle(t, pArticleId, -1);
      Section s = SectionManager.getSectionManager().getSection(t, pSectionId);
      AddArticleToSectionAction action = new AddArticleToSectionAction(s, a);
	   action.execute(t);
   }

   class AddArticleToSectionAction implements TransactionOperation {
      Article mArticle = null;
      Section mSection = null;
		
      public AddArticleToSectionAction(Section pSection, Article pArticle) {
         mArticle = pArticle;
         mSection = pSection;
      }
		
      public void execute(Transaction t) throws SQLException {
      String sql = "insert into ArticleList (sectionID, articleID, referenceID, publishDate, lastModified, activateDate, expireDate, articleType, isHomeSection, articleState) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
         PreparedStatement stmt = null;
			
         // section articles are never listed
         int sectionType = neo.xredsys.content.article.ArticleManager.getArticleManager().getArticleType(t, "section");
         if(mArticle.getArticleType()==sectionType){
            return;
         }
         try {
            stmt = t.getConnection().prepareStatement(sql);
            stmt.setBigDecimal(1, java.math.BigDecimal.valueOf(mSection.getId()));
            stmt.setBigDecimal(2, java.math.BigDecimal.valueOf(mArticle.getArticleID()));
            // referenceID holds the id of the publication that owns the section.
            stmt.setBigDecimal(3, java.math.BigDecimal.valueOf(mSection.getPublicationID()));
            // A missing publish date is stored as a copy of INVALID_ACTIVATEDATE, so the shared
            // constant itself is never handed to the driver.
            if (mArticle.getPublishDate() != null)
               stmt.setTimestamp(4, mArticle.getPublishDate());
            else
               stmt.setTimestamp(4, (Timestamp) PoolEntry.INVALID_ACTIVATEDATE.clone());
            stmt.setTimestamp(5, mArticle.getLastModified());
            stmt.setTimestamp(6, mArticle.getActivateDate());
            stmt.setTimestamp(7, mArticle.getExpireDate());
            stmt.setBigDecimal(8, java.math.BigDecimal.valueOf(mArticle.getArticleType()));
            // True only when this section is the article's home section. An article without a home
            // section is stored as false.
            stmt.setBoolean(9, (mArticle.getHomeSection() != null && mSection.getId()==mArticle.getHomeSection().getSectionID()));
            stmt.setBigDecimal(10, java.math.BigDecimal.valueOf(mArticle.getArticleState()));
            stmt.executeUpdate();
            
            // getPath is evaluated only for the log message and only when info logging is on.
            if(mLogger.isInfoEnabled())
               mLogger.info("inserted section path: " + getPath(t, mSection.getId(),false) + " for article with id=" + mArticle.getArticleID());
         } finally {
            if(stmt != null)
               stmt.close();
         }
      }
   }
   
   /**
    * Removes an article from a section path. 
    * 
    * @param pSectionId The id of the section the article will be removed from (table Section).
    * @param pArticleId The id of the article that will be removed (table ArticleMetaContent)
    * @throws SQLException
    */
   public void removeArticleFromSection(int pSectionId, int pArticleId) throws SQLException {
      try {
         Article a = ArticleManager.getArticleManager().getArticle(pArticleId,-1);
         Section s = SectionManager.getSectionManager().getSection(pSectionId);
         RemoveArticleFromSectionAction action = new RemoveArticleFromSectionAction(s, a);
         ContentManager.getContentManager().doQuery(action);
      } catch(SQLException e) {
         throw new PersistentStoreException(e.getMessage(), e);
      }
   }

   public void removeArticleFromSection(Transaction t, int pSectionId, int pArticleId) throws SQLException {
      Article article = ArticleManager.getArticleManager().getArticle(t, pArticleId,-1);
      Section section = SectionManager.getSectionManager().getSection(t, pSectionId);
      RemoveArticleFromSectionAction action = new RemoveArticleFromSectionAction(section, article);
	   action.execute(t);
   }
   
   class RemoveArticleFromSectionAction implements TransactionOperation {
      Article mArticle = null;
      Section mSection = null;
		
      public RemoveArticleFromSectionAction(Section pSection, Article pArticle) {
         mArticle = pArticle;
         mSection = pSection;
      }
		
      public void execute(Transaction t) throws SQLException {
	     // Removes only the row for this article and section pair.
	     String sql = "delete from ArticleList where articleID = ? and sectionID = ?";
         PreparedStatement stmt = null;
			
         try {
            stmt = t.getConnection().prepareStatement(sql);
        	 stmt.setBigDecimal(1, java.math.BigDecimal.valueOf(mArticle.getArticleID()));
            stmt.setBigDecimal(2, java.math.BigDecimal.valueOf(mSection.getId()));
            stmt.executeUpdate();
            
            if(mLogger.isInfoEnabled())
		         mLogger.info("deleted section path: " + getPath(t, mSection.getId(), false) + " for article with id=" + mArticle.getArticleID());
         } finally {
            if(stmt != null)
               stmt.close();
         }
      }
   }
	
    /**
     * Deletes all references of an article from the articlelist.
     *
     * @param pArticle The article that will be deleted.
     * @exception PersistentStoreException if an error occurs.
     */
    public void deleteArticle(Article pArticle) throws PersistentStoreException {
        deleteArticle(pArticle.getArticleID());
    }

    /**
     * Deletes all references of an article from the articlelist.
     *
     * @param pArticleId The id of the article that will be deleted.
     * @exception PersistentStoreException if an error occurs.
     */
    public void deleteArticle(int pArticleId) throws PersistentStoreException {
        try {
        	DeleteArticleAction action = new DeleteArticleAction(pArticleId);
            ContentManager.getContentManager().doQuery(action);
        } catch(SQLException e) {
            throw new PersistentStoreException(e.getMessage(), e);
        }
    }

    /**
     * Deletes all references of an article from the articlelist.
     *
     * @param t The transaction to use for the query.
     * @param pArticle The article that will be deleted.
     * @exception SQLException if an error occurs.
     */
    public void deleteArticle(Transaction t, Article pArticle) throws SQLException {
        deleteArticle(t, pArticle.getArticleID());
    }

    /**
     * Deletes all references of an article from the articlelist.
     *
     * @param t The transaction to use for the query.
     * @param pArticleId The id of the article that will be deleted.
     * @exception SQLException if an error occurs.
     */
    public void deleteArticle(Transaction t, int pArticleId) throws SQLException {
        DeleteArticleAction action = new DeleteArticleAction(pArticleId);
        action.execute(t);
    }

    class DeleteArticleAction implements TransactionOperation {
        int mArticleId = -1;

        public DeleteArticleAction(int pArticleId) {
            mArticleId = pArticleId;
        }

        public void execute(Transaction t) throws SQLException {
	       // Removes the article from every section it is listed in.
	       String sql = "delete from ArticleList where articleID = ?";
           PreparedStatement stmt = null;

           try {
               stmt = t.getConnection().prepareStatement(sql);
          	   stmt.setBigDecimal(1, java.math.BigDecimal.valueOf(mArticleId));
               stmt.executeUpdate();
           } finally {
               if(stmt != null)
                  stmt.close();
           }
        }
    }
    
    /**
     * Deletes a publication. First all articles in the ArticleList 
     * of the given publication is deleted and then all rows in the sectionpath 
     * table that has the publication as an owner.
     *
     * @param t The transaction to use for the query.
     * @param pPublicationId The id of the publication that will be deleted.
     * @param pInWhichTableDoWeFindTheArticleIds The name of the table where we will find all article ids to delete.
     * @exception SQLException if an error occurs.
     */
    void deletePublication(Transaction t, int pPublicationId, String pInWhichTableDoWeFindTheArticleIds) throws SQLException {
        DeletePublicationAction action = new DeletePublicationAction(pPublicationId,pInWhichTableDoWeFindTheArticleIds);
        action.execute(t);
    }
    
    class DeletePublicationAction implements TransactionOperation {
       final String mInWhichTableDoWeFindTheArticleIds;
       int mPublicationId = -1;

       public DeletePublicationAction(int pPublicationId, String pInWhichTableDoWeFindTheArticleIds) {
         mPublicationId = pPublicationId;
         mInWhichTableDoWeFindTheArticleIds=pInWhichTableDoWeFindTheArticleIds;
       }

       /**
        * The table name is concatenated into the SQL, so it must name an existing table with an
        * articleID column.
        */
       public void execute(Transaction t) throws SQLException {
         String articleList = "delete from ArticleList where articleID in (select articleID from " + mInWhichTableDoWeFindTheArticleIds + ")";
         // The two subselects read Section.referenceID, so this must run while the publication's
         // Section rows still exist. Cross-published rows are rows of other publications' articles
         // placed in this publication's sections.
         String crossPublishedArticles = "delete from ArticleList where sectionID in(select sectionID from Section where referenceID=?)";
         String sectionPath = "delete from SectionPath where sectionID in (select sectionID from Section where referenceID=?)";
         PreparedStatement stmt = null;
         try {
           stmt = t.getConnection().prepareStatement(articleList);
           int deleted=stmt.executeUpdate();
           stmt.close();
           if (mLogger.isInfoEnabled())
             mLogger.info("Deleted " + deleted + " rows from ArticleList table.");

           stmt = t.getConnection().prepareStatement(crossPublishedArticles);
           stmt.setBigDecimal(1, java.math.BigDecimal.valueOf(mPublicationId));
           deleted=stmt.executeUpdate();
           stmt.close();
           if (mLogger.isInfoEnabled())
             mLogger.info("Deleted " + deleted + " crosspublished rows from ArticleList table.");

           stmt = t.getConnection().prepareStatement(sectionPath);
           stmt.setBigDecimal(1, java.math.BigDecimal.valueOf(mPublicationId));
           deleted = stmt.executeUpdate();
           if(mLogger.isInfoEnabled())
             mLogger.info("Deleted " + deleted + " rows from SectionPath table.");
         } finally {
           if(stmt != null)
             stmt.close();
         }
       }
    }    
    
    /**
     * Adds a new record in the SectionPath table reflecting the new position
     * of the section in the section tree.
     *
     * @param pSection The secton that will be added.
     */
    public void insertSection(Section pSection) throws PersistentStoreException {
        try {
            InsertSectionAction action = new InsertSectionAction(pSection);
            ContentManager.getContentManager().doQuery(action);
        } catch(SQLException e) {
            throw new PersistentStoreException(e.getMessage(), e);
        }
    }

    /**
     * Adds a new record in the SectionPath table reflecting the new position
     * of the section in the section tree. 
     *
     * @param t The transaction to use for the query.
     * @param pSection The secton that will be added.
     */
    public void insertSection(Transaction t, Section pSection) throws SQLException {
        InsertSectionAction action = new InsertSectionAction(pSection);
        action.execute(t);
    }

    class InsertSectionAction implements TransactionOperation {
        Section mSection = null;

        public InsertSectionAction(Section pSection) {
            mSection = pSection;
        }

        public void execute(Transaction t) throws SQLException {
            String sql = "insert into SectionPath (sectionPath, sectionID, virtualSource, state) values (?, ?, ?, ?)";
            PreparedStatement stmt = null;

            try {
                stmt = t.getConnection().prepareStatement(sql);
                String path = getPath(t, mSection.getId(), false);

                stmt.setString(1, path);
                int id = mSection.getId();
                // virtualSource is the section's own id unless a virtual source other than -1 is
                // set.
                if(mSection.getVirtualSource() != -1)
                	id = mSection.getVirtualSource();
                stmt.setBigDecimal(2, java.math.BigDecimal.valueOf((mSection.getId())));
                stmt.setBigDecimal(3, java.math.BigDecimal.valueOf(id));
                stmt.setBigDecimal(4, java.math.BigDecimal.valueOf(mSection.getState()));
                stmt.executeUpdate();

                if(mLogger.isInfoEnabled())
                    mLogger.info("Added section " + mSection.getSectionName() + "(" + mSection.getId() + ") with section path " + path + ".");
            } finally {
                if(stmt != null)
                    stmt.close();
            }
        }
    }

    /**
     * Updates a record in the SectionPath table reflecting the new state or other PERSISTENT properties
     * of the section in the section tree. 
     *
     * @param t The transaction to use for the query.
     * @param pSection The secton that will be updated.
     */
    public void updateSection(Transaction t, Section pSection) throws SQLException {
        UpdateSectionAction action = new UpdateSectionAction(pSection);
        action.execute(t);
    }

    class UpdateSectionAction implements TransactionOperation {
        Section mSection = null;

        public UpdateSectionAction(Section pSection) {
            mSection = pSection;
        }

        public void execute(Transaction t) throws SQLException {
            // The row is matched by path, not by id. The section's path in SectionManager must
            // therefore still equal the stored path, i.e. the section must not have been moved
            // without a MoveSectionAction.
            String sql = "update SectionPath set virtualSource=?, state=? where sectionPath = ?";
            PreparedStatement stmt = null;

            try {
                stmt = t.getConnection().prepareStatement(sql);
                String path = getPath(t, mSection.getId(), false);

                int id = mSection.getId();
                if(mSection.getVirtualSource() != -1)
                	id = mSection.getVirtualSource();
                stmt.setBigDecimal(1, java.math.BigDecimal.valueOf(id));
                stmt.setBigDecimal(2, java.math.BigDecimal.valueOf(mSection.getState()));
                stmt.setString(3, path);
                stmt.executeUpdate();

                if(mLogger.isInfoEnabled())
                    mLogger.info("Updated section " + mSection.getSectionName() + "(" + mSection.getId() + ").");
            } finally {
                if(stmt != null)
                    stmt.close();
            }
        }
    }

    /**
     * Resets the virtual source of all sections that point to the
     * given virtual source back to their own section id.
     *
     * @param t The transaction to use for the query.
     * @param pVirtualSource The virtual source to reset.
     */
    public void updateVirtualSection(Transaction t, int pVirtualSource) throws SQLException {
        UpdateVirtualSectionAction action = new UpdateVirtualSectionAction(pVirtualSource);
        action.execute(t);
    }

    class UpdateVirtualSectionAction implements TransactionOperation {
        int mVirtualSource = -1;

        public UpdateVirtualSectionAction(int pVirtualSource) {
            mVirtualSource = pVirtualSource;
        }

        public void execute(Transaction t) throws SQLException {
            // Sections pointing to the given source fall back to listing their own articles.
            String sql = "update SectionPath set virtualSource=sectionID where virtualSource = ?";
            PreparedStatement stmt = null;

            try {
                stmt = t.getConnection().prepareStatement(sql);
                stmt.setBigDecimal(1, java.math.BigDecimal.valueOf(mVirtualSource));
                int updated = stmt.executeUpdate();
                if(mLogger.isInfoEnabled())
                    mLogger.info("updated " + updated + " rows.");
            } finally {
                if(stmt != null)
                    stmt.close();
            }
        }
    }

    /**
     * Deletes a record from the SectionPath table reflecting the deletion
     * a section from the section tree.
     *
     * @param pSectionId the section that will be deleted.
     */
    public void removeSection(int pSectionId) throws PersistentStoreException {
        try {
            RemoveSectionAction action = new RemoveSectionAction(pSectionId);
            ContentManager.getContentManager().doQuery(action);
        } catch(SQLException e) {
            throw new PersistentStoreException(e.getMessage(), e);
        }
    }

    /**
     * Deletes a record from the SectionPath table reflecting the deletion
     * a section from the section tree. 
     *
     * @param t The transaction to use for the query.
     * @param pSectionId the section that will be deleted.
     */
    public void removeSection(Transaction t, int pSectionId) throws SQLException {
         RemoveSectionAction action = new RemoveSectionAction(pSectionId);
         action.execute(t);
    }

    class RemoveSectionAction implements TransactionOperation {
        int mSectionId = -1;

        public RemoveSectionAction(int pSectionId) {
            mSectionId = pSectionId;
        }

        public void execute(Transaction t) throws SQLException {
            // Matched by path. If the section can no longer be loaded, getPath returns null and "=
            // NULL" matches no row. The section must therefore be removed here before it
            // disappears from SectionManager.
            String sql = "delete from SectionPath where sectionPath = ?";
            PreparedStatement stmt = null;

            try {
                stmt = t.getConnection().prepareStatement(sql);
                String path = getPath(t, mSectionId, false);
                stmt.setString(1, path);
                stmt.executeUpdate();

                if(mLogger.isInfoEnabled())
                    mLogger.info("Removed section path" + path + ".");
            } finally {
                if(stmt != null)
                    stmt.close();
            }
        }
    }

    /**
     * Updates a record in the ArticleList table reflecting a change of the
     * home section for an article.
     *
     * @param pSectionId the section to use for update. 
     * @param pArticleId ID of the affected article 
     * @param pIsHomeSection the new home section status. 
     */
    public void updateHomeSection(int pSectionId, int pArticleId, boolean pIsHomeSection) throws PersistentStoreException {
        try {
            UpdateHomeSectionAction action = new UpdateHomeSectionAction(pSectionId, pArticleId, pIsHomeSection);
            ContentManager.getContentManager().doQuery(action);
        } catch(SQLException e) {
            throw new PersistentStoreException(e.getMessage(), e);
        }
    }

    /**
     * Updates a record in the ArticleList table reflecting a change of the
     * home section for an article.
     *
     * @param t The transaction to use for the query.
     * @param pSectionId the section to use for update. 
     * @param pArticleId ID of the affected article 
     * @param pIsHomeSection the new home section status. 
     */
    public void updateHomeSection(Transaction t, int pSectionId, int pArticleId, boolean pIsHomeSection) throws SQLException {
        UpdateHomeSectionAction action = new UpdateHomeSectionAction(pSectionId, pArticleId, pIsHomeSection);
        action.execute(t);
    }

    class UpdateHomeSectionAction implements TransactionOperation {
        int mArticleId = -1;
        int mSectionId = -1;
        boolean mIsHomeSection = false;
        
        public UpdateHomeSectionAction(int pSectionId, int pArticleId, boolean pIsHomeSection) {
            mArticleId = pArticleId;
            mSectionId = pSectionId;
            mIsHomeSection = pIsHomeSection;
        }

        public void execute(Transaction t) throws SQLException {
            String sql = "update ArticleList set isHomeSection = ? where articleID = ? and sectionID = ?";
            PreparedStatement stmt = null;

            try {
                stmt = t.getConnection().prepareStatement(sql);
                stmt.setBoolean(1, mIsHomeSection);
                stmt.setBigDecimal(2, java.math.BigDecimal.valueOf(mArticleId));
                stmt.setBigDecimal(3, java.math.BigDecimal.valueOf(mSectionId));
                stmt.executeUpdate();

                if(mLogger.isInfoEnabled())
                    mLogger.info("Set home section to " + mIsHomeSection + " for path=" + getPath(t, mSectionId, false) + " and article with id=" + mArticleId);
            } finally {
                if(stmt != null)
                    stmt.close();
            }
        }
    }
    
    /**
     * Updates a record in the ArticleList table reflecting a change of 
     * publish date and/or last modified date and/or expire date and/or activate date
     * and/or state and/or type.
     *
     * @param pArticle The article whose list entries will be updated.
     */
    public void updateArticle(Article pArticle) throws PersistentStoreException {
        try {
            UpdateArticleAction action = new UpdateArticleAction(pArticle);
            ContentManager.getContentManager().doQuery(action);
        } catch(SQLException e) {
            throw new PersistentStoreException(e.getMessage(), e);
        }
    }

    /**
     * Updates a record in the ArticleList table reflecting a change of 
     * publish date and/or last modified date and/or expire date and/or activate date
     * and/or state and/or type.
     *
     * @param t The transaction to use for the query.
     * @param pArticle The article whose list entries will be updated.
     */
    public void updateArticle(Transaction t, Article pArticle) throws SQLException {
        UpdateArticleAction action = new UpdateArticleAction(pArticle);
        action.execute(t);
    }

    class UpdateArticleAction implements TransactionOperation {
        Article mArticle = null;
        
        public UpdateArticleAction(Article pArticle) {
        	mArticle = pArticle;
        }

        public void execute(Transaction t) throws SQLException {
            // Every ArticleList row of the article is updated. sectionID and isHomeSection are
            // left unchanged.
            String sql = "update ArticleList set publishDate=?, lastModified=?, activateDate=?, expireDate=?, articleType=?, articleState=? where articleID=?";
            PreparedStatement stmt = null;

            try {
                stmt = t.getConnection().prepareStatement(sql);
                // A missing publish date is stored as a copy of INVALID_ACTIVATEDATE, as on
                // insert.
                if (mArticle.getPublishDate()!=null)
                   stmt.setTimestamp(1,mArticle.getPublishDate());
                else
                   stmt.setTimestamp(1, (Timestamp) PoolEntry.INVALID_ACTIVATEDATE.clone());
                stmt.setTimestamp(2,mArticle.getLastModified());
                stmt.setTimestamp(3,mArticle.getActivateDate());
                stmt.setTimestamp(4,mArticle.getExpireDate());
                stmt.setBigDecimal(5, java.math.BigDecimal.valueOf(mArticle.getArticleType()));
                stmt.setBigDecimal(6, java.math.BigDecimal.valueOf(mArticle.getArticleState()));
                stmt.setBigDecimal(7, java.math.BigDecimal.valueOf(mArticle.getArticleID()));
        		int updated=stmt.executeUpdate();
                if(mLogger.isInfoEnabled())
                    mLogger.info("updated " + updated + " rows for article with id=" + mArticle.getArticleID());
            } finally {
                if(stmt != null)
                    stmt.close();
            }
        }
    }
    
    /**
     * Updates a record in the SectionPath table reflecting the
     * movement of a subtree to a new parent.
     *
     * @param pOldParent The old parent of the moved section.
     * @param pMovedSection The section that will be moved.
     */
    public void moveSection(Section pOldParent, Section pMovedSection) throws PersistentStoreException {
        try {
            MoveSectionAction action = new MoveSectionAction(pOldParent, pMovedSection);
            ContentManager.getContentManager().doQuery(action);
        } catch(SQLException e) {
            throw new PersistentStoreException(e.getMessage(), e);
        }
    }

    /**
     * Updates a record in the SectionPath table reflecting the
     * movement of a subtree to a new parent.
     *
     * @param t The transaction to use for the query.
     * @param pOldParent The old parent of the moved section.
     * @param pMovedSection The section that will be moved.
     */
    public void moveSection(Transaction t, Section pOldParent, Section pMovedSection) throws SQLException {
        MoveSectionAction action = new MoveSectionAction(pOldParent, pMovedSection);
        action.execute(t);
    }

    /**
     * Updates a record in the SectionPath table reflecting the
     * movement of a subtree to a new parent.
     *
     * @param t The transaction to use for the query.
     * @param parentId the id of the old parent of the moved section.
     * @param sectionId the section that will be moved.
     */
    public void moveSection(Transaction t, int parentId, int sectionId) throws SQLException {
    	SectionManager sm=SectionManager.getSectionManager();
        Section parent=sm.getSection(t,parentId);
        Section section=sm.getSection(t,sectionId);
    	moveSection(t, parent, section);
    }
    
    /**
     * Updates a record in the SectionPath table reflecting the
     * movement of a subtree to a new parent. Do not use a transaction 
     * but gets a connection itself.
     *
     * @param parentId the id of the old parent of the moved section.
     * @param sectionId the section that will be moved.
     */
    public void moveSection(int parentId, int sectionId) throws SQLException {
    	SectionManager sm=SectionManager.getSectionManager();
        Section parent=sm.getSection(parentId);
        Section section=sm.getSection(sectionId);
    	moveSection(parent, section);
    }
    
    class MoveSectionAction implements TransactionOperation {
        Section mOldParent = null;
        Section mMovedSection = null;
        
        public MoveSectionAction(Section pOldParent, Section pMovedSection) {
            mOldParent = pOldParent;
            mMovedSection = pMovedSection;
        }

        public void execute(Transaction t) throws SQLException {
            String sql = "update SectionPath set sectionPath = ? where sectionID = ?";
            PreparedStatement stmt = null;

            try {
                stmt = t.getConnection().prepareStatement(sql);
                // Paths are recomputed from SectionManager, so the moved section must already hang
                // under its new parent. Every descendant is updated too, because their paths
                // contain the moved section's id.
                Section[] sections = resolveSections(mMovedSection);
                if(mLogger.isDebugEnabled())
                	mLogger.debug("resolved sections: " + Arrays.asList(sections).toString());

                // The set has no defined order. Each update is keyed by its own sectionID, so the
                // order does not matter.
                for(int i = 0; i < sections.length; i++) {
                    String path = getPath(t, sections[i].getId(), false);
                    stmt.setString(1, path);
                    stmt.setBigDecimal(2, java.math.BigDecimal.valueOf(sections[i].getId()));
                    int updated = stmt.executeUpdate();
                    if(mLogger.isInfoEnabled())
                        mLogger.info("Update ArticleList set sectionPath = '" + path + "' where sectionID = '" + sections[i].getId()  + "': " + updated + " rows updated.");
                } 
            } finally {
                if(stmt != null)
                    stmt.close();
            }
        }
    }
    /**
     * Move articles from one section to another.
     * 
     * @param oldSectionId the section where the articles should be removed.
     * @param newSectionId the section where we will move the articles to.
     * @param moveShortcuts move shortcuts between sections. If only one of moveShortcuts and moveArticles is true, only that kind is moved.
     * @param moveArticles move articles between sections. If only one of moveShortcuts and moveArticles is true, only that kind is moved.
     * @throws SQLException
     */
    public void moveArticles(int oldSectionId, int newSectionId, boolean moveShortcuts, boolean moveArticles) throws SQLException {
        MoveArticlesAction maa = new MoveArticlesAction(oldSectionId,  newSectionId, moveShortcuts, moveArticles);
        ContentManager.getContentManager().doQuery(maa);
    }

    public void moveArticles(Transaction t, int oldSectionId, int newSectionId, boolean moveShortcuts, boolean moveArticles) throws SQLException {
        MoveArticlesAction maa = new MoveArticlesAction(oldSectionId,  newSectionId, moveShortcuts, moveArticles);
        maa.execute(t);
    }
    
    /**
     * MoveArticlesAction to factor out transactional stuff. This class removes entries in the new section
     * that would become duplicates, then moves the articles.
     *
     */
    class MoveArticlesAction implements TransactionOperation {
        int mFromSectionId = -1;
        int mToSectionId = -1;
        boolean mMoveShortcuts = false;
        boolean mMoveArticles = false;

        public MoveArticlesAction(int pFromSectionId, int pToSectionId, boolean pMoveShortcuts, boolean pMoveArticles) {
            mFromSectionId = pFromSectionId;
            mToSectionId = pToSectionId;
            mMoveShortcuts = pMoveShortcuts;
            mMoveArticles = pMoveArticles;         
        }
        
        public void execute(Transaction t) throws SQLException {
           String deleteSql = "delete from ArticleList where sectionID = ? and articleID in (select articleID from ArticleSection where sectionID = ?";
           String updateSql = "update ArticleList set sectionID = ? where sectionID = ?";
           // A filter is added only when exactly one of the two flags is set. With both set, or
           // neither, every row of the source section is moved.
           if( mMoveArticles && !mMoveShortcuts || mMoveShortcuts && !mMoveArticles ) {
               deleteSql += " and priority=?";
               updateSql += " and isHomeSection = ?";
           }
           deleteSql += ")";
           PreparedStatement stmt = null;

           // Target rows for articles that are also in the source section are deleted first.
           // Otherwise the update below would leave two ArticleList rows for the same article in
           // the target section.
           try {
              // first we remove the articles that already exists in the target section
              stmt = t.getConnection().prepareStatement(deleteSql);
              stmt.setBigDecimal(1, java.math.BigDecimal.valueOf(mToSectionId)); 
              stmt.setBigDecimal(2, java.math.BigDecimal.valueOf(mFromSectionId));

           	   // ArticleSection.priority 1 selects articles and 0 selects shortcuts. Parameter 3
           	   // is bound under the same condition that appended the filter, so the marker count
           	   // always matches.
           	   if( mMoveArticles && !mMoveShortcuts )
                 stmt.setInt(3, ArticleMetaContent.PRIORITY_HOMESECTION);
              else if ( mMoveShortcuts && !mMoveArticles )
                 stmt.setInt(3, ArticleMetaContent.PRIORITY_NULL);

              int updated = stmt.executeUpdate();
              if(mLogger.isInfoEnabled()) 
                 mLogger.info("Removed " + updated + "duplicates with sectionID = '" + mToSectionId + "' before moving articles.");
              stmt.close();
              
              // then we can move them all
              stmt = t.getConnection().prepareStatement(updateSql);
              stmt.setBigDecimal(1, java.math.BigDecimal.valueOf(mToSectionId));
              stmt.setBigDecimal(2, java.math.BigDecimal.valueOf(mFromSectionId));
              
              // In ArticleList the same split is expressed by isHomeSection: true for articles,
              // false for shortcuts.
              if( mMoveArticles && !mMoveShortcuts )
                 stmt.setBoolean(3, true);
              else if( mMoveShortcuts && !mMoveArticles ) 
                 stmt.setBoolean(3, false);
              
              updated = stmt.executeUpdate();
              if(mLogger.isInfoEnabled()) 
                  mLogger.info("Update ArticleList set sectionID = '" + mToSectionId + "' where sectionID = '" + mFromSectionId  + "': " + updated + " rows updated.");
           } finally {
              if(stmt != null)
                  stmt.close();
           }
        }
    }    

    /**
     * Removes all articles from one section.
     * 
     * @param pSectionId the section where the articles should be removed.
     * @param pDeleteShortcuts delete shortcuts. If only one of pDeleteShortcuts and pDeleteArticles is true, only that kind is deleted.
     * @param pDeleteArticles delete articles. If only one of pDeleteShortcuts and pDeleteArticles is true, only that kind is deleted.
     * @throws SQLException
     */
    public void removeArticlesFromSection(int pSectionId, boolean pDeleteShortcuts, boolean pDeleteArticles) throws SQLException {
    	RemoveArticlesFromSectionAction maa = new RemoveArticlesFromSectionAction(pSectionId, pDeleteShortcuts, pDeleteArticles);
        ContentManager.getContentManager().doQuery(maa);
    }

    public void removeArticlesFromSection(Transaction t, int pSectionId, boolean pDeleteShortcuts, boolean pDeleteArticles) throws SQLException {
       RemoveArticlesFromSectionAction maa = new RemoveArticlesFromSectionAction(pSectionId, pDeleteShortcuts, pDeleteArticles);
       maa.execute(t);
    }
    
    /**
     * RemoveArticlesFromSectionAction to factor out transactional stuff.
     */
    class RemoveArticlesFromSectionAction implements TransactionOperation {
        int mSectionId = -1;
        boolean mDeleteShortcuts = false;
        boolean mDeleteArticles = false;

        public RemoveArticlesFromSectionAction(int pSectionId, boolean pDeleteShortcuts, boolean pDeleteArticles) {
        	mSectionId = pSectionId;
            mDeleteShortcuts = pDeleteShortcuts;
            mDeleteArticles = pDeleteArticles;         
        }
        
        public void execute(Transaction t) throws SQLException {
           // The isHomeSection filter follows the same rule as in MoveArticlesAction: true for
           // articles, false for shortcuts, none when both or neither flag is set.
           String deleteSql = "delete from ArticleList where sectionID = ?";
           if( mDeleteArticles && !mDeleteShortcuts || mDeleteShortcuts && !mDeleteArticles )
               deleteSql += " and isHomeSection = ?";

           PreparedStatement stmt = null;
           try {
               stmt = t.getConnection().prepareStatement(deleteSql);
               stmt.setBigDecimal(1, java.math.BigDecimal.valueOf(mSectionId));
               if( mDeleteArticles && !mDeleteShortcuts )
              	   stmt.setBoolean(2, true);
          	   else if (mDeleteShortcuts && !mDeleteArticles )
          		   stmt.setBoolean(2, false);
               int updated = stmt.executeUpdate();
               if(mLogger.isInfoEnabled()) 
                   mLogger.info("Removed " + updated + "articles with sectionID = '" + mSectionId + "'.");
               
           } finally {
               if(stmt != null)
                   stmt.close();
           }
        }
    }

    /**
     * Builds the section path ("root-...-id-") of a section, optionally
     * with a trailing wildcard to match all subsections.
     */
    private String getPath(Transaction t, int pSectionId, boolean pIncludeSubsections) throws SQLException {
        // Builds the path from the section up to the root. Section 7 under 3 under root 1 gives
        // "1-3-7-", or "1-3-7-%" with subsections. Returns null when the section cannot be loaded.
        String path = "";
        Section s = SectionManager.getSectionManager().getSection(t, pSectionId);
		
        if(s == null)
            return null;

        path = s.getSectionID() + "-";
        while((s = s.getParent(t)) != null)
            path = s.getSectionID() + "-" + path;

		if(pIncludeSubsections)
			path += "%";
		
        return path;
    }
	
    private void resolveSections(Section pRoot, Set pSections) throws SQLException {
        Section[] sections = pRoot.getSections();

        for(int i = 0; i < sections.length; i++) {
            pSections.add(sections[i]);
            resolveSections(sections[i], pSections);
        }
    }

    /**
     * The root is added after its descendants. The set prevents a section from being listed twice.
     */
    private Section[] resolveSections(Section pRoot) throws SQLException {
        Set sections = new HashSet();
        resolveSections(pRoot, sections);
        sections.add(pRoot);

        return (Section[])sections.toArray(new Section[sections.size()]);
    }
    
    /**
     * Execute a rebuild of the SectionPath and ArticleList table. 
     * 
     * A long running DB transaction is used to guarantee consistency during
     * this processing.  
     * 
     * Note! This method does not do any validation against dublets and orphans.
     * 
     * @throws SQLException
     */
    public void rebuild() throws SQLException {
       // All steps run in one transaction through doTransaction.
       RebuildAction ria = new RebuildAction();
       ContentManager.getContentManager().doTransaction(ria);
    }    
    
    class RebuildAction implements TransactionOperation {
   	
   	   /**
   	    * Runs the rebuild of SectionPath and ArticleList.
   	    */
   	   public void execute(Transaction pTransaction) throws SQLException {         
         if(mLogger.isInfoEnabled())
            mLogger.info("Rebuilding articlelist");

         rebuildSectionPath(pTransaction);
         
         if(mLogger.isInfoEnabled())
            mLogger.info("Finished rebuilding articlelist");         
   	   }
      
      private boolean isTruncateSupported() {
         return getServerConfig().getDatabaseProductName().equalsIgnoreCase("Oracle") ||
                getServerConfig().getDatabaseProductName().equalsIgnoreCase("Postgres") ||
                getServerConfig().getDatabaseProductName().equalsIgnoreCase("MySql");
      }
      
	  private void rebuildSectionPath(Transaction pTransaction) throws SQLException {         
		 if(mLogger.isInfoEnabled())
	        mLogger.info("Deleting old data");

		 // first we wipe the 2 involved tables
		 if(isTruncateSupported()) {
			executeUpdate(pTransaction, "truncate table ArticleList");
		 } else {
			executeUpdate(pTransaction, "Delete FROM ArticleList");
		 }
		 // SectionPath is always emptied with DELETE. Only ArticleList uses TRUNCATE where
		 // supported.
		 executeUpdate(pTransaction, "Delete FROM SectionPath");
		 
		 if(mLogger.isInfoEnabled()) {
		    mLogger.info("Old data deleted");
		    mLogger.info("Rebuilding section paths");
		 }
		 
		 // then we can build section path...
		 Publication[] allPubs = getObjectLoader().getPublications();
		 for(int i = 0; i < allPubs.length; i++) {
		    if(mLogger.isDebugEnabled())
		       mLogger.debug("Rebuilding section path for publication " + allPubs[i].getName());
		    rebuildSectionPathFor(pTransaction, allPubs[i]);
		    if(mLogger.isDebugEnabled())
		       mLogger.debug("Finished rebuilding section path for publication " + allPubs[i].getName());		    
		 }
		 
		 if(mLogger.isInfoEnabled()) {
			mLogger.info("Finished rebuilding section paths");
			mLogger.info("Rebuilding articlelist"); 
		 }

		 // and last...articlelist...
		 rebuildArticleList(pTransaction);		 
      }		   
      
      private void rebuildSectionPathFor(Transaction pTransaction, Publication pPublication) throws SQLException {
      	neo.xredsys.api.Section root = pPublication.getRootSection();
         rebuildSectionPathFor(pTransaction, root);
      }
      
	  private void rebuildSectionPathFor(Transaction pTransaction, neo.xredsys.api.Section pRootSection) throws SQLException {
         if(mLogger.isDebugEnabled())
            mLogger.debug("Rebuilding section path for section " + pRootSection.getName() + "(" + pRootSection.getId() + ")");
     
		 PreparedStatement stmt = pTransaction.getConnection().prepareStatement("INSERT INTO SectionPath (sectionPath, sectionID, virtualSource, state) VALUES (?,?,?,?)"); 
         stmt.setString(1, getSectionPathFor(pRootSection));
         stmt.setInt(2, pRootSection.getId());
         // A virtual section stores its virtual source; any other section stores its own id, the
         // same rule InsertSectionAction applies with -1.
         if(pRootSection instanceof VirtualSection)
        	 stmt.setInt(3, ((VirtualSection)pRootSection).getVirtualSource());
         else
             stmt.setInt(3, pRootSection.getId());
         stmt.setInt(4, pRootSection.getState());
		     executeAndCloseStatement(stmt);
         if(mLogger.isDebugEnabled())
            mLogger.debug("Finished rebuilding section path for section " + pRootSection.getName() + "(" + pRootSection.getId() + ")");
		    
        // Recursion stops at sections that have no subsection keys, so the depth equals the tree
        // depth.
        IOHashKey[] subs = getRelationLoader().getSubSectionKeys(pRootSection.getId() , pRootSection.getOwnerPublicationId());
		if(subs == null	|| subs.length <= 0)
		   return;
			
		for(int i = 0; i < subs.length; i++)
     	  rebuildSectionPathFor(pTransaction, getObjectLoader().getSection(subs[i].getObjectId()) );
	  }
      
      /**
       * Produces the same format as getPath without a wildcard. Section 7 under 3 under root 1
       * gives "1-3-7-".
       */
      private String getSectionPathFor(neo.xredsys.api.Section pSection) {
      	StringBuffer path = new StringBuffer();
      	
      	while(pSection != null) {
      		path.insert(0, "-");
      		path.insert(0, pSection.getId());
      		pSection = pSection.getParent();
      	}

      	return path.toString();
      }
      
      private void rebuildArticleList(Transaction pTransaction) throws SQLException {
	  	  StringBuffer sql = new StringBuffer();
		  sql.append("INSERT INTO ArticleList (sectionID, articleID, referenceID, publishDate, lastModified, ");
		  sql.append("activatEdate, expireDate, articleType, isHomeSection, articleState) ");
		  sql.append("SELECT   ase.sectionID,   ase.articleID,   s.referenceID,   amc.publishDate,   amc.lastModified,   amc.activateDate,   amc.expireDate,   amc.codeID,");
			
		  // isHomeSection is derived from ArticleSection.priority. Oracle uses sign(priority),
		  // Cache stores priority unchanged, and other databases store the boolean result of
		  // priority = 1.
		  if(getServerConfig().getDatabaseProductName().equalsIgnoreCase("Oracle"))
			sql.append(" sign(ase.priority),");
		  else if (getServerConfig().getDatabaseProductName().equalsIgnoreCase("Cache"))
			sql.append(" ase.priority,");
		  else
		    sql.append(" (ase.priority=1),");		
		  sql.append(" amc.art_codeID ");

		  sql.append("FROM   ArticleMetaContent amc,   ArticleSection ase,   Section s,   SectionType st ");
		  sql.append("WHERE ");
		  sql.append("  amc.articleID = ase.articleID ");
		  sql.append("AND   ase.sectionID = s.sectionID ");
		  sql.append("AND   s.codeID = st.codeID ");
		  // Sections of type 'all' and articles with priority 50 or -100 never get ArticleList
		  // rows.
		  sql.append("AND   st.codeText != 'all' ");
		  sql.append("AND   amc.priority != 50 ");
		  sql.append("AND   amc.priority != -100");

		  if(mLogger.isDebugEnabled())
		  	 mLogger.debug("SQL:" + sql);
		
		  PreparedStatement stmt = pTransaction.getConnection().prepareStatement(sql.toString());		  
		  executeAndCloseStatement(stmt);
	  }            
	  
	  private void executeUpdate(Transaction pTransaction, String pSql) throws SQLException {
		 PreparedStatement stmt = pTransaction.getConnection().prepareStatement(pSql); 
		 executeAndCloseStatement(stmt);
		 
	  }
	  
	  /**
	   * The statement is closed even when the update fails.
	   */
	  private void executeAndCloseStatement(PreparedStatement pStatement) throws SQLException {
		try {
		  pStatement.executeUpdate();
		} finally {
		  if(pStatement != null)
		  pStatement.close();
		}		
	  }
   }

}

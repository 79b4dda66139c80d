/*
 * Reads and writes articles and the rows that hang off them: person roles, article-to-article
 * relations, references with their attributes, section links, relative URIs, variants, log entries
 * and source identifiers. The injected type DAOs translate between type names and numeric codes.
 * Each database task is an inner action class. A public wrapper either runs it inside the caller's
 * Transaction through execute(t) or hands it to ContentManager.doQuery/doTransaction, then reads
 * the result back from a field on the action. startService must run first, because it checks the
 * injected collaborators and caches the language code stamped on every inserted Content row.
 * Deleting an article or a whole publication clears dependent tables before the ArticleMetaContent
 * row.
 */
package neo.xredsys.content.article;

import com.drasatia.nursery.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import neo.dbaccess.CompositeTransactionOperation;
import neo.dbaccess.DBUtil;
import neo.dbaccess.DatabaseSchema;
import neo.dbaccess.OracleUtil;
import neo.dbaccess.PreparedStatementTransactionOperation;
import neo.dbaccess.QueryTransactionOperation;
import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.dynamo.FossilUtil;
import neo.dynamo.SearchFossil;
import neo.util.StringUtil;
import neo.util.TimeUtil;
import neo.xredsys.ArticleLog;
import neo.xredsys.ArticleMetaContent;
import neo.xredsys.ArticleMetaContentInterface;
import neo.xredsys.ArticleRelation;
import neo.xredsys.ArticleSection;
import neo.xredsys.ArticleURI;
import neo.xredsys.Content;
import neo.xredsys.ContentInterface;
import neo.xredsys.PersonArticleRole;
import neo.xredsys.PoolEntry;
import neo.xredsys.Reference;
import neo.xredsys.ReferenceAttribute;
import neo.xredsys.Section;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.Person;
import neo.xredsys.config.ServerConfig;
import neo.xredsys.content.AbstractManager;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.article.uri.ContentURITemplateParser;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.URLPattern;
import neo.xredsys.dao.MutableTypeDao;
import neo.xredsys.dao.TypeDao;
import neo.xredsys.persistent.PersistentArticleLog;
import neo.xredsys.persistent.PersistentArticleRelation;
import neo.xredsys.persistent.PersistentArticleURI;
import neo.xredsys.persistent.PersistentContent;
import neo.xredsys.persistent.PersistentFactory;
import neo.xredsys.persistent.PersistentPersonArticleRole;
import neo.xredsys.services.article.FieldIndexer;
import neo.xredsys.services.fossil.Fossil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class  ArticleManager extends AbstractManager {
    
    @Inject private ContentURITemplateParser mContentURITemplateParser;
    @Inject private PersistentFactory mPersistentFactory;
	@Inject private ServerConfig mServerConfig;
    @Inject private ContentManager mContentManager;
    /**
     * Each TypeDao maps both ways between type names and numeric codes: getType(String) gives the
     * code, getType(int) gives the name, and getTypes gives the whole name-to-code map.
     */
    @Inject private TypeDao mArticleStateDao;
    @Inject private TypeDao mPersonArticleTypeDao;
    @Inject private TypeDao mReferenceTypeDao;
    @Inject private TypeDao mArticleVariantTypeDao;
    @Inject private TypeDao mLanguageDao;
    /**
     * The article and relation type DAOs are declared as MutableTypeDao, while every other lookup
     * uses the plain TypeDao.
     */
    @Inject private MutableTypeDao mArticleTypeDao;
    @Inject private MutableTypeDao mRelationTypeDao;
    
    /**
     * Language code for the name "no", filled in by startService. InsertArticleContentAction
     * writes it into every new Content row and onto the article, so it stays 0 if that method has
     * not run.
     */
    private int LANG_NO;

    public PersistentFactory getPersistentFactory() {
        return mPersistentFactory;
    }
    
    /**
     * Each Validate.notNull throws IllegalArgumentException with its message on the first missing
     * collaborator, so a wiring gap stops startup here rather than failing later inside a
     * transaction.
     */
    protected void startService() throws Exception {
        Validate.notNull(mPersistentFactory, "PersistentFactory is not set");
        Validate.notNull(mServerConfig, "ServerConfig is not set");
        Validate.notNull(mContentURITemplateParser, "ContentURITemplateParser is not set");
        Validate.notNull(mContentManager, "ContentManager is not set");
        Validate.notNull(mArticleStateDao, "ArticleStateDao not set");
        Validate.notNull(mPersonArticleTypeDao, "PersonArticleTypeDao not set");
        Validate.notNull(mReferenceTypeDao, "ReferenceTypeDao not set");
        Validate.notNull(mArticleVariantTypeDao, "ArticleVariantTypeDao not set");
        Validate.notNull(mLanguageDao, "LanguageDao not set");
        Validate.notNull(mArticleTypeDao, "ArticleTypeDao not set");
        Validate.notNull(mRelationTypeDao, "RelationTypeDao not set");

        // Runs after the checks so that a missing mLanguageDao is reported by name instead of
        // surfacing as a NullPointerException.
        LANG_NO = mLanguageDao.getType("no");
    }

    /**
     * An article without a UUID always passes. Otherwise the stored uuid column of its
     * ArticleMetaContent row, looked up by articleID, must equal the in-memory value exactly.
     */
    public boolean validateUUID(Article pArticle) throws SQLException {
    	return pArticle.getUUID() == null || mContentManager.getColumnValue("uuid", "ArticleMetaContent", pArticle.getArticleID(), "articleID", String.class).equals(pArticle.getUUID());
    }

    public int getStateType(String type) {
        return mArticleStateDao.getType(type);
    }

    /**
     * The Transaction argument is not used; the code comes from the cached state-type DAO, so this
     * overload only keeps transactional callers' signatures uniform.
     */
    public int getStateType(Transaction t, String type) {
        return getStateType(type);
    }

    public String getStateString(int type) {
        return mArticleStateDao.getType(type);
    }
    
    public Map<String, Integer> getVariantTypes() {
    	return mArticleVariantTypeDao.getTypes();
    }
    
    public Map<String, Integer> getStateTypes() {
        return mArticleStateDao.getTypes();
    }

    public Map<String, Integer> getLanguages() {
        return mLanguageDao.getTypes();
    }

    /**
     * Returns a map containing the article type names (keys) and their IDs (values).
      */
    public Map<String, Integer> getArticleTypes() {
        return mArticleTypeDao.getTypes();
    }

    /**
     * Unknown names make the DAO throw IllegalArgumentException, which is turned into -1 so
     * callers can test the result instead of catching. GetArticleByUserAction relies on this when
     * "section" is not a known type.
     */
    public int getArticleType(String type)
    {
    	try {
    		return mArticleTypeDao.getType(type);
    	} catch (IllegalArgumentException e) {
    		return -1;
    	}
    }
        

    /**
     * Same lookup as the one-argument form; the transaction is ignored.
     */
    public int getArticleType(Transaction t, String type) {
	    return getArticleType(type);
    }

    public Map<String, Integer> getRelationTypes() {
        return mRelationTypeDao.getTypes();
    }


    public int getPersonArticleType(String type) {
	    return mPersonArticleTypeDao.getType(type);
    }
    public Map<String, Integer> getPersonArticleTypes() {
        return mPersonArticleTypeDao.getTypes();
    }


    public Map<String, Integer> getReferenceTypes() {
            return mReferenceTypeDao.getTypes();
    }


    /**
     * Returns an array of IDs for the publications whose sections the article is
     * related to.
     */
    public int[] getPublicationIDs(int pArticleID) throws SQLException
    {
        GetPublicationIDsAction action = new GetPublicationIDsAction(pArticleID);
        mContentManager.doQuery(action);
        return action.result;
    }
    
    /**
     * Read action whose result field stays null until execute runs, and then holds one entry per
     * distinct publication.
     */
    public class GetPublicationIDsAction implements TransactionOperation
    {
        private int mArticleID = -1;
        public int[] result = null;
        
        public GetPublicationIDsAction(int pArticleID)
        {
            mArticleID = pArticleID;
        }
        
        public void execute(Transaction t) throws SQLException
        {
            // A section's referenceID column is what this query treats as its publication id.
            // distinct collapses several sections of one publication into a single entry.
            String sql = "select distinct Section.referenceID from Section, ArticleSection "
                        +"where ArticleSection.sectionID=Section.sectionID and ArticleSection.articleID=?";
            PreparedStatement stmt = null;
            try {
            	stmt = t.getConnection().prepareStatement(sql);
            	stmt.setBigDecimal(1, BigDecimal.valueOf(mArticleID));
            	ResultSet rs = stmt.executeQuery();
            	// The row count is unknown until the result set is exhausted, so ids are collected
            	// in a list first and then copied into an exactly sized int array.
            	ArrayList list = new ArrayList();
            	while (rs.next()) {
            		list.add(rs.getInt(1));
            	}
            	result = new int[list.size()];
            	for (int i = 0; i < list.size(); i++) {
            		result[i] = ((Integer)list.get(i)).intValue();
            	}
            } finally {
            	if (stmt != null)
            		stmt.close();
            }
        }
    }

                
  	///////////////////////////////////////////////////////////////
  	//   Person Article Role
  	///////////////////////////////////////////////////////////////
    public Vector getPersonArticleRoles(int articleID) throws SQLException
    {
        GetPersonArticleRoleAction gpara = new GetPersonArticleRoleAction(articleID);
        mContentManager.doQuery(gpara);
        Vector v = new Vector(gpara.personArticleRoles.length);
        for (int i=0; i < gpara.personArticleRoles.length; i++) {
        	v.addElement(gpara.personArticleRoles[i]);
        }
        return v;
    }
    
    public PersonArticleRole[] getPersonArticleRoles(Transaction t, int articleID, String type) throws SQLException
    {
        // The type name is turned into its code. A null type becomes 0, and the constructor adds
        // no filter for a zero id, so 0 for personID means "any person".
        GetPersonArticleRoleAction gpara = new GetPersonArticleRoleAction(0, articleID, type != null ? getPersonArticleType(type) : 0);
        // With a caller's transaction the select joins it; with null it runs as a separate read
        // query through ContentManager.
        if (t != null)
            gpara.execute(t);
        else
            mContentManager.doQuery(gpara);
        return gpara.personArticleRoles;
    }
    
    public PersonArticleRole[] getPersonArticleRoles(int articleID, String type) throws SQLException
    {
        return getPersonArticleRoles(null, articleID, type);
    }
    
	/**
	 * Return a list of all the articleids where a role keeper is associated with.
	 */
	public int[] getArticlesByRoleKeeper(int pId) throws SQLException {
		GetPersonArticleRoleAction gpara = new GetPersonArticleRoleAction(pId, 0, 0);
		mContentManager.doQuery(gpara);

		int[] articleIds = new int[gpara.personArticleRoles.length];

		for (int i = 0; i < gpara.personArticleRoles.length; i++) {
			PersonArticleRole role = gpara.personArticleRoles[i];
			articleIds[i] = role.getArticleID();
		}

		return articleIds;
	}

    /**
     * Runs the delete in its own transaction. Every element must be a PersonArticleRole, or
     * copyInto in the action's constructor throws ArrayStoreException.
     */
    public void deletePersonArticleRoles(Vector v) throws SQLException
    {
        DeletePersonArticleRoleAction dpara = new DeletePersonArticleRoleAction(v);
        mContentManager.doTransaction(dpara);
    }
    
    public void deletePersonArticleRoles(Transaction t, Vector v) throws SQLException
    {
        DeletePersonArticleRoleAction dpara = new DeletePersonArticleRoleAction(v);
        dpara.execute(t);
    }
    
    public void insertPersonArticleRoles(Vector v) throws SQLException
    {
        InsertPersonArticleRoleAction gpara = new InsertPersonArticleRoleAction(v);
        mContentManager.doTransaction(gpara);
    }
    
    /**
     * The selector maps Fossil property names (suffix BD) to BigDecimal values; the Fossil turns
     * each entry into a column condition. Zero ids are left out of it.
     */
    public class GetPersonArticleRoleAction implements TransactionOperation
    {
        Hashtable selector = new Hashtable();
        PersonArticleRole[] personArticleRoles; 
        
        public GetPersonArticleRoleAction(int personID, int articleID, int type)
        {
            if (personID != 0)
                selector.put("personIDBD", BigDecimal.valueOf(personID));
            if (articleID != 0)
                selector.put("articleIDBD", BigDecimal.valueOf(articleID));
            if (type != 0)
                selector.put("typeBD", BigDecimal.valueOf(type));
        }
        
        public GetPersonArticleRoleAction(int articleID)
        {
            selector.put("articleIDBD", BigDecimal.valueOf(articleID));
        }

        public void execute(Transaction t) throws SQLException
        {
            // The instance is created only for its runtime class, which the transaction's
            // introspector maps to the Fossil describing that table. The same pattern recurs in
            // most actions below.
            PersonArticleRole ahandle = mPersistentFactory.createPersonArticleRole();
            Fossil fossil = t.getIntrospector().getFossil(ahandle.getClass());
            Object[] objects = fossil.select(selector, true, t.getConnection());
            personArticleRoles = new PersonArticleRole[objects.length];
            // The Fossil returns Object[], so the rows are copied into a typed array for callers.
            System.arraycopy(objects, 0, personArticleRoles, 0, objects.length);
        }
    }
    
    /**
     * Inserts every given role in one Fossil call on the caller's connection, with no existence
     * check.
     */
    public class InsertPersonArticleRoleAction implements ReentrantTransactionOperation
    {
        Object[] toInsert;
        
        public InsertPersonArticleRoleAction(Vector ar)
        {
            // The Vector is copied at construction, so later changes to it do not affect what gets
            // inserted.
            toInsert = new PersonArticleRole[ar.size()];
            ar.copyInto(toInsert);
        }
        
        public void execute(Transaction t) throws SQLException
        {
            PersonArticleRole ahandle = mPersistentFactory.createPersonArticleRole();
            Fossil fossil = t.getIntrospector().getFossil(ahandle.getClass());
            fossil.insert(toInsert, t.getConnection());
        }
    }
    
    public class DeletePersonArticleRoleAction implements ReentrantTransactionOperation
    {
        Object[] toDelete;
        
        public DeletePersonArticleRoleAction(Vector ar)
        {
            toDelete = new PersonArticleRole[ar.size()];
            ar.copyInto(toDelete);
        }
        
        public void execute(Transaction t) throws SQLException
        {
            // An empty list returns before any Fossil lookup, so deleting nothing issues no SQL.
            if (toDelete.length == 0) {
            	return;
            }
            PersonArticleRole ahandle = mPersistentFactory.createPersonArticleRole();
            Fossil fossil = t.getIntrospector().getFossil(ahandle.getClass());
            fossil.delete(toDelete, t.getConnection());
        }
    }
        
        
        
  	///////////////////////////////////////////////////////////////
  	//   ArticleRelation
  	///////////////////////////////////////////////////////////////
    public class GetArticleRelationsAction implements TransactionOperation {
    	public ArticleRelation[] relations;
    	Hashtable selector = new Hashtable();

    	public GetArticleRelationsAction(int sourceID) {
    		this(sourceID, false);
    	}

    	public GetArticleRelationsAction(int sourceID, boolean pReverse) {
    		selector.put(pReverse ? "articleID" : "Art_articleID", BigDecimal.valueOf(sourceID));
    	}

    	/**
    	 * Filters on both ends, matching only rows from sourceID to targetID. hasReverse calls it
    	 * with the ids swapped.
    	 */
    	public GetArticleRelationsAction(int sourceID, int targetID) {
    		this(sourceID, false);
    		selector.put("articleID", BigDecimal.valueOf(targetID));
    	}

    	public void execute(Transaction t) throws SQLException {
    		ArticleRelation ahandle = mPersistentFactory.createArticleRelation();
    		Fossil fossil = t.getIntrospector().getFossil(ahandle.getClass());
    		// One bind value per selector entry, filled in the same iteration that writes the
    		// placeholders, so values[i] always lines up with the (i+1)th question mark.
    		BigDecimal values[] = new BigDecimal[selector.size()];

    		// Unlike the Fossil selectors, these keys are raw column names because they go
    		// straight into the SQL text. For (5, 9) the result is the Fossil's select, then
    		// "WHERE Art_articleID= ? AND articleID= ? ORDER BY priority" (key order follows
    		// Hashtable iteration), binding 5 and 9 in matching order.
    		StringBuffer sql = new StringBuffer(fossil.getSelectStatement());
    		sql.append(" WHERE ");
    		int i = 0;
    		for (Iterator it = selector.keySet().iterator(); it.hasNext();) {
    			String key = (String) it.next();
    			sql.append(key).append("= ?");
    			values[i++] = (BigDecimal) selector.get(key);
    			if (it.hasNext()) {
    				sql.append(" AND ");
    			}
    		}
    		// Relations come back sorted by priority, which is the order getArticleRelationPair
    		// and getArticleRelations hand to callers.
    		sql.append(" ORDER BY priority");

    		PreparedStatement stmt = null;
    		try {
    			stmt = t.getConnection().prepareStatement(sql.toString());
    			for (i = 0; i < values.length; i++) {
    				stmt.setBigDecimal(i + 1, values[i]);
    			}
    			Object[] objects = fossil.processResultSet(stmt.executeQuery());
    			relations = new ArticleRelation[objects.length];
    			System.arraycopy(objects, 0, relations, 0, objects.length);
    		}finally {
    			if (stmt != null)
    				stmt.close();
    		}
    	}
    }

   	/**
   	 * Deletes exactly the relation objects given, as built by deleteArticleRelationPairs, in one
   	 * Fossil call.
   	 */
   	public class DeleteArticleRelationPairsAction implements ReentrantTransactionOperation
    {
        Object[] toDelete;
        
        public DeleteArticleRelationPairsAction(Vector ar)
        {
        	for (Enumeration en = ar.elements() ; en.hasMoreElements() ;) {
        		PersistentArticleRelation item = (PersistentArticleRelation) en.nextElement();
        	}

        	toDelete = new ArticleRelation[ar.size()];
            ar.copyInto(toDelete);
        }
        
        public void execute(Transaction t) throws SQLException
        {
            ArticleRelation ahandle = mPersistentFactory.createArticleRelation();
            Fossil fossil = t.getIntrospector().getFossil(ahandle.getClass());
            fossil.delete(toDelete, t.getConnection());
        }
    }

	/**
	 * Deletes relations by article. The default reverse=true also removes relations that point at
	 * the article, not only those leaving it.
	 */
	public class DeleteArticleRelationsAction implements ReentrantTransactionOperation {
		int articleID;
		boolean reverse = true;

		public DeleteArticleRelationsAction(int articleID) {
			this.articleID = articleID;
		}

		public DeleteArticleRelationsAction(int articleID, boolean reverse) {
			this.articleID = articleID;
			this.reverse = reverse;
		}

		public void execute(Transaction t) throws SQLException {
           Hashtable selector1 = new Hashtable();
           Hashtable selector2 = new Hashtable();
            // The Fossil is looked up by class directly here, and its selectors use the property
            // names sourceIDBD and targetIDBD rather than column names.
            Fossil fossil = t.getIntrospector().getFossil(PersistentArticleRelation.class);
            selector2.put("sourceIDBD", BigDecimal.valueOf((long)articleID));

			// Incoming relations are deleted first when requested; outgoing ones are deleted in
			// every case.
			if (reverse) {
            selector1.put("targetIDBD", BigDecimal.valueOf((long)articleID));
            fossil.delete(selector1, true, t.getConnection());
			}
			fossil.delete(selector2, true, t.getConnection());
		}
	}

	/**
	 * UnresolvedRelation rows are keyed by contentID, which here is the article id.
	 */
	public class DeleteUnresolvedRelationsAction implements ReentrantTransactionOperation {
		int mArticleID;

		public DeleteUnresolvedRelationsAction(int articleID) {
			this.mArticleID = articleID;
		}

		public void execute(Transaction t) throws SQLException {
			String sql = "delete from UnresolvedRelation where contentID=?";
			PreparedStatement statement = null;

			try {
				statement = t.getConnection().prepareStatement(sql);
				statement.setBigDecimal(1, BigDecimal.valueOf(mArticleID));
				statement.executeUpdate();
				if (mLogger.isInfoEnabled()) {
					mLogger.info("Deleted unresolved relation(s) for content with id = " + mArticleID);
				}
			} finally {
				DBUtil.closeQuietly(statement);
			}

		}
	}

	public class DeleteContentTagRelationsAction implements ReentrantTransactionOperation {
		private final int mArticleId;

		public DeleteContentTagRelationsAction(int pArticleId) {
			mArticleId = pArticleId;
		}

		public void execute(Transaction pTransaction) throws SQLException {
			String sql = "delete from ContentTagRelation where contentIdentifier = ?";
			PreparedStatement statement = null;

			try {
				statement = pTransaction.getConnection().prepareStatement(sql);
				// Tag relations are keyed by a string identifier, not the numeric id: article 42
				// becomes "internal:/article/42". DeleteArticlesAction builds the same string in
				// SQL.
				statement.setString(1, String.format("internal:/article/%s", mArticleId));
				statement.executeUpdate();
				if (mLogger.isInfoEnabled()) {
					mLogger.info("Deleted tag relation(s) for content with id = " + mArticleId);
				}
			} finally {
				DBUtil.closeQuietly(statement);
			}

		}
	}

	public class DeleteContentBinaryRelationsAction implements ReentrantTransactionOperation {
		private final int mArticleId;

		public DeleteContentBinaryRelationsAction(int pArticleId) {
			mArticleId = pArticleId;
		}

		public void execute(Transaction pTransaction) throws SQLException {
			String sql = "delete from ContentBinaryRelation where contentIdentifier = ?";
			PreparedStatement statement = null;

			try {
				statement = pTransaction.getConnection().prepareStatement(sql);
				statement.setInt(1, mArticleId);
				statement.executeUpdate();
				if (mLogger.isInfoEnabled()) {
					mLogger.info("Deleted binary relation(s) for content with id = " + mArticleId);
				}
			} finally {
				DBUtil.closeQuietly(statement);
			}
		}
	}

    /**
     * Inserts all given relations in one Fossil call; every Vector element must be an
     * ArticleRelation.
     */
    public class InsertArticleRelationsAction implements ReentrantTransactionOperation {
    	Object[] toInsert;

    	public InsertArticleRelationsAction(Vector ar) {
    		toInsert = new ArticleRelation[ar.size()];
    		ar.copyInto(toInsert);
    	}

    	public void execute(Transaction t) throws SQLException
    	{
    		ArticleRelation ahandle = mPersistentFactory.createArticleRelation();
    		Fossil fossil = t.getIntrospector().getFossil(ahandle.getClass());
    		fossil.insert(toInsert, t.getConnection());
    	}
    }

    /**
     * Flattens pairs into plain relations, adding the reverse relation whenever the pair reports
     * one. Two pairs, one with a reverse, give three rows deleted together in one transaction.
     */
    public void deleteArticleRelationPairs(Vector v) throws SQLException {
    	Vector d = new Vector();
    	for (int i=0; i < v.size(); i++) {
    		d.addElement(((ArticleRelationPair)v.elementAt(i)).getArticleRelation());
    		if (((ArticleRelationPair)v.elementAt(i)).hasReverse()) {
    			d.addElement(((ArticleRelationPair)v.elementAt(i)).getReverseArticleRelation());
    		}
    	}
    	DeleteArticleRelationPairsAction rara = new DeleteArticleRelationPairsAction(d);
    	mContentManager.doTransaction(rara);
    }

    public void deleteArticleRelations(Transaction t, int articleID, boolean reverse) throws SQLException {
    	DeleteArticleRelationsAction rara = new DeleteArticleRelationsAction(articleID, reverse);
    	rara.execute(t);     
    }
    public void deleteArticleRelations(Transaction t, int articleID) throws SQLException {
    	DeleteArticleRelationsAction rara = new DeleteArticleRelationsAction(articleID);
    	rara.execute(t);     
    }

	public void deleteUnresolvedRelations(Transaction t, int articleID) throws SQLException {
		DeleteUnresolvedRelationsAction action = new DeleteUnresolvedRelationsAction(articleID);
		action.execute(t);
	}

	public void deleteContentTagRelations(Transaction pTransaction, int pArticleId) throws SQLException {
		DeleteContentTagRelationsAction action = new DeleteContentTagRelationsAction(pArticleId);
		action.execute(pTransaction);
	}

	public void deleteContentBinaryRelations(Transaction pTransaction, int pArticleId) throws SQLException {
		DeleteContentBinaryRelationsAction action = new DeleteContentBinaryRelationsAction(pArticleId);
		action.execute(pTransaction);
	}

    public void insertArticleRelations(Vector v) throws SQLException
    {
        InsertArticleRelationsAction rara = new InsertArticleRelationsAction(v);
        mContentManager.doTransaction(rara);
    }
    
    public void insertArticleRelations(Transaction t, Vector v) throws SQLException
    {
        InsertArticleRelationsAction rara = new InsertArticleRelationsAction(v);
        rara.execute(t);
   }

    public void insertArticleRelationPairs(Vector v) throws SQLException {
        insertArticleRelationPairs(null, v);
    }

    /**
     * The forward relation is always inserted. The reverse one is added only when the pair has a
     * reverse and the source article can be loaded and is not in the preview state.
     */
    public void insertArticleRelationPairs(Transaction t, Vector v) throws SQLException {
        Vector toInsert = new Vector();
	for (int i=0; i < v.size(); i++) {
		toInsert.addElement(((ArticleRelationPair)v.elementAt(i)).getArticleRelation());
		if (((ArticleRelationPair)v.elementAt(i)).hasReverse()) {
                    Article article = null;
                    if (t != null) {
                        // The source article is loaded with publication 0. GetArticleAction
                        // replaces that with the home section's publication, and the value only
                        // matters for the state check below.
                        article = getArticle(t, ((ArticleRelationPair)v.elementAt(i)).getArticleRelation().getSourceID(), 0);
                    } else {
                        article = getArticle(((ArticleRelationPair)v.elementAt(i)).getArticleRelation().getSourceID(), 0);
                    }
                    if (article != null && article.getArticleState() != getStateType("preview")) {
			toInsert.addElement(((ArticleRelationPair)v.elementAt(i)).getReverseArticleRelation());
                    }
		}
	}
        // With a transaction everything joins it; without one, each article lookup and the final
        // insert run as separate operations.
        if (t != null) {
    	    insertArticleRelations(t, toInsert);
        } else {
    	    insertArticleRelations(toInsert);
        }
    }
	/**
	 * Returns the relations of an article, each paired with whether it has a reverse
	 * relation. If reverse is true, the relations pointing to the article are used.
	 */
	public Vector getArticleRelationPair(int sourceID, boolean reverse)
			throws SQLException {
		GetArticleRelationsAction gara = new GetArticleRelationsAction(
				sourceID, reverse);
		mContentManager.doQuery(gara);
		Vector v = new Vector(gara.relations.length);
		for (int i = 0; i < gara.relations.length; i++) {
			v.addElement(new ArticleRelationPair(gara.relations[i],
					hasReverse(gara.relations[i])));
		}
		return v;
	}

    public ArticleRelation[] getArticleRelations(Transaction t, int sourceID) throws SQLException
    {
        GetArticleRelationsAction gara = new GetArticleRelationsAction(sourceID);
        gara.execute(t);
        return gara.relations;
    }

    public ArticleRelation[] getArticleRelations(int sourceID) throws SQLException
    {
        GetArticleRelationsAction gara = new GetArticleRelationsAction(sourceID);
        mContentManager.doQuery(gara);
        return gara.relations;
    }

    public ArticleRelation[] getReverseArticleRelations(int targetID) throws SQLException
    {
        GetArticleRelationsAction gara = new GetArticleRelationsAction(targetID, true);
        mContentManager.doQuery(gara);
        return gara.relations;
    }
    
    /**
     * Looks for any relation running the other way, from ar's target back to its source; one or
     * more rows means true.
     */
    public boolean hasReverse(ArticleRelation ar) throws SQLException {
        GetArticleRelationsAction gara = new GetArticleRelationsAction(ar.getTargetID(), ar.getSourceID());
        mContentManager.doQuery(gara);
        return gara.relations.length > 0;
    }

  	///////////////////////////////////////////////////////////////
  	//   Reference
  	///////////////////////////////////////////////////////////////
    public class GetReferencesAction implements TransactionOperation
    {
        public Reference[] references = null;
        Hashtable where = new Hashtable();
        ArrayList constraints = null;
        ArrayList constraintsBD = null;
        ArrayList constraintsInteger = null;
        boolean loadAttrs = false;
        boolean previewArticles = false;
        int previewId = 0;
        
        public GetReferencesAction(int relationID,
                                   int articleID,
                                   int entityID,
                                   int[] relationTypes,
                                   int minPriority,
                                   int maxPriority,
                                   boolean loadAttrs,
                                   boolean previewArticles) 
        {
            this.loadAttrs = loadAttrs;
            this.previewArticles = previewArticles;
            constraints = new ArrayList();
            constraintsBD = new ArrayList();
            constraintsInteger = new ArrayList();
            // The preview state code is looked up on every construction, even when previewArticles
            // is true and it is never bound.
            previewId = getStateType("preview");
            // A relationID other than -1 is the only filter applied: article, entity, preview,
            // type and priority arguments are then all ignored.
            if (relationID != -1) {
                constraints.add("r.relationID = ?");
                constraintsBD.add(BigDecimal.valueOf(relationID));
            } else {
                if (articleID != -1) {
                    constraints.add("r.articleID = ?");
                    constraintsBD.add(BigDecimal.valueOf(articleID));
                }
                if (entityID != -1) {
                    constraints.add("r.referenceID = ?");
                    constraintsBD.add(BigDecimal.valueOf(entityID));
                }
                // Excluding previews needs the ArticleMetaContent join that execute adds, where
                // Art_codeID holds the article state. Rows whose state equals the preview code are
                // dropped.
                if (!previewArticles) {
                    constraints.add("amc.Art_codeID != ?");
                    constraintsBD.add(BigDecimal.valueOf(previewId));
                }
                // One type gives "r.codeID = ?", several give an IN list with one placeholder
                // each, and an empty array adds nothing. For {3, 7} the fragment is "r.codeID in
                // (?,?)", binding 3 then 7.
                if (relationTypes != null) {
                    if (relationTypes.length == 1) {
                        constraints.add("r.codeID = ?");
                        constraintsBD.add(BigDecimal.valueOf(relationTypes[0]));
                    } else if (relationTypes.length > 1) {
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < relationTypes.length; i++) {
                            if (i > 0) {
                                sb.append(",");
                            }
                            sb.append("?");
                            constraintsBD.add(BigDecimal.valueOf(relationTypes[i]));
                        }
                        constraints.add("r.codeID in ("+sb.toString()+")");
                    }
                }
                // The priority bounds are appended last and kept in the separate Integer list.
                // execute numbers their placeholders after all BigDecimal ones, which only works
                // because no BigDecimal constraint follows them.
                if (minPriority != -1) {
                    constraints.add("r.priority >= ?");
                    constraintsInteger.add(Integer.valueOf(minPriority));
                }
                if (maxPriority != -1) {
                    constraints.add("r.priority <= ?");
                    constraintsInteger.add(Integer.valueOf(maxPriority));
                }
            }
        }

        /**
         * Joins the constraint fragments with the separator; null or empty input gives an empty
         * string.
         */
        public String join(ArrayList v, String sep) {
            if (v == null || v.size() == 0)
                return "";
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < v.size(); i++) {
                if (i > 0)
                    sb.append(sep);
                sb.append((String)v.get(i));
            }
            return sb.toString();
        }
    
        public void execute(Transaction t) throws SQLException
        {
        	long start = System.currentTimeMillis();
            PersistentFactory factory = mPersistentFactory;
            neo.xredsys.Reference r = factory.createReference();
            Fossil fossil = t.getIntrospector().getFossil(r.getClass());
            Object[] objects;
            // No constraints means a plain Fossil select with the empty where table. Because the
            // constructor always creates the list, this happens only when every filter is -1 or
            // null and previews are included.
            if (constraints == null || constraints.size() == 0) {
                objects = fossil.select(where, true, t.getConnection());
                references = new Reference[objects.length];
                System.arraycopy(objects, 0, references, 0, objects.length);
            } else {
                // Columns are read back by position: 1 to 5 are the reference fields, and 6 and 7
                // are the attribute key and value when loadAttrs is set.
                StringBuffer sql = new StringBuffer("select r.relationID,r.articleID,r.referenceID,r.codeID,r.priority");
                if (loadAttrs) {
                    sql.append(",ra.aKey,ra.aValue");
                    // The left outer join keeps references that have no attributes. The
                    // parentheses let the comma-joined ArticleMetaContent table below sit next to
                    // the join.
                    sql.append(" from (Reference r left outer join ReferenceAttribute ra on r.relationID=ra.relationID)");
                } else {
                    sql.append(" from Reference r");
                }
    			if (!previewArticles) {
    				sql.append(", ArticleMetaContent amc");
    			}
                sql.append(" where ");
                sql.append(join(constraints, " and "));
    			if (!previewArticles) {
    				sql.append(" and r.articleID=amc.articleID");
    			}
                // Ordering by relationID within each priority keeps all attribute rows of one
                // reference next to each other, which the grouping loop depends on.
                if (loadAttrs) {
                    sql.append(" order by r.priority, r.relationID");
                } else {
                    sql.append(" order by r.priority");
                }
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("GetReferencesAction: sql=" + sql.toString());
                }
                PreparedStatement stmt = null;
                try {
                	stmt = t.getConnection().prepareStatement(sql.toString());
                	for (int i = 0; i < constraintsBD.size(); i++) {
                		stmt.setBigDecimal(i+1, (BigDecimal)constraintsBD.get(i));
                	}
                	// Integer placeholders start right after the BigDecimal ones. With articleID,
                	// preview exclusion and minPriority set, positions 1 and 2 take BigDecimals
                	// and position 3 the priority.
                	int size = constraintsBD.size();
                	for (int i = 0; i < constraintsInteger.size(); i++) {
                		stmt.setInt(i+1+size, ((Integer)constraintsInteger.get(i)).intValue());
                	}
	                ResultSet rs = stmt.executeQuery();
	                
                    List referenceList = new ArrayList();
                    BigDecimal id = null;
                    Reference ref = null;
                    HashMap attrs = null;
                    // A new Reference starts whenever the relationID differs from the previous
                    // row. Rows (10,k1,v1), (10,k2,v2), (11,k3,v3) give reference 10 with two
                    // attributes and reference 11 with one.
                    while (rs.next()) {
                           id = rs.getBigDecimal(1);
                        if (ref == null || !ref.getRelationIDBD().equals(id)) {
                            ref = factory.createReference();;
                            ref.setRelationIDBD(id);
                            ref.setArticleIDBD(rs.getBigDecimal(2));
                            ref.setReferenceIDBD(rs.getBigDecimal(3));
                            ref.setCodeIDBD(rs.getBigDecimal(4));
                            ref.setPriority(rs.getInt(5));
                            referenceList.add(ref);
                            if (loadAttrs) {
                                attrs = new HashMap();
                                ref.setAttributes(attrs);
                            }
                        }
                        if (loadAttrs) {
                            attrs.put(rs.getString(6), rs.getString(7));
                        }
                    }
                    references = new Reference[referenceList.size()];
                    // toArray fills the pre-sized array, so the result keeps the SQL order: by
                    // priority, then by relationID.
                    references = (Reference[]) referenceList.toArray(references);
                } finally {
                	if (stmt != null)
                		stmt.close();
                }
            }
        }
    }
    
  	///////////////////////////////////////////////////////////////
  	//   Reference
  	///////////////////////////////////////////////////////////////
    public Reference[] getReferences(int relationID,
                                    int articleID,
                                    int entityID,
                                    int[] relationTypes,
                                    int minPriority,
                                    int maxPriority,
                                    boolean loadAttrs)
                            throws SQLException
    {
        return getReferences(relationID, articleID, entityID, relationTypes, minPriority, maxPriority, loadAttrs, true);
    }
    
    public Reference[] getReferences(int relationID,
                                     int articleID,
                                     int entityID,
                                     int[] relationTypes,
                                     int minPriority,
                                     int maxPriority,
                                     boolean loadAttrs,
                                     boolean previewArticles)
                            throws SQLException
    {
        GetReferencesAction get = new GetReferencesAction(relationID, articleID, entityID, relationTypes, minPriority, maxPriority, loadAttrs, previewArticles);
        mContentManager.doQuery(get);
        return get.references;
    }
    
    /**
     * Builds its WHERE text by concatenating the int arguments. Validate requires at least one of
     * relationID, articleID or entityID, and a set relationID again overrides the other filters.
     */
    public class DeleteReferencesAction implements ReentrantTransactionOperation
    {
        Object[] toDelete = null;
        Vector constraints = null;
        
        public DeleteReferencesAction(int relationID, int articleID, int entityID, int[] relationTypes)
        {
            Validate.isTrue(relationID != -1 || entityID != -1 || articleID != -1, "relationID, articleID or entityID has to be set.");
        	constraints = new Vector();
            if (relationID != -1) {
            	constraints.addElement("Reference.relationID = " + relationID);
            } else {
            	if (articleID != -1) {
            		constraints.addElement("Reference.articleID = " + articleID);
            	}
            	if (entityID != -1) {
            		constraints.addElement("Reference.referenceID = " + entityID);
				}
            	if (relationTypes != null) {
            		if (relationTypes.length == 1) {
            			constraints.addElement("Reference.codeID = " + relationTypes[0]);
            		} else if (relationTypes.length > 1) {
            			StringBuffer sb = new StringBuffer();
            			for (int i = 0; i < relationTypes.length; i++) {
            				if (i > 0) {
            					sb.append(",");
            				}
            				sb.append("" + relationTypes[i]);
            			}
            			constraints.addElement("Reference.codeID in ("+sb.toString()+")");
            		}
            	}
			}
        }

        public String join(Vector v, String sep) {
            if (v == null || v.size() == 0)
                return "";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < v.size(); i++) {
                if (i > 0)
                    sb.append(sep);
                sb.append((String)v.elementAt(i));
            }
            return sb.toString();
        }
    
        public void execute(Transaction t) throws SQLException
        {
    	    if (constraints == null) {
                for (int i = 0; i < toDelete.length; i++) {
			    	deleteReferenceAttributes(((Reference)toDelete[i]).getRelationID());
                }
                PersistentFactory factory = mPersistentFactory;
                neo.xredsys.Reference r = factory.createReference();
                Fossil fossil = t.getIntrospector().getFossil(r.getClass());
                fossil.delete(toDelete, t.getConnection());
    		}else {
			    // Attributes go first because every attribute query below finds its rows through
			    // Reference. Deleting the references first would leave nothing for the attribute
			    // delete to match.
			    String where = join(constraints, " and ");
		        String attrsql = "delete from ReferenceAttribute";
		        // The DELETE form is chosen by the databaseProductName system property: a
		        // multi-table "using" delete, a join delete, or by default an IN subquery. For
		        // articleID 42 the default is "delete from ReferenceAttribute where relationID in
		        // (select relationID from Reference where Reference.articleID = 42)".
		        if ("MySQL".equals(System.getProperty("databaseProductName"))) {
		        	attrsql += " using ReferenceAttribute, Reference where Reference.relationID=ReferenceAttribute.relationID and " + where;
		        } else if ("Cache".equals(System.getProperty("databaseProductName"))) {
			        attrsql = "delete ReferenceAttribute from Reference where Reference.relationID=ReferenceAttribute.relationID and " + where;
			    } else {
		        	attrsql += " where relationID in (select relationID from Reference where " + where + ")";
		        }
		
			    String sql = "delete from Reference where " + where;
			    mLogger.debug("deleting ReferenceAttribute: " + attrsql);
			    mLogger.debug("deleting Reference: " + sql);
			    // Each statement is opened and closed in its own try block, so the Reference
			    // delete runs only after the attribute statement has finished and been closed.
			    Statement stmt = null;
		        try {
		            stmt = t.getConnection().createStatement();
		            stmt.executeUpdate(attrsql);
		        } finally {
		        	if (stmt != null)
		        		stmt.close();
		        }
		        stmt = null;
		        try {
		            stmt = t.getConnection().createStatement();
		            stmt.executeUpdate(sql);
		        } finally {
		        	if (stmt != null)
		        		stmt.close();
		        }
			}
        }
    }
    
    /**
     * One ReferenceAttribute per map entry, stamped with the reference's relationID. Order follows
     * HashMap key iteration. A null or empty map gives an empty array rather than null.
     */
    public ReferenceAttribute[] generateReferenceAttributes(Reference ref) {
        HashMap attrs = ref.getAttributes();
        if (attrs == null || attrs.size() == 0) {
            return new ReferenceAttribute[0];
        }
        ReferenceAttribute[] result = new ReferenceAttribute[attrs.size()];
        Set set = attrs.keySet();
        int pos = 0;
        for (Iterator it = set.iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            String value = (String) attrs.get(key);
            result[pos] = mPersistentFactory.createReferenceAttribute();
            result[pos].setKey(key);
            result[pos].setValue(value);
            result[pos].setRelationID(ref.getRelationID());
            pos++;
        }
        return result;
    }

    /**
     * Writes only the four named properties of each relation through one Fossil update call.
     */
    public class UpdateArticleRelationsAction implements ReentrantTransactionOperation
    {
        ArticleRelation[] toUpdate = null;
        
        public UpdateArticleRelationsAction(ArticleRelation[] toUpdate)
        {
            this.toUpdate = toUpdate;
        }
        
        public void execute(Transaction t) throws SQLException
        {
            PersistentFactory factory = mPersistentFactory;
            ArticleRelation r = factory.createArticleRelation();
            Fossil fossil = t.getIntrospector().getFossil(r.getClass());
            mLogger.debug("UpdateArticleRelationsAction: modified " + toUpdate.length + " relations.");
            Vector<String> cols = new Vector<String>();
            cols.addElement("sourceIDBD");
            cols.addElement("targetIDBD");
            cols.addElement("relationTypeBD");
            cols.addElement("priority");
            fossil.update(toUpdate, cols.toArray(new String[0]), t.getConnection());
        }
    }

    public void updateArticleRelations(ArticleRelation[] articleRelations) throws SQLException {
    	UpdateArticleRelationsAction ura = new UpdateArticleRelationsAction(articleRelations);
        mContentManager.doTransaction(ura);
    }

    /**
     * Replaces a reference's columns and all of its attributes inside the caller's transaction.
     */
    public class UpdateReferencesAction implements ReentrantTransactionOperation
    {
        Reference[] toUpdate = null;
        
        public UpdateReferencesAction(Reference[] toUpdate)
        {
            this.toUpdate = toUpdate;
        }
        
        /**
         * First pass: totals the attribute count so a single array can hold every regenerated
         * attribute, and deletes the stored attributes of each reference in the same transaction.
         */
        public void execute(Transaction t) throws SQLException
        {
            int size = 0;
            for (int i = 0; i < toUpdate.length; i++) {
                size += toUpdate[i].getAttributes().size();
	    		deleteReferenceAttributes(t, toUpdate[i].getRelationID());
            }

            PersistentFactory factory = mPersistentFactory;
            neo.xredsys.Reference r = factory.createReference();
            Fossil fossil = t.getIntrospector().getFossil(r.getClass());
            mLogger.debug("InsertReferencesAction: inserted " + toUpdate.length + " references");
            Vector<String> cols = new Vector<String>();
            cols.addElement("articleIDBD");
            cols.addElement("referenceIDBD");
            cols.addElement("codeIDBD");
            cols.addElement("priority");
            fossil.update(toUpdate, cols.toArray(new String[0]), t.getConnection());

            // Each reference's attributes are copied in at the running offset pos. References with
            // 2 and 3 attributes fill slots 0–1 and 2–4.
            ReferenceAttribute[] ra = new ReferenceAttribute[size];
            ReferenceAttribute[] perRef;
            int pos = 0;
            for (int i = 0; i < toUpdate.length; i++) {
                 perRef = generateReferenceAttributes(toUpdate[i]);
                 System.arraycopy(perRef, 0, ra, pos, perRef.length);
                 pos += perRef.length;
            }
            // Reinserting after the delete makes the stored attributes match the in-memory maps
            // exactly, with new attributeIDs.
            insertReferenceAttributes(t, ra);

            mLogger.debug("InsertReferencesAction: updated " + ra.length + " reference attributes");
        }
    }

    public void updateReference(Reference ref) throws SQLException {
    	UpdateReferencesAction ura = new UpdateReferencesAction(new Reference[] {ref});
        mContentManager.doTransaction(ura);
    }

    /**
     * Inserts references one at a time, because each reference's generated relationID must be read
     * back before its attributes can be linked to it.
     */
    public class InsertReferencesAction implements ReentrantTransactionOperation
    {
        Reference[] toInsert;
        
        public InsertReferencesAction(Vector refs)
        {
            toInsert = new Reference[refs.size()];
            refs.copyInto(toInsert);
        }

        public InsertReferencesAction(Reference[] pRefs) {
        	toInsert = pRefs;
		}

        public void execute(Transaction t) throws SQLException
        {
            PersistentFactory factory = mPersistentFactory;
            neo.xredsys.Reference r = factory.createReference();
            Fossil fossil = t.getIntrospector().getFossil(r.getClass());
            mLogger.debug("InsertReferencesAction: inserted " + toInsert.length + " references");
            Vector cols = new Vector();
            cols.addElement("articleIDBD");
            cols.addElement("referenceIDBD");
            cols.addElement("codeIDBD");
            cols.addElement("priority");
            for (int i = 0; i < toInsert.length; i++) {
                fossil.insert(toInsert[i], asArray(cols), t.getConnection());
                // getIdentity reads the identity generated for the Reference table on this
                // connection, so it must come directly after this insert and before the attribute
                // inserts below.
                toInsert[i].setRelationID(DBUtil.getIdentity(t.getConnection(), fossil.getTableName()));
                HashMap attrs = toInsert[i].getAttributes(false);
                Set set = attrs.keySet();
                // Builds the attribute rows from the map, stamped with the relationID just
                // obtained. An empty map gives an empty array and inserts nothing.
                ReferenceAttribute[] ra = new ReferenceAttribute[attrs.size()];
                int pos = 0;
                for (Iterator it = set.iterator(); it.hasNext(); ) {
                     ra[pos] = mPersistentFactory.createReferenceAttribute();
                     String key = (String) it.next();
                     ra[pos].setKey(key);
                     ra[pos].setValue((String)attrs.get(key));
                     ra[pos].setRelationID(toInsert[i].getRelationID());
                     pos++;
                }
                insertReferenceAttributes(t, ra);
                mLogger.debug("InsertReferencesAction: inserted " + ra.length + " reference attributes");
            }
        }
    }
    
    public void deleteReferences(int relationID, int articleID, int entityID, int[] relationTypes) throws SQLException
    {
        DeleteReferencesAction dra = new DeleteReferencesAction(relationID, articleID, entityID, relationTypes);
        mContentManager.doTransaction(dra);
    }
    
    public void deleteReferences(Transaction t, int relationID, int articleID, int entityID, int[] relationTypes) throws SQLException
    {
        DeleteReferencesAction dra = new DeleteReferencesAction(relationID, articleID, entityID, relationTypes);
        dra.execute(t);
    }

    public void insertReferences(Reference[] pRefs) throws SQLException {
    	InsertReferencesAction insert = new InsertReferencesAction(pRefs);
        mContentManager.doTransaction(insert);
	}

    public void insertReferences(Transaction t, Reference[] pRefs) throws SQLException {
    	InsertReferencesAction insert = new InsertReferencesAction(pRefs);
        insert.execute(t);
	}

   /**
    * The Vector overloads copy the elements into a Reference[] at construction, so any other
    * element type fails there with ArrayStoreException.
    */
   public void insertReferences(Vector v) throws SQLException
    {
        InsertReferencesAction insert = new InsertReferencesAction(v);
        mContentManager.doTransaction(insert);
    }
    
    public void insertReferences(Transaction t, Vector v) throws SQLException
    {
        InsertReferencesAction insert = new InsertReferencesAction(v);
        insert.execute(t);
    }

    /**
     * The single-reference forms wrap the reference in a one-element Vector and reuse the bulk
     * path.
     */
    public void insertReference(Reference ref) throws SQLException {
        Vector v = new Vector();
        v.addElement(ref);
        insertReferences(v);
    }

    public void insertReference(Transaction t, Reference ref) throws SQLException {
        Vector v = new Vector();
        v.addElement(ref);
        insertReferences(t, v);
    }


    /**
     * Inserts attributes one by one so each generated attributeID can be read back onto its
     * object.
     */
    public class InsertReferenceAttributeAction implements TransactionOperation
    {
        ReferenceAttribute[] attrs = null;
        
        public InsertReferenceAttributeAction(ReferenceAttribute attr)
        {
            attrs = new ReferenceAttribute[1];
            attrs[0] = attr;
        }

        public InsertReferenceAttributeAction(ReferenceAttribute[] attrs)
        {
            this.attrs = attrs;
        }
        
    
        public void execute(Transaction t) throws SQLException
        {
            if(attrs != null) {
                PersistentFactory factory = mPersistentFactory;
                ReferenceAttribute r = factory.createReferenceAttribute();
                Fossil fossil = t.getIntrospector().getFossil(r.getClass());
                Vector cols = new Vector();
                cols.addElement("relationIDBD");
                cols.addElement("key");
                cols.addElement("value");
                for (int i = 0; i < attrs.length; i++) {
                	// An attribute with a null key is skipped entirely. A null value is stored as
                	// an empty string, and the object is updated to match.
                	if (attrs[i].getKey() != null) {
                        if (attrs[i].getValue() == null) {
                            attrs[i].setValue("");
                        }
                        fossil.insert(attrs[i], asArray(cols), t.getConnection());
                       	// Identity is read right after each insert, so attributeID holds the key
                       	// of this attribute's row.
                       	attrs[i].setAttributeID(DBUtil.getIdentity(t.getConnection(), fossil.getTableName()));
                        mLogger.debug("Inserted ReferenceAttribute with attributeID="+attrs[i].getAttributeID()+", relationID="+attrs[i].getRelationID()+", ["+attrs[i].getKey()+" = "+attrs[i].getValue()+"]");
                    }
                }
            }
        }
    }
    
    public void insertReferenceAttributes(Transaction t, ReferenceAttribute[] attrs) throws SQLException
    {
        InsertReferenceAttributeAction iraa = new InsertReferenceAttributeAction(attrs);
        iraa.execute(t);
    }
    
    /**
     * Deletes every attribute row of one relationID through a Fossil selector on relationIDBD.
     */
    public class DeleteReferenceAttributeAction implements TransactionOperation
    {
        ReferenceAttribute[] attrs = null;
        Hashtable where = null;
        
        public DeleteReferenceAttributeAction(int relationID)
        {           
            where = new Hashtable();
            where.put("relationIDBD", BigDecimal.valueOf((long)relationID));
        }
    
        public void execute(Transaction t) throws SQLException
        {
            PersistentFactory factory = mPersistentFactory;
            ReferenceAttribute r = factory.createReferenceAttribute();
            Fossil fossil = t.getIntrospector().getFossil(r.getClass());
            if (attrs != null) {
                fossil.delete(attrs, t.getConnection());
            } else if(where != null) {
                fossil.delete(where, true, t.getConnection());
            }
        }
    }

    /**
     * Runs the attribute delete in its own transaction, separate from any the caller holds.
     */
    public void deleteReferenceAttributes(int relationID) throws SQLException {
        DeleteReferenceAttributeAction draa = new DeleteReferenceAttributeAction(relationID);
        mContentManager.doTransaction(draa);
    }

    public void deleteReferenceAttributes(Transaction t, int relationID) throws SQLException {
        DeleteReferenceAttributeAction draa = new DeleteReferenceAttributeAction(relationID);
        draa.execute(t);
    }

    /**
     * Loads all attributes of one relationID; result stays null until execute runs.
     */
    public class GetReferenceAttributeAction implements TransactionOperation
    {
        Hashtable where = null;
        public ReferenceAttribute[] result;
        
        public GetReferenceAttributeAction(int relationID)
        {           
            where = new Hashtable();
            where.put("relationIDBD", BigDecimal.valueOf((long)relationID));
        }
    
        public void execute(Transaction t) throws SQLException
        {
            if(where != null) {
                PersistentFactory factory = mPersistentFactory;
                ReferenceAttribute r = factory.createReferenceAttribute();
                Fossil fossil = t.getIntrospector().getFossil(r.getClass());
                Object[] objects = fossil.select(where, true, t.getConnection());
                result = new ReferenceAttribute[objects.length];
                System.arraycopy(objects, 0, result, 0, objects.length);
            	mLogger.debug("GetReferenceAttributeAction loaded "+objects.length+" attributes for relationID="+(where.get("relationIDBD").toString()));
            }
        }
    }   
    
    /**
     * Runs the read through doTransaction, and returns the loaded attributes in the order the
     * Fossil gives them.
     */
    public ReferenceAttribute[] getReferenceAttributes(int relationID) throws SQLException {
        GetReferenceAttributeAction graa = new GetReferenceAttributeAction(relationID);
        mContentManager.doTransaction(graa);
        return graa.result;
    }

   	///////////////////////////////////////////////////////////////
    //   Article
    ///////////////////////////////////////////////////////////////

    public Article copyArticle(Article src) {
        Article dest = new Article();
    	copyArticle(src, dest);
    	return dest;
    }

    /**
     * Copies ids, meta content, the elements map, local home section ids, relative URIs with their
     * default flags, publication id and variants.
     */
    public void copyArticle(Article src, Article dest) {
    	copyContent(src, dest);
    	copyArticleMetaContent(src, dest);
    	
    	// Cloning gives dest its own map, so adding or removing elements on one article leaves the
    	// other's map alone; the String values are shared.
    	dest.setElements((HashMap<String,String>)src.getElements().clone());
		copyLocalHomeSectionIds(src, dest);
		for (ArticleURI articleURI : src.getRelativeArticleURIs()) {
			dest.addRelativeURI(URI.create(articleURI.getURI()), articleURI.isDefault());
		}

		// A SQLException while reading the source's publication id is swallowed, and dest keeps
		// whatever publication id it already had.
		try {
            dest.setPublicationID(src.getPublicationID());
    	} catch(SQLException dbe) {}
		dest.setVariants(src.getVariants());

	}

	private void copyLocalHomeSectionIds(Article pSrc, Article pDest) {
		for (Integer id : pSrc.getLocalHomeSectionIds()) {
			pDest.addLocalHomeSectionId(id);
		}
	}

	/**
	 * Each timestamp is copied into a new Timestamp, so changing one article's dates never changes
	 * the other's. A null source date is skipped, and dest keeps its existing value for that
	 * field.
	 */
	public void copyArticleMetaContent(ArticleMetaContentInterface src, ArticleMetaContentInterface dest) {
	    dest.setPrinted(src.getPrinted());
	    Timestamp t;
	    if ((t = src.getPublishDate()) != null) {
			dest.setPublishDate(new Timestamp(t.getTime()));
		}
		if ((t = src.getActivateDate()) != null) {
			dest.setActivateDate(new Timestamp(t.getTime()));
		}
		if ((t = src.getExpireDate()) != null) {
			dest.setExpireDate(new Timestamp(t.getTime()));
		}
		if ((t = src.getCreationDate()) != null) {
			dest.setCreationDate(new Timestamp(t.getTime()));
		}
		if ((t = src.getLastModified()) != null) {
			dest.setLastModified(new Timestamp(t.getTime()));
		}
		if ((t = src.getFirstPublished()) != null) {
			dest.setFirstPublished(new Timestamp(t.getTime()));
		}   	
	    dest.setArticleState(src.getArticleState());
	    dest.setStateChange(src.getStateChange());
	    dest.setPriority(src.getPriority());
	    dest.setArticleID(src.getArticleID());
	    dest.setLayoutID(src.getLayoutID());
	    dest.setArticleType(src.getArticleType());
	    dest.setSource(src.getSource());
	    dest.setSourceID(src.getSourceID());
		dest.setUUID(src.getUUID());
	}

    /**
     * Copies only the three id fields, not the text body. A null source or destination is logged
     * and ignored rather than thrown.
     */
    public void copyContent(ContentInterface source, ContentInterface dest) {
		if (source == null) {
			if (isLoggingError()) {
				logError("source is null in copyContent");
			}
			return;
		}
		if (dest == null) {
			if (isLoggingError()) {
				logError("dest is null in copyContent");
			}
			return;
		}
		
		dest.setArticleID(source.getArticleID());
		dest.setContentID(source.getContentID());
		dest.setLangID(source.getLangID());
		
	} 


	/**
	 * Returns null, not an empty array, when no article is in the preview state. The local Result
	 * class carries the array out of the anonymous operation.
	 */
	public ArticleMetaContent[] getPreviewArticles() throws SQLException {
		class Result {
			ArticleMetaContent as[];
		}
		final Result res = new Result();
		
		mContentManager.doQuery(new TransactionOperation() {
			public void execute(Transaction t) throws SQLException {
				ArticleMetaContent ahandle = mPersistentFactory.createArticleMetaContent();
				Fossil fossil = t.getIntrospector().getFossil(ahandle.getClass());
				Hashtable selector = new Hashtable();
				selector.put("articleStateBD", BigDecimal.valueOf(getStateType("preview")));
				Object[] objects = fossil.select(selector, true, t.getConnection());
				if(objects != null && objects.length > 0){
					res.as = new ArticleMetaContent[objects.length];
					System.arraycopy(objects, 0, res.as, 0, objects.length);
				}
			}
		});
		return res.as;
	}
	 

	/**
	 * contentType is ignored; the first Content row of the article is returned, or null if it has
	 * none.
	 */
	public Content getContent(Transaction t, int articleID, int contentType) throws SQLException {
        return getXMLContent(t, articleID);
    }

    public Section getHomeSection(Transaction t, int articleID) throws SQLException {
        GetHomeSectionAction ghsa = new GetHomeSectionAction(articleID);
        ghsa.execute(t);
        return ghsa.section;
    }

    /**
     * Home-section lookup in three steps: the ArticleSection row with priority 1; failing that,
     * any linked section of type normal, default or forum; failing both, an info log and a null
     * section.
     */
    public class GetHomeSectionAction implements TransactionOperation {
        int articleID;
        Section section;

        public GetHomeSectionAction(int articleID) {
            this.articleID = articleID;
        }

        public void execute(Transaction t) throws SQLException {
            int sectionID = -1;
            SectionManager sm = SectionManager.getSectionManager();
            String sql = "select sectionID from ArticleSection "
                        +"where articleID=? and priority=1";
            PreparedStatement stmt = null;
            try {
            	stmt = t.getConnection().prepareStatement(sql);
            	stmt.setBigDecimal(1, BigDecimal.valueOf(articleID));
            	ResultSet rs = stmt.executeQuery();
            	// Only the first row is used, so if the database holds several priority-1 links,
            	// which one wins depends on row order.
            	if (rs.next()) {
            		sectionID = rs.getInt(1);
            	}
            } finally {
            	if (stmt != null)
            		stmt.close();
            }
            // Section type codes are resolved by name on each fallback, then bound as the three
            // accepted codeID values.
            if (sectionID == -1) {
                int normalType = sm.getSectionType(t, "normal");
                int defaultType = sm.getSectionType(t, "default");
                int forumType = sm.getSectionType(t, "forum");
                sql = "select ArticleSection.sectionID from ArticleSection,Section s "
                            +"where ArticleSection.articleID=? and ArticleSection.sectionID= s.sectionID "
                            +"and(s.codeID = ? or s.codeID = ? or s.codeID = ?)";
                stmt = null;
                try {
                	stmt = t.getConnection().prepareStatement(sql);
                	stmt.setBigDecimal(1, BigDecimal.valueOf(articleID));
                	stmt.setBigDecimal(2, BigDecimal.valueOf(normalType));
                	stmt.setBigDecimal(3, BigDecimal.valueOf(defaultType));
                	stmt.setBigDecimal(4, BigDecimal.valueOf(forumType));
                	ResultSet rs = stmt.executeQuery();
                	if (rs.next())
                		sectionID = rs.getInt(1);
                } finally {
                	if (stmt != null)
                		stmt.close();
                }
            }
            if (sectionID == -1) {
            	if (isLoggingInfo()) {
            		logInfo("Could not find homesection for article with id: " + articleID + ".  Article has no section relation.");
            	}
            } else {
            	section = sm.getSection(t, sectionID);
            }
        }
    }

	/**
	 * With a null transaction the lookup runs as its own read query; otherwise it joins the
	 * caller's.
	 */
	@SuppressWarnings({"SameParameterValue"})
	public Set<Integer> getLocalHomeSectionIds(Transaction pTransaction, int pArticleID) throws SQLException {
		GetLocalHomeSectionsAction action = new GetLocalHomeSectionsAction(pArticleID);
		if (pTransaction != null)
			action.execute(pTransaction);
		else
			mContentManager.doQuery(action);
		return action.mLocalHomeSectionIds;
	}

	public class GetLocalHomeSectionsAction implements TransactionOperation {
		int mArticleID;
		Set<Integer> mLocalHomeSectionIds = new HashSet<Integer>();
		/**
		 * Priority 2 in ArticleSection marks local home sections, as priority 1 marks the home
		 * section in GetHomeSectionAction. The constant is concatenated into the SQL text.
		 */
		final int LOCAL_HOME_SECTION_PRIORITY = 2;

		public GetLocalHomeSectionsAction(int pArticleID) {
			mArticleID = pArticleID;
		}

		public void execute(Transaction t) throws SQLException {
			String sql = "select sectionID from ArticleSection where articleID=? and priority=" + LOCAL_HOME_SECTION_PRIORITY;
			PreparedStatement stmt = null;
			try {
				stmt = t.getConnection().prepareStatement(sql);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mArticleID));
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					mLocalHomeSectionIds.add(rs.getInt(1));
				}
			} finally {
				if (stmt != null)
					stmt.close();
			}
		}
	}

	/**
	 * pArticleToCopy is the original article. The ArticleVariant row for that original and code
	 * gives the variant's own article id, and that whole article is deleted in the same
	 * transaction. Only an id above 0 triggers the delete.
	 */
	public void deleteVariant(Transaction pTransaction, final int pArticleToCopy, final int pCodeId) throws SQLException {
		final AtomicInteger id = new AtomicInteger(-1);
		new QueryTransactionOperation() {
			@Override
			protected void process(ResultSet pResultSet) throws SQLException {
				if (pResultSet.next()) {
					id.set(pResultSet.getInt(1));
				}
			}

			@Override
			protected void populate(PreparedStatement pStatement) throws SQLException {
				pStatement.setInt(1, pArticleToCopy);
				pStatement.setInt(2, pCodeId);
 			}

			@Override
			protected String createSQL() {
				return "SELECT articleVariantID from ArticleVariant where articleID=? and codeID=?";
			}
		}.execute(pTransaction);
		if (id.get() > 0) {
			deleteArticle(pTransaction, id.get());
		}
	}

	/**
	 * Makes the variant with code pCodeId the article's content again. The original takes the
	 * variant's meta data, content and elements but keeps its id, source and sourceID. Its section
	 * links, list entries, person roles, outgoing relations, tags and binary relations are
	 * replaced by the variant's, and then the variant is deleted. The steps share state through
	 * the holders below, so their order in the array matters.
	 */
	public void revertToVariant(Transaction pTransaction, final int pArticleId, final int pCodeId) throws SQLException {
		// Mutable holders because the inner operations need final references, and the variant's id
		// is only known once the second step has run. The copy actions read intValue at populate
		// time, after it has been set.
		final AtomicInteger originalArticleId = new AtomicInteger(pArticleId);
		final AtomicInteger variantArticleId = new AtomicInteger();
		final List<Integer> sectionIds = new ArrayList<Integer>();
		final GetArticleAction loadOriginalArticleAction = new GetArticleAction(pArticleId, 0);
		// Created with no article and filled in by the second step before it runs.
		// mUpdateLastModified=false keeps the article's lastModified as it is.
		final UpdateArticleAction updateArticleAction = new UpdateArticleAction(null, -1);
		updateArticleAction.mUpdateLastModified = false;
		CompositeTransactionOperation composite = new CompositeTransactionOperation(new TransactionOperation[]{
				loadOriginalArticleAction,
				new TransactionOperation() {
					public void execute(Transaction t) throws SQLException {
						Article original = loadOriginalArticleAction.a;
						Validate.notNull(original, "Article not found");
						Article variant = original.getVariant(pCodeId);
						Validate.notNull(variant, "Article variant not found");
						variantArticleId.set(variant.getArticleID());
						// Source and sourceID are saved because copyArticleMetaContent overwrites
						// them with the variant's values. Restoring them keeps the original's
						// external identity and its source-uniqueness check unchanged.
						String originalSource = original.getSource();
						String originalSourceID = original.getSourceID();
						copyArticleMetaContent(variant, original);
						copyContent(variant, original);
						original.setElements(variant.getElements());
						// Both copy helpers set the variant's articleID, so the original id must
						// be put back before the update, or the variant's row would be rewritten
						// instead.
						original.setArticleID(pArticleId);
						original.setSource(originalSource);
						original.setSourceID(originalSourceID);
						updateArticleAction.a = original;
						updateArticleAction.publicationID = original.getPublicationID();
					}
				},
				updateArticleAction,
				new PreparedStatementTransactionOperation() {
					@Override
					protected void execute(PreparedStatement pStatement) throws SQLException {
						pStatement.execute();
					}

					@Override
					protected void populate(PreparedStatement pStatement) throws SQLException {
						pStatement.setInt(1, pArticleId);
					}

					@Override
					protected String createSQL() {
						return "DELETE FROM ArticleSection where articleID=?";
					}
				},
				new CopyArticleSectionRelationsAction(variantArticleId, originalArticleId),
				new QueryTransactionOperation() {
					@Override
					protected String createSQL() {
						return "select sectionID from ArticleSection where articleID=?";
					}

					@Override
					protected void populate(PreparedStatement pStatement) throws SQLException {
						pStatement.setInt(1, pArticleId);
					}

					@Override
					protected void process(ResultSet pResultSet) throws SQLException {
						while (pResultSet.next()) {
							sectionIds.add(pResultSet.getInt(1));
						}
					}
				},
				new PreparedStatementTransactionOperation() {
					@Override
					protected void execute(PreparedStatement pStatement) throws SQLException {
						pStatement.execute();
					}

					@Override
					protected void populate(PreparedStatement pStatement) throws SQLException {
						pStatement.setInt(1, pArticleId);
					}

					@Override
					protected String createSQL() {
						return "DELETE FROM ArticleList where articleID=?";
					}
				},
				new TransactionOperation() {
					public void execute(Transaction pTransaction) throws SQLException {
						for (int sectionId : sectionIds) {
							// Re-adds the article to the list of every section it is now linked
							// to, using the ids captured two steps earlier.
							getListDBManager().addArticleToSection(pTransaction, sectionId, pArticleId);
						}
					}
				},
				new PreparedStatementTransactionOperation() {
					@Override
					protected void execute(PreparedStatement pStatement) throws SQLException {
						pStatement.execute();
					}

					@Override
					protected void populate(PreparedStatement pStatement) throws SQLException {
						pStatement.setInt(1, pArticleId);
					}

					@Override
					protected String createSQL() {
						return "DELETE FROM PersonArticleRole where articleID=?";
					}
				},
				new CopyPersonArticleRoleAction(variantArticleId, originalArticleId),
				new PreparedStatementTransactionOperation() {
					@Override
					protected void execute(PreparedStatement pStatement) throws SQLException {
						pStatement.execute();
					}

					@Override
					protected void populate(PreparedStatement pStatement) throws SQLException {
						pStatement.setInt(1, pArticleId);
					}

					@Override
					protected String createSQL() {
						return "DELETE FROM ArticleRelation WHERE Art_articleID=?";
					}
				},
				new CopyArticleRelationsAction(variantArticleId, originalArticleId),
				new PreparedStatementTransactionOperation() {
					@Override
					protected void execute(PreparedStatement pStatement) throws SQLException {
						pStatement.execute();
					}

					@Override
					protected void populate(PreparedStatement pStatement) throws SQLException {
						// Tag relations are keyed by the article's URI identifier, so the
						// original's tag rows are found by that string rather than by number.
						URI variantIdentifier = IOHashKey.createURI(IOAtom.OBJECTTYPE_ARTICLE, pArticleId);
						pStatement.setString(1, variantIdentifier.toString());
					}

					@Override
					protected String createSQL() {
						return "DELETE FROM ContentTagRelation WHERE contentIdentifier=?";
					}
				},
				new CopyTagsAction(variantArticleId, originalArticleId),
				new PreparedStatementTransactionOperation() {
					@Override
					protected void execute(PreparedStatement pStatement) throws SQLException {
						pStatement.execute();
					}

					@Override
					protected void populate(PreparedStatement pStatement) throws SQLException {
						pStatement.setInt(1, pArticleId);
					}

					@Override
					protected String createSQL() {
						return "DELETE FROM ContentBinaryRelation WHERE contentIdentifier=?";
					}
				},
				new CopyBinaryAction(variantArticleId, originalArticleId),
				new TransactionOperation() {
					public void execute(Transaction t) throws SQLException {
						// Deleting the variant comes last, because every copy step above still
						// reads the variant's rows.
						deleteVariant(t, pArticleId, pCodeId);
					}
				}
		});
		composite.execute(pTransaction);
	}

	/**
	 * Copies all section links of one article to another in one INSERT…SELECT. Placeholder 1 is
	 * the destination and 2 the source; for source 5 and destination 8, each row (5, s, p) is
	 * copied as (8, s, p).
	 */
	private static class CopyArticleSectionRelationsAction extends PreparedStatementTransactionOperation {
		private final AtomicInteger mDestination;
		private final AtomicInteger mSource;

		public CopyArticleSectionRelationsAction(AtomicInteger pSource, AtomicInteger pDestination) {
			mSource = pSource;
			mDestination = pDestination;
		}

		@Override
		protected void execute(PreparedStatement pStatement) throws SQLException {
			pStatement.execute();
		}

		@Override
		protected void populate(PreparedStatement pStatement) throws SQLException {
			pStatement.setInt(1, mDestination.intValue());
			pStatement.setInt(2, mSource.intValue());
		}

		@Override
		protected String createSQL() {
			return "INSERT INTO ArticleSection (articleID, sectionID, priority) select ?, sectionID, priority from ArticleSection where articleID=?";
		}
	}

	/**
	 * Copies person roles the same way, keeping referenceID, codeID and message and swapping in
	 * the destination article id.
	 */
	private static class CopyPersonArticleRoleAction extends PreparedStatementTransactionOperation {
		private final AtomicInteger mDestination;
		private final AtomicInteger mSource;

		public CopyPersonArticleRoleAction(AtomicInteger pSource, AtomicInteger pDestination) {
			mSource = pSource;
			mDestination = pDestination;
		}

		@Override
		protected void execute(PreparedStatement pStatement) throws SQLException {
			pStatement.execute();
		}

		@Override
		protected void populate(PreparedStatement pStatement) throws SQLException {
			pStatement.setInt(1, mDestination.intValue());
			pStatement.setInt(2, mSource.intValue());
		}

		@Override
		protected String createSQL() {
			return "INSERT INTO PersonArticleRole (referenceID, articleID, codeID, message) select referenceID, ?, codeID, message from PersonArticleRole where articleID=?";
		}
	}

	/**
	 * Copies binary links by binding both article ids as ints into contentIdentifier.
	 */
	private static class CopyBinaryAction extends PreparedStatementTransactionOperation {
		private final AtomicInteger mDestination;
		private final AtomicInteger mSource;

		public CopyBinaryAction(AtomicInteger pSource, AtomicInteger pDestination) {
			mSource = pSource;
			mDestination = pDestination;
		}

		@Override
		protected void execute(PreparedStatement pStatement) throws SQLException {
			pStatement.execute();
		}

		@Override
		protected void populate(PreparedStatement pStatement) throws SQLException {
			pStatement.setInt(1, mDestination.intValue());
			pStatement.setInt(2, mSource.intValue());
		}

		@Override
		protected String createSQL() {
			return "INSERT INTO ContentBinaryRelation (contentIdentifier, binaryIdentifier) select ?, binaryIdentifier from ContentBinaryRelation where contentIdentifier=?";
		}
	}

	/**
	 * Copies only outgoing relations (source column Art_articleID), pointing the copies from the
	 * destination article to the same targets with the same code and priority.
	 */
	private static class CopyArticleRelationsAction extends PreparedStatementTransactionOperation {
		private final AtomicInteger mDestination;
		private final AtomicInteger mSource;

		public CopyArticleRelationsAction(AtomicInteger pSource, AtomicInteger pDestination) {
			mSource = pSource;
			mDestination = pDestination;
		}

		@Override
		protected void execute(PreparedStatement pStatement) throws SQLException {
			pStatement.execute();
		}

		@Override
		protected void populate(PreparedStatement pStatement) throws SQLException {
			pStatement.setInt(1, mDestination.intValue());
			pStatement.setInt(2, mSource.intValue());
		}

		@Override
		protected String createSQL() {
			return "INSERT INTO ArticleRelation (codeID, Art_articleID, articleID, priority) select codeID, ?, articleID, priority from ArticleRelation where Art_articleID=?";
		}
	}

	/**
	 * Copies tag links. Both ids are turned into article URI identifiers first, because
	 * ContentTagRelation keys content by that string.
	 */
	private class CopyTagsAction extends PreparedStatementTransactionOperation {
		private final AtomicInteger mDestination;
		private final AtomicInteger mSource;

		public CopyTagsAction(AtomicInteger pSource, AtomicInteger pDestination) {
			mSource = pSource;
			mDestination = pDestination;
		}

		@Override
		protected void execute(PreparedStatement pStatement) throws SQLException {
			pStatement.execute();
		}

		@Override
		protected void populate(PreparedStatement pStatement) throws SQLException {
			URI variantIdentifier = IOHashKey.createURI(IOAtom.OBJECTTYPE_ARTICLE, mDestination.intValue());
			URI oldIdentifier = IOHashKey.createURI(IOAtom.OBJECTTYPE_ARTICLE, mSource.intValue());
			pStatement.setString(1, variantIdentifier.toString());
			pStatement.setString(2, oldIdentifier.toString());
		}

		@Override
		protected String createSQL() {
			return "INSERT INTO ContentTagRelation (contentIdentifier, tagIdentifier, relevance, priority) select ?, tagIdentifier, relevance, priority from ContentTagRelation where contentIdentifier=?";
		}
	}

	/**
	 * Creates a variant of an article inside the caller's transaction. It loads the original,
	 * inserts a copy as a new article, records the original→variant link with the code, then
	 * copies sections, roles, outgoing relations, tags and binaries from the original to the copy.
	 */
	public void createVariant(Transaction pTransaction, final int pArticleToCopy, final int pCodeId) throws SQLException {
		final AtomicInteger originalArticleId = new AtomicInteger(pArticleToCopy);
		final AtomicInteger variantArticleId = new AtomicInteger();
		final GetArticleAction gaa = new GetArticleAction(pArticleToCopy, 0);
		CompositeTransactionOperation composite = new CompositeTransactionOperation(gaa, new TransactionOperation() {
			public void execute(Transaction t) throws SQLException {
				Article article = gaa.a;
				// Resetting the id lets the insert assign a new one. Clearing source and sourceID
				// means the copy neither clashes with the original in the source-uniqueness check
				// nor gets its own ArticleSourceIdentifier row.
				article.setArticleID(0);
				article.setSource(null);
				article.setSourceID(null);
				// pIsArticleVariant=true makes insertArticle skip writing relative URLs, so the
				// copy does not compete for the original's URIs.
				insertArticle(t, article, 0, true);
				variantArticleId.set(article.getArticleID());
			}
		}, new PreparedStatementTransactionOperation() {
			@Override
			protected void execute(PreparedStatement pStatement) throws SQLException {
				pStatement.execute();
			}

			@Override
			protected void populate(PreparedStatement pStatement) throws SQLException {
				pStatement.setInt(1, pArticleToCopy);
				// insertArticle has already overwritten the loaded article's id with the new one,
				// so this binds the variant's id as articleVariantID.
				pStatement.setInt(2, gaa.a.getArticleID());
				pStatement.setInt(3, pCodeId);
			}

			@Override
			protected String createSQL() {
				return "INSERT INTO ArticleVariant (articleID, articleVariantID, codeID) values (?,?,?)";
			}
		},
				new CopyArticleSectionRelationsAction(originalArticleId, variantArticleId),
				new CopyPersonArticleRoleAction(originalArticleId, variantArticleId),
				new CopyArticleRelationsAction(originalArticleId, variantArticleId),
				new CopyTagsAction(originalArticleId, variantArticleId),
				new CopyBinaryAction(originalArticleId, variantArticleId)
		);

		composite.execute(pTransaction);
    }


	/**
	 * Loads one article with its home section, relative URIs, local home sections and variants.
	 * With codeId above 0, articleID must be the variant article's own id and its ArticleVariant
	 * row must carry that code. With codeId 0 or below, variant articles are excluded and only
	 * originals load.
	 */
	public class GetArticleAction implements ReentrantTransactionOperation {
		int articleID = -1;
		int publicationID;
		private int codeId;
		Article a = null;

		public GetArticleAction(int articleID, int publicationID) {
			this(articleID, publicationID, 0);
		}

		public GetArticleAction(int articleID, int publicationID, int pCodeId) {
			this.articleID = articleID;
			this.publicationID = publicationID;
			codeId = pCodeId;
		}

		/**
		 * Builds the article from the current row and returns its home section. A row the Fossil
		 * cannot map leaves the article field null. Under the newer schema, source and sourceID
		 * are read from ArticleSourceIdentifier instead.
		 */
		private Section populateArticle(Transaction t, Fossil amc, ResultSet rs, boolean includeHomeSection) throws SQLException {
			ArticleMetaContent ameta = (ArticleMetaContent)amc.processResultSetRow(rs);
			if (ameta == null) {
				if (isLoggingDebug()) {
					mLogger.debug("Article with articleID " + articleID + "not found");
				}
				return null;
			} else if (hasSourceAndSourceIdBeenMovedToNewDatabaseTable()) {
				new PopulateArticleSourceIdentifierAction(ameta).execute(t);
			}
			a = new Article();
			copyArticleMetaContent(ameta, a);
			a.setXMLContent(getClob(rs, "content"));
			a.setLangID(rs.getInt("languageID"));
			int homeSectionId = -1;
			Section section = null;
			if (includeHomeSection) {
				homeSectionId = rs.getInt("sectionID");
			}
			// A sectionID from the joined row is used directly. If the row had none, or getSection
			// returns null, the GetHomeSectionAction fallback runs.
			if(homeSectionId > 0) {
				section = getSectionManager().getSection(homeSectionId);
				a.setHomeSection(section);
			} 
			if (section == null) {
				section = getHomeSection(t, a.getArticleID());
			} 
			if (section == null && a.getArticleTypeString().equalsIgnoreCase("section") && isLoggingDebug()) {
				mLogger.debug("Article with id: "+a.getArticleID()+" does not have a home section. Article has type: "+a.getArticleTypeString());
			}
			return section;
		}

		public void execute(Transaction t) throws SQLException {
			ArticleMetaContent ahandle = mPersistentFactory.createArticleMetaContent();
			Fossil amc = t.getIntrospector().getFossil(ahandle.getClass());
        
			StringBuilder sql = new StringBuilder();
			// The Fossil's own column list comes first, so processResultSetRow can map those
			// columns; content, languageID and sectionID are read by name.
			sql.append("SELECT ").append(FossilUtil.getColumnString(amc));
			sql.append(", Content.content, Content.languageID, ArticleSection.sectionID");
			sql.append(" FROM ArticleMetaContent, Content, ArticleSection");
			if (codeId > 0) {
				sql.append(", ArticleVariant");
			}
	      	sql.append(" WHERE ArticleMetaContent.articleID=?");
			if (codeId > 0) {
				sql.append(" AND ArticleMetaContent.articleID=ArticleVariant.articleVariantID AND ArticleVariant.codeID=?");
			} else {
				sql.append(" AND ArticleMetaContent.articleID not in (SELECT articleVariantID from ArticleVariant)");
			}
			sql.append(" AND ArticleMetaContent.articleID=Content.articleID");
			// Snapshot of the query before the home-section join conditions. The fallback below
			// reuses it for articles that have no priority-1 section link.
			String noHomeSection = sql.toString();
	      	sql.append(" AND ArticleSection.articleID = ArticleMetaContent.articleID ");
	      	sql.append("AND ArticleSection.articleID=Content.articleID ");
	      	sql.append("AND ArticleSection.priority=1");
			PreparedStatement stmt = null;
			Section section = null;
			try
			{
				stmt = t.getConnection().prepareStatement(sql.toString());
				stmt.setBigDecimal(1, BigDecimal.valueOf(articleID));
				if (codeId > 0) {
					stmt.setBigDecimal(2, BigDecimal.valueOf(codeId));
				}
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					section = populateArticle(t, amc, rs, true);
				} else {
					// The first statement is closed before the variable is reused, so the finally
					// block only has to close the second one.
					stmt.close();
					// The column is removed before the table name. Replacing ", ArticleSection"
					// first would turn ", ArticleSection.sectionID" into ".sectionID". For example
					// "…languageID, ArticleSection.sectionID FROM ArticleMetaContent, Content,
					// ArticleSection WHERE…" becomes "…languageID FROM ArticleMetaContent, Content
					// WHERE…".
					noHomeSection = StringUtil.replaceString(noHomeSection, ", ArticleSection.sectionID", "");
					noHomeSection = StringUtil.replaceString(noHomeSection, ", ArticleSection", "");
					stmt = t.getConnection().prepareStatement(noHomeSection);
					stmt.setBigDecimal(1, BigDecimal.valueOf(articleID));
					if (codeId > 0) {
						stmt.setBigDecimal(2, BigDecimal.valueOf(codeId));
					}
					rs = stmt.executeQuery();
					if (rs.next()) {
						if (isLoggingWarning()) {
							String id = "id=" + String.valueOf(articleID);
							logWarning("Article with "+id+" has no home section.");
							mLogger.debug("Article with " + id + " has no home section.", new RuntimeException("Article " + id + " has no homesection"));
						}
						section = populateArticle(t, amc, rs, false);
					}
				}
				// Called even when no row matched; the helper returns at once for a null article.
				addRelativeURIsToArticle(t, a);
			}finally {
				if (stmt != null)
					stmt.close();
			}
			if (a != null) {
				// Insert and update store INVALID_ACTIVATEDATE when no publish date is set; it is
				// turned back into null here so callers see "no publish date".
				if (a.getPublishDate().equals(PoolEntry.INVALID_ACTIVATEDATE)) {
					a.setPublishDate(null);
				}
				// The home section's publication wins over the argument. The publicationID passed
				// in is used only when no home section was found.
				int pubId = publicationID;
				if (section != null) {
					pubId = section.getPublicationID();
				}
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("Article with id: "+a.getArticleID()+" has owner publication id: "+pubId);
				}
				a.setPublicationID(pubId);
				populateLocalHomeSectionIds(t, a);
				populateVariants(t, a);
			}
		}

		private void populateLocalHomeSectionIds(Transaction t, Article article) throws SQLException {
			Set<Integer> localHomeSectionIds = getLocalHomeSectionIds(t, article.getArticleID());
			for (Integer localHomeSectionId : localHomeSectionIds) {
				article.addLocalHomeSectionId(localHomeSectionId);
			}
		}

		private void populateVariants(Transaction pTransaction, Article pArticle) throws SQLException {
			String sql = "select codeID, articleVariantID from ArticleVariant where articleID=?";
			PreparedStatement stmt = null;
			try {
				stmt = pTransaction.getConnection().prepareStatement(sql);
				stmt.setBigDecimal(1, BigDecimal.valueOf(pArticle.getArticleID()));
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					pArticle.addVariant(rs.getInt(1), rs.getInt(2));
				}
			} finally {
				if (stmt != null)
					stmt.close();
			}
		}

		/**
		 * Loads only URIs flagged as default, calling setRelativeURI for each row.
		 */
		private void addRelativeURIsToArticle(Transaction t, Article a) throws SQLException {
			if (a == null) {
				return;
			}
			String sql = "select URI from ArticleURI where articleID=? and isDefault=?";
			PreparedStatement stmt = null;

			try {
				stmt = t.getConnection().prepareStatement(sql);
				stmt.setBigDecimal(1, BigDecimal.valueOf(a.getArticleID()));
				stmt.setBoolean(2, Boolean.TRUE);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					String uri = rs.getString(1);
					a.setRelativeURI(URI.create(uri));
				}
			} finally {
				DBUtil.closeQuietly(stmt);
			}
		}

	}   

	/**
	 * Lists article ids by state (Art_codeID) and/or type (codeID), with -1 skipping a filter. It
	 * always joins ArticleSection and Section, so articles without any section link are never
	 * returned.
	 */
	public class GetArticleIDsByStateAndTypeAction implements TransactionOperation
	{
		public int[] publicationIDs = null;
		int codeID = -1;
		int typeID = -1;
		Collection articleIDs = new ArrayList();

		public GetArticleIDsByStateAndTypeAction(int codeID,
		int[] publicationIDs) {
			this.codeID = codeID;
			this.publicationIDs = publicationIDs;
		}
		public GetArticleIDsByStateAndTypeAction(int codeID,
		int typeID,
		int[] publicationIDs) {
			this.codeID = codeID;
			this.typeID = typeID;
			this.publicationIDs = publicationIDs;
		}
		public GetArticleIDsByStateAndTypeAction(int codeID) {
			this.codeID = codeID;
		}
		
		
		public void execute(Transaction t) throws SQLException {
			StringBuffer sql = new StringBuffer();
			sql
			.append("select distinct ac.articleID ")
			.append("from ArticleMetaContent ac, ArticleSection ass, Section s ")
			.append("where ");
			if (codeID != -1) {
				sql.append("ac.Art_codeID=" + codeID+" and ");
			}
			if (typeID != -1) {
				sql.append("ac.codeID=" + typeID+" and ");
			}
			sql
			.append("ac.articleID=ass.articleID ")
			.append("and ass.sectionID=s.sectionID ");
			// Ids are concatenated into an IN list. For state 3 and publications {1, 2} the SQL
			// ends "…ass.sectionID=s.sectionID and s.referenceID in(1,2)". A null or empty array
			// leaves the publication filter out.
			if (publicationIDs != null && publicationIDs.length != 0) {
				sql.append("and s.referenceID in(");
				for (int i = 0; i < publicationIDs.length; i++) {
					sql.append(publicationIDs[i]);
					if (i + 1 != publicationIDs.length) {
						sql.append(",");
					}
				}
				sql.append(")");
			}
			Statement stmt = null;
			try {
				stmt = t.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sql.toString());
				// distinct in the SQL keeps an article that is linked to several matching sections
				// from appearing more than once.
				while (rs.next()) {
					articleIDs.add(rs.getInt(1));
				}
			} finally {
				if (stmt != null)
					stmt.close();
			}
		}
	}
  
    public Collection getArticlesByState(int codeID, int[] publicationIDs) throws SQLException
    {
        GetArticleIDsByStateAndTypeAction gaa = new GetArticleIDsByStateAndTypeAction(codeID, publicationIDs);
        mContentManager.doQuery(gaa);
        return gaa.articleIDs;
    }

    /*
     * Returns the IDs of the articles in the given state, regardless of publication.
    */
    public Collection getArticlesByState(int codeID) throws SQLException
    {
        GetArticleIDsByStateAndTypeAction gaa = new GetArticleIDsByStateAndTypeAction(codeID);
        mContentManager.doQuery(gaa);
        return gaa.articleIDs;
    }
    
    public Collection getArticleIDsByType(int typeID, int[] publicationIDs) throws SQLException
    {
        GetArticleIDsByStateAndTypeAction gaa = new GetArticleIDsByStateAndTypeAction(-1, typeID, publicationIDs);
        mContentManager.doQuery(gaa);
        return gaa.articleIDs;
    }


		
    /**
     * Code -1 selects the original article and never a variant, as codes above 0 do in
     * GetArticleAction.
     */
    public Article getArticle(int articleID, int publicationID) throws SQLException
    {
    	return getArticle(articleID, publicationID, -1);
    }

	public Article getArticle(int articleID, int publicationID, int pCodeId) throws SQLException
    {
	    // -1 stands for "no article" and returns null without a query. Other missing ids run the
	    // query and also return null.
	    if (articleID == -1) {
	        return null;
	    }
	    GetArticleAction gaa = new GetArticleAction(articleID, publicationID, pCodeId);
	    
	    mContentManager.doQuery(gaa);
	    return gaa.a;
	}

    /**
     * The transactional form always loads the non-variant article, through the two-argument action
     * constructor.
     */
    public Article getArticle(Transaction t, int articleID, int publicationID) throws SQLException {
        if (articleID == -1) {
            return null;
        }
        GetArticleAction gaa = new GetArticleAction(articleID, publicationID);
        gaa.execute(t);
        return gaa.a;
    }

	/**
	 * Schemas after TWENTY_SIX keep source and sourceID in the ArticleSourceIdentifier table
	 * instead of ArticleMetaContent columns; inserts, updates, loads and lookups all switch on
	 * this.
	 */
	private boolean hasSourceAndSourceIdBeenMovedToNewDatabaseTable() {
		return mServerConfig.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX);
	}

    /**
     * Returns 0, the int field's default, when no article matches; unlike getArticleIdByUrl it
     * never returns -1.
     */
    public int getArticleIdBySourceAndSourceId(String pSource, String pSourceId, int pPublicationId) throws SQLException {
        GetArticleIdBySourceAndSourceIdAction action = new GetArticleIdBySourceAndSourceIdAction(pSource, pSourceId, pPublicationId);
		mContentManager.doQuery(action);
		return action.mTheArticleWeFound;
    }

    class GetArticleIdBySourceAndSourceIdAction extends QueryTransactionOperation {
        private String mSource;
        private String mSourceId;
        private int mPublicationId;
        private int mTheArticleWeFound;

        public GetArticleIdBySourceAndSourceIdAction(String pSource, String pSourceId, int pPublicationId) {
            mSource = pSource;
            mSourceId = pSourceId;
            mPublicationId = pPublicationId;
        }

        @Override
        protected void process(ResultSet pResultSet) throws SQLException {
            if (pResultSet.next()) {
                mTheArticleWeFound = pResultSet.getInt(1);
            }
        }

        @Override
        protected void populate(PreparedStatement pStatement) throws SQLException {
            pStatement.setString(1, mSource);
            pStatement.setString(2, mSourceId);
            pStatement.setInt(3, mPublicationId);
        }

        @Override
         protected String createSQL() {
            // Both query forms bind source, sourceID and publication in the same order, so one
            // populate serves either schema. The older form finds the publication through the
            // article's sections.
            return hasSourceAndSourceIdBeenMovedToNewDatabaseTable() ?
                    "SELECT articleID from ArticleSourceIdentifier where source = ? and sourceID = ? and publicationID = ?" :
                    "SELECT amc.articleID FROM ArticleMetaContent amc, ArticleSection asec, Section sec WHERE amc.articleID = asec.articleID and asec.sectionID = sec.sectionID and amc.source = ? and amc.sourceIDStr = ? and sec.referenceID = ?";
        }
    }

    /**
     * Only the raw path of the URL is matched, so "/news/item?x=1" is looked up as "/news/item".
     * Every matching article in any publication is returned.
     */
    public List<Integer> getArticleIdByUrl(String pUrl) throws SQLException {
        GetArticleIdByURLAction gaa = new GetArticleIdByURLAction(URI.create(pUrl).getRawPath());
        mContentManager.doQuery(gaa);

		return gaa.articleIds;
    }

    public int getArticleIdByUrl(String pUrl, int pPublicationId) throws SQLException {
        return getArticleIdByUrl(null, pUrl, pPublicationId);
	}

    /**
     * Returns the first match in the publication, or -1. A string URI.create cannot parse throws
     * IllegalArgumentException before any query.
     */
    public int getArticleIdByUrl(Transaction pTransaction, String pUrl, int pPublicationId) throws SQLException {
        GetArticleIdByURLAction gaa = new GetArticleIdByURLAction(URI.create(pUrl).getRawPath(), pPublicationId);
        if (pTransaction == null) {
			mContentManager.doQuery(gaa);
        } else {
			gaa.execute(pTransaction);
        }

        if (gaa.articleIds.size() > 0) {
			return gaa.articleIds.get(0);
        }
        return -1;
    }

    /**
     * Reads a text column fully into a String in 8096-character chunks, using the Clob stream on
     * Oracle and the column's character stream otherwise. A null column gives an empty string. A
     * read IOException is rethrown as SQLException, while a failure to close the stream is only
     * logged.
     */
    private String getClob(ResultSet rs, String column) throws SQLException
    {
        StringBuilder buffer = new StringBuilder(10000);
        Reader content = null;
        BufferedReader in;
        try
        {
            if ("Oracle".equals(System.getProperty("databaseProductName"))) 
            {
               Clob clob = rs.getClob(column);
                if (clob != null) {
                    content = clob.getCharacterStream();
                }
            } else {
                content = rs.getCharacterStream(column);
            }
        
            if (content != null) {
                in = new BufferedReader(content);
                try {
                  char[] c = new char[8096];
                  int len = 0;

                   while ((len = in.read(c)) != -1) {
                     buffer.append(c, 0, len);
                  }
                } catch(IOException e) {
                  if (isLoggingError()) {
                     logError("Error while reading content from database." + e);
                  }
                  if (isLoggingDebug()) {
                      mLogger.debug("Stack trace:", e);
		 } 	
                  throw new SQLException(e.getMessage());
               }
            }
        }     
        finally {
           try {
            if (content != null) {
                content.close();
            } 
          }catch(IOException ioe) {
             mLogger.warn("Could not close character stream" + ioe.getMessage());
             if (mLogger.isDebugEnabled())
                  mLogger.debug("Exception details: ", ioe);
          }
        }
      return buffer.toString();
    }
    
    /**
     * Loads every Content row of the article, reading the text through getClob, but returns only
     * the first. An article without content gives null.
     */
    protected Content getXMLContent(Transaction t, int articleID) throws SQLException
    {
        ArrayList contentList = new ArrayList();
        StringBuilder sql = new StringBuilder();
        sql.append("select articleID, contentID, languageID, content from Content ");
        sql.append(" where articleID=?");
        
        PreparedStatement stmt = null;
        try {
        	stmt = t.getConnection().prepareStatement(sql.toString());
        	stmt.setBigDecimal(1, BigDecimal.valueOf(articleID));
        	ResultSet contentRS = stmt.executeQuery();
	        while (contentRS.next()) {
	        	if(contentRS == null) {
	     			if (isLoggingInfo()) {
	                    logInfo("Returns null from getXMLContent where articleid: " + articleID);
	     			}
	     			return null;
	     		}
	     		PersistentContent tmp = mPersistentFactory.createContent();
				tmp.setArticleIDBD(contentRS.getBigDecimal("articleID"));
				tmp.setContentIDBD(contentRS.getBigDecimal("contentID"));
	     		tmp.setLangIDBD(contentRS.getBigDecimal("languageID"));
	     		tmp.setTextBody(getClob(contentRS, "content"));
	     		contentList.add(tmp);
	     	}
        } finally {
        	if (stmt != null)
        		stmt.close();
        }
    	 
    	 if(contentList.size() == 0) {
    		 return null;
    	 }
         return (Content)contentList.get(0);
    }
    
	 
	/**
	 * Enforces unique (source, sourceID) per owning publication, only when the schema is exactly
	 * TWENTY_SIX. Another article with the same pair fails with SQLException, except in preview,
	 * where a fresh random sourceID is assigned instead.
	 */
	private void verifyUniqueSourceSourceIdCombination(Connection pConnection, Article pArticle) throws SQLException {
		if (DatabaseSchema.TWENTY_SIX.equals(mServerConfig.getDatabaseSchema())) {
			if ("preview".equals(pArticle.getArticleStateString()) && (StringUtil.isEmpty(pArticle.getSource()) || pArticle.getSource().equals("ece-auto-gen"))) {
				pArticle.setSource("ece-auto-gen");
				pArticle.setSourceID(UUID.randomUUID().toString());
				return;
			}
			// The owning publication comes from the home section, so a non-preview article must
			// have one set before insert or update reaches this point.
			int ownerPubId = pArticle.getHomeSection().getPublicationID();
			String source = pArticle.getSource();
			String sourceId = pArticle.getSourceID();
			PreparedStatement sourceStmt;
			// For an existing article with a missing source or sourceID, the stored values fill
			// the gaps, so a partial update is checked against the full pair.
			if (pArticle.getArticleID() > 0 && (StringUtil.isEmpty(source) || StringUtil.isEmpty(sourceId))) {
				String sourceSQL = "select source, sourceIDStr from ArticleMetaContent where articleID = ?";
				sourceStmt = pConnection.prepareStatement(sourceSQL);
				sourceStmt.setInt(1, pArticle.getArticleID());
				ResultSet resultSet = null;
				try {
					resultSet = sourceStmt.executeQuery();
					if (resultSet.next()) {
						if (StringUtil.isEmpty(source)) {
							source = resultSet.getString(1);
						}
						if (StringUtil.isEmpty(sourceId)) {
							sourceId = resultSet.getString(2);
						}
					}
				} finally {
					if (resultSet != null) {
						resultSet.close();
					}
					sourceStmt.close();
				}
			}
			String sql = "select distinct amc.articleID from ArticleMetaContent amc, ArticleSection asec, Section sec where amc.articleID = asec.articleID and asec.sectionID = sec.sectionID and amc.source = ? and amc.sourceIDStr = ? and sec.referenceID = ?";
			PreparedStatement statement = pConnection.prepareStatement(sql);
			statement.setString(1, source);
			statement.setString(2, sourceId);
			statement.setInt(3, ownerPubId);
			ResultSet resultSet = null;
			// The exception is only remembered inside the loop and thrown after the finally block,
			// so the result set and statement are closed first.
			SQLException sqlException = null;
			try {
				resultSet = statement.executeQuery();
				while (resultSet.next()) {
					int articleId = resultSet.getInt(1);

					if (articleId != pArticle.getArticleID()) {
						if ("preview".equals(pArticle.getArticleStateString())) {
							pArticle.setSourceID(UUID.randomUUID().toString());
							continue;
						}
						sqlException = new SQLException("article with source: '" + source + "' and sourceId: '" + sourceId + "' already exists in publication with ID: '" + ownerPubId + "'");
					}
				}
			} finally {
				if (resultSet != null) {
					resultSet.close();
				}
				statement.close();
			}
			if (sqlException != null) {
				throw sqlException;
			}
		}
	}
	
	
	/**
	 * Inserts the ArticleMetaContent row. Defaults are filled in on the Article itself, so the
	 * caller sees them afterwards. Only the columns named in cols are written, and the generated
	 * id is read back onto the article.
	 */
	private class InsertArticleMetaContentAction implements ReentrantTransactionOperation {
		Article a;
		int publicationID;
		boolean success = true;

		public InsertArticleMetaContentAction(Article a, int publicationID) {
			this.a = a;
			this.publicationID = publicationID;
		}

		public boolean isSuccess() {
			return success;
		}

        public void execute(Transaction t) throws SQLException {
            ArticleMetaContent ameta = mPersistentFactory.createArticleMetaContent();
            Fossil metaFossil = t.getIntrospector().getFossil(ameta.getClass());
            Timestamp cd = new Timestamp(System.currentTimeMillis());
            // Both dates default to one shared "now". For a published article, firstPublished and
            // publishDate then default to lastModified, which is that same instant unless the
            // caller set it.
            if (a.getCreationDate() == null)
            	a.setCreationDate(cd);
            if (a.getLastModified() == null)
            	a.setLastModified(cd);
            if (a.getArticleState() == getStateType(t, "published")) {
            	if (a.getFirstPublished() == null) {
	                a.setFirstPublished(a.getLastModified());
            	}
            	if (a.getPublishDate() == null) {
	                a.setPublishDate(a.getLastModified());
            	}
            }
            // Property names of the columns to write; fields left out keep the table's default on
            // insert.
            Vector cols = new Vector();
	        if (a.getLayoutID() > 0) {
                cols.addElement("layoutIDBD");
                ameta.setLayoutID(a.getLayoutID());
            }
            cols.addElement("articleStateBD");
            if (a.getArticleState() > 0) {
                a.setArticleState(a.getArticleState());
            } else {
                a.setArticleState(getStateType("draft"));
            }
		    cols.addElement("articleTypeBD");
	        a.setArticleType(a.getArticleType());
		    cols.addElement("priority");
            cols.addElement("printed");
            if (a.getPublishDate() == null) {
            	// The placeholder constants are cloned so that later changes to the article's
            	// dates cannot alter the shared constant.
            	a.setPublishDate((Timestamp)PoolEntry.INVALID_ACTIVATEDATE.clone());
            }
            cols.addElement("publishDate");
            if (a.getActivateDate() == null) {
            	a.setActivateDate((Timestamp)PoolEntry.INVALID_ACTIVATEDATE.clone());
            }
            cols.addElement("activateDate");
            if (a.getExpireDate() == null) {
            	a.setExpireDate((Timestamp)PoolEntry.INVALID_EXPIREDATE.clone());
            }
            cols.addElement("expireDate");
            if (a.getStateChange() == null) { 
            	a.setStateChange(cd);
            }
            cols.addElement("stateChange");
            cols.addElement("creationDate");
            cols.addElement("lastModified");
			if (a.getFirstPublished() != null) {
	            cols.addElement("firstPublished");
			}
			// Legacy schema: source and sourceID are ArticleMetaContent columns, written only when
			// set, and a sourceID of "-1" counts as not set.
			if (!hasSourceAndSourceIdBeenMovedToNewDatabaseTable()) {
				if (a.getSource() != null) {
					cols.addElement("source");
				}
				if (a.getSourceID() != null && !"-1".equals(a.getSourceID())) {
					cols.addElement("sourceID");
				}
			}

			if (mServerConfig.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX)) {
				// Every insert under the newer schema gets a fresh random UUID, replacing any UUID
				// the article already carried.
				a.setUUID(UUID.randomUUID().toString());
				cols.addElement("UUID");
			}

			Connection connection = t.getConnection();

			// Verification runs before the copy, so a source or sourceID it assigns (preview
			// auto-generation, duplicate avoidance) ends up in the inserted row.
			verifyUniqueSourceSourceIdCombination(connection, a);
			copyArticleMetaContent(a, ameta);
			metaFossil.insert(ameta, asArray(cols), connection);
			// From here on the article carries its new id. Content insert, the source identifier
			// row and URL writing all depend on it.
			a.setArticleID(DBUtil.getIdentity(t.getConnection(), metaFossil.getTableName()));
			// A source identifier row is written only when both values are non-blank, for the
			// publication passed in.
			if (hasSourceAndSourceIdBeenMovedToNewDatabaseTable() && StringUtils.isNotBlank(a.getSource()) && StringUtils.isNotBlank(a.getSourceID())) {
				new InsertArticleSourceIdentifierAction(a, publicationID).execute(t);
			}
        }
	}
    
    /**
     * Inserts the article's single Content row in language LANG_NO and reads its generated
     * contentID back onto the article.
     */
    private class InsertArticleContentAction implements ReentrantTransactionOperation {
    	Article a;
	    boolean success = true;

		public InsertArticleContentAction(Article a) {
			this.a = a;
		}

		public boolean isSuccess() {
			return success;
		}

        public void execute(Transaction t) throws SQLException {
        	String sql = "insert into Content (articleID, languageID, content) values (?, ?, ?)";
            PreparedStatement stmt = null;
            try {
				stmt = t.getConnection().prepareStatement(sql);
				stmt.setBigDecimal(1, BigDecimal.valueOf(a.getArticleID()));
				stmt.setBigDecimal(2, BigDecimal.valueOf(LANG_NO));
				a.setLangID(LANG_NO);
				StringReader reader = new StringReader(a.getXMLContent());
				// The Oracle branch inserts an empty clob, then selects the row for update and
				// streams the text into it. Other databases stream the text straight into the
				// insert with its length.
				if ("Oracle".equals(System.getProperty("databaseProductName"))) {
					OracleUtil.insertEmptyClob(stmt, 3);
					stmt.close();
					String select = "SELECT content FROM Content WHERE articleID=? for update";
					stmt = t.getConnection().prepareStatement(select);
					OracleUtil.updateClob(stmt, reader, 1, a.getArticleID());
				} else {
					stmt.setCharacterStream(3, reader, a.getXMLContent().length());
					stmt.executeUpdate();
				}
				reader.close();
        	} finally {
        		if (stmt != null)
        			stmt.close();
        	}
        	a.setContentID(DBUtil.getIdentity(t.getConnection(), "Content"));
        }
    }


	public boolean insertArticle(Transaction t, Article a, int publicationID) throws SQLException
    {
		return insertArticle(t, a, publicationID, false);
	}

	/**
	 * Order matters: the meta insert creates the article id that the content row and URLs need.
	 * URLs are skipped for preview articles and for variants.
	 */
	public boolean insertArticle(Transaction t, Article a, int publicationID, boolean pIsArticleVariant) throws SQLException
    {
		boolean isSuccess = insertArticleMetaContent(t, a, publicationID);
		if (isSuccess) {
			isSuccess = (insertArticleContent(t, a));
			// The publication id is set to the argument, even though the stored data may later
			// resolve a different owning publication through the home section.
			a.setPublicationID(publicationID);
			if (!isPreview(a) && !pIsArticleVariant) {
				this.updateUrlForArticle(t, a, publicationID);
			}
		}
		return isSuccess;
	}

	private boolean isPreview(Article a) throws SQLException {
		String stateString = a.getArticleStateString();
		return ("preview".equals(stateString));
	}

    /**
     * Inserts content with the caller's transaction, or in its own transaction when t is null.
     */
    private boolean insertArticleContent(Transaction t, Article a) throws SQLException
    {
        InsertArticleContentAction ia = new InsertArticleContentAction(a);
        if (t != null) {
            ia.execute(t);
        } else {
            mContentManager.doTransaction(ia);
        }
        return ia.isSuccess();
    }
    
    public boolean insertArticleMetaContent(Article a, int publicationID) throws SQLException
    {
        return insertArticleMetaContent(null, a, publicationID);
    }

    /**
     * Same pattern for the meta row; with a null transaction the meta row commits separately from
     * any content insert.
     */
    public boolean insertArticleMetaContent(Transaction t, Article a, int publicationID) throws SQLException
    {
        InsertArticleMetaContentAction ia = new InsertArticleMetaContentAction(a, publicationID);
        if (t != null) {
            ia.execute(t);
        } else {
            mContentManager.doTransaction(ia);
        }
        return ia.isSuccess();
    }

    /**
     * Rewrites an existing article: meta columns, source identifier, relative URLs, content text
     * and the list manager's copy, all inside the caller's transaction.
     */
    public class UpdateArticleAction implements ReentrantTransactionOperation {
        Article a;
        int publicationID;
        boolean mUpdateLastModified = true;

        public UpdateArticleAction(Article a, int publicationID) {
            this.a = a;
            this.publicationID = publicationID;
        }

        public void execute(Transaction t) throws SQLException {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // A published article gets firstPublished and publishDate set to now only if they are
            // still empty, so republishing keeps the first dates.
            if (a.getFirstPublished() == null && a.getArticleState() == getStateType(t, "published")) {
                a.setFirstPublished(now);
            }
            if (a.getPublishDate() == null && a.getArticleState() == getStateType(t, "published")) {
                a.setPublishDate(now);
            }
            if (mUpdateLastModified) {
				a.setLastModified(now);
			}

			ArticleMetaContent ameta = mPersistentFactory.createArticleMetaContent();
            // The cast is needed because the selector-plus-column-map update used below is on
            // SearchFossil.
            SearchFossil metaFossil = (SearchFossil) t.getIntrospector().getFossil(ameta.getClass());

			// Runs the source uniqueness check before copying, as on insert, so a preview
			// article's reassigned sourceID is the one written.
			verifyUniqueSourceSourceIdCombination(t.getConnection(), a);
			copyArticleMetaContent(a, ameta);
			// Maps property names to new values; only the columns present in this map are updated.
			HashMap colHash = new HashMap();
            colHash.put("priority", a.getPriority());
			colHash.put("printed", a.getPrinted());
            if (a.getLayoutID() > 0) {
                colHash.put("layoutIDBD", BigDecimal.valueOf(a.getLayoutID()));
				ameta.setLayoutID(a.getLayoutID());
			}
			if (a.getPublishDate() == null) {
                a.setPublishDate((Timestamp) PoolEntry.INVALID_ACTIVATEDATE.clone());
            }
			colHash.put("publishDate", a.getPublishDate());
			if (a.getActivateDate() == null) {
                a.setActivateDate((Timestamp) PoolEntry.INVALID_ACTIVATEDATE.clone());
            }
			if (a.getExpireDate() == null) {
                a.setExpireDate((Timestamp) PoolEntry.INVALID_EXPIREDATE.clone());
            }
			colHash.put("activateDate", a.getActivateDate());
			colHash.put("expireDate", a.getExpireDate());
            colHash.put("lastModified", a.getLastModified());
            if (a.getFirstPublished() != null) {
                colHash.put("firstPublished", a.getFirstPublished());
			}
			// stateChange is reset to now on every update, whether or not the state actually
			// changed.
			a.setStateChange(new Timestamp(System.currentTimeMillis()));
            colHash.put("stateChange", a.getStateChange());

			// A state of 0 or less is not written, so the stored state stays as it was; only the
			// in-memory copy is set to draft.
			if (a.getArticleState() > 0) {
				colHash.put("articleStateBD", BigDecimal.valueOf(a.getArticleState()));
                ameta.setArticleState(a.getArticleState());
            } else {
                ameta.setArticleState(getStateType("draft"));
            }

            if (mServerConfig.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX)) {
                // Under the newer schema each update also issues a new random UUID and copies it
                // back onto the article.
                ameta.setUUID(UUID.randomUUID().toString());
                a.setUUID(ameta.getUUID());
                colHash.put("UUID", ameta.getUUID());
			}

            if (hasSourceAndSourceIdBeenMovedToNewDatabaseTable()) {
                // The source identifier row is updated first. Zero updated rows with a non-blank
                // source and sourceID means none existed yet, so one is inserted.
                UpdateArticleSourceIdentifierAction sourceUpdate = new UpdateArticleSourceIdentifierAction(a, publicationID);
                sourceUpdate.execute(t);
                if (sourceUpdate.mUpdatedRows == 0 && StringUtils.isNotBlank(a.getSource()) && StringUtils.isNotBlank(a.getSourceID())) {
                    new InsertArticleSourceIdentifierAction(a, publicationID).execute(t);
                }
            } else {
                if (a.getSource() != null) {
                    colHash.put("source", a.getSource());
                    ameta.setSource(a.getSource());
                }

                if (a.getSourceID() != null && !"-1".equals(a.getSourceID())) {
                    colHash.put("sourceID", a.getSourceID());
                    ameta.setSourceID(a.getSourceID());
                }
            }

            colHash.put("articleTypeBD", BigDecimal.valueOf(a.getArticleType()));
            ameta.setArticleType(a.getArticleType());
            HashMap hashSelector = new HashMap();
            hashSelector.put("articleIDBD", BigDecimal.valueOf(a.getArticleID()));
            // Updates only the row whose articleIDBD equals the article's id.
            metaFossil.update(hashSelector, false, colHash, t.getConnection());
            // URLs are recomputed on each update, because the pattern-derived URI can depend on
            // the fields just written.
            updateUrlForArticle(t, a, publicationID);
            String sql = "update Content set content = ? where articleID=?";
            PreparedStatement stmt = null;
            try {
                StringReader reader = new StringReader(a.getXMLContent());
                // The Oracle branch first sets an empty clob, then selects the row for update and
                // streams the new text into it; other databases update the column directly from a
                // character stream.
                if ("Oracle".equals(System.getProperty("databaseProductName"))) {
                    String update1 = "UPDATE Content set content=? WHERE articleID=?";
                    String select = "SELECT content FROM Content WHERE articleID=? for update";
                    try {
                        stmt = t.getConnection().prepareStatement(update1);
                        stmt.setBigDecimal(2, BigDecimal.valueOf(a.getArticleID()));
                        OracleUtil.insertEmptyClob(stmt, 1);
                        stmt.close();
                        stmt = t.getConnection().prepareStatement(select);
                        OracleUtil.updateClob(stmt, reader, 1, a.getArticleID());
                    } catch (SQLException sqle) {
                        logWarning("Error while updating article content: " + sqle.getMessage());
                        throw sqle;
                    }
                } else {
                    stmt = t.getConnection().prepareStatement(sql);
                    stmt.setCharacterStream(1, reader, a.getXMLContent().length());
                    stmt.setBigDecimal(2, BigDecimal.valueOf(a.getArticleID()));
                    stmt.executeUpdate();
                }
            } finally {
                if (stmt != null)
                    stmt.close();
            }
            // Keeps the list manager's data for this article in step with the new values, in the
            // same transaction.
            getListDBManager().updateArticle(t, a);
        }
    }
    
    /**
     * Runs the update in its own transaction; pUpdateLastModified=false leaves lastModified as the
     * caller set it.
     */
    public void updateArticle(Article a, int publicationID, boolean stateChanged, boolean pUpdateLastModified) throws SQLException
    {
    	UpdateArticleAction uaa = new UpdateArticleAction(a, publicationID);
        uaa.mUpdateLastModified = pUpdateLastModified;
        mContentManager.doTransaction(uaa);
    }

	/**
	 * Expands the article type's URL pattern against the article in the pattern's locale. Returns
	 * null when the type has no pattern or the pattern is blank.
	 */
	private URI getRelativeURI(final Article pArticle) {
		URI relativeURI = null;
		ArticleType articleType = pArticle.getType();
		URLPattern pattern = articleType.getURLPattern();
		if (pattern != null) {
			String relativeUriPattern = pattern.getPattern();
			if (StringUtils.isNotBlank(relativeUriPattern)) {
				relativeURI = mContentURITemplateParser.parse(pArticle, relativeUriPattern, pattern.getLocale());
			}
		}
		return relativeURI;
	}

	/**
	 * For published articles, first sets the pattern-derived URI on the article. Then it compares
	 * the article's relative URIs with the stored ones: new ones are inserted or taken over, and
	 * the default flag is moved as needed. Nothing is written when the article has no relative
	 * URIs.
	 */
	private void updateUrlForArticle(Transaction pTransaction, final Article pArticle, final int pPublicationId) throws SQLException {

		if ("published".equals(pArticle.getArticleStateString())) {
			URI relativeURI = getRelativeURI(pArticle);
			if (relativeURI != null) {
				pArticle.setRelativeURI(relativeURI);
			}
		}

		if (pArticle.getRelativeArticleURIs().isEmpty()) {
			return;
		}

		TransactionOperation operation = new TransactionOperation() {

			public void execute(Transaction pTransaction) throws SQLException {
				Connection conn = pTransaction.getConnection();

				Fossil fossil = pTransaction.getIntrospector().getFossil(PersistentArticleURI.class);
				Hashtable selector = new Hashtable();
				selector.put("articleID", BigDecimal.valueOf(pArticle.getArticleID()));
				Object[] oldURIs = fossil.select(selector, true, conn);
				Set<ArticleURI> currentSet = pArticle.getRelativeArticleURIs();
				Set<ArticleURI> oldSet = new HashSet<ArticleURI>();
				// Starts from all current URIs and removes every stored one, leaving the URIs that
				// are new to the database; this relies on ArticleURI equality.
				Set<ArticleURI> addedSet = new HashSet<ArticleURI>(currentSet);
				ArticleURI oldDefault = null;
				ArticleURI currentDefault = null;

				for (ArticleURI old : (ArticleURI[]) oldURIs) {
					oldSet.add(old);
					addedSet.remove(old);
					if (old.isDefault()) {
						oldDefault = old;
					}
				}

				for (ArticleURI current : currentSet) {
					if (current.isDefault()) {
						currentDefault = current;
						break;
					}
				}

				PreparedStatement selectStatement = null;
				PreparedStatement updateStatement = null;

				try {
					selectStatement = conn.prepareStatement("select articleID, isDefault from ArticleURI where URI = ? and publicationID = ?");
					updateStatement = conn.prepareStatement("update ArticleURI set isDefault=?, articleID=? where URI = ? and publicationID = ?");

					// When the new default is itself a new URI, all of the article's stored
					// defaults are cleared first, so the article ends with one default.
					if (addedSet.contains(currentDefault)) {
						noDefaultURIForArticle(pArticle.getArticleID(), conn);
					}

					for (ArticleURI uri : addedSet) {
						selectStatement.setString(1, uri.getURI());
						selectStatement.setInt(2, pPublicationId);
						ResultSet res = selectStatement.executeQuery();
						boolean found = res.next();
						if (found) {
							boolean isDefault = res.getBoolean("isDefault");
							int oldArticleId = res.getInt("articleID");
							// A URI already stored for this same article needs no change.
							if (oldArticleId != pArticle.getArticleID()) {
								// A URI owned by another article in the same publication can be
								// taken only when it is stored as non-default and arrives as
								// default. For example, "/a" stored non-default for article 5
								// moves to article 8 as its default; any other clash throws
								// SQLException.
								if (!isDefault && uri.isDefault()) {
									updateStatement.setBoolean(1, true);
									updateStatement.setBigDecimal(2, BigDecimal.valueOf(pArticle.getArticleID()));
									updateStatement.setString(3, uri.getURI());
									updateStatement.setInt(4, pPublicationId);
									updateStatement.executeUpdate();
									int rowsInserted = updateStatement.executeUpdate();
									if (rowsInserted != 1) {
										throw new SQLException("Unable to update isDefault and articleID column in ArticleURI");
									}
								} else {
									throw new SQLException(String.format("Article with id %s in publication with id %s already has relative URI \"%s\"", oldArticleId, pPublicationId, pArticle.getRelativeURI().getPath()));
								}
							}
						} else {
							// A URI not yet stored in the publication is linked to the article and
							// inserted.
							uri.setArticleID(BigDecimal.valueOf(pArticle.getArticleID()));
							fossil.insert(uri, conn);
						}
					}
				} finally {
					DBUtil.closeQuietly(selectStatement);
					DBUtil.closeQuietly(updateStatement);
				}

				// The default moved to a URI that was already stored: all defaults are cleared,
				// then the row for the new default is flagged. If the new default is null, the
				// article is left with no default at all.
				if (oldDefault != null && !oldDefault.equals(currentDefault)) {
					if (!addedSet.contains(currentDefault)) {
						noDefaultURIForArticle(pArticle.getArticleID(), conn);
						try {
							if (currentDefault != null) {
								updateStatement = conn.prepareStatement("update ArticleURI set isDefault=? where articleID=? and URI=?");
								updateStatement.setBoolean(1, true);
								updateStatement.setBigDecimal(2, BigDecimal.valueOf(pArticle.getArticleID()));
								updateStatement.setString(3, currentDefault.getURI());
								updateStatement.executeUpdate();
								int rowsInserted = updateStatement.executeUpdate();
								if (rowsInserted != 1) {
									throw new SQLException("Unable to update isDefault row in ArticleURI");
								}
							}
						} finally {
							DBUtil.closeQuietly(updateStatement);
						}
					}
				}
			}
		};
		// Without a transaction the writes run through doQuery; otherwise they join the caller's.
		if (pTransaction == null) {
			mContentManager.doQuery(operation);
		} else {
			operation.execute(pTransaction);
		}

	}

	/**
	 * Clears isDefault on every URI row of the article.
	 */
	private void noDefaultURIForArticle(int pArticleId, Connection pConnection) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = pConnection.prepareStatement("update ArticleURI set isDefault=? where articleID=?");
			statement.setBoolean(1, false);
			statement.setBigDecimal(2, BigDecimal.valueOf(pArticleId));
			statement.executeUpdate();
		} finally {
			DBUtil.closeQuietly(statement);
		}
	}

	public void deleteArticleMetaContent(Transaction t, int articleID) throws SQLException
	{
		DeleteArticleMetaContentAction d = new DeleteArticleMetaContentAction(articleID);
		d.execute(t);
	}

    /**
     * Deletes the meta row through the Fossil by an object carrying only the article id.
     */
    public class DeleteArticleMetaContentAction implements ReentrantTransactionOperation
    {
        int articleID;
       
        public DeleteArticleMetaContentAction(int articleID)
        {
            this.articleID = articleID;
        }
        
        public void execute(Transaction t) throws SQLException
        {
            Connection conn = t.getConnection();
            ArticleMetaContent ameta = mPersistentFactory.createArticleMetaContent();
            Fossil metaFossil = t.getIntrospector().getFossil(ameta.getClass());
            ameta.setArticleID(articleID);
            metaFossil.delete(ameta, conn);
        }
    }
    
	public void deleteArticle(Article article) throws SQLException {
		final int articleID = article.getArticleID();
		deleteArticle(articleID);
	}

	/**
	 * Runs the full cascade from the transactional overload inside a single new transaction.
	 */
	public void deleteArticle(final int articleID) throws SQLException {
		mContentManager.doTransaction(new ReentrantTransactionOperation() {
			public void execute(Transaction t) throws SQLException {
				ArticleManager.this.deleteArticle(t, articleID);
			}});
	}
	
    public void deleteArticle(Transaction t, Article article) throws SQLException {
        deleteArticle(t, article.getArticleID());
    }   
        
	/**
	 * Dependent rows go first and ArticleMetaContent last, since every other table refers to the
	 * article by its id.
	 */
	public void deleteArticle(Transaction t, int articleID) throws SQLException {
		deleteURIS(t, articleID);
		// The roles are read as a separate query outside the transaction and then deleted inside
		// it.
		deletePersonArticleRoles(t, getPersonArticleRoles(articleID));
		deletePoolEntry(t, articleID);
		deleteReference(t, articleID);
		deleteArticleSection(t, articleID);
		deleteContent(t, articleID);
		deleteArticleLog(t, articleID);
		getListDBManager().deleteArticle(t, articleID);
		deleteArticleRelations(t, articleID);
		deleteUnresolvedRelations(t, articleID);
		deleteContentTagRelations(t, articleID);
		deleteContentBinaryRelations(t, articleID);

		// Indexed field attributes are removed on a best-effort basis; a SQLException here does
		// not stop the rest of the delete.
		try {
			FieldIndexer.getInstance().deleteAttributes(t, articleID);
		} catch (SQLException sqe1) {
			// Failures to delete indexed attributes are ignored.
		}
		// Removes the article's variant links in both roles, as original and as variant. Variant
		// articles themselves are not deleted.
		deleteArticleVariants(t, articleID);
		deleteArticleMetaContent(t, articleID);
	}

    /**
     * Two deletes: the links where the article is the original, then the link where it is itself a
     * variant.
     */
    private void deleteArticleVariants(Transaction pTransaction, final int pArticleId) throws SQLException {
        new PreparedStatementTransactionOperation(){
            @Override
            protected void execute(PreparedStatement pStatement) throws SQLException {
                pStatement.executeUpdate();
            }

            @Override
            protected void populate(PreparedStatement pStatement) throws SQLException {
                pStatement.setInt(1, pArticleId);
            }

            @Override
            protected String createSQL() {
                return "DELETE FROM ArticleVariant where articleID=?";
            }
        }.execute(pTransaction);
        
        new PreparedStatementTransactionOperation(){
            @Override
            protected void execute(PreparedStatement pStatement) throws SQLException {
                pStatement.executeUpdate();
            }

            @Override
            protected void populate(PreparedStatement pStatement) throws SQLException {
                pStatement.setInt(1, pArticleId);
            }

            @Override
            protected String createSQL() {
                return "DELETE FROM ArticleVariant where articleVariantID=?";
            }
        }.execute(pTransaction);
    }

	/**
	 * Removes all relative URIs of the article, in the caller's transaction.
	 */
	private void deleteURIS(Transaction pTransaction, final int pArticleID) throws SQLException {
		TransactionOperation operation = new TransactionOperation() {
			public void execute(Transaction t) throws SQLException {
				Connection conn = t.getConnection();
				PreparedStatement stmt = null;
				try {
					stmt = conn.prepareStatement("delete from ArticleURI where articleID = ?");
					stmt.setInt(1, pArticleID);
					stmt.executeUpdate();
				} finally {
					DBUtil.closeQuietly(stmt);
				}
			}
		};
		operation.execute(pTransaction);
	}
	
    
	///////////////////////////////////////////////////////////////
  	//   Publication
  	///////////////////////////////////////////////////////////////
	class DeleteArticlesAction implements TransactionOperation
    {
    	int mPublicationID = -1;
    	
    	DeleteArticlesAction(int pPublicationID)
    	{
    		mPublicationID = pPublicationID;
    	}
                
        public void execute(Transaction t) throws SQLException
        {
        	String nameOfTemporaryTable = "tmp_delete_publication_" + mPublicationID;
        	String createTableSql = "create table " + nameOfTemporaryTable + "(articleID INTEGER not null)";
        	String ARTICLE_BY_SOURCE_SELECTOR = "SELECT articleID from " + nameOfTemporaryTable;
        	// Only home-section links count, so articles merely linked to sections of this
        	// publication survive.
        	String getArticles = "select distinct articleID from ArticleSection where sectionID in (select sectionID from Section where referenceID=?) and priority=1";
        	String updateArticle = "insert into " + nameOfTemporaryTable + " " + getArticles;
        	String articleURI = "delete from ArticleURI where articleID in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
        	String articleVariant = "delete from ArticleVariant where articleID in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
        	String articleArticleVariant = "delete from ArticleVariant where articleVariantID in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
            String content = "delete from Content where articleID in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
            String relation = "delete from ArticleRelation where articleID in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
            String relation2 = "delete from ArticleRelation where Art_articleID in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
            String poolEntry = "delete from PoolEntry where articleID in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
            String personArticleRole = "delete from PersonArticleRole where articleID in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
            String articleSection = "delete from ArticleSection where articleID in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
            String articleLog = "delete from ArticleLog where articleID in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
            String referenceAttribute = "delete from ReferenceAttribute where relationID in (select relationID from Reference where articleID in (" + ARTICLE_BY_SOURCE_SELECTOR + "))";
            String reference = "delete from Reference where articleID in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
            String unresolvedRelations = "delete from UnresolvedRelation where publicationID=?";
            String unresolvedRelations2 = "delete from UnresolvedRelation where contentID in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
			// Rebuilds the tag identifier in SQL: id 42 becomes 'internal:/article/42'. The DB2
			// form trims a char cast, because the concatenation needs character data there.
			String contentTagRelations = "delete from ContentTagRelation where contentIdentifier in (select 'internal:/article/' || ";
			contentTagRelations += ("DB2".equals(System.getProperty("databaseProductName")) ? "trim(cast(articleID as char(10)))" : "articleID") + " from " + nameOfTemporaryTable + ")";
			String contentBinaryRelation = "delete from ContentBinaryRelation where contentIdentifier in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
            String article = "DELETE FROM ArticleMetaContent WHERE articleID in (" + ARTICLE_BY_SOURCE_SELECTOR + ")";
            Connection conn = t.getConnection();
            
            PreparedStatement stmt = null;
            try 
            {
            	// A table left over from an earlier failed run is dropped first; the error when
            	// none exists is ignored.
            	try
            	{  stmt = conn.prepareStatement("Drop table " + nameOfTemporaryTable);
                   stmt.execute();
                }
                catch(SQLException e)
                {
                	// No table to delete
                }
                finally
                {
                	if (stmt != null)
                		stmt.close();
                }
                
            	stmt = conn.prepareStatement(createTableSql);
                stmt.execute();
                stmt.close();
            	
                stmt = conn.prepareStatement(updateArticle);
                stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
                // The number of article ids copied into the temporary table.
                int updated = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Updated " + updated + " rows in ArticleMetaContent table.");
                }
                int deleted = 0;
                
                // The list manager gets the temporary table name and removes its own rows for the
                // same articles.
                getListDBManager().deletePublication(t, mPublicationID, nameOfTemporaryTable);
                // Indexed attribute rows are removed by publication; failures are ignored, as in
                // single-article deletion.
                try {
                  deleted = FieldIndexer.getInstance().deleteAttributesFromPublication(t, mPublicationID);
                  if (isLoggingInfo())
                  {
                    logInfo("Deleted " + deleted + " rows from ArticleStringAttributes table.");
                  }
                } catch (SQLException sqe) {
                    // Failures to delete indexed attributes are ignored.
                }
                
                stmt = conn.prepareStatement(articleURI);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from ArticleURI table.");
                }
                
                stmt = conn.prepareStatement(articleVariant);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from ArticleVariant table.");
                }
                stmt = conn.prepareStatement(articleArticleVariant);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from ArticleVariant table.");
                }
                
                stmt = conn.prepareStatement(relation);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from ArticleRelation table.");
                }
                
                stmt = conn.prepareStatement(relation2);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from ArticleRelation table.");
                }
                
                stmt = conn.prepareStatement(content);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from Content table.");
                }
                
                stmt = conn.prepareStatement(poolEntry);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from PoolEntry table.");
                }
                
                stmt = conn.prepareStatement(personArticleRole);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from PersonArticleRole table.");
                }
                
                stmt = conn.prepareStatement(articleSection);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from ArticleSection table.");
                }
                
                stmt = conn.prepareStatement(articleLog);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from ArticleLog table.");
                }
                
                // Attributes are deleted before references, because their subselect finds
                // relationIDs through the Reference rows.
                stmt = conn.prepareStatement(referenceAttribute);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from ReferenceAttribute table.");
                }
                
                stmt = conn.prepareStatement(reference);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from Reference table.");
                }
                
                // Unresolved relations are removed both by publication and by the affected article
                // ids.
                stmt = conn.prepareStatement(unresolvedRelations);
                stmt.setInt(1, mPublicationID);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from UnresolvedRelation table.");
                }
                
                stmt = conn.prepareStatement(unresolvedRelations2);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from UnresolvedRelation table.");
                }

				stmt = conn.prepareStatement(contentTagRelations);
				deleted = stmt.executeUpdate();
				stmt.close();
				if (isLoggingInfo())
				{
					logInfo("Deleted " + deleted + " rows from ContentTagRelation table.");
				}

				stmt = conn.prepareStatement(contentBinaryRelation);
				deleted = stmt.executeUpdate();
				stmt.close();
				if (isLoggingInfo())
				{
					logInfo("Deleted " + deleted + " rows from ContentBinaryRelation table.");
				}

                // The meta rows go last; every earlier subselect reads only the temporary table,
                // so their order does not depend on this row.
                stmt = conn.prepareStatement(article);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (isLoggingInfo())
                {
                	logInfo("Deleted " + deleted + " rows from ArticleMetaContent table.");
                }
                
                // Dropped only on success; after an exception the table remains, and the next
                // run's initial drop removes it.
                stmt = conn.prepareStatement("Drop table " + nameOfTemporaryTable);
                stmt.execute();
            }
            finally 
            {
            	if (stmt != null)
            		stmt.close();
            }
        }
    }
		    
    public void deleteArticles(Transaction t, int pPublicationID) throws SQLException
    {
        DeleteArticlesAction daa = new DeleteArticlesAction(pPublicationID);
        daa.execute(t);
    }


    /** 
     * Adds an ArticleLog entry for an article edited by a person. No entry is
     * added for articles in state "preview".
     * 
     * @param a - article on which action is performed.
     * @param p - the person logged in when the action happens
     *  
     */
    public void insertArticleLog(Article a,  Person p) throws SQLException
    {	
    	int state = a.getArticleState();
    	if(!getStateString(state).equals("preview")) {
        	InsertArticleLogAction iala = new InsertArticleLogAction(a, p);
		mContentManager.doTransaction(iala);
    	} 
    }
    
    public void insertArticleLog(Article a, String description, Person p) throws SQLException
    {	
    	int state = a.getArticleState();
    	if(!getStateString(state).equals("preview")) {
        	InsertArticleLogAction iala = new InsertArticleLogAction(a, description, p);
		mContentManager.doTransaction(iala);
    	} 
    }
    
    public class InsertArticleLogAction implements ReentrantTransactionOperation {
    	Article a;
    	Person p;
    	String description;

    	public InsertArticleLogAction(Article a,  Person p) {
    		this.a = a;
    		this.p = p;
    	}

    	public InsertArticleLogAction(Article article, String description, Person p) {
			a = article;
			this.description = description;
			this.p = p;
		}
    

		/**
		 * Column names come from the Fossil's property mapping. A null person is stored as -1. An
		 * explicit description takes precedence over the article's log description, and an empty
		 * result is stored as NULL.
		 */
		public void execute(Transaction t) throws SQLException {
    		Connection conn = t.getConnection();
    		Timestamp now = TimeUtil.getCurrentTimestamp();
    		Fossil fossil = t.getIntrospector().getFossil(new PersistentArticleLog().getClass());
    		String ref = fossil.getColumnFromProperty("personIDBD").getColumnName();
    		String art = fossil.getColumnFromProperty("articleIDBD").getColumnName();
    		String cre = fossil.getColumnFromProperty("creationDate").getColumnName();
    		String des = fossil.getColumnFromProperty("description").getColumnName();
    		String sta = fossil.getColumnFromProperty("codeIDBD").getColumnName();
    		String sql = "insert into ArticleLog  (" + ref + ","+art+","+cre+","+des+","+sta+")" +
    		" values (?,?,?,?,?) ";
    		PreparedStatement stmt = null;
    		try {
    			stmt = conn.prepareStatement(sql);
    			if(p == null) {
    				stmt.setBigDecimal(1, BigDecimal.valueOf(-1));
    			} else {
   					stmt.setBigDecimal(1, BigDecimal.valueOf(p.getId()));
    			}
    			stmt.setBigDecimal(2, BigDecimal.valueOf(a.getArticleID()));
    			stmt.setTimestamp(3, now);
    			String s = "";
    			if (description != null && !description.equals("")) {
    				s = description;
    			} else {
    				s = a.getLogDesc();
    			}
    			if (StringUtil.isEmpty(s)) {
    				stmt.setString(4, null);
    			} else {
    				// Text longer than 255 characters is cut to its first 254 before binding.
    				if (s.length() > 255) {
    					s = s.substring(0, 254);
    				}
    				stmt.setString(4, s);
    			}
    			stmt.setBigDecimal(5, BigDecimal.valueOf(a.getArticleState()));
    			stmt.execute();
    		} finally {
    			if (stmt != null)
    				stmt.close();
    		}
    	}
    }   
    
    
    /**
     * Pages through an article's log by articleLogID and returns the loaded entries.
     */
    public ArticleLog[] getLatestArticleLogEntries(int pArticleID, int pNumberOfEntries, int pFrom, boolean pDesc) throws SQLException
    {
    	GetLatestArticleLogEntriesAction galea = new GetLatestArticleLogEntriesAction(pArticleID, pNumberOfEntries, pFrom, pDesc);
        mContentManager.doTransaction(galea);
        return galea.mArticleLog;
    }
    
    public class GetLatestArticleLogEntriesAction extends QueryTransactionOperation 
    {
        int mArticleID; 
        int mNumberOfEntries;
        int mFrom;
		boolean mDesc; 
        ArticleLog[] mArticleLog;
        Fossil mFossil;

        public GetLatestArticleLogEntriesAction(int pArticleID, int pNumberOfEntries, int pFrom, boolean pDesc)
        {
            mArticleID = pArticleID;
            mNumberOfEntries = pNumberOfEntries;
        	mFrom = pFrom;
			mDesc = pDesc;
        	mFossil = new PersistentArticleLog().createFossil();
        }    
        
        protected void process(ResultSet pResultSet) throws SQLException {
        	Object[] res = mFossil.processResultSet(pResultSet, 0, -1);
            mArticleLog = new ArticleLog[res.length];
			for(int i = 0; i < res.length; i++){
				mArticleLog[i] = (ArticleLog)res[i];
			}
        }

        /**
         * Binds the article id and, when paging, the starting log id; no second parameter exists
         * when pFrom is 0 or less.
         */
        protected void populate(PreparedStatement pStatement) throws SQLException {
            pStatement.setInt(1, mArticleID);
			if (mFrom > 0) {
				pStatement.setInt(2, mFrom);
			}
        }
        
		/**
		 * pFrom above 0 continues past that id in the chosen direction, and pNumberOfEntries above
		 * 0 caps the rows through DBUtil.addMaxRows. Descending from 100 with 10 gives up to ten
		 * entries with ids below 100, newest first.
		 */
		protected String createSQL() {
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT " + FossilUtil.getColumnString(mFossil) + " FROM ArticleLog WHERE articleID=?");
			if (mFrom > 0) {
				builder.append(" AND articleLogID " + (mDesc ? "<" : ">") + " ?");
			}
			builder.append(" ORDER BY articleLogID " + (mDesc ? "DESC" : "ASC"));
            if (mNumberOfEntries > 0) {
                return DBUtil.addMaxRows(builder.toString(), mNumberOfEntries);
            }
            return builder.toString();
		}
	}

    public void deleteArticleLog(Transaction t, int articleID) throws SQLException
    {
    	DeleteArticleLogAction a = new DeleteArticleLogAction(articleID);
    	a.execute(t);
    }
   
    /**
     * Deletes all log entries of the article through a Fossil selector.
     */
    public class DeleteArticleLogAction implements ReentrantTransactionOperation
    {
        int articleID;
        Hashtable selector = new Hashtable();
       
        public DeleteArticleLogAction(int articleID)
        {
            this.articleID = articleID;
            selector.put("articleIDBD", BigDecimal.valueOf((long)articleID));
        }
        
        public void execute(Transaction t) throws SQLException
        {
            Connection conn = t.getConnection();
            PersistentFactory factory = mPersistentFactory;
            neo.xredsys.ArticleLog pe = factory.createArticleLog();
            Fossil cortex = t.getIntrospector().getFossil(pe.getClass());
            cortex.delete(selector, true, conn);
        }
    }
	
    public void deletePoolEntry(Transaction t, int articleID) throws SQLException
    {
    	DeletePoolEntryAction a = new DeletePoolEntryAction(articleID);
    	a.execute(t);
    }
    
    /**
     * Deletes the article's PoolEntry rows through a Fossil selector.
     */
    public class DeletePoolEntryAction implements ReentrantTransactionOperation
    {
        int articleID;
        Hashtable selector = new Hashtable();
       
        public DeletePoolEntryAction(int articleID)
        {
            this.articleID = articleID;
            selector.put("articleIDBD", BigDecimal.valueOf((long)articleID));
        }
        
        public void execute(Transaction t) throws SQLException
        {
            Connection conn = t.getConnection();
            PoolEntry pe = mPersistentFactory.createPoolEntry();
            Fossil poolEntryFossil = t.getIntrospector().getFossil(pe.getClass());
            poolEntryFossil.delete(selector, true, conn);
        }
    }
     
    
    /**
     * Deletes all references and their attributes for the article, through DeleteReferencesAction
     * with only articleID set.
     */
    public void deleteReference(Transaction t, int articleID) throws SQLException
    {
        deleteReferences(t, -1, articleID, -1, null);
    }
    
    public void deleteArticleSection(Transaction t, int articleID) throws SQLException 
    {
        DeleteArticleSectionAction a = new DeleteArticleSectionAction(articleID);
        a.execute(t);
    }

	public void deleteArticleSection(int articleID) throws SQLException {
		DeleteArticleSectionAction a = new DeleteArticleSectionAction(articleID);
		mContentManager.doTransaction(a);
	}

	public void deleteArticleSection(int articleID, int priority) throws SQLException {
		DeleteArticleSectionAction a = new DeleteArticleSectionAction(articleID, priority);
		mContentManager.doTransaction(a);
	}

   /**
    * Deletes an article's section links. The optional priority narrows this to one kind of link: 1
    * for the home section, 2 for local home sections.
    */
   public class DeleteArticleSectionAction implements ReentrantTransactionOperation {
        int articleID;
        Hashtable selector = new Hashtable();
       
        public DeleteArticleSectionAction(int articleID)
        {
            this.articleID = articleID;
            selector.put("articleIDBD", BigDecimal.valueOf((long)articleID));
        }
        
		public DeleteArticleSectionAction(int articleID, int priority) {
			this.articleID = articleID;
			selector.put("articleIDBD", BigDecimal.valueOf((long) articleID));
			selector.put("priority", priority);
		}
		
        public void execute(Transaction t) throws SQLException
        {
            Connection conn = t.getConnection();
            PersistentFactory factory = mPersistentFactory;
            ArticleSection dummy = factory.createArticleSection();
            Fossil cortex = t.getIntrospector().getFossil(dummy.getClass());
            cortex.delete(selector, true, conn);
        }
    }
     
    public void deleteContent(Transaction t, int articleID) throws SQLException
    {
        DeleteContentAction a = new DeleteContentAction(articleID);
        a.execute(t);
    }
    
    /**
     * Deletes every Content row of the article.
     */
    public class DeleteContentAction implements ReentrantTransactionOperation
    {
        Hashtable selector = new Hashtable();
        
        public DeleteContentAction(int articleID)
        {
        	selector.put("articleIDBD", BigDecimal.valueOf((long)articleID));
        }
        
        public void execute(Transaction t) throws SQLException
        {
			Content content = mPersistentFactory.createContent();
			Fossil cortex = t.getIntrospector().getFossil(content.getClass());
        	cortex.delete(selector, true, t.getConnection());
        }
    }


    /**
     * Deletes person roles with literal SQL. Nothing happens unless referenceId is above 0. An
     * articleId or codeId above 0 narrows the delete; otherwise every role of that person goes.
     */
    public class DeleteRoleKeeperAction implements ReentrantTransactionOperation
    {
        int referenceId;
        int articleId;
        int codeId;

        public DeleteRoleKeeperAction(int referenceId) {
            this.referenceId = referenceId;
        }

        public DeleteRoleKeeperAction(int articleId, int referenceId) {
            this.referenceId = referenceId;
            this.articleId = articleId;
        }

        public DeleteRoleKeeperAction(int articleId, int referenceId, int codeId) {
            this.referenceId = referenceId;
            this.articleId = articleId;
            this.codeId = codeId;
        }

        public void execute(Transaction t) throws SQLException {
            if (referenceId  > 0) {
                String sql = "delete from PersonArticleRole where referenceID="+referenceId;
                if (articleId > 0) {
                    sql += " and articleID="+articleId;
                }
                if (codeId > 0) {
                    sql += " and codeID="+codeId;
                }
                Statement s = null;
                try {
                	s = t.getConnection().createStatement();
                    s.execute(sql);
                } finally {
                	if (s != null)
                		s.close();
                }
            }
        }
    }

    /**
     * Writes the role back through the Fossil's object update.
     */
    public class UpdateRoleKeeperAction implements TransactionOperation
    {
        PersonArticleRole personArticleRole;

        public UpdateRoleKeeperAction(PersonArticleRole personArticleRole) {
            this.personArticleRole = personArticleRole;
        }

        public void execute(Transaction t) throws SQLException
        {
            Fossil parFossil = t.getIntrospector().getFossil(PersistentPersonArticleRole.class);
            parFossil.update(personArticleRole, t.getConnection());
        }
    }
    
    public void updateRoleKeeper(PersonArticleRole personArticleRole) throws SQLException
    {
        mContentManager.doTransaction(new UpdateRoleKeeperAction(personArticleRole));
    }

    public void deleteRoleKeeper(int referenceId) throws SQLException {
        mContentManager.doTransaction(new DeleteRoleKeeperAction(referenceId));
    }
    public void deleteRoleKeeper(int articleId, int referenceId, int codeId) throws SQLException {
        mContentManager.doTransaction(new DeleteRoleKeeperAction(articleId, referenceId, codeId));
    }

    
    /**
     * Returns up to maxSize distinct article ids from the person's log entries, most recent log
     * first, skipping articles of type "section".
     */
    public int[] getArticlesByUser(int personId, int maxSize) throws SQLException {
        GetArticleByUserAction action = new GetArticleByUserAction(personId, maxSize);
        mContentManager.doTransaction(action);
        return action.ids;
    }
    
    
    public class GetArticleByUserAction implements ReentrantTransactionOperation {
        int[] ids = null;
        int referenceId;
        int maxSize;
        
        public GetArticleByUserAction(int referenceId, int maxSize) {
            this.referenceId = referenceId;
            this.maxSize = maxSize;
        }
        
        public void execute(Transaction t) throws SQLException 
        {
            StringBuilder sql = new StringBuilder();
            sql.append("select ArticleLog.articleID from ArticleLog,ArticleMetaContent,Articletype");
            sql.append(" where ArticleLog.referenceID=?");
            sql.append(" and ArticleLog.articleID=ArticleMetaContent.articleID");
            sql.append(" and ArticleMetaContent.codeID=Articletype.codeID");
            sql.append(" and Articletype.codeID!=?");
            sql.append(" ORDER BY logDate DESC");
            PreparedStatement stmt = null;
            try {
            	stmt = t.getConnection().prepareStatement(sql.toString());
            	stmt.setBigDecimal(1, BigDecimal.valueOf(referenceId));
            	// An unknown "section" type gives -1 from getArticleType, and the exclusion then
            	// matches no real type.
            	stmt.setBigDecimal(2, BigDecimal.valueOf(getArticleType("section")));
            	ResultSet rs = stmt.executeQuery();
            	ArrayList list = new ArrayList(maxSize);
            	int count = 0;
            	Integer tmp;
            	// Duplicates are skipped and do not count toward the limit. Log rows 7, 7, 3, 9
            	// with maxSize 2 give [7, 3].
            	while (count < maxSize && rs.next()) {
            		tmp = rs.getInt(1);
            		if (!list.contains(tmp)) {
            			list.add(tmp);
            			count++;
            		}
            	}
            	ids = new int[list.size()];
            	for (int i = 0; i < list.size(); i++) {
            		ids[i] = ((Integer)list.get(i)).intValue();
            	}
            } finally {
            	if (stmt != null)
            		stmt.close();
            }
        }
    }
	/**
	 * Looks up articles by exact relative URI. A publication id of 0 or less searches every
	 * publication.
	 */
	@SuppressWarnings({"SameParameterValue"})
	private class GetArticleIdByURLAction implements TransactionOperation {
		private final String mRelativeUrl;
		private final int mPublicationId;
		List<Integer> articleIds = new ArrayList<Integer>();

		public GetArticleIdByURLAction(String pUrl) {
			this(pUrl, -1);
		}

		public GetArticleIdByURLAction(String pUrl, int pPublicationId) {
			Validate.notNull(pUrl, "Relative Url may not be null");
			mRelativeUrl = pUrl;
			mPublicationId = pPublicationId;
		}

		public void execute(Transaction t) throws SQLException {
			Connection connection = t.getConnection();
			PreparedStatement statement = null;
			ResultSet res = null;
			try {
				String sql = "select articleID from ArticleURI where URI = ?";
				if (mPublicationId > 0) {
					sql += " and publicationID=?";
				}
				statement = connection.prepareStatement(sql);
				statement.setString(1, mRelativeUrl);
				if (mPublicationId > 0) {
					statement.setInt(2, mPublicationId);
				}
				res = statement.executeQuery();
				while (res.next()) {
					articleIds.add(res.getInt(1));
				}
			} finally {
				DBUtil.closeQuietly(statement);
				DBUtil.closeQuietly(res);
			}
		}
	}

	/**
	 * Returns originals whose variant with the given code has not been modified within the last N
	 * days. The cutoff is now minus N days, so with N=7 any variant last modified before that
	 * instant qualifies.
	 */
	public List<Integer> getArticlesWithVariants(final int pCodeId, final int pNumberOfDaysSinceTheyWereModified) throws SQLException {
		final List<Integer> articlesWithVariants = new ArrayList<Integer>();
		mContentManager.doTransaction(new QueryTransactionOperation() {
			@Override
			protected void process(ResultSet pResultSet) throws SQLException {
				while (pResultSet.next()) {
					articlesWithVariants.add(pResultSet.getInt(1));
				}
			}

			@Override
			protected void populate(PreparedStatement pStatement) throws SQLException {
				pStatement.setInt(1, pCodeId);
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_MONTH, -pNumberOfDaysSinceTheyWereModified);
				pStatement.setTimestamp(2, new Timestamp(calendar.getTimeInMillis()));
			}

			@Override
			protected String createSQL() {
				return "SELECT ArticleVariant.articleID from ArticleMetaContent, ArticleVariant WHERE ArticleMetaContent.articleID = ArticleVariant.articleVariantID AND ArticleVariant.codeID = ? AND ArticleMetaContent.lastModified < ?";
			}
		});
		return articlesWithVariants;
	}

	/**
	 * Returns every ArticleSection row of the article, for all priorities.
	 */
	public ArticleSection[] getSectionRelations(int pArticleId) throws SQLException{
		GetSectionRelationsAction action = new GetSectionRelationsAction( pArticleId);
		mContentManager.doQuery(action);
		return action.articleSections;
	}

    class GetSectionRelationsAction implements TransactionOperation 
    {
		final int mArticleId;
		ArticleSection[] articleSections = null;
     
		public GetSectionRelationsAction(int pArticleId) {
			mArticleId = pArticleId;    
		}
		
		public void execute(Transaction t) throws SQLException 
		{
			PersistentFactory factory = mPersistentFactory;
			ArticleSection as = factory.createArticleSection();;
			Fossil cas = t.getIntrospector().getFossil(as.getClass());		
			Hashtable where = new Hashtable();
			where.put("articleIDBD", mArticleId);
			Object[] objects = cas.select(where, true, t.getConnection() );
			articleSections = new ArticleSection[objects.length];
			for (int i=0; i<objects.length; i++){
				articleSections[i] = (ArticleSection)objects[i];
		    }
		}
    }

	/**
	 * Inserts the article's source pair with its publication into ArticleSourceIdentifier; the
	 * article id must already be assigned.
	 */
	private class InsertArticleSourceIdentifierAction extends PreparedStatementTransactionOperation {
		private Article mArticleMetaContent;
		private int mPublicationId;

		private InsertArticleSourceIdentifierAction(Article pArticleMetaContent, int pPublicationId) {
			mArticleMetaContent = pArticleMetaContent;
			mPublicationId = pPublicationId;
		}

		@Override
		protected void execute(PreparedStatement pStatement) throws SQLException {
			pStatement.execute();
		}

		@Override
		protected void populate(PreparedStatement pStatement) throws SQLException {
			pStatement.setInt(1, mArticleMetaContent.getArticleID());
			pStatement.setString(2, mArticleMetaContent.getSource());
			pStatement.setString(3, mArticleMetaContent.getSourceID());
			pStatement.setInt(4, mPublicationId);
		}

		@Override
		protected String createSQL() {
			return "INSERT INTO ArticleSourceIdentifier (articleID, source, sourceID, publicationID) values (?,?,?,?)";
		}
	}

	/**
	 * mUpdatedRows records how many rows matched. UpdateArticleAction reads it, and 0 makes it
	 * insert the row instead.
	 */
	private class UpdateArticleSourceIdentifierAction extends PreparedStatementTransactionOperation {
		private Article mArticleMetaContent;
		private int mPublicationId;
		private int mUpdatedRows;

		private UpdateArticleSourceIdentifierAction(Article pArticleMetaContent, int pPublicationId) {
			mArticleMetaContent = pArticleMetaContent;
			mPublicationId = pPublicationId;
		}

		@Override
		protected void execute(PreparedStatement pStatement) throws SQLException {
			mUpdatedRows = pStatement.executeUpdate();
		}

		@Override
		protected void populate(PreparedStatement pStatement) throws SQLException {
			pStatement.setString(1, mArticleMetaContent.getSource());
			pStatement.setString(2, mArticleMetaContent.getSourceID());
			pStatement.setInt(3, mPublicationId);
			pStatement.setInt(4, mArticleMetaContent.getArticleID());
		}

		@Override
		protected String createSQL() {
			return "UPDATE ArticleSourceIdentifier set source = ?, sourceID = ?, publicationID = ? where articleID = ?";
		}
	}

	/**
	 * Copies source and sourceID from ArticleSourceIdentifier onto the loaded meta content; with
	 * no row, the values already loaded stay as they were.
	 */
	private class PopulateArticleSourceIdentifierAction extends QueryTransactionOperation {
		private ArticleMetaContent mArticleMetaContent;

		private PopulateArticleSourceIdentifierAction(ArticleMetaContent pArticleMetaContent) {

			mArticleMetaContent = pArticleMetaContent;
		}

		@Override
		protected void process(ResultSet pResultSet) throws SQLException {
			if (pResultSet.next()) {
				mArticleMetaContent.setSource(pResultSet.getString(1));
				mArticleMetaContent.setSourceID(pResultSet.getString(2));
			}
		}

		@Override
		protected void populate(PreparedStatement pStatement) throws SQLException {
			pStatement.setInt(1, mArticleMetaContent.getArticleID());
		}

		@Override
		protected String createSQL() {
			return "SELECT source, sourceID from ArticleSourceIdentifier where articleID=?";
		}
	}
}

package neo.xredsys.services.article;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.nursery.GlobalBus;
import neo.xredsys.api.Article;
import neo.xredsys.api.FilterException;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Type;
import neo.xredsys.api.TypeManager;
import neo.xredsys.api.services.PostTransactionFilterService;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.Field;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * <p>The simple article field indexer.</p>
 */
public class FieldIndexer extends PostTransactionFilterService {

    private TypeManager typeManager;
    private ObjectLoader objectLoader;
    //id of the published state, used to count only published articles
    private int mPublishedState = -1;
    
    public static FieldIndexer getInstance() {
        return (FieldIndexer) GlobalBus.lookupSafe("/neo/io/services/ArticleFieldIndexer");
    }

    public TypeManager getTypeManager() {
        return typeManager;
    }

    public void setTypeManager(TypeManager pTypeManager) {
        typeManager = pTypeManager;
    }

    public ObjectLoader getObjectLoader() {
        return objectLoader;
    }

    public void setObjectLoader(ObjectLoader pObjectLoader) {
        objectLoader = pObjectLoader;
    }

    protected void startFilter() {
        Validate.notNull(getTypeManager(), "TypeManager is not set");
        Validate.notNull(getObjectLoader(), "ObjectLoader is not set");
         // Fails fast when a dependency was not injected. The published state id is resolved once
         // here for use by the distribution query.
         mPublishedState = getTypeManager().getType(Type.ArticleStateType, "published").getId();
    }

    public void doPostCreate(IOObject pObject) throws FilterException {
        updateAttributesFor(pObject, false, true);
    }

    public void doPostDelete(IOObject pObject) throws FilterException {
        updateAttributesFor(pObject, true, false);
    }

    public void doPostUpdate(IOObject pObject) throws FilterException {
        updateAttributesFor(pObject, true, true);
    }

    /**
     * Create only inserts, delete only deletes, and update does both. The delete runs before the
     * insert so that an update replaces the article's earlier rows instead of adding to them.
     * Delete and insert each go through their own doTransaction call. An SQLException is logged
     * and not rethrown, so indexing errors never reach the caller of the post filter.
     */
    void updateAttributesFor(IOObject pObject, boolean pDeleteAttributes, boolean pAddAttributes) {
        if (!(pObject instanceof Article))
            return;

        if (mLogger.isDebugEnabled())
            mLogger.debug("Updating attributes for '" + pObject + "'");
        try {
            if (pDeleteAttributes)
                deleteAttributes(pObject.getId());
            if (pAddAttributes)
                insertAttributes((Article) pObject);
            if (mLogger.isDebugEnabled())
                mLogger.debug("Finished updating attributes for '" + pObject + "'");
        } catch (SQLException sqle) {
            mLogger.error("Error while handling an article attributes for '" + pObject + "'", sqle);
        }
    }
                
    /**
     * Returns a <code>Map</code> containing for each first character of the
     * attribute values of all published articles the number of attributes
     * starting with this character by searching the ArticleStringAttribute
     * field index.
     *
     * @see #getCount(String)
     */
    public Map getDistributionCount() throws SQLException {
        // Null means no section restriction, so all sections are counted.
        return getDistributionCount(null);
    }

    /**
     * Calculate the distribution count with the articles only from the section
     * given by the id.
     */
    public Map getDistributionCount(int sectionId) throws SQLException {
        // A single id becomes a one-element list, for example "(5)".
        int[] sectionIds = { sectionId };
        return getDistributionCount(sectionIds);
    }

    /**
     * Calculate the distribution count with the articles only from the
     * sections given by the different section ids in the array.
     *
     * @see #getDistributionCount(int)
     */
    public Map getDistributionCount(int[] sectionIds) throws SQLException {
        GetDistributionCountAction action =
            new GetDistributionCountAction(sectionIds);
        ContentManager.getContentManager().doQuery(action);
        return action.distribution;
    }

    /**
     * The transaction operation to calculate the distribution count in
     * respect to the sections.
     *
     * @see FieldIndexer#getDistributionCount(int[])
     */
    private class GetDistributionCountAction implements TransactionOperation {
        Map distribution = new HashMap();
        private String mSectionIds = null;

        /**
         * Build the restriction to the sections that should be queried by
         * building a SQL query "(id, id, id, id)".
         */
        public GetDistributionCountAction(int[] sectionIds) {
            // A null or empty array leaves mSectionIds null, and execute then adds no section
            // restriction. For example, {3, 7} becomes "(3, 7)". The ids are ints, so they are written
            // straight into the SQL text.
            if (sectionIds == null || (sectionIds.length == 0))
                return;
            StringBuffer buffer = new StringBuffer("(");
            for (int i = 0; i < sectionIds.length; i++) {
                buffer.append(sectionIds[i]);
                if (i < sectionIds.length-1)
                    buffer.append(", ");
            }
            buffer.append(")");
            mSectionIds = buffer.toString();
        }

        /**
         * Execute the storage operation, generating the query from the
         * information given on the constructor.
         */
        public void execute(Transaction t) throws SQLException {
            StringBuffer sql = new StringBuffer();
            String dbProd = System.getProperty("databaseProductName"); 
            String substr;
            // The first-character expression depends on the databaseProductName system property.
            // MsSQL and Sybase use substring; any other value, including an unset property, uses
            // substr.
            if ("MsSQL".equals(dbProd) || "Sybase".equals(dbProd)) {
                substr = "substring(value, 1,1)";
            } else {
                substr = "substr(value, 1,1)";
            }    
            sql.append("select "); 
            sql.append(substr);
            sql.append(", count(*) from ArticleStringAttribute, ArticleMetaContent");
            if (mSectionIds != null) {
                sql.append(" where ArticleStringAttribute.articleID in (select articleID from ArticleSection where sectionID in ");
                sql.append(mSectionIds);
                sql.append(") and");
            } else {
                sql.append(" where");                
            }
                // Only articles whose Art_codeID equals the published state id are counted. That
                // id is set in startFilter and stays -1 until the filter has started.
                sql.append(" ArticleStringAttribute.articleID=ArticleMetaContent.articleID and ArticleMetaContent.Art_codeID=");
                sql.append(mPublishedState);
            // The group by repeats the selected expression, so each result row is one first
            // character with its count.
            sql.append(" group by ");
            sql.append(substr);

            PreparedStatement stmt = null;
            try {
                stmt = t.getConnection().prepareStatement(sql.toString());
                ResultSet rs = stmt.executeQuery();
                // Keys are the first character as the database returns it. Stored values are upper
                // case, so letters appear only as capitals.
                while (rs.next())
                    distribution.put(rs.getString(1), rs.getInt(2));
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        }
    }

    /**
     * Returns the number of article attributes whose value starts with the
     * given prefix.
     */
    public int getCount(String prefix) throws SQLException {
        GetCountAction action = new GetCountAction(prefix);
        ContentManager.getContentManager().doQuery(action);
        return action.count;
    }

    /**
     * The transaction operation which is used to return the number of
     * article attributes whose value starts with the given prefix.
     *
     * @see FieldIndexer#getCount(String)
     */
    private class GetCountAction implements TransactionOperation {
        int count = 0;
        private String mPrefix = null;

        /**
         * Constructs the restrictions for the SQL query from the given
         * prefix string. The prefix search is case-insensitv and therefore
         * the prefix string will be changed to upper case.
         */
        public GetCountAction(String prefix) {
            // A blank prefix leaves mPrefix null, so execute runs no query and the count stays 0.
            // For example, "ab" becomes "AB%". Any % or _ in the prefix acts as a LIKE wildcard.
            if (!StringUtils.isBlank(prefix))
                mPrefix = prefix.toUpperCase()+"%";
        }

        /**
         * Execute the storage operation, generating the query from the
         * information given on the constructor.
         */
        public void execute(Transaction t) throws SQLException {
            if (mPrefix == null)
                return;
            String sql = "select count(*) from ArticleStringAttribute where value like ?";
            PreparedStatement stmt = null;
            try {
                stmt = t.getConnection().prepareStatement(sql);
                stmt.setString(1, mPrefix);
                ResultSet rs = stmt.executeQuery();
                // count(*) returns a single row, so the loop keeps exactly one value.
                while (rs.next())
                    count = rs.getInt(1);
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        }
    }

    /**
     * Insert the attributes form the given article that should go into the
     * <i>ArticleStringAttribute</i> table. The attributes to be inserted are
     * obtained from the fields of the article type which have the parameter
     * <code>neo.xredsys.service.article.attributeField</code>.
     */
    private void insertAttributes(Article pArticle) throws SQLException {
        ArticleType type = pArticle.getArticleType();
        if (type == null)
            return;
        // Any non-blank value of this type parameter turns indexing on for the whole article type.
        String attr = type.getParameter("neo.xredsys.service.article.attribute");
        if (StringUtils.isBlank(attr)) {
            if (mLogger.isDebugEnabled())
                mLogger.debug("Article type " + type.getName() + " is not indexed.");
            return;
        }
        Field fields[] = type.getFields();
        Map<String, String> attributes = new HashMap<String, String>();
        for (Field field : fields) {
            // Get all attribute field names.
            String[] indexDocFields = field.getParameters("neo.xredsys.service.article.attributeField");
            if (indexDocFields != null) {
                for (String indexDocField : indexDocFields) {
                    if (StringUtils.isBlank(indexDocField))
                        indexDocField = field.getName();
                    // A name longer than 255 characters is cut to 254 characters.
                    if (indexDocField.length() > 255)
                        indexDocField = indexDocField.substring(0, 254);
                    String value = pArticle.getElementText(field.getName());
                    if (value != null && value.length() > 255)
                        value = value.substring(0, 254);
                    // Unless the field carries the noTrim parameter, the value is trimmed and each
                    // run of whitespace becomes one space. For example, "  New \n York " becomes
                    // "New York". This happens after the cut, so the result can be shorter than
                    // 254 characters.
                    if( value != null && field.getParameters("neo.xredsys.service.article.attributeField.noTrim") == null ){
                        value = value.trim();
                        value= value.replaceAll("\\s+"," ");
                    }
                    // Missing text is stored as an empty string. When two fields map to the same
                    // name, the later field overwrites the earlier one in the map, so only one row
                    // per name is inserted.
                    attributes.put(indexDocField, (value==null)? "" : value);
                }
            }
        }
        // All attributes of the article go into one InsertAttributeAction. An empty map inserts
        // nothing.
        insertAttributes(pArticle.getId(), attributes);
    }
    
    /**
     * Update the attributes for all articles in the given publication that
     * have an article type defined in which the parameter 
     * <i>neo.xredsys.service.article.attribute</i> is defined.
     */
    public void indexPublication(int pPublicationId) {
        try {
            Publication p = getObjectLoader().getPublicationById(pPublicationId);
            IndexPublicationAction action = new IndexPublicationAction(p);
            ContentManager.getContentManager().doQuery(action);
        } catch (Exception ex) {
            // Every failure, including the publication lookup, is only logged as a warning, and
            // the stack trace appears only at debug level.
            mLogger.warn("Error while inserting into article attributes: " + ex.toString());
            if (mLogger.isDebugEnabled())
                mLogger.debug("", ex);
        }
    }
    
    private class IndexPublicationAction implements TransactionOperation {

        private Publication mPublication = null;
        public IndexPublicationAction(Publication pPublication) {
            mPublication = pPublication;
        }
        
        public void execute(Transaction t) throws SQLException {
            Collection types = mPublication.getArticleTypes();
            Iterator it = types.iterator();
            // The first parameter is the article type id and the second is the publication id,
            // matched against Section.referenceID. The distinct keeps an article that sits in
            // several sections of the publication from being reindexed once per section.
            String sql = "select distinct ArticleMetaContent.articleID from ArticleMetaContent, ArticleSection, Section S where S.sectionID=ArticleSection.sectionID and ArticleSection.articleID=ArticleMetaContent.articleID and ArticleMetaContent.codeID=? and S.referenceID=?";
            PreparedStatement stmt = null;
            try {
                stmt = t.getConnection().prepareStatement(sql);
                while (it.hasNext()) {
                    ArticleType type = (ArticleType) it.next();
                    String attr = type.getParameter("neo.xredsys.service.article.attribute");
                    // Types without the attribute parameter are skipped, and their existing rows
                    // are left as they are.
                    if (StringUtils.isBlank(attr))
                        continue;
                    stmt.setBigDecimal(1, BigDecimal.valueOf(type.getId()));
                    stmt.setBigDecimal(2, BigDecimal.valueOf(mPublication.getId()));
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        int articleId = rs.getInt(1);
                        Article article = getObjectLoader().getArticle(articleId, mPublication.getId());
                        // Delete and insert use their own doTransaction calls, not t. Rows written
                        // for earlier articles therefore stay even if a later one fails.
                        deleteAttributes(articleId);
                        insertAttributes(article);                    
                    }
                    rs.close();
                }
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        }
    }
    
    /**
     * Insert the given name-value pair as an article attribute for the article
     * with the given id.
     */
    public void insertAttribute(int pArticleID, String pKey, String pValue) throws SQLException {
        Map<String, String> map = new HashMap<String, String>();
        map.put(pKey, pValue);
        // A single pair takes the same insert path, so its key and value are stored in upper case.
        insertAttributes(pArticleID, map);
    }

    /**
     * Insert all the given attributes for the article with the given id.
     */
    public void insertAttributes(int pArticleID, Map pAttributes) throws SQLException {
        InsertAttributeAction action = new InsertAttributeAction(pArticleID, pAttributes);
        ContentManager.getContentManager().doTransaction(action);
    }

    /**
     * The transaction operation to to insert a name-value map of attributes
     * in the index table.
     *
     * @see FieldIndexer#insertAttributes(int, java.util.Map)
     */
    private class InsertAttributeAction implements TransactionOperation {
        private int mArticleID = -1;
        private Map mAttributes = null;
        
        public InsertAttributeAction(int pArticleID, Map pAttributes) {
            mArticleID = pArticleID;
            mAttributes = pAttributes;
        }
        
        public void execute(Transaction t) throws SQLException {
            PreparedStatement stmt = null;
            try {
                String insert = "insert into ArticleStringAttribute (articleID, field, value) values (?, ?, ?)";

                stmt = t.getConnection().prepareStatement(insert);
                Iterator it = mAttributes.keySet().iterator();
                while (it.hasNext()) {
                    stmt.setBigDecimal(1, BigDecimal.valueOf(mArticleID));
                    String key = (String) it.next();
                    // Field names and values are always stored in upper case. This is why update,
                    // delete and getCount upper-case their input before matching. A null value in
                    // the map throws a NullPointerException here. Nothing is deleted first, so
                    // callers remove old rows before inserting again.
                    stmt.setString(2, key.toUpperCase());
                    stmt.setString(3, ((String)mAttributes.get(key)).toUpperCase());
                    stmt.executeUpdate();
                    if (mLogger.isDebugEnabled())
                        mLogger.debug("Added attribute with name '" + key + "' for article with id=" + mArticleID);
                }
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        }
    }
    
    /**
     * Update an attribute field of an already existing article attribute by
     * setting the new value.
     */
    public int updateAttribute(int pArticleID, String pKey, String pValue) throws SQLException  {
        UpdateAttributeAction action = new UpdateAttributeAction(pArticleID, pKey, pValue);
        ContentManager.getContentManager().doTransaction(action);
        return action.mUpdated;
    }

    /**
     * The transaction operation to update an article attribute. The number
     * of updated rows will be returned by the int property.
     *
     * @see FieldIndexer#updateAttribute(int, String, String)
     */
    private class UpdateAttributeAction implements TransactionOperation {
        private int mArticleID = -1;
        private String mKey = null;
        private String mValue = null;

        public int mUpdated = 0;
        
        public UpdateAttributeAction(int pArticleID, String pKey, String pValue) {
            mArticleID = pArticleID;
            mKey = pKey;
            mValue = pValue;
        }
        
        public void execute(Transaction t) throws SQLException {
            PreparedStatement stmt = null;
            try {
                String update = "update ArticleStringAttribute set value=? where articleID=? and field=?";
                stmt = t.getConnection().prepareStatement(update);
                // The value and key are upper-cased to match stored rows, and a null key or value
                // throws a NullPointerException. When no row matches, mUpdated stays 0 and no row
                // is inserted.
                stmt.setString(1, mValue.toUpperCase());
                stmt.setBigDecimal(2, BigDecimal.valueOf(mArticleID));
                stmt.setString(3, mKey.toUpperCase());
                mUpdated = stmt.executeUpdate();
                if (mLogger.isDebugEnabled())
                    mLogger.debug(mUpdated + " rows updated in ArticleStringAttribute..");
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        }
    }

    /**
     * Delete all attributes of an article.
     */
    public int deleteAttributes(int pArticleID) throws SQLException {
        return deleteAttribute(null, pArticleID, null);
    }

    /**
     * Delete all attributes of an article in the context of the given transaction.
     */
    public int deleteAttributes(Transaction t, int pArticleID) throws SQLException {
        return deleteAttribute(t, pArticleID, null);
    }

    /**
     * Delete a single attribute of an article.
     */
    public int deleteAttribute(int pArticleID, String pKey) throws SQLException {
        return deleteAttribute(null, pArticleID, pKey);
    }

    /**
     * Delete a single attribute of an article in the context of the given
     * transaction. If no key is given all attributes of the given article
     * will be deleted.
     */
    public int deleteAttribute(Transaction t, int pArticleID, String pKey)
    throws SQLException {
        DeleteAttributeAction action = new DeleteAttributeAction(pArticleID, pKey);
        // Without a transaction the action runs in its own transaction. Otherwise it runs inside
        // the caller's transaction, which then decides the commit.
        if (t == null)
            ContentManager.getContentManager().doTransaction(action);
        else
            action.execute(t);
        return action.mDeleted;
    }

    /**
     * The transaction operation used to delete one or many attributes of
     * a single article.
     *
     * @see FieldIndexer#deleteAttribute(Transaction, int pArticleID, String)
     */
    private class DeleteAttributeAction implements TransactionOperation {
        public int mDeleted = 0;
        private int mArticleID = -1;
        private String mKey = null;
        
        /**
         * Constructs the transection operation with the article id and a field
         * name. The field name can be null to delete all article fields.
         */
        public DeleteAttributeAction(int pArticleID, String pKey) {
            mArticleID = pArticleID;
            mKey = pKey;
        }
        
        /** 
         * Execute the storage operation, generating the query with the
         * information given on the constructor.
         */
        public void execute(Transaction t) throws SQLException {
            PreparedStatement stmt = null;
            try {
                StringBuffer delete = new StringBuffer("delete from ArticleStringAttribute where articleID=?");
                // A null key deletes every attribute row of the article.
                if (mKey != null)
                    delete.append(" and field=?");
                stmt = t.getConnection().prepareStatement(delete.toString());
                stmt.setBigDecimal(1, BigDecimal.valueOf(mArticleID));
                if(mKey != null)
                    stmt.setString(2, mKey.toUpperCase());
                mDeleted = stmt.executeUpdate();
                if (mLogger.isDebugEnabled())
                    mLogger.debug("Removed " + mDeleted + " attributes for article with id=" + mArticleID);
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        }
    }
    
    /**
     * Delete all attributes originating from articles beloning to the given
     * publication.
     */
    public int deleteAttributesFromPublication(int pPublicationID) throws SQLException {
        return deleteAttributesFromPublication(null, pPublicationID);
    }

    /**
     * Delete all attributes originating from articles belonging to the given
     * publication in the context of a transaction.
     */
    public int deleteAttributesFromPublication(Transaction t, int pPublicationID) throws SQLException {
        DeleteAttributesFromPublicationAction action = new DeleteAttributesFromPublicationAction(pPublicationID);
        if (t == null)
            ContentManager.getContentManager().doTransaction(action);
        else
            action.execute(t);
        return action.mDeleted;
    }
    
    private class DeleteAttributesFromPublicationAction implements TransactionOperation {
        private int mPublicationID = -1;
        public int mDeleted = 0;
        
        public DeleteAttributesFromPublicationAction(int pPublicationID) {
            mPublicationID = pPublicationID;
        }

        public void execute(Transaction t) throws SQLException {
            PreparedStatement stmt = null;
            try {
                // This removes the attributes of every article that has at least one section in
                // the publication, even if the article also lies in sections of other
                // publications.
                StringBuffer delete = new StringBuffer("delete from ArticleStringAttribute where articleID in (select distinct articleID from ArticleSection where sectionID in (select sectionID from Section where referenceID=?))");
                stmt = t.getConnection().prepareStatement(delete.toString());
                stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
                mDeleted = stmt.executeUpdate();
                if (mLogger.isDebugEnabled())
                    mLogger.debug(mDeleted + " rows deleted from ArticleStringAttribute..");
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        }
    }
    
    /**
     * Return a map of the attributes of the article with the given id. The
     * Map will be indexed by the key(field name) and the value of the map
     * will be the field value.
     */
    public Map getAttributes(int pArticleID) throws SQLException {
        GetAttributeAction action = new GetAttributeAction(pArticleID);
        ContentManager.getContentManager().doQuery(action);
        return action.mAttributes;
    }

    /**
     * The transaction operation to get the attributes of an article. The
     * results will be returned as an indexed map.
     *
     * @see FieldIndexer#getAttributes(int)
     */
    private class GetAttributeAction implements TransactionOperation {
        public Map<String, String> mAttributes = new HashMap<String, String>();
        private int mArticleID = -1;
        
        public GetAttributeAction(int pArticleID) {
            mArticleID = pArticleID;
        }
        
        public void execute(Transaction t) throws SQLException {
            PreparedStatement stmt = null;
            try {
                String select = "select articleID, field, value from ArticleStringAttribute where articleID=?";
                stmt = t.getConnection().prepareStatement(select);
                stmt.setBigDecimal(1, BigDecimal.valueOf(mArticleID));
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    String key = rs.getString(2);
                    String value = rs.getString(3);
                    // Keys come back in upper case, as they were stored. If a field has several
                    // rows, the last row read wins.
                    mAttributes.put(key,value);
                }
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        }
    }
}

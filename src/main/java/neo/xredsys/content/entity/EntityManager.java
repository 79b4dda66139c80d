/*
 * Loads, caches, writes and deletes ReferenceEntity rows through JDBC. Each database job is an
 * inner TransactionOperation that a public method either runs in the caller's Transaction or hands
 * to the ContentManager (doQuery or doTransaction), then reads back from the operation's fields.
 * Fossil metadata from the transaction's introspector supplies the column list, maps result rows
 * to entity objects and performs insert, update, select and delete. Entities are found by
 * referenceID, by source and sourceID, by URL, by generic name, or by type and state. The shared
 * cache holds only Person entities and is expired whenever an entity is updated or deleted. Type
 * and state names become numeric codes through two TypeDao lookups.
 */
package neo.xredsys.content.entity;

import com.drasatia.nursery.Inject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import neo.dbaccess.DBUtil;
import neo.dbaccess.DatabaseSchema;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.dynamo.FossilUtil;
import neo.util.StringUtil;
import neo.util.cache.Cache;
import neo.xredsys.ReferenceEntity;
import neo.xredsys.config.ServerConfig;
import neo.xredsys.content.AbstractManager;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.dao.TypeDao;
import neo.xredsys.persistent.PersistentFactory;
import neo.xredsys.services.fossil.Fossil;

import org.apache.commons.lang.StringUtils;

public class EntityManager extends AbstractManager {
	@Inject
	private ContentManager mContentManager;
	
	/**
	 * Keyed by referenceID; getReferenceEntity adds only entities whose type code equals the
	 * Person code, and update and delete expire entries here.
	 */
	@Inject
	private Cache<Integer, ReferenceEntity> mCache;
	@Inject
	private PersistentFactory mPersistentFactory;
	@Inject
	private ServerConfig mServerConfig;
	/**
	 * Maps entity type names such as "Person" to the numeric codes stored in
	 * ReferenceEntity.codeID.
	 */
	@Inject
	private TypeDao mEntityTypeDao;
	/**
	 * Maps entity state names such as "created" and "published" to the codes written to the
	 * entityStateBD column.
	 */
	@Inject
	private TypeDao mReferenceEntityStateDao;

	
	public EntityManager(){
		
	}
	
	/**
	 * Both DAO parameters share the TypeDao type, so swapping them still compiles but makes type
	 * lookups return state codes and the reverse.
	 */
	public EntityManager(ContentManager pContentManager, 
			Cache<Integer, ReferenceEntity> pCache, 
			PersistentFactory pPersistentFactory, ServerConfig pConfig, 
			TypeDao pEntityTypeDao, TypeDao pReferenceEntityStateDao){
		mContentManager = pContentManager;
		mCache = pCache;
		mPersistentFactory = pPersistentFactory;
		mServerConfig = pConfig;
		mReferenceEntityStateDao = pReferenceEntityStateDao;
		mEntityTypeDao = pEntityTypeDao;
	}
	
    /**
     * Fails startup on any missing collaborator before the base class starts, so later methods
     * need no null checks on these fields.
     */
    @Override
    protected void startService() throws Exception {
    	validateNotNull(mContentManager, "ContentManager");
    	validateNotNull(mCache, "Cache");
    	validateNotNull(mPersistentFactory, "PersistentFactory");
    	validateNotNull(mServerConfig, "ServerConfig");
    	
    	validateNotNull(mReferenceEntityStateDao, "entityStateDao");
    	validateNotNull(mEntityTypeDao, "entityTypeDao");
    	super.startService();
    }
	
	/**
	 *  Expire object with given id from cache.
	 * @param referenceID
	 */
	public void expireCache(int referenceID){
		mCache.expireObject(referenceID);
	}
	
	public Map<String, Integer> getEntityTypes(){
		return mEntityTypeDao.getTypes();
	}
	
	public int getEntityType(String type){
		return mEntityTypeDao.getType(type);
	}
	
	/**
	 * The transaction is not used; the code comes from the DAO exactly as in the single-argument
	 * form.
	 */
	public int getEntityType(Transaction t, String type){
		return getEntityType(type);
	}
	
	public Map<String, Integer> getEntityStates(){
		return mReferenceEntityStateDao.getTypes();
	}
	
	public int getEntityState(String state){
		return mReferenceEntityStateDao.getType(state);
	}
	
	/**
	 * As with the type lookup, the transaction is ignored and the DAO answers.
	 */
	public int getEntityState(Transaction t, String state) throws SQLException{
		return getEntityState(state);
	}
	
	/**
	 * Loads one entity by primary key: a fresh entity carrying only the referenceID acts as the
	 * probe for the Fossil select.
	 */
	class GetEntityAction implements TransactionOperation {
		int referenceID;
		ReferenceEntity entity;
		
		public GetEntityAction(int referenceID){
			this.referenceID = referenceID;
		}
		
		@Override
		public void execute(Transaction t) throws SQLException{
				entity = mPersistentFactory.createReferenceEntity();
				entity.setReferenceID(referenceID);
				Fossil c = t.getIntrospector().getFossil(entity.getClass());
				// The select result replaces the probe, so callers must read entity only after
				// execute has run.
				entity = (ReferenceEntity) c.select(entity, t.getConnection());
		}
	}
	
	/**
	 * Runs in its own transaction and returns one referenceID per matching row.
	 */
	public int[] getEntityIds(int referenceType, int referenceState) throws SQLException{
		GetEntitiesAction ge = new GetEntitiesAction(referenceType, referenceState);
		mContentManager.doTransaction(ge);
		return ge.entityIds;
	}
	
	class GetEntitiesAction implements TransactionOperation {
		int referenceType;
		int referenceState;
		int[] entityIds;
		
		public GetEntitiesAction(int referenceType, int referenceState){
			this.referenceType = referenceType;
			this.referenceState = referenceState;
		}
		
		@Override
		public void execute(Transaction t) throws SQLException{
			ReferenceEntity entity = mPersistentFactory.createReferenceEntity();
			Fossil c = t.getIntrospector().getFossil(entity.getClass());
			
			// The column list comes from the Fossil metadata so that processResultSet can map
			// every selected column back onto entity properties.
			StringBuilder sql = new StringBuilder("Select ");
			sql.append(FossilUtil.getColumnString(c));
			sql.append(" from ReferenceEntity");
			sql.append(" where ReferenceEntity.codeID=? and ReferenceEntity.state_codeID=?");
			
			PreparedStatement stmt = null;
			try {
				Connection conn = t.getConnection();
				stmt = conn.prepareStatement(sql.toString());
				// Type and state codes are bound as BigDecimal, matching how the other queries
				// here bind numeric columns.
				stmt.setBigDecimal(1, BigDecimal.valueOf(referenceType));
				stmt.setBigDecimal(2, BigDecimal.valueOf(referenceState));
				
				ResultSet rs = stmt.executeQuery();
				Object[] o = c.processResultSet(rs);
				
				// One slot per returned row, in row order; for example three matching rows give an
				// array of three referenceIDs.
				entityIds = new int[o.length];
				for (int i=0; i<o.length; i++){
					entityIds[i] = ((ReferenceEntity) o[i]).getReferenceID();
				}
				
				
			} finally {
				if (stmt != null) {
					stmt.close();	
				} 
			}
		}
	}


	
	/**
	 * Get reference entity object with referenceID from cache.
	 * @param referenceID id of entity
	 * @return ReferenceEntity object belonging to given referenceID
	 */
	public Object getReferenceEntityFromCache(int referenceID){
		return mCache.getObject(referenceID);
	}
	
	
	/**
	 * Cache first; on a miss the row is loaded through ContentManager.doQuery, and it is cached
	 * only when its type code equals the Person code, so other types are read from the database
	 * every time.
	 */
	public ReferenceEntity getReferenceEntity(int referenceID) throws SQLException{
		ReferenceEntity ref = (ReferenceEntity) getReferenceEntityFromCache(referenceID);
		if (ref != null)
			return ref;
		GetEntityAction gea = new GetEntityAction(referenceID);
		mContentManager.doQuery(gea);
		if (gea.entity != null && 
				gea.entity.getEntityType() == getEntityType("Person")){
			mCache.addObject(gea.entity.getReferenceID(), gea.entity);
		}
		return gea.entity;
	}
	
	/**
	 * Same cache rule as the overload above, but the select runs directly on the caller's
	 * transaction instead of through doQuery.
	 */
	public ReferenceEntity getReferenceEntity(Transaction t, int referenceID) throws SQLException{
		ReferenceEntity ref = (ReferenceEntity) getReferenceEntityFromCache(referenceID);
		if (ref != null)
			return ref;
		GetEntityAction gea = new GetEntityAction(referenceID);
		gea.execute(t);
		if (gea.entity != null && 
				gea.entity.getEntityType() == getEntityType("Person")){
			mCache.addObject(gea.entity.getReferenceID(), gea.entity);
		}
		return gea.entity;
	}
	
	/**
	 * Does not consult or fill the cache; it tries a plain URL equality first and a second query
	 * only if the first finds nothing.
	 */
	public ReferenceEntity getReferenceEntity(String url) throws SQLException {
    	GetEntityByUrl gea = new GetEntityByUrl(url, true);
    	mContentManager.doQuery(gea);
    	ReferenceEntity ref = gea.entity;
    	// GetEntityByUrl starts from a blank created entity and replaces it only when rows are
    	// found, so a miss yields that blank object rather than null; the referenceID test treats
    	// it as not found. If both queries miss, that blank entity is returned.
    	if (ref == null || ref.getReferenceID() <= 0){
    		// fall back to a case-insensitive match
    		gea = new GetEntityByUrl(url, false);
    		mContentManager.doQuery(gea);
    		ref = gea.entity;
    	}
        return ref;
    }
	
	/**
	 * Copies properties from source to target.
	 * @param source
	 * @return a new target object of same type as source
	 */
	public ReferenceEntity copy(ReferenceEntity source){
		// The new object comes from the persistent factory, so it has the same concrete class that
		// the Fossil mapping expects.
		ReferenceEntity target = mPersistentFactory.createReferenceEntity();
		copy(source, target);
		return target;
	}
	
	/**
	 * Copies attributes from source into target
	 * @param pSource
	 * @param pTarget
	 */
	public void copy(ReferenceEntity pSource, ReferenceEntity pTarget){
		// Copying an object onto itself is skipped; every listed property, including referenceID
		// and UUID, is overwritten on the target.
		if (pSource != pTarget){
			pTarget.setReferenceID(pSource.getReferenceID());
			pTarget.setPublicationID(pSource.getPublicationID());
			pTarget.setUrl(pSource.getUrl());
			pTarget.setSourceName(pSource.getSourceName());
			pTarget.setSourceID(pSource.getSourceID());
			pTarget.setGenericName(pSource.getGenericName());
			pTarget.setEntityType(pSource.getEntityType());
			pTarget.setEntityState(pSource.getEntityState());
			pTarget.setPublishDate(pSource.getPublishDate());
			pTarget.setCreationDate(pSource.getCreationDate());
			pTarget.setLastModified(pSource.getLastModified());
			pTarget.setFirstPublished(pSource.getFirstPublished());
			pTarget.setStateChange(pSource.getStateChange());
			pTarget.setUUID(pSource.getUUID());
		}
	}
	
	/**
	 * Finds an entity by its external source name and sourceID within one publication, optionally
	 * limited to one type code.
	 */
	class GetEntityBySourceAction implements TransactionOperation {
		String source;
		String sourceID;
		int publicationID = -1;
		ReferenceEntity entity;
		int entityType = -1;
		
		public GetEntityBySourceAction(int publicationID, String source, String sourceID, int entityType){
			this.source = source;
			this.sourceID = sourceID;
			this.publicationID = publicationID;
			this.entityType = entityType;
		}
		
		@Override
		public void execute(Transaction t) throws SQLException{

				// This blank entity stays in entity when no row matches, so callers get a non-null
				// object on a miss.
				entity = mPersistentFactory.createReferenceEntity();
				Fossil c = t.getIntrospector().getFossil(entity.getClass());
				
				StringBuilder sql = new StringBuilder("Select ");
				sql.append(FossilUtil.getColumnString(c));
				sql.append(" from ReferenceEntity");
				// Non-Person lookups also left-join the catalog tables; those joins add no filter,
				// but one entity in several catalogs can come back as several rows.
				if (entityType != getEntityType(t, "Person")){
					sql.append(" left join EntityCatalog on EntityCatalog.referenceID=ReferenceEntity.referenceID");
					sql.append(" left join Catalog c on c.catalogID=EntityCatalog.catalogID");
				}
				sql.append(" where ReferenceEntity.source=? and ReferenceEntity.sourceID=?");
				// A type code of zero or below, such as the -1 used by the shorter overloads,
				// means any type and adds no codeID condition.
				if (entityType > 0){
					sql.append(" and ReferenceEntity.codeID=?"); 
				}
				sql.append(" and ReferenceEntity.publicationID=?");
				
				PreparedStatement stmt = null;
				try {
					Connection conn = t.getConnection();
					stmt = conn.prepareStatement(sql.toString());
					stmt.setString(1, source);
					stmt.setString(2, sourceID);
					// the publication parameter follows the optional type parameter
					int index = 3;
					if (entityType > 0){
						stmt.setBigDecimal(index++, BigDecimal.valueOf(entityType));
					}
					// With entityType 5 the parameters are source=1, sourceID=2, codeID=3,
					// publicationID=4; with -1 the publication takes index 3.
					stmt.setBigDecimal(index, BigDecimal.valueOf(publicationID));
					
					ResultSet rs = stmt.executeQuery();
					Object[] o = c.processResultSet(rs);
					// Duplicate rows do not fail the lookup: a warning is logged and the first
					// mapped row wins.
					if (o != null && o.length > 0){
						if (o.length > 1){
							mLogger.warn("More than one ReferenceEntity with source=" + 
									source + " and sourceID=" + sourceID + ". " +
									"Using the first one.");
						}
						
						entity = (ReferenceEntity) o[0];
						
					}
				} finally {
					if (stmt != null) {
						stmt.close();	
					} 
				}

		}
	}
	
	/**
	 * When caseIgnore is true the URL is compared with plain equality; when false both sides are
	 * wrapped with DBUtil.upper so the match ignores case.
	 */
	class GetEntityByUrl implements TransactionOperation {
		String url;
		ReferenceEntity entity;
		boolean caseIgnore = true;
		
		public GetEntityByUrl(String url, boolean caseIgnore){
			this.url = url;
			this.caseIgnore = caseIgnore;
		}
		
		@Override
		public void execute(Transaction t) throws SQLException{

				// Left in place on a miss, which is why getReferenceEntity(String) tests the
				// referenceID instead of null.
				entity = mPersistentFactory.createReferenceEntity();
				Fossil c = t.getIntrospector().getFossil(entity.getClass());
				
				StringBuilder sql = new StringBuilder("Select ");
				sql.append(FossilUtil.getColumnString(c));
				sql.append(" from ReferenceEntity ");
				if (!caseIgnore){
					sql.append(" where ");
					sql.append(DBUtil.upper("ReferenceEntity.URL"));
					sql.append("=");
					sql.append(DBUtil.upper("?"));
				if (mLogger.isDebugEnabled())
					mLogger.debug("GetEntityByUrl: " + sql.toString());
				} else {
					sql.append(" where ReferenceEntity.URL=?");
				}
				PreparedStatement stmt = null;
				try {
					Connection conn = t.getConnection();
					stmt = conn.prepareStatement(sql.toString());
					stmt.setString(1, url);
					
					ResultSet rs = stmt.executeQuery();
					Object[] o = c.processResultSet(rs);
					if (o != null && o.length > 0){
						if (o.length > 1){
							mLogger.warn("More than one ReferenceEntity with url=" + 
									url + ". Using the first one.");
						}
						
						// With several matching URLs the first row wins after the warning.
						entity = (ReferenceEntity) o[0];
						
					}
				} finally {
					if (stmt != null) {
						stmt.close();	
					} 
				}

		}
	}
	
	/**
	 * Passing no type uses -1, so any entity type matches.
	 */
	public ReferenceEntity getReferenceEntity(Transaction t, int publicationID, String source, String sourceID) throws SQLException{
		return getReferenceEntity(t, publicationID, source, sourceID, -1);
	}

	public ReferenceEntity getReferenceEntity(int publicationID, String source, String sourceID) throws SQLException{
		// A null transaction makes the five-argument form run the query through
		// ContentManager.doQuery.
		return getReferenceEntity(null, publicationID, source, sourceID, -1);
	}

	public ReferenceEntity getReferenceEntity(Transaction t, int publicationID, String source, String sourceID, String entityType) throws SQLException{
		// The type name is converted to its code before the lookup; the code then decides both the
		// join and the codeID filter.
		return getReferenceEntity(t, publicationID, source, sourceID, getEntityType(entityType));
	}
	
	public ReferenceEntity getReferenceEntity(int publicationID, String source, String sourceID, String entityType) throws SQLException{
		return getReferenceEntity(null, publicationID, source, sourceID, getEntityType(entityType));
	}
	
	public ReferenceEntity getReferenceEntity(int publicationID, String source, String sourceID, int entityType) throws SQLException{
		return getReferenceEntity(null, publicationID, source, sourceID, entityType);
	}
	
	/**
	 * Returns null without querying when source or sourceID is empty; otherwise runs in the given
	 * transaction, or through doQuery when t is null, and returns the operation's entity, which is
	 * a blank entity on a miss.
	 */
	public ReferenceEntity getReferenceEntity(Transaction t, int publicationID, String source, String sourceID, int entityType) throws SQLException{
		if (!StringUtil.isEmpty(source) && !StringUtil.isEmpty(sourceID)){
			GetEntityBySourceAction action = new GetEntityBySourceAction( publicationID, source,  sourceID, entityType);
			if (t != null){
				action.execute(t);
			} else {
				mContentManager.doQuery(action);
			}
			return action.entity;
		}
		return null;
	}
	
	public ReferenceEntity getEntityByName(String pGenericName, int pPublicationId) throws SQLException{
		// Defaults to a prefix match, so "Smi" also finds "Smith".
		return getEntityByName(pGenericName, pPublicationId, false);
	}
	
	/**
	 * Return the first entity with given name
	 * @param pGenericName name
	 * @param pPublicationId ID of publication
	 * @param pExact If true the name is matched exactly, otherwise as a 'name%' like match
	 * @return first reference id found, null if non has been found
	 * @throws SQLException
	 */
	public ReferenceEntity getEntityByName(String pGenericName, int pPublicationId, boolean pExact) throws SQLException{
		// Runs in a full transaction through doTransaction and returns only the first of possibly
		// many matches.
		GetEntityByName gen = new GetEntityByName(pGenericName, pExact, pPublicationId);
		mContentManager.doTransaction(gen);
		// result is set only when at least one row came back, so index 0 always exists here.
		if (gen.result != null){
			return gen.result[0];
		}
			
		return null;
	}
	
	/**
	 * Return the first entity with given name
	 * @param pGenericName name
	 * @param pPublicationId ID of publication
	 * @param pExact If true the name is matched exactly, otherwise as a 'name%' like match
	 * @return first reference id found, null if non has been found
	 * @throws SQLException
	 */
	public ReferenceEntity getEntityByName(String pGenericName, int pEntityType, int pPublicationId, boolean pExact) throws SQLException{
		// Same as above but also filters on the type code when it is positive.
		GetEntityByName gen = new GetEntityByName(pGenericName, pEntityType, pExact, pPublicationId);
		mContentManager.doTransaction(gen);
		if (gen.result != null){
			return gen.result[0];
		}
			
		return null;
	}
	
	/**
	 * Return the first entity with given name
	 * @param pGenericName name
	 * @param pPublicationId ID of publication
	 * @param pExact If true the name is matched exactly, otherwise as a 'name%' like match
	 * @return first reference id found, null if non has been found
	 * @throws SQLException
	 */
	public ReferenceEntity getEntityByName(Transaction t, String pGenericName, int pEntityType, int pPublicationId, boolean pExact) throws SQLException{
		// Runs on the caller's transaction instead of starting a new one.
		GetEntityByName gen = new GetEntityByName(pGenericName, pEntityType, pExact, pPublicationId);
		gen.execute(t);
		if (gen.result != null){
			return gen.result[0];
		}
			
		return null;
	}
	
	/**
	 * Return an array of entities with given name
	 * @param pGenericName name
	 * @param pPublicationId ID of publication
	 * @param pExact If true the name is matched exactly, otherwise as a 'name%' like match
	 * @return array of ReferenceEntity objects , null if non has been found
	 * @throws SQLException
	 */
	public ReferenceEntity[] getEntitiesByName(String pGenericName, int pEntityType, int pPublicationId, boolean pExact) throws SQLException{
		// Returns every match rather than the first; null rather than an empty array when nothing
		// matches.
		GetEntityByName gen = new GetEntityByName(pGenericName, pEntityType, pExact, pPublicationId);
		mContentManager.doTransaction(gen);
		if (gen.result != null){
			return gen.result;
		}
			
		return null;
	}
	
	/**
	 * Matches genericName with SQL LIKE within one publication, with an optional type filter;
	 * result stays null when no row matches.
	 */
	class GetEntityByName implements TransactionOperation{
		private int mEntityType = -1;
		private String mGenericName;
		ReferenceEntity[] result;
		private boolean mExact = false;
		private int mPublicationId = -1;
		
		GetEntityByName(String pName, boolean pExact, int pPublicationId){
			mGenericName = pName;
			mExact = pExact;
			mPublicationId = pPublicationId;
		}
		
		/**
		 * Delegates to the three-argument constructor first, then overrides the -1 default type
		 * that means no type filter.
		 */
		GetEntityByName(String pName, int pType, boolean pExact, int pPublicationId){
			this(pName, pExact, pPublicationId);
			mEntityType = pType;
		}
		
		@Override
		public void execute(Transaction t) throws SQLException{
			
			ReferenceEntity entity = mPersistentFactory.createReferenceEntity();
			Fossil c = t.getIntrospector().getFossil(entity.getClass());
			
			// Starts from the Fossil's own select statement and adds the name and publication
			// conditions using mapped column names.
			String sql = c.getSelectStatement() +
			" WHERE " +
			c.getColumnNameFromProperty("genericName") +
			" LIKE ? and publicationID = ?"
			;
			
			String name = mGenericName;
			// For a prefix match "Smi" becomes "Smi%"; in exact mode the name is passed unchanged
			// but still goes through LIKE, so any % or _ it contains still act as wildcards.
			if (!mExact){
				name +="%";
				if (mLogger.isDebugEnabled())
					mLogger.debug("EntityManager.GetEntityByName: Doing like% match");
			} else {
				if (mLogger.isDebugEnabled())
					mLogger.debug("EntityManager.GetEntityByName: Doing exact match");
			}
				
			if (mEntityType > 0){
				sql += " AND " + 
				c.getColumnNameFromProperty("entityTypeBD") + " = ?";
			}
			
			PreparedStatement stmt = null;
			Object[] o = null;
			try {
				Connection con = t.getConnection();
				stmt = con.prepareStatement(sql);
				stmt.setString(1, name);
				stmt.setBigDecimal(2, BigDecimal.valueOf(mPublicationId));
				// The optional type code always takes the third parameter, after name and
				// publication.
				if (mEntityType > 0){
					stmt.setBigDecimal(3, BigDecimal.valueOf(mEntityType));
				}
				ResultSet rs = stmt.executeQuery();
				o = c.processResultSet(rs);
			} finally {
				if (stmt != null) stmt.close();
			}
			// Copies the untyped rows into a ReferenceEntity array so callers can index it without
			// casting.
			if (o != null && o.length > 0){
				result = new ReferenceEntity[o.length];
				System.arraycopy(o, 0, result, 0, o.length);
			}
		}
	}
	
	/**
	 * Insert and update share one operation, which decides between them from the referenceID: a
	 * positive ID updates and anything else inserts.
	 */
	public void insertReferenceEntity(Transaction t, ReferenceEntity e) throws SQLException{
		UpdateReferenceEntityAction iea = new UpdateReferenceEntityAction(e);
		iea.execute(t);
	}
	
	public void updateReferenceEntity(Transaction t, ReferenceEntity e) throws SQLException{
		TransactionOperation to = new UpdateReferenceEntityAction(e);
		to.execute(t);
	}

	/**
	 * Writes an entity by setting values on it and collecting the names of the columns to write in
	 * cols, so the Fossil insert or update touches only those columns; each setter must be paired
	 * with adding its column name.
	 */
	class UpdateReferenceEntityAction implements TransactionOperation{
		
		ReferenceEntity mEntity;
		
		public UpdateReferenceEntityAction(ReferenceEntity pEntity){
			mEntity = pEntity;
		}
		@Override
		public void execute(Transaction pTransaction) throws SQLException {
        	Fossil c = pTransaction.getIntrospector().getFossil(mPersistentFactory.createReferenceEntity().getClass());

        	Vector<String> cols = new Vector<>();
        	
        	// On schemas after TWENTY_SIX every execution, insert or update, assigns a new random
        	// UUID and writes it.
        	if (mServerConfig.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX)){
        		mEntity.setUUID(UUID.randomUUID().toString());
        		cols.addElement("UUID");
        	}
        	
        	if (mEntity.getGenericName() != null){
        		cols.addElement("genericName");
        	}
        	if (mEntity.getUrl() != null){
        		cols.addElement("url");
        	}
        	// The type column is written on every call, whether or not it was set.
        	cols.addElement("entityTypeBD");
        	mEntity.setStateChange(new java.sql.Timestamp((new java.util.Date()).getTime()));
        	cols.addElement("stateChange");
        	// Guarantees a non-blank source pair on every written row: a fixed source name and a
        	// random UUID as sourceID when none was given.
        	if (StringUtils.isBlank(mEntity.getSourceName())){
        		mEntity.setSourceName("ece-auto-gen");
        	}
        	if (StringUtils.isBlank(mEntity.getSourceID())){
        		mEntity.setSourceID(UUID.randomUUID().toString());
        	}
        	cols.addElement("sourceName");
        	cols.addElement("sourceID");
        	
        	if (mLogger.isDebugEnabled())
        		mLogger.debug("Updating entity with referenceID=" + 
        				mEntity.getReferenceID() + 
        				" and genericName=" + 
        				mEntity.getGenericName() + 
        				" and URL=" +
        				mEntity.getUrl());
        	// One timestamp is shared by lastModified, creationDate and any filled-in publish
        	// dates so they are equal; stateChange was taken from a separate clock reading just
        	// before.
        	java.sql.Timestamp now = new java.sql.Timestamp((new java.util.Date()).getTime());
        	// A publishDate the caller set is always written; the published branches below add the
        	// column only when they fill it in, so it is never listed twice.
        	if (mEntity.getPublishDate() != null){
        		cols.addElement("publishDate");
    		}
    		mEntity.setLastModified(now);
    		cols.addElement("lastModified");
    		cols.addElement("publicationIDBD");
    		
        	
        	// An existing entity left in the default state 0 is moved to the "created" code before
        	// its state column is written.
        	if (mEntity.getReferenceID() > 0){
        		// update existing entity
        		// if entity only has default state then set state to created
        		if (mEntity.getEntityState() == 0){
        			mEntity.setEntityState(getEntityState("created"));
        		}
        		cols.addElement("entityStateBD");
        		// Only a published entity gets missing publishDate and firstPublished values
        		// filled with now; dates that are already set are kept.
        		if (getEntityState(pTransaction, "published") == mEntity.getEntityState()){
        			// fill in missing publish dates
        			if (mEntity.getPublishDate() == null){
        				cols.addElement("publishDate");
        				mEntity.setPublishDate(now);
        			}
        			if (mEntity.getFirstPublished() == null){
        				mEntity.setFirstPublished(now);
        				cols.addElement("firstPublished");
        			}
        		} 
        		
        		// The cache entry is expired after the update so the next getReferenceEntity
        		// reloads the changed row.
        		c.update(mEntity, asArray(cols), pTransaction.getConnection());
        		expireCache(mEntity.getReferenceID());

        	} else {
    			// create new entity, published unless a state is given
    			if (mEntity.getEntityState() == 0)
    				mEntity.setEntityState(getEntityState("published"));
    			cols.addElement("entityStateBD");
    			// On insert, a published entity always gets firstPublished set to now, replacing
    			// any value the caller supplied.
    			if (getEntityState(pTransaction, "published") == mEntity.getEntityState()){
    				if (mEntity.getPublishDate() == null){
    					mEntity.setPublishDate(now);
            			cols.addElement("publishDate");
    				}
    				mEntity.setFirstPublished(now);
        			cols.addElement("firstPublished");
    			}
    			mEntity.setCreationDate(now);
    			cols.addElement("creationDate");
    			c.insert(mEntity, asArray(cols), pTransaction.getConnection());
    			
    			// Reads the generated key for this table right after the insert on the same
    			// connection and stores it back on the entity, so the caller sees the new
    			// referenceID.
    			int referenceID = DBUtil.getIdentity(pTransaction.getConnection(), c.getTableName());
    			mEntity.setReferenceID(referenceID);
    		}
		}
		
	}
	
	/**
	 * Deletes every entity row of one publication together with the rows in other tables that
	 * point at those entities.
	 */
	class DeleteReferenceEntitiesAction implements TransactionOperation{

		int mPublicationID = -1;
		String mType = null;
		
		DeleteReferenceEntitiesAction(String pType, int pPublicationID){
			mPublicationID = pPublicationID;
			mType = pType;
		}
		
		
		@Override
		public void execute(Transaction t) throws SQLException {
	    	// delete all entity data of the publication
	    	
	    	String personEmail = "delete from PersonEmail where personID in (select referenceID from ReferenceEntity where publicationID=?)";
	    	String userRealm = "delete from UserRealm where personID in (select referenceID from ReferenceEntity where publicationID=?)";
	    	String groupMember = "delete from GroupMember where groupID in (select referenceID from ReferenceEntity where publicationID=?)";
	    	String person  = "delete from Person where personID in (select referenceID from ReferenceEntity where publicationID=?)";
	    	String userInfo = "delete from UserInfo where referenceID in (select referenceID from ReferenceEntity where publicationID=?)";
	        // Attributes are found through their Reference rows, so this must run before the
	        // Reference delete removes the relation IDs it depends on.
	        String referenceAttribute = "delete from ReferenceAttribute where relationID in (select relationID from Reference where referenceID in (select referenceID from ReferenceEntity where publicationID=?))";
	        String reference = "delete from Reference where referenceID in (select referenceID from ReferenceEntity where publicationID=?)";
	        String personArticleRole = "delete from PersonArticleRole where referenceID in (select referenceID from ReferenceEntity where publicationID=?)";
	        String accessControlList = "delete from AccessControlList where referenceID in (select referenceID from ReferenceEntity where publicationID=?)";
	        String userAuthToken = "delete from UserAuthToken where referenceID in (select referenceID from ReferenceEntity where publicationID=?)";
	        // Every earlier statement selects its rows through a subquery on ReferenceEntity, so
	        // this delete must run last or those subqueries would find nothing.
	        String referenceEntity = "delete from ReferenceEntity where publicationID=?";
	        
	        
	    	Connection conn = t.getConnection();
	        PreparedStatement stmt = null;
			try {
				stmt = conn.prepareStatement(personEmail);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
			 	int deleted = stmt.executeUpdate();
			 	// Each statement is closed before the variable is reused; the finally block closes
			 	// only the last one, or the one in use if an exception stops the sequence.
			 	stmt.close();
			 	if (mLogger.isInfoEnabled())
				 	mLogger.info("Deleted " + deleted + " rows from PersonEmail table.");
			 	
				stmt = conn.prepareStatement(userRealm);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted =  stmt.executeUpdate();
				stmt.close();
				if (mLogger.isInfoEnabled())
				 	mLogger.info("Deleted " + deleted + " rows from UserRealm table.");
				
				stmt = conn.prepareStatement(groupMember);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted =  stmt.executeUpdate();
				stmt.close();
				if (mLogger.isInfoEnabled())
				 	mLogger.info("Deleted " + deleted + " rows from GroupMember table.");
				
				stmt = conn.prepareStatement(person);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted =  stmt.executeUpdate();
				stmt.close();
				if (mLogger.isInfoEnabled())
				 	mLogger.info("Deleted " + deleted + " rows from Person table.");
				
				stmt = conn.prepareStatement(userInfo);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted =  stmt.executeUpdate();
				stmt.close();
				if (mLogger.isInfoEnabled())
				 	mLogger.info("Deleted " + deleted + " rows from UserInfo table.");
				
				stmt = conn.prepareStatement(referenceAttribute);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted =  stmt.executeUpdate();
				stmt.close();
				if (mLogger.isInfoEnabled())
				 	mLogger.info("Deleted " + deleted + " rows from ReferenceAttribute table.");
				
				stmt = conn.prepareStatement(reference);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted =  stmt.executeUpdate();
				stmt.close();
				if (mLogger.isInfoEnabled())
				 	mLogger.info("Deleted " + deleted + " rows from Reference table.");
				
				stmt = conn.prepareStatement(personArticleRole);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted =  stmt.executeUpdate();
				stmt.close();
				if (mLogger.isInfoEnabled())
				 	mLogger.info("Deleted " + deleted + " rows from PersonArticleRole table.");
				
				stmt = conn.prepareStatement(accessControlList);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted =  stmt.executeUpdate();
				stmt.close();
				if (mLogger.isInfoEnabled())
				 	mLogger.info("Deleted " + deleted + " rows from AccessControlList table.");
				
				stmt = conn.prepareStatement(userAuthToken);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted =  stmt.executeUpdate();
				stmt.close();
				if (mLogger.isInfoEnabled())
				 	mLogger.info("Deleted " + deleted + " rows from UserAuthToken table.");
				
				stmt = conn.prepareStatement(referenceEntity);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				// This last statement is not closed here; the finally block closes it.
				deleted =  stmt.executeUpdate();

				if (mLogger.isInfoEnabled())
				 	mLogger.info("Deleted " + deleted + " rows from ReferenceEntity table.");
				
				
			} finally {
				if (stmt != null){
					stmt.close();
				}
			}
			
		}

	}
	
	/**
	 * Runs the bulk delete inside the caller's transaction rather than starting one.
	 */
	public void deleteReferenceEntities(Transaction t, String pType, int pPublicationID) throws SQLException{
		DeleteReferenceEntitiesAction dre = new DeleteReferenceEntitiesAction(pType, pPublicationID);
		dre.execute(t);
	}
	
	/**
	 * Delegates entirely to the person manager's deletePersons and logs how long it took in
	 * milliseconds.
	 */
	public void deleteReferenceEntities(Transaction t, int pPublicationID) throws SQLException{
		
		long start = System.currentTimeMillis();
		
		getPersonManager().deletePersons(t, pPublicationID);
		
		if (LOGGER.isInfoEnabled())
			LOGGER.info("\tDeleting Persons used " + (System.currentTimeMillis() - start) + "ms.");
	}
	
	/**
	 * Deletes one entity: its references first, then its own row through the Fossil, then its
	 * cache entry.
	 */
	class DeleteReferenceEntityAction implements TransactionOperation{

		int mEntityID;
		
		DeleteReferenceEntityAction(int pEntityID){
			mEntityID = pEntityID;
		}
		
		@Override
		public void execute(Transaction t) throws SQLException {
			// delete references first
			ArticleManager.getArticleManager().deleteReferences(t, -1, -1, mEntityID, null);
			
			// A blank entity carrying only the referenceID is enough for the Fossil delete, which
			// works by primary key.
			ReferenceEntity entity = mPersistentFactory.createReferenceEntity();
			entity.setReferenceID(mEntityID);
	    	Fossil c = t.getIntrospector().getFossil(entity.getClass());
	    	
	    	c.delete(entity, t.getConnection());
    		
	    	expireCache(entity.getReferenceID());
		}	
	}
	
	/**
	 * Runs the single delete in its own transaction through doTransaction.
	 */
	public void deleteReferenceEntity(int pEentityID) throws SQLException{
		DeleteReferenceEntityAction drea = new DeleteReferenceEntityAction(pEentityID);
		mContentManager.doTransaction(drea);
	}
	
	/**
	 * Runs the single delete on the caller's transaction; only the entity's referenceID is used.
	 */
	public void deleteReferenceEntity(Transaction t, ReferenceEntity entity) throws SQLException{
		DeleteReferenceEntityAction drea = new DeleteReferenceEntityAction(entity.getReferenceID());
		drea.execute(t);
	}
	
    /**
     * An entity with no UUID always passes; otherwise its UUID must equal the uuid column stored
     * for its referenceID. Because every write on newer schemas assigns a fresh UUID, an object
     * holding an older UUID no longer matches after another write.
     */
    public boolean validateUUID(ReferenceEntity pReferenceEntity) throws SQLException{
        if (pReferenceEntity.getUUID() != null){
            final String dbUUID = mContentManager.getColumnValue("uuid", 
                    "ReferenceEntity", pReferenceEntity.getReferenceID(), "referenceID", String.class);
            return dbUUID.equals(pReferenceEntity.getUUID());
        }
        return true;
    }

}

package neo.xredsys.content;

import com.drasatia.nursery.Inject;
import com.drasatia.search.index.Indexer;

import gnu.trove.TIntArrayList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import neo.dbaccess.DBUtil;
import neo.dbaccess.DatabaseSchema;
import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.util.FileUtil;
import neo.util.StringUtil;
import neo.util.TimeUtil;
import neo.util.bus.Bus;
import neo.util.bus.NopTerminal;
import neo.util.bus.Payload;
import neo.util.bus.Terminal;
import neo.util.cache.Cache;
import neo.util.cache.CacheManager;
import neo.xredsys.ArticleMetaContent;
import neo.xredsys.Layout;
import neo.xredsys.Pool;
import neo.xredsys.Publication;
import neo.xredsys.Section;
import neo.xredsys.SectionInterface;
import neo.xredsys.SectionPool;
import neo.xredsys.SectionRelation;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOHashKeyProtectionDomain;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.ProtectionDomain;
import neo.xredsys.config.ServerConfig;
import neo.xredsys.content.article.Article;
import neo.xredsys.content.layout.LayoutManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.dao.ProtectionDomainDAO;
import neo.xredsys.dao.TypeDao;
import neo.xredsys.persistent.PersistentArticleSection;
import neo.xredsys.persistent.PersistentFactory;
import neo.xredsys.persistent.PersistentPool;
import neo.xredsys.persistent.PersistentSection;
import neo.xredsys.persistent.PersistentSectionLayout;
import neo.xredsys.persistent.PersistentSectionPool;
import neo.xredsys.persistent.PersistentSectionRelation;
import neo.xredsys.services.fossil.Fossil;

import org.apache.commons.lang.StringUtils;
import org.codehaus.httpcache4j.util.URIBuilder;

public class SectionManager extends AbstractManager implements CacheManager {

	private Cache<Integer, Map<String,String>> mParameterCache;
	private HashMap mCache = new HashMap();
	private ResourceManager mResourceManager;
	private int mGetSectionsLimit = 1000;
	private String[] mSectionTypesExcludedFromGetSubSections = new String[] { "community"};
	private ProtectionDomainDAO mProtectionDomainDAO;
	private Indexer mIndexer;
	private String mLatestArticlesHint = null;
	private static String SEPARATOR = ":";
	static final String SECTION_PARAMETERS_RESOURCE_PATH = "/drasatia/section-parameter";
	private static final String SECTION_RESOURCE_PREFIX = "section:/";
	private boolean mEnableTouchSection = false;
	private long mTouchSectionTimeoutMillis = 60000;

	@Inject
	private Bus mComponentBus;

	@Inject
	private ContentManager mContentManager;

	@Inject
	private PersistentFactory mPersistentFactory;

	@Inject
	private ServerConfig mServerConfig;

	@Inject
	private TypeDao mSectionStateDao;

	@Inject
	private TypeDao mSectionTypeDao;

	@Inject
	private TypeDao mSectionCategoryDao;

	@Inject
	private String mMysqlSectionOrderByCollation;
	
	private Terminal mTerminal;

	public static final int INVALID = -1;

	public ProtectionDomainDAO getProtectionDomainDAO() {

		return mProtectionDomainDAO;
	}

	public void setProtectionDomainDAO(ProtectionDomainDAO pProtectionDomainDAO) {

		mProtectionDomainDAO = pProtectionDomainDAO;
	}

	public Indexer getIndexer() {

		return mIndexer;
	}

	public void setIndexer(Indexer pIndexer) {

		mIndexer = pIndexer;
	}

	/**
	 * @see neo.xredsys.content.AbstractManager#startService()
	 */
	protected void startService() throws Exception {

		super.startService();
		this.validateNotNull(this.getProtectionDomainDAO(),
				"protectionDomainDAO");
		this.validateNotNull(this.getIndexer(), "indexer");
		this.validateNotNull(mComponentBus, "componentBus");
		this.validateNotNull(mContentManager, "contentManager");
		this.validateNotNull(mPersistentFactory, "persistentFactory");
		this.validateNotNull(mServerConfig, "serverConfig");
		this.validateNotNull(mSectionStateDao, "sectionStateDao");
		this.validateNotNull(mSectionTypeDao, "sectionTypeDao");
		this.validateNotNull(mSectionCategoryDao, "sectionCategoryDao");

		// Every dependency must be present before the terminal registers. Once registered, the
		// terminal can flush the parameter cache.
		mComponentBus.registerTerminal(mTerminal = new SectionManagerTerminal());
	}

	/**
	 * @see neo.xredsys.content.AbstractManager#stopService()
	 */
	protected void stopService() throws Exception {

		super.stopService();
		// The terminal registered in startService is removed here.
		mComponentBus.unregisterTerminal(mTerminal);
	}

	/**
	 * Checks that the UUID of the section matches the one stored in the database.
	 */
	public boolean validateUUID(Section pSection) throws SQLException {

		// A section whose UUID is null passes without a database read.
		return pSection.getUUID() == null
				|| mContentManager.getColumnValue("uuid", "Section",
						pSection.getId(), "sectionID", String.class)
						.equals(pSection.getUUID());
	}

	/**
	 * Bus terminal that accepts payloads of type 'com.drasatia.sectionparametercache.empty'
	 */
	class SectionManagerTerminal extends NopTerminal {
		public String getName() {
			return "Section Manager";
		}

		public void acceptPayload(Payload p) {
			// Only this payload type flushes the parameter cache, and all other payloads are
			// ignored.
			if ("com.drasatia.sectionparametercache.empty".equals(p.getType())) {
				emptyParameterCache();
			}
		}
	}

	public String[] getSectionTypesExcludedFromGetSubSections() {

		return mSectionTypesExcludedFromGetSubSections;
	}

	public void setSectionTypesExcludedFromGetSubSections(String[] pExclude) {

		mSectionTypesExcludedFromGetSubSections = pExclude;
	}

	public void setResourceManager(ResourceManager pResourceManager) {

		mResourceManager = pResourceManager;
	}

	public ResourceManager getResourceManager() {

		return mResourceManager;
	}

	/**
	 * This value limits the number of sections that will be returned from the
	 * getSections method.
	 * 
	 * @return
	 */
	public int getGetSectionsLimit() {

		return mGetSectionsLimit;
	}

	/**
	 * This value limits the number of sections that will be returned from the
	 * getSections method.
	 * 
	 * @param pGetSectionsLimit
	 */
	public void setGetSectionsLimit(int pGetSectionsLimit) {

		mGetSectionsLimit = pGetSectionsLimit;
	}

	/**
	 * Adds the parameters of a section to the parameter cache.
	 * 
	 * @param sectionID
	 * @param params
	 */
	public void addToParametersCache(int sectionID, Map params) {

		// With no parameter cache configured, nothing is stored and getParametersFromCache goes
		// straight to the resource each time.
		if (mParameterCache != null) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Adding parameters belonging to section with id "
						+ sectionID + " to cache.");
			}

			// A null map is cached as an empty map, so a section without parameters counts as a
			// cache hit next time. Without this, every lookup would reload it from the resource.
			if (params == null) {
				params = Collections.emptyMap();
			}

			mParameterCache.addObject(sectionID, params);
		}
	}

	public Map<String,String> getParametersFromCache(int sectionID) {

		// The uncached path also never returns null.
		if (mParameterCache == null) {
			return getParametersFromDB(sectionID);
		}

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Retrieving parameters belonging to section with id "
					+ sectionID + " from cache.");
		}

		Map parameters = (Map)mParameterCache.getObject(sectionID);

		// Only a missing entry triggers a reload. getParametersFromDB never returns null, so the
		// result is always cached.
		if (parameters == null) {
			parameters = getParametersFromDB(sectionID);
			addToParametersCache(sectionID, parameters);
			return parameters;
		} else {
			return parameters;
		}
	}

	/**
	 * Empty parameter cache.
	 */
	public void emptyParameterCache() {

		if (mParameterCache != null) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Removing section parameters from cache.");
			}

			mParameterCache.flushCache();
		}
	}


	/**
	 * @param pParameter
	 * @param pSectionID
	 * @param pInherit
	 * @return
	 */
	public String getParameter(String pParameter, int pSectionID,
			boolean pInherit) {

		Map parameters = getParametersFromCache(pSectionID);

		Object parameter = null;

		if (parameters != null) {
			parameter = parameters.get(pParameter);
		}

		if (parameter != null) {
			return (String) parameter;
		}

		// Without inheritance, only the section's own map is consulted.
		if (!pInherit) {
			return null;
		}

		try {
			Section s = this.getSection(pSectionID);

			// Walking starts at the parent because the section's own map was already checked
			// above.
			if (s != null) {
				s = s.getParent();
			}

			while (s != null && parameter == null) {
				// The nearest ancestor having the parameter wins.
				parameters = this.getParametersFromCache(s.getSectionID());

				if (parameters != null) {
					parameter = parameters.get(pParameter);
				}

				s = s.getParent();
			}
		} catch (Exception e) {
			// Needn't do anything, just return parameter which is null.
		}

		// Any failure while walking the ancestors yields the value found so far, which is null.
		return (String) parameter;
	}

	/**
	 * @param pSectionId
	 * @param pInherit
	 * @return
	 */
	public Map getParameters(int pSectionId, boolean pInherit) {

		if (pInherit) {
			// The result is a new map for each call. If resolving fails part way, the parameters
			// gathered so far are returned.
			Map parameters = new ConcurrentHashMap();

			try {
				resolveInheritedParameters(getSection(pSectionId), parameters);
			} catch (Exception e) {
				mLogger.warn("Error when loading parameters for section "
						+ pSectionId, e);
			}

			return parameters;
		} else {
			return getParametersFromCache(pSectionId);
		}
	}

	void resolveInheritedParameters(Section pSubSection, Map<String,String> pInherited)
			throws SQLException {

		// The recursion climbs to the root first, so maps are applied root-first and the deepest
		// section wins. For example, root a=1 and child a=2 give a=2.
		Section parent = pSubSection.getParent();

		if (parent != null) {
			resolveInheritedParameters(parent, pInherited);
		}

		// Doing putAll last ensures that parameters from last section
		// will override earlier values.
		pInherited.putAll(getParametersFromCache(pSubSection.getId()));
	}
	/**
	 * @param pSectionID
	 * @param pInherit
	 * @return
	 */
	public Set getParameterNameSet(int pSectionID, boolean pInherit) {

		Set parameters = new HashSet();

		try {
			Section s = this.getSection(pSectionID);

			while (s != null) {
				Map tmp = getParametersFromCache(s.getSectionID());

				if (tmp != null) {
					parameters.addAll(tmp.keySet());
				}

				// With pInherit false, only the names of the section itself are collected.
				if (!pInherit) {
					break;
				}

				s = s.getParent();
			}
		} catch (Exception e) {
			// Needn't do anything, just return the names collected so far.
		}

		return parameters;
	}

	/**
	 * @param pSectionID
	 * @return
	 */
	private Map<String,String> getParametersFromDB(int pSectionID) {

		Map<String,String> parameters = null;

		try {
			parameters = getParametersFromDB(getSection(pSectionID));
		} catch (SQLException sqle) {
			LOGGER.warn("Exception in database operation: " + sqle.getMessage());
		}

		// A missing section, a missing resource, or a database or parse failure all give an empty
		// map. That empty map is then cached like real data until the entry is expired.
		if (parameters == null) {
			return Collections.emptyMap();
		} else {
			return parameters;
		}
	}

	/**
	 * @param pSection
	 * @return
	 */
	private Map getParametersFromDB(Section pSection) {

		if (pSection == null) {
			return null;
		}

		StringBuilder path = new StringBuilder(SECTION_RESOURCE_PREFIX).append(
				pSection.getId()).append(SECTION_PARAMETERS_RESOURCE_PATH);

		Properties newProperties = null;
		try {

			Publication p = PublicationManager.getPublicationManager()
					.getPublication(pSection.getPublicationID());
			if (LOGGER.isDebugEnabled()) {
				LOGGER
						.debug("Loading section parameters from referenceID="
								+ p.getPublicationID() + ", uri=" + path);
			}

			byte[] data = this.getResourceManager().getResource(p,
					path.toString());

			if (data == null) {
				return null;
			}

			InputStream stream = new ByteArrayInputStream(data);

			newProperties = new Properties();
			newProperties.load(stream);
		} catch (IOException e) {
			LOGGER.error("Error updating parameters: ", e);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Error updating parameters: ", e);
			}
			newProperties = null;
		} catch (SQLException e) {
			LOGGER.error("Error updating parameters: ", e);
		}

		if (newProperties == null) {
			return null;
		}
		
		// The parameters are copied out of the Properties into a new ConcurrentHashMap, and the
		// Properties object is not kept.
		Map<Object,Object> result = new ConcurrentHashMap<Object,Object>();
		result.putAll(newProperties);
		
		return result;
	}

	/**
	 * 
	 * @return
	 */
	public Cache getSectionCache() {

		return (Cache) mCache.get("SECTION");
	}

	/**
	 * Get the section source map (section.source + section.sourceID -> section.sectionID)
	 *  
	 * @return the section source map.
	 */
	public Cache getSectionSourceMap() {

		return (Cache) mCache.get("SECTIONSOURCEMAP");
	}

	public void setParameterCache(Cache<Integer, Map<String, String>> pParameterCache) {

		mParameterCache = pParameterCache;
	}

	public Cache<Integer, Map<String, String>> getParameterCache() {

		return mParameterCache;
	}

	public void setCache(Cache[] caches) {

		for (int i = 0; i < caches.length; i++) {
			// A later cache of the same type replaces an earlier one.
			mCache.put(caches[i].getCacheType(), caches[i]);
		}
	}

	/**
	 * @see neo.util.cache.CacheManager#getFromCache(String, int)
	 */
	public Object getFromCache(String type, int sectionID) {

		Object section = null;
		try {
			section = getFromCache(null, type, sectionID);
		} catch (SQLException sqle) {
			mLogger.error("Error while getting section from database:", sqle);
		}
		return section;
	}

	public Object getFromCache(Transaction t, String type, int id)
			throws SQLException {

		// A miss on "SECTION" loads the section from the database, and that load also caches it.
		// "SECTIONSOURCEMAP" cannot be loaded by key, so a miss returns null.
		Cache tmp = (Cache) mCache.get(type);
		Object o = null;

		if (tmp != null) {
			o = tmp.getObject(id);
		}

		if (o == null) {
			if ("SECTION".equals(type)) {
				if (t == null) {
					o = getSection(id);
				} else {
					o = getSection(t, id);
				}
			} else if ("SECTIONSOURCEMAP".equals(type)) {
				// CAN NOT RETRIEVE SECTION MAP DIRECTLY -> Section.getSource +
				// Section.getSourceID maps to Section.getSectionID
			}
		}

		return o;
	}

	public void expireSection(int sectionID) {
		if(mLogger.isDebugEnabled()) {
			mLogger.debug("expireSection, sectionID="+sectionID);
		}

		expireSection(sectionID, true);
	}

	public void expireSection(int sectionID, boolean throwSectionMap) {
		// Id 0 is ignored.
		if (sectionID == 0) {
			return;
		}
		if (getSectionCache() != null) {

			if (mLogger.isDebugEnabled()) {
				mLogger.debug("sectionManager.expireSection,sectionID:"
						+ sectionID + ", " + throwSectionMap);
			}

			// If the section is not cached, s is null. The exception from getParent is swallowed
			// and only the id itself is expired.
			Section s = (Section) getSectionCache().getObject(sectionID);
			Section parent = null;

			try {
				parent = s.getParent();
			} catch (Exception e) {
				// Intentionally ignored
			}

			getSectionCache().expireObject(sectionID);

			// The cached parent is expired as well.
			if (parent != null) {
				getSectionCache().expireObject(parent.getSectionID());
			}

			// The source map entry can only be expired if the section was
			// in the cache, since its source, sourceID and publicationID
			// make up the key.
			if (s != null) {
				if (s.getSource() != null && s.getSourceID() != null) {
					getSectionSourceMap().expireObject(
							getSectionSourceMapKey(s.getPublicationID(), s
									.getSource(), s.getSourceID()));
				}
			}
		}
		// The parameter cache is expired even when no section cache is configured.
		if (mParameterCache != null) {
			mParameterCache.expireObject(sectionID);
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("sectionManager.expireSection,sectionID:"
						+ sectionID + ", parameter cache expired");
			}
		}
	}

	/**
	 * Copy a Section object.
	 *  
	 * @param source the object to copy, this object will not be changed.
	 * @param dest the destination object, all field in this object will be overwritten.
	 */
	public void copySection(SectionInterface source, SectionInterface dest) {
		dest.setSectionID(source.getSectionID());
		dest.setPublicationID(source.getPublicationID());
		dest.setLayoutID(source.getLayoutID());
		dest.setSectionType(source.getSectionType());
		dest.setSectionCategory(source.getSectionCategory());
		dest.setSectionName(source.getSectionName());
		dest.setUniqueName(source.getUniqueName());
		dest.setDirectoryName(source.getDirectoryName());
		dest.setState(source.getState());
		dest.setCreationDate(source.getCreationDate());
		dest.setPublishDate(source.getPublishDate());
		dest.setLastModified(source.getLastModified());
		dest.setFirstPublished(source.getFirstPublished());
		dest.setKeyword(source.getKeyword());
		dest.setHtmlCache(source.getHtmlCache());
		dest.setAddService(source.getAddService());
		dest.setRemoveService(source.getRemoveService());
		dest.setAgreementRequired(source.getAgreementRequired());
		dest.setAgreementID(source.getAgreementID());
		dest.setPriority(source.getPriority());
		dest.setAproveMessages(source.getAproveMessages());
		dest.setAskToJoin(source.getAskToJoin());
		dest.setMaxArticlesInPools(source.getMaxArticlesInPools());
		dest.setSectionUrl(source.getSectionUrl());
		dest.setSource(source.getSource());
		dest.setSourceID(source.getSourceID());
		dest.setInheritAccess(source.getInheritAccess());
		dest.setVirtualSource(source.getVirtualSource());
		dest.setIsVirtualSource(source.getIsVirtualSource());
		dest.setUUID(source.getUUID());

	}

	/**
	 * 
	 * @param type
	 * @return the section type, or -1 if unknown
	 */
	public int getSectionType(String type) {

		// An unknown type name gives -1, whereas the state and category lookups below let the DAO
		// exception through.
		try {
			return mSectionTypeDao.getType(type);
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	/**
	 * 
	 * @param t
	 * @param type
	 * @return
	 */
	public int getSectionType(Transaction t, String type) {

		return this.getSectionType(type);
	}

	/**
	 * 
	 * @return
	 */
	public Map<String, Integer> getSectionTypes() {

		return mSectionTypeDao.getTypes();
	}

	/**
	 * 
	 * @return
	 */
	public Map<String, Integer> getSectionStateTypes() {

		return mSectionStateDao.getTypes();
	}

	/**
	 * 
	 * @param state
	 * @return
	 */
	public int getSectionStateType(String state) {

		return mSectionStateDao.getType(state);
	}

	/**
	 * 
	 * @param type
	 * @return
	 */
	public int getSectionCategory(String type) {

		return mSectionCategoryDao.getType(type);
	}

	private class TouchSectionAction implements TransactionOperation {

		int mSectionID = -1;
		IOEvent mEvent;

		public TouchSectionAction(int pSectionID) {

			mSectionID = pSectionID;
		}

		/**
		 * Touch the section.
		 */
		public void execute(Transaction t) throws SQLException {

			Timestamp now = new Timestamp(System.currentTimeMillis());
			// The uuid column only exists after schema TWENTY_SIX. Placeholders are bound by a
			// running index, for example lastChanged=1, uuid=2, sectionID=3 on newer schemas and
			// 1, 2 otherwise.
			String sql = "update Section set lastChanged=?"
					+ (mServerConfig.getDatabaseSchema().after(
							DatabaseSchema.TWENTY_SIX) ? ",uuid=? " : " ")
							+ "where sectionID=?";

			PreparedStatement stmt = null;
			try {
				stmt = t.getConnection().prepareStatement(sql);
				int index = 1;

				stmt.setTimestamp(index++, now);
				if (mServerConfig.getDatabaseSchema().after(
						DatabaseSchema.TWENTY_SIX)) {
					stmt.setString(index++, UUID.randomUUID().toString());
				}
				stmt.setBigDecimal(index, BigDecimal.valueOf(mSectionID));

				int updated = stmt.executeUpdate();

				if (updated < 1) {
					mLogger
							.warn("Trying to touch non-existing section with id="
									+ mSectionID);
				}

				// The event is created even when no row was updated. Only a warning marks the
				// missing section.
				mEvent = new IOEvent(this, IOEvent.OBJECT_MODIFIED,
						new IOHashKey(IOAtom.OBJECTTYPE_SECTION, mSectionID, IOAtom.ID_INVALID));
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * @return
	 */
	public boolean getEnableTouchSection() {

		return mEnableTouchSection;
	}

	/**
	 * @param pEnableTouchSection
	 */
	public void setEnableTouchSection(boolean pEnableTouchSection) {

		mEnableTouchSection = pEnableTouchSection;
	}

	/**
	 * @return
	 */
	public long getTouchSectionTimeoutMillis() {

		return mTouchSectionTimeoutMillis;
	}

	/**
	 * @param pTouchSectionTimeout
	 */
	public void setTouchSectionTimeoutMillis(long pTouchSectionTimeout) {

		mTouchSectionTimeoutMillis = pTouchSectionTimeout;
	}

	/**
	 * Touches a section; sets its lastChanged time stamp to current system time.
	 * 
	 * @param pSection
	 * @throws SQLException
	 */
	public void touchSection(Section pSection) throws SQLException {

		if (!shouldTouchSection(pSection))
			return;

		TouchSectionAction action = new TouchSectionAction(pSection
				.getSectionID());
		mContentManager.doTransaction(action);
		// The section is expired after the transaction so that the next read reloads lastChanged
		// and uuid. The source map entry is left as it is.
		expireSection(pSection.getSectionID(), false);
		triggerEvent(action.mEvent);
	}

	/**
	 * Touches a section.
	 */
	public void touchSection(int pSectionID) throws SQLException {

		touchSection(getSection(pSectionID));
	}
	/**
	 * 
	 * @param t
	 * @param pSection
	 * @return
	 * @throws SQLException
	 */
	public List touchSection(Transaction t, Section pSection)
			throws SQLException {

		// When the touch is skipped this returns null, not an empty list, so callers must check
		// for it.
		if (!shouldTouchSection(pSection))
			return null;

		TouchSectionAction action = new TouchSectionAction(pSection
				.getSectionID());
		// This runs inside the caller's transaction. The event is returned rather than triggered.
		action.execute(t);
		expireSection(pSection.getSectionID(), false);
		List events = new ArrayList();
		events.add(action.mEvent);
		return events;
	}

	/**
	 * Touches a section within a transaction.
	 */
	public List touchSection(Transaction t, int pSectionID) throws SQLException {

		return touchSection(t, getSection(t, pSectionID));
	}

	/**
	 * @param pSection
	 * @return
	 */
	private boolean shouldTouchSection(Section pSection) {

		// A touch happens only when touching is enabled and the last modification is at least the
		// timeout ago. With the default of 60000 ms, a section modified 30 s ago is skipped.
		if (mEnableTouchSection
				&& System.currentTimeMillis()
						- pSection.getLastModified().getTime() >= getTouchSectionTimeoutMillis()) {
			return true;
		}

		return false;
	}

	/**
	 * Inserts a default frontpage pool
	 */
	public class InsertDefaultFrontpagePoolAction implements
			TransactionOperation {

		/**
		 * The new section.
		 */
		public Section section;

		/**
		 * The layout for grid.
		 */
		Layout gridLayout = null;
		List events = new Vector();

		public InsertDefaultFrontpagePoolAction(Section section, Layout gridLayout) {

			this.section = section;
			this.gridLayout = gridLayout;
		}

		/**
		 * Insert the pool.
		 */
		public void execute(Transaction t) throws SQLException {

			PersistentPool pool = mPersistentFactory.createPool();
			PoolManager poolManager = PoolManager.getPoolManager();
			int poolType = poolManager.getPoolType("frontpage");
			int ruleType = poolManager.getRuleType("publishdate");

			pool.setPoolType(poolType);
			pool.setRuleType(ruleType);
			pool.setName(section.getSectionName());

			// Activate the pool one minute in the past.
			pool.setActivateDate(new Timestamp(System.currentTimeMillis() - 1
					* 60 * 1000));
			events.addAll(section.insertPool(t, pool));
		}
	}

	/**
	 * Inserts a default inbox pool
	 */
	public class InsertDefaultInboxPoolAction implements TransactionOperation {

		/**
		 * The new section.
		 */
		public Section section;
		List events = new Vector();

		public InsertDefaultInboxPoolAction(Section section) {

			this.section = section;
		}

		/**
		 * Insert the pool.
		 */
		public void execute(Transaction t) throws SQLException {

			PersistentPool pool = mPersistentFactory.createPool();
			PoolManager poolManager = PoolManager.getPoolManager();
			int poolType = poolManager.getPoolType("inbox");
			int ruleType = poolManager.getRuleType("publishdate");

			pool.setPoolType(poolType);
			pool.setRuleType(ruleType);

			// The inbox pool is stored without a name, unlike the frontpage pool, which takes the
			// section name.
			pool.setName(null);

			events.addAll(section.insertPool(t, pool));
		}
	}

	/**
	 * Inserts a section into database.
	 */
	public class InsertAction implements TransactionOperation {

		/**
		 * The new section.
		 */
		public Section section;

		/**
		 * The layout for section and articles.
		 */
		Layout sectionLayout = null;
		Layout articleLayout = null;

		List events = new Vector();

		public InsertAction(Section section, Layout sectionLayout,
				Layout articleLayout) {

			this.section = section;
			this.sectionLayout = sectionLayout;
			this.articleLayout = articleLayout;
		}

		/**
		 * Insert the section.
		 */
		public void execute(Transaction t) throws SQLException {

			PersistentSection ps = mPersistentFactory.createSection();
			Fossil fossil = t.getIntrospector().getFossil(ps.getClass());
			Vector cols = new Vector();

			// A value of 0 means unset. The defaults are type "normal", category "permanent",
			// creation time now, and state "published".
			if (section.getSectionType() == 0) {
				section.setSectionType(getSectionType("normal"));
			}

			if (section.getSectionCategory() == 0) {
				section.setSectionCategory(getSectionCategory("permanent"));
			}

			if (section.getCreationDate() == null) {
				section.setCreationDate(TimeUtil.getCurrentTimestamp());
			}

			if (section.getStateBD() == null) {
				section.setStateBD(BigDecimal.valueOf(getSectionStateTypes()
						.get("published")));
			}

			// Only a section inserted as published gets publishDate and firstPublished. For any
			// other state those columns are left out of the insert.
			if (section.getState() == getSectionStateTypes().get("published")) {
				section.setPublishDate(TimeUtil.getCurrentTimestamp());
				section.setFirstPublished(TimeUtil.getCurrentTimestamp());
				cols.addElement("firstPublished");
				cols.addElement("publishDate");
			}

			section.setLastModified(TimeUtil.getCurrentTimestamp());
			cols.addElement("lastModified");

            String dirName = section.getDirectoryName();
            
            // An empty directory name falls back to the section name. Either one is passed through
            // FileUtil.legalize before storing.
            if (StringUtil.isEmpty(dirName)) {
                dirName = section.getSectionName();
            }
            
            dirName = FileUtil.legalize(dirName);
            section.setDirectoryName(dirName);

			cols.addElement("sectionName");
			cols.addElement("directoryName");
			
			
			// The unique name must be free within the publication. Any existing section id above 0
			// aborts the insert with an SQLException, before any row is written.
			if (!StringUtil.isEmpty(section.getUniqueName())) {
				int sectionID = SectionUniqueMap.getInstance().getSectionID(t,
						section.getPublicationID(), section.getUniqueName(),
						true);
				if (sectionID > 0) {
					throw new SQLException("section.uniqueName="
							+ section.getUniqueName()
							+ " already exists for section with id="
							+ sectionID + ".");
				}

				cols.addElement("uniqueName");
			}

			cols.addElement("publicationIDBD");
			cols.addElement("stateBD");
			cols.addElement("creationDate");
			cols.addElement("sectionTypeBD");
			cols.addElement("sectionCategoryBD");
			cols.addElement("htmlCache");

			if (section.getAddService() != null) {
				cols.addElement("addService");
			}

			if (section.getRemoveService() != null) {
				cols.addElement("removeService");
			}

			cols.addElement("inheritAccess");
			cols.addElement("priority");
			cols.addElement("aproveMessages");
			cols.addElement("askToJoin");
			cols.addElement("maxArticlesInPools");

			if ((section.getSectionUrl() != null)
					&& (section.getSectionUrl().trim().length() > 0)) {
				cols.addElement("sectionUrl");
			}

			// Source and sourceID are always filled, with "ece-auto-gen" and a random UUID. This
			// means every stored section has both parts of the source-map key.
			if (StringUtils.isBlank(section.getSource())) {
				section.setSource("ece-auto-gen");
			}

			cols.addElement("source");

			if (StringUtils.isBlank(section.getSourceID())) {
				section.setSourceID(UUID.randomUUID().toString());
			}

			cols.addElement("sourceID");

			// A section with a positive virtual source is always stored as type "normal", whatever
			// type was requested.
			if ((section.getVirtualSourceBD() != null)
					&& (section.getVirtualSourceBD().intValue() > 0)) {
				section.setSectionType(getSectionType("normal"));
				cols.addElement("virtualSourceBD");
			}

			cols.addElement("isVirtualSource");
			cols.addElement("agreementRequired");
			if (mServerConfig.getDatabaseSchema().after(
					DatabaseSchema.TWENTY_SIX)) {
				section.setUUID(UUID.randomUUID().toString());
				cols.addElement("UUID");
			}

			// The insert writes only the columns named in cols. A property not added to cols is
			// left to the database default even if it is set on the object.
			fossil.insert(section, asArray(cols), t.getConnection());
			int sectionID = DBUtil.getIdentity(t.getConnection(), fossil
					.getTableName());
			// The section id is only known from here on. The event, the layouts, the protection
			// domain, and the pools inserted by the caller all depend on it, so they must come
			// after this line.
			section.setSectionID(sectionID);
			events
					.add(new IOEvent(this, IOEvent.OBJECT_CREATED,
							new IOHashKey(IOAtom.OBJECTTYPE_SECTION, section
									.getSectionID(), section.getPublicationID())));

			Vector layouts = null;
			Layout layout = null;
			LayoutManager layoutManager = LayoutManager.getLayoutManager();
			PublicationManager publicationManager = PublicationManager
					.getPublicationManager();
			Publication p = publicationManager.getPublication(t, section
					.getPublicationID());

			// Set default section layout.
			if (sectionLayout != null) {
				layout = sectionLayout;
			} else {
				layouts = p.getLayouts(t, layoutManager.getLayoutType("section"));
				// With no explicit layout, the first layout of that type in the publication is
				// used. An empty list throws from elementAt.
				layout = (Layout) layouts.elementAt(0);
			}

			section.setSectionLayout(t, layout);

			// Set default article layout.
			if (articleLayout != null) {
				layout = articleLayout;
			} else {
				layouts = p.getLayouts(t, layoutManager.getLayoutType("article"));
				layout = (Layout) layouts.elementAt(0);
			}

			section.setArticleLayout(t, layout);
			// The protection domain is keyed on the section id, so this must follow the id
			// assignment above.
			handleProtectionDomain(t, section);
		}
	}

	/**
	 * Insert a section.
	 * 
	 * @param s
	 */
	public List insertSection(Transaction t, Section s) throws SQLException {

		return this.insertSection(t, s, true);
	}

	/**
	 * 
	 * @param t
	 * @param section
	 * @param insertPool
	 * @return
	 * @throws SQLException
	 */
	public List insertSection(Transaction t, Section section,
			boolean insertPool) throws SQLException {

		return insertSection(t, -1, section, null, null, insertPool);
	}

	/**
	 * 
	 * @param t
	 * @param section
	 * @param sectionLayout
	 * @param articleLayout
	 * @param gridLayout
	 * @param insertPool
	 * @return
	 * @throws SQLException
	 */
	private List insertSection(Transaction t, Section section,
			Layout sectionLayout, Layout articleLayout, Layout gridLayout,
			boolean insertPool) throws SQLException {

		InsertAction insertAction = new InsertAction(section, sectionLayout,
				articleLayout);
		insertAction.execute(t);
		// Pools are attached to the new section id. The frontpage pool is inserted before the
		// inbox pool, and their events are appended to the insert events.
		if (insertPool) {
			InsertDefaultFrontpagePoolAction insertPoolAction = new InsertDefaultFrontpagePoolAction(
					section, gridLayout);
			insertPoolAction.execute(t);
			insertAction.events.addAll(insertPoolAction.events);

			InsertDefaultInboxPoolAction insertInboxAction = new InsertDefaultInboxPoolAction(
					section);
			insertInboxAction.execute(t);
			insertAction.events.addAll(insertInboxAction.events);
		}

		if ((getSectionCache() != null) && (section != null)) {
			getSectionCache().addObject(section.getSectionID(), section);
		}

		// The returned list is the InsertAction's own event list. The caller appends relation
		// events to it, and none of these events has been triggered yet.
		return insertAction.events;
	}

	/**
	 * Insert a section as a subsection.
	 * 
	 * @param parentSectionID
	 * @param section
	 * @param insertPool
	 */
	public List insertSection(Transaction t, int parentSectionID,
			Section section, Layout sectionLayout, Layout articleLayout,
			boolean insertPool) throws SQLException {

		return insertSection(t, parentSectionID, section, sectionLayout,
				articleLayout, null, insertPool);
	}

	/**
	 * 
	 * @param t
	 * @param parentSectionID
	 * @param section
	 * @param sectionLayout
	 * @param articleLayout
	 * @param gridLayout
	 * @param insertPool
	 * @return
	 * @throws SQLException
	 */
	private List insertSection(Transaction t, int parentSectionID,
			Section section, Layout sectionLayout, Layout articleLayout,
			Layout gridLayout, boolean insertPool) throws SQLException {

		return insertSection(t, parentSectionID, section, sectionLayout,
				articleLayout, gridLayout, insertPool, true);
	}

	/**
	 * 
	 * @param t
	 * @param parentSectionID
	 * @param section
	 * @param sectionLayout
	 * @param articleLayout
	 * @param gridLayout
	 * @param insertPool
	 * @param createDir
	 * @return
	 * @throws SQLException
	 */
	private List insertSection(Transaction t, int parentSectionID,
			Section section, Layout sectionLayout, Layout articleLayout,
			Layout gridLayout, boolean insertPool, boolean createDir)
			throws SQLException {

		List events = insertSection(t, section, sectionLayout, articleLayout,
				gridLayout, insertPool);

		// A parent id of 0 or below, such as the -1 from the three-argument overload, inserts a
		// top-level section without a Sec_Ref row.
		if (parentSectionID > 0) {
			events.addAll(insertSectionRelation(t, parentSectionID, section
					.getSectionID()));
		} 

		// The list database is told about the section inside the same transaction, after the
		// relation row exists.
		getListDBManager().insertSection(t, section);

		if ((getSectionCache() != null) && (section != null)) {
			getSectionCache().addObject(section.getSectionID(), section);
		}
		return events;
	}

	/**
	 * @param pTransaction
	 * @param section
	 */
	private void handleProtectionDomain(Transaction pTransaction, Section section)
			throws SQLException {

		this.handleProtectionDomain(pTransaction, section, false);
	}

	/**
	 * @param pTransaction
	 * @param section
	 */
	private void handleProtectionDomain(Transaction pTransaction,
			Section section, boolean pInheritAccessHasChanged)
			throws SQLException {

		IOHashKeyProtectionDomain domain = new IOHashKeyProtectionDomain(
				new IOHashKey(IOAtom.ObjectType.section, section
						.getId()), section.getPublicationID());

		// A section that inherits access must have no domain of its own. Its index entry for the
		// domain and the domain itself are deleted, and a missing domain is not an error.
		if (section.getInheritAccess()) {
			try {
				ProtectionDomain persistedDomain = getPersistedProtectionDomain(
						pTransaction, domain);
				this.getIndexer().delete(pTransaction, persistedDomain);
				this.mProtectionDomainDAO
						.delete(pTransaction, persistedDomain);
			} catch (NoSuchObjectException e) {
				// No domain is defined for the section; this is OK.
			}
		} else {
			// A section with its own access gets a domain created when none exists yet.
			try {
				this.getPersistedProtectionDomain(pTransaction, domain);
			} catch (NoSuchObjectException e) {
				this.mProtectionDomainDAO.create(pTransaction, domain);
			}
			// When inheritance was just switched off, the section's index entry is deleted as
			// well.
			if (pInheritAccessHasChanged) {
				this.getIndexer().delete(
						pTransaction,
						IOAPI.getAPI().getObjectLoader().getSection(
								section.getId()));
			}
		}
	}

	/**
	 * @param pTransaction
	 * @param pDomain
	 * @return
	 * @throws SQLException
	 */
	private ProtectionDomain getPersistedProtectionDomain(
			Transaction pTransaction, ProtectionDomain pDomain)
			throws SQLException, NoSuchObjectException {

		// Reuse the object if it's already persisted
		if (pDomain.getId() > 0) {
			return pDomain;
		}

		// A domain without an id is looked up by its context. A missing one surfaces as
		// NoSuchObjectException, which callers treat as "none exists".
		return this.mProtectionDomainDAO.get(pTransaction, pDomain.getContext());
	}

	/**
	 * 
	 * @param parentSectionID
	 * @param section
	 * @param sectionLayout
	 * @param articleLayout
	 * @param insertPool
	 * @throws SQLException
	 */
	public void insertSection(int parentSectionID, Section section,
			Layout sectionLayout, Layout articleLayout, boolean insertPool)
			throws SQLException {

		insertSection(parentSectionID, section, sectionLayout, articleLayout,
				null, insertPool);
	}

	/**
	 * 
	 * @param parentSectionID
	 * @param section
	 * @param sectionLayout
	 * @param articleLayout
	 * @param gridLayout
	 * @param insertPool
	 * @throws SQLException
	 */
	private void insertSection(final int parentSectionID, final Section section,
			final Layout sectionLayout, final Layout articleLayout,
			final Layout gridLayout, final boolean insertPool)
			throws SQLException {

		// A one-element array carries the result out of the anonymous class, because captured
		// locals must be final.
		final List[] eventList = new List[1];
		mContentManager.doTransaction(new TransactionOperation() {

			public void execute(Transaction t) throws SQLException {

				eventList[0] = insertSection(t, parentSectionID, section,
						sectionLayout, articleLayout, gridLayout, insertPool);
			}
		});

		if ((getSectionCache() != null) && (section != null)) {
			getSectionCache().addObject(section.getSectionID(), section);
		}

		// Events are triggered only after doTransaction has returned, not from inside the
		// transaction.
		triggerEvents(eventList[0]);
	}

	public class InsertSectionRelationAction implements TransactionOperation {

		/**
		 * The section ID where the child goes.
		 */
		int parentID;

		/**
		 * The section ID of the child.
		 */
		int childID;
		public List events = new Vector();

		public InsertSectionRelationAction(int parentID, int childID) {

			this.parentID = parentID;
			this.childID = childID;
		}

		/**
		 * Insert the section relation.
		 */
		public void execute(Transaction t) throws SQLException {

			Section parent = getSection(t, parentID);
			PersistentFactory factory = mPersistentFactory;
			SectionRelation sr = PersistentFactory.createSectionRelation();

			Fossil fossil = t.getIntrospector().getFossil(sr.getClass());

			sr.setSourceID(parentID);
			sr.setDestID(childID);
			// This writes the Sec_Ref row, with the parent as source and the child as destination.
			fossil.insert(sr, t.getConnection());

			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Notifing section " + parent.getSectionName()
						+ "(" + parentID + ") for subsection change");
			}
			// The parent is notified inside the transaction, before any event is triggered.
			parent.notifySubSectionChange();

			events.add(new IOEvent(this, IOEvent.OBJECT_ADDED_TO,
					new IOHashKey(IOAtom.OBJECTTYPE_SECTION, parentID, parent
							.getPublicationID()), new IOHashKey(IOAtom.OBJECTTYPE_SECTION, childID, parent
							.getPublicationID())));

		}
	}

	/**
	 * Insert a section relation
	 * 
	 * @param parentSectionID
	 * @param childSectionID
	 * @return The events that needs to be triggered.
	 * @throws SQLException
	 */
	public List insertSectionRelation(Transaction t, int parentSectionID,
			int childSectionID) throws SQLException {

		InsertSectionRelationAction isra = new InsertSectionRelationAction(
				parentSectionID, childSectionID);
		isra.execute(t);
		return isra.events;
	}

	/**
	 * Update a section.
	 */
	public class UpdateAction implements ReentrantTransactionOperation {

		/**
		 * The events to trigger.
		 */
		public List events = new Vector();

		/**
		 * The section to be updated.
		 */
		Section section = null;

		/**
		 * The default layout for the section.
		 */
		private final Layout mSectionLayout;

		/**
		 * The default layout for articles.
		 */
		private final Layout mArticleLayout;

		/**
		 * The update event.
		 */
		private IOEvent event;

		public UpdateAction(final Section pSection, final Layout pSectionLayout,
				final Layout pArticleLayout) {

			this.section = pSection;
			mSectionLayout = pSectionLayout;
			mArticleLayout = pArticleLayout;
		}

		/**
		 * Update the section.
		 */
		public void execute(Transaction t) throws SQLException {

			PersistentSection s = mPersistentFactory.createSection();
			Fossil fossil = t.getIntrospector().getFossil(s.getClass());

			// Update the URI history before any changes are made
			// to the section object.
			Section old = getSection(t, section.getSectionID());
			// The URI history is taken from the stored section before the new layouts and values
			// are applied. An entry is added only when the URI actually changes.
			if (!old.getSectionURI(t).equals(section.getSectionURI(t))) {
				old.addURIHistory(t, section.getSectionURI(t));
			}

			List virtualEvents = null;

			// A section that stops being a virtual source has its virtual sections detached. Each
			// one gets a pool of its own, and their events are merged below.
			if (!section.isVirtualSource() && old.isVirtualSource()) {
				virtualEvents = handleVirtualSections(t, section);
			}

			// Change layout if needed.
			if (mSectionLayout != null) {
				section.setSectionLayout(t, mSectionLayout);
			}

			if (mArticleLayout != null) {
				section.setArticleLayout(t, mArticleLayout);
			}

			// Hashtable rejects null values, so every optional value below is either null-checked
			// or replaced by an empty string before it is put. Columns that must become NULL
			// (agreementID, virtualSource) are cleared with separate statements instead.
			Dictionary selector = new Hashtable();
			Dictionary values = new Hashtable();

			selector.put("sectionIDBD", section.getSectionIDBD());

			if (section.getSectionName() != null) {
				values.put("sectionName", section.getSectionName());
			}

			if (section.getUniqueName() != null) {
				int sectionID = SectionUniqueMap.getInstance().getSectionID(
						section.getPublicationID(), section.getUniqueName(),
						true);

				if ((sectionID > 0) && (sectionID != section.getSectionID())) {
					throw new SQLException("section.uniqueName="
							+ section.getUniqueName()
							+ " already exists for section with id="
							+ sectionID + ".");
				}

				values.put("uniqueName", section.getUniqueName());
			}

			values.put("inheritAccess", section.getInheritAccess());

			// A state of 0 or below leaves the stored state unchanged. The same rule applies to
			// type and category, and a priority of -1 or below is also left unchanged.
			if (section.getState() > 0) {
				values.put("stateBD", section.getStateBD());
			}

			// publishDate is refreshed on every save of a published section. firstPublished is
			// written only while it is still null on the object.
			if (section.getState() == getSectionStateTypes().get("published")) {
				values.put("publishDate", TimeUtil.getCurrentTimestamp());

				// Only set firstPublished if not done earlier.

				if (section.getFirstPublished() == null) {
					values.put("firstPublished", TimeUtil.getCurrentTimestamp());
				}
			}

			// Always store the time stamp latest saved.
			values.put("lastModified", TimeUtil.getCurrentTimestamp());

			if (section.getDirectoryName() != null) {
				String dirName = section.getDirectoryName();

				dirName=FileUtil.legalize(dirName);

				section.setDirectoryName(dirName);
				
				values.put("directoryName", section.getDirectoryName());
			}

			if (section.getSectionType() > 0) {
				values.put("sectionTypeBD", section.getSectionTypeBD());
			}

			if (section.getSectionCategory() > 0) {
				values.put("sectionCategoryBD", section.getSectionCategoryBD());
			}

			if (section.getPriority() > -1) {
				values.put("priority", section.getPriority());
			}

			values.put("aproveMessages", section.getAproveMessages());
			values.put("askToJoin", section.getAskToJoin());

			// These three are replaced by empty strings so that they are always written, since
			// null cannot go into the Hashtable.
			if (section.getAddService() == null) {
				section.setAddService("");
			}

			if (section.getRemoveService() == null) {
				section.setRemoveService("");
			}

			if (section.getKeyword() == null) {
				section.setKeyword("");
			}

			values.put("htmlCache", section.getHtmlCache());

			values.put("addService", section.getAddService());
			values.put("removeService", section.getRemoveService());
			values.put("keyword", section.getKeyword());
			values.put("agreementRequired", section.getAgreementRequired());

			// An agreement id of 0 or below clears the column with its own statement. Any
			// exception from that statement is swallowed.
			if (section.getAgreementID() > 0) {
				values.put("agreementID", BigDecimal.valueOf(section
						.getAgreementID()));
			} else {
				PreparedStatement st = null;

				try {
					st = t
							.getConnection()
							.prepareStatement(
									"update Section set agreementID=null where sectionID=?");
					st.setBigDecimal(1, section.getSectionIDBD());
					st.execute();
				} catch (Exception e) {
				} finally {
					if (st != null) {
						st.close();
					}
				}
			}

			values.put("maxArticlesInPools", section.getMaxArticlesInPools());

			if (section.getSectionUrl() != null) {
				values.put("sectionUrl", section.getSectionUrl());
			}

			if (section.getSource() != null) {
				values.put("source", section.getSource());
			}

			if (section.getSourceID() != null) {
				values.put("sourceID", section.getSourceID());
			}

			// For virtualSourceBD, null leaves the column untouched, 0 sets it to NULL, and a
			// positive value stores it. Negative values are ignored.
			if (section.getVirtualSourceBD() != null) {
				if (section.getVirtualSource() == 0) {
					PreparedStatement st = null;

					try {
						st = t
								.getConnection()
								.prepareStatement(
										"update Section set virtualSource=null where sectionID=?");
						st.setBigDecimal(1, section.getSectionIDBD());
						st.execute();
						st.close();
					} catch (Exception e) {
					} finally {
						if (st != null) {
							st.close();
						}
					}
				} else if (section.getVirtualSourceBD().intValue() > 0) {
					values.put("virtualSourceBD", section.getVirtualSourceBD());
				}
			}

			values.put("isVirtualSource", section.isVirtualSource());
			// For schemas after TWENTY_SIX every update stores a fresh random UUID. validateUUID
			// therefore fails for any Section object read before this update.
			if (mServerConfig.getDatabaseSchema().after(
					DatabaseSchema.TWENTY_SIX)) {
				section.setUUID(UUID.randomUUID().toString());
				values.put("UUID", section.getUUID());
			}
			// Only the columns present in values are written, for the row matched by the
			// sectionIDBD selector. A property left out of values keeps its stored value.
			fossil.update(selector, true, values, t.getConnection());
			// The parameters are written through the resource manager in the same transaction, and
			// only when getNewParameters is not null.
			updateSectionParameters(t, section);

			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Updated section with id="
						+ section.getSectionID());
			}

			event = new IOEvent(this, IOEvent.OBJECT_MODIFIED, new IOHashKey(
					IOAtom.OBJECTTYPE_SECTION, section.getSectionID(), section
							.getPublicationID()));

			// This flag is carried on the event and also decides whether the section's index entry
			// is dropped in handleProtectionDomain.
			boolean inheritAccessHasChanged = old.getInheritAccess() != section
					.getInheritAccess();
			if (inheritAccessHasChanged) {
				event.setParameter("inheritAccessChanged", Boolean.TRUE);
			}

			// reIndexArticles is always set, to TRUE or FALSE, so listeners can read it without a
			// null check.
			if (!(old.getUrl().equals(section.getUrl())) || !(old.getDirectoryName().equals( section.getDirectoryName() ) ) ) {
				// reIndexArticles is only true if the url or the directory name has changed.
				event.setParameter("reIndexArticles", Boolean.TRUE);
			} else {
				event.setParameter("reIndexArticles", Boolean.FALSE);
			}

			events.add(event);
			if (virtualEvents != null) {
				events.addAll(virtualEvents);

				// Each detached virtual section is expired from the caches, using the object id of
				// its event.
				for (int i = 0; i < virtualEvents.size(); i++) {
					IOEvent event = (IOEvent) virtualEvents.get(i);
					expireSection( event.getObjectKey().getObjectId());
				}
			}

			// The list database and the protection domain are updated last, after the Section row
			// and the parameters.
			getListDBManager().updateSection(t, section);
			handleProtectionDomain(t, section, inheritAccessHasChanged);
		}
	}

	/**
	 * 
	 * @param fs
	 * @throws SQLException
	 */
	public void updateSection(Section fs) throws SQLException {

		updateSection(fs, null, null);
	}

	/**
	 * Update a section.
	 * 
	 * @param pPersistentSection
	 *            the section to update.
	 * @param pSectionLayout
	 *            the section layout
	 * @param pArticleLayout
	 *            the article layout
	 * @throws SQLException
	 */
	public void updateSection(Section pPersistentSection,
			Layout pSectionLayout, Layout pArticleLayout) throws SQLException {

		UpdateAction action = new UpdateAction(pPersistentSection,
				pSectionLayout, pArticleLayout);
		mContentManager.doTransaction(action);
		expireSection(pPersistentSection.getSectionID());
		triggerEvents(action.events);
	}

	/**
	 * 
	 * @param t
	 * @param fs
	 * @param pSectionLayout
	 * @param pArticleLayout
	 * @return
	 * @throws SQLException
	 */
	public List updateSection(Transaction t, Section fs, Layout pSectionLayout, Layout pArticleLayout)
			throws SQLException {

		UpdateAction action = new UpdateAction(fs, pSectionLayout, pArticleLayout);
		action.execute(t);
		expireSection(fs.getSectionID());

		return action.events;
	}

	/**
	 * 
	 * @param t
	 * @param fs
	 * @return
	 * @throws SQLException
	 */
	public List updateSection(Transaction t, Section fs) throws SQLException {

		return updateSection(t, fs, null, null);
	}

	/**
	 * Persists section parameter map.
	 * 
	 * @param pSection
	 */
	public void updateSectionParameters(Transaction t, Section pSection)
			throws SQLException, PersistentStoreException {

		Map parameterMap = pSection.getNewParameters();

		if (parameterMap == null) {
			return;
		}

		Properties parameterProps = new Properties() {

			// Each newline in a string value is replaced by a backslash followed by n before the
			// value is stored. Non-string values pass through unchanged.
			public synchronized Object put(Object key, Object value) {

				// Escapes newlines in parameter value string
				return super.put(key, value instanceof String ? value.toString()
						.replace("\n", "\\n") : value);
			}
		};
		parameterProps.putAll(parameterMap);

		// Store the parameters into the byte data array
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			parameterProps.store(out, "Section parameters, section id "
					+ pSection.getId());
		} catch (IOException e) {
			mLogger.error("Failed to store temporary storage for section parameters", e);
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Exception details: ", e);
			}
			throw new PersistentStoreException("Error storing section parameters");
		}

		Publication p = PublicationManager.getPublicationManager().getPublication(
				pSection.getPublicationID());
		// This path must match the one read in getParametersFromDB. For section 42 it is
		// "section:/42/drasatia/section-parameter".
		this.getResourceManager().setResource(t, p, SECTION_RESOURCE_PREFIX + pSection.getId()
				+ SECTION_PARAMETERS_RESOURCE_PATH, out.toByteArray());
	}

	public class GetVirtualSectionsAction implements TransactionOperation {

		private int mSectionID = -1;
		protected Section[] mSections = null;

		public GetVirtualSectionsAction(int pSectionID) {

			mSectionID = pSectionID;
		}

		public void execute(Transaction t) throws SQLException {

			Fossil fossil = t.getIntrospector().getFossil(
					mPersistentFactory.createSection().getClass());
			Hashtable where = new Hashtable();
			where.put("virtualSourceBD", BigDecimal.valueOf(mSectionID));
			// All sections whose virtualSourceBD equals this id are returned, which is an empty
			// array when there are none.
			Object[] objects = fossil.select(where, true, t.getConnection());
			mSections = new Section[objects.length];
			System.arraycopy(objects, 0, mSections, 0, objects.length);
		}
	}

	/**
	 * 
	 * @param pSectionID
	 * @return
	 * @throws SQLException
	 */
	public Section[] getVirtualSections(int pSectionID) throws SQLException {

		GetVirtualSectionsAction action = new GetVirtualSectionsAction(
				pSectionID);
		mContentManager.doQuery(action);
		return action.mSections;
	}

	public class GetVirtualSourceAction implements TransactionOperation {

		protected Section[] mSections = null;

		public void execute(Transaction t) throws SQLException {

			Fossil fossil = t.getIntrospector().getFossil(
					mPersistentFactory.createSection().getClass());
			Hashtable where = new Hashtable();
			where.put("isVirtualSource", true);
			Object[] objects = fossil.select(where, true, t.getConnection());
			mSections = new Section[objects.length];
			System.arraycopy(objects, 0, mSections, 0, objects.length);
		}
	}

	/**
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Section[] getVirtualSource() throws SQLException {

		GetVirtualSourceAction action = new GetVirtualSourceAction();
		mContentManager.doQuery(action);
		return action.mSections;
	}

	/**
	 * Used to get the section ID from the URIAlias table. This is done by
	 * passing a URI to it.
	 */
	private class GetSectionIdByURIAliasAction implements TransactionOperation {

		final int mPublicationID;
		final URI mURI;
		int mSectionID = -1;

		public GetSectionIdByURIAliasAction(int pPublicationID,
				URI pURI) {

			mPublicationID = pPublicationID;
			mURI = pURI;
		}

		/**
		 * Get the section id from the given URI.
		 */
		public void execute(Transaction t) throws SQLException {

			PreparedStatement stmt = null;
			try {
				stmt = t
						.getConnection()
						.prepareStatement(
								"select sectionID from URIAlias where publicationID = ? and uri = ?");

				// Only the path part of the URI is compared. Scheme, host and query are ignored.
				stmt.setInt(1, mPublicationID);
				stmt.setString(2, mURI.getPath());

				// If several aliases match, the last row read determines the result. No match
				// leaves -1.
				ResultSet rs = stmt.executeQuery();
				// the last match wins.
				while (rs.next()) {
					mSectionID = rs.getInt(1);
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Returns the section ID that has been assigned to the given URI at some
	 * point.
	 * 
	 * @param pPublicationId section publication ID 
	 * @param pUri section uri
	 * @return the section ID that is bound to a section URI or -1 on failure.
	 */
	public int getSectionIdByURIAlias(int pPublicationId, URI pUri)
			throws SQLException {

		GetSectionIdByURIAliasAction action = new GetSectionIdByURIAliasAction(
				pPublicationId, pUri);
		mContentManager.doQuery(action);
		return action.mSectionID;
	}

	/**
	 * Get a section by name or by source and source id.
	 */
	public class GetSectionAction2 implements TransactionOperation {

		/**
		 * The publication ID for section.
		 */
		int pubID;

		/**
		 * The section name.
		 */
		String sectionName = null;

		/**
		 * The section.
		 */
		Section section = null;
		
		/**
		 * The source of the section.
		 */
		private String source = null;
		
		/**
		 * The source id of the section.
		 */
		private String sourceID = null;

		public GetSectionAction2(int pubID, String sectionName) {

			this.pubID = pubID;
			this.sectionName = sectionName;
		}
		
		public GetSectionAction2(int pubID, String pSource, String pSourceID) {

			this.pubID = pubID;
			this.source = pSource;
			this.sourceID = pSourceID;
		}

		/**
		 * Get the section.
		 */
		public void execute(Transaction t) throws SQLException {

			// A new, empty section is the result holder. It keeps id 0 when nothing matches, and
			// callers test getSectionID()==0 for "not found".
			section = mPersistentFactory.createSection();
			PersistentSection shandle = mPersistentFactory.createSection();
			Fossil fossil = t.getIntrospector().getFossil(shandle.getClass());

			// Construct a where clause.
			Hashtable where = new Hashtable();
			where.put("publicationIDBD", BigDecimal.valueOf(pubID));
			// A section name takes precedence over source and sourceID. With neither given, no
			// query runs and the result reads as not found.
			if(this.sectionName != null) {
				where.put("sectionName", sectionName);
			} else if(this.source != null && this.sourceID != null) {
				where.put("source", this.source);
				where.put("sourceID", this.sourceID);
			} else {
				return;
			}

			// Perform the query.
			Object[] o = fossil.select(where, true, t.getConnection());

			// Only the first matching row is used. Its fields are copied into the holder, so the
			// returned object is not the selected one.
			if (o.length > 0) {
				copySection((Section)o[0], section);
			}
		}
	}

	/**
	 * Get the section by name.
	 * 
	 * @param publicationID The publication the section belongs to.
	 * @param sectionName The name of the section.
	 * @return the Section if present else null
	 */
	public Section getSection(int publicationID, String sectionName)
			throws SQLException {

		GetSectionAction2 gsa = new GetSectionAction2(publicationID,
				sectionName);
		mContentManager.doQuery(gsa);
		if (gsa.section.getSectionID() == 0) {
			return null;
		}

		return gsa.section;
	}

	/**
	 * Get the section by name.
	 * @param t The transaction to perform the action under. 
	 * @param publicationID The publication the section belongs to.
	 * @param sectionName The name of the section.
	 * @return the Section if present else null
	 */
	public Section getSection(Transaction t, int publicationID,
			String sectionName) throws SQLException {

		GetSectionAction2 gsa = new GetSectionAction2(publicationID,
				sectionName);
		gsa.execute(t);
		if (gsa.section.getSectionID() == 0) {
			return null;
		}

		return gsa.section;
	}


	/**
	 * Get the section source map key.
	 * 
	 * @param pPublicationID
	 * @param pSource
	 * @param pSourceID
	 * @return the section source map key, created by pPublicationID+SEPARATOR+pSource+SEPARATOR+pSourceID
	 */
	private String getSectionSourceMapKey(int pPublicationID, String pSource, String pSourceID) {
		// For example, publication 5, source "ece-auto-gen" and sourceID "abc" give the key
		// "5:ece-auto-gen:abc".
		StringBuilder key = new StringBuilder();
		key.append(pPublicationID);
		key.append(SEPARATOR);
		key.append(pSource);
		key.append(SEPARATOR);
		key.append(pSourceID);

		return key.toString();
	}

	/**
	 * Get the section from the map. 
	 * 
	 * @param t
	 * @param pPublicationID
	 * @param pSource
	 * @param pSourceID
	 * @return the section, null if not found.
	 */
	private Section getSectionFromMap(Transaction t, int pPublicationID, String pSource,
			String pSourceID) throws SQLException {

		String key = getSectionSourceMapKey(pPublicationID, pSource, pSourceID);
		// The map holds only section ids. The section itself is then read through the section
		// cache or the database.
		Integer sectionID = (Integer) getSectionSourceMap().getObject(key);
		if (sectionID != null) {
			// found in cache
			if (t != null) {
				return getSection(t, sectionID.intValue());
			} else {
				return getSection(sectionID.intValue());
			}
		} else {
			return null;
		}
	}

	/**
	 * Get the section by its source and sourceID.
	 * @param publicationID The publication the section belongs to.
	 * @param pSource
	 * @param pSourceID
	 * @return the Section if present else null
	 */
	public Section getSection(int publicationID, String pSource, String pSourceID)
			throws SQLException {

		Section s = null;

		// This overload and the next differ only in whether the lookup runs in the caller's
		// transaction.
		if ((s = getSectionFromMap(null, publicationID, pSource, pSourceID)) != null) {
			return s;
		}

		GetSectionAction2 gsa = new GetSectionAction2(publicationID, pSource, pSourceID);

		mContentManager.doQuery(gsa);
		if (gsa.section.getSectionID() == 0) {
			return null;
		}

		// Only hits are recorded, so a lookup that finds nothing queries the database every time.
		getSectionSourceMap().addObject(
				getSectionSourceMapKey(publicationID, pSource, pSourceID),
				gsa.section.getSectionID());

		return gsa.section;
	}
	/**
	 * Get the section by its source and sourceID.
	 * @param t The transaction to perform the action under. 
	 * @param publicationID The publication the section belongs to.
	 * @param pSource the source of the section.
	 * @param pSourceID the id to find
	 * @return the Section if present else null
	 */
	public Section getSection(Transaction t, int publicationID,
			String pSource, String pSourceID) throws SQLException {

		Section s = null;

		if ((s = getSectionFromMap(t, publicationID, pSource, pSourceID)) != null) {
			return s;
		}

		GetSectionAction2 gsa = new GetSectionAction2(publicationID, pSource, pSourceID);
		gsa.execute(t);
		if (gsa.section.getSectionID() == 0) {
			return null;
		}

		getSectionSourceMap().addObject(
				getSectionSourceMapKey(publicationID, pSource, pSourceID),
				gsa.section.getSectionID());

		return gsa.section;
	}

	/**
	 * Get section IDs by publication ID and section type "normal".
	 * @param publicationID Get the sections by this publication.
	 * @return An array of section IDs.
	 */
	public int[] getSections(int publicationID) throws SQLException {

		return getSections(publicationID, (getSectionType("normal")));
	}

	/**
	 * Get section IDs by publication ID and section type.
	 * @param publicationID Get the sections by this publication ID.
	 * @param sectionType Get the sections according to the type.
	 * @return An array of section IDs.
	 */
	public int[] getSections(int publicationID, int sectionType)
			throws SQLException {

		return getSections(publicationID, sectionType, -1);
	}

	/**
	 * Get section IDs by publication ID and section type and section state.
	 * @param publicationID Get the sections by this publication ID.
	 * @param sectionType Get the sections according to the type.
	 * @param sectionState Get the sections according to the state.
	 * @return An array of section IDs.
	 */
	public int[] getSections(int publicationID, int sectionType, int sectionState)
			throws SQLException {

		return getSections(publicationID, sectionType, sectionState, false);
	}

	/**
	 * Get section IDs by publication ID, section type, section state and
	 * inherit access.
	 * @param publicationID Get the sections by this publication ID.
	 * @param sectionType Get the sections according to the type.
	 * @param sectionState Get the sections according to the state.
	 * @return An array of section IDs.
	 */
	public int[] getSections(int publicationID, final int sectionType,
			final int sectionState, final boolean pOnlyNonInheritAccess)
			throws SQLException {

		final TIntArrayList sections = new TIntArrayList();

		// The "normal" query accepts four section types together: normal, frontpage, default and
		// temporary.
		final int normalType = getSectionType("normal");
		final int frontpageType = getSectionType("frontpage");
		final int defaultType = getSectionType("default");
		final int temporaryType = getSectionType("temporary");

		mContentManager.doQuery(new TransactionOperation() {

			public void execute(Transaction t) throws SQLException {

				StringBuilder sql = new StringBuilder(200);
				sql.append("Select sectionID from Section");

				PreparedStatement stmt = null;

				// Normal sections.
				if (sectionType == normalType) {
					// codeID is bound to section type values, referenceID to the publication id,
					// and currentState to the state.
					sql.append(" WHERE codeID");
					sql.append(" in (?, ?, ?, ?)");
					sql.append(" AND referenceID=?");

					// A state of 0 or below, such as the -1 from the shorter overloads, places no
					// restriction on state.
					if (sectionState > 0) {
						sql.append(" AND currentState=?");
					}

					if (pOnlyNonInheritAccess) {
						sql.append(" AND inheritAccess=?");
					}

					// The row limit from getGetSectionsLimit is applied in the SQL itself.
					stmt = t.getConnection().prepareStatement(
							DBUtil.addMaxRows(sql.toString(),
									getGetSectionsLimit()));

					int index = 1;
					stmt.setBigDecimal(index++, BigDecimal.valueOf(normalType));
					stmt.setBigDecimal(index++, BigDecimal
							.valueOf(frontpageType));
					stmt.setBigDecimal(index++, BigDecimal.valueOf(defaultType));
					stmt
							.setBigDecimal(index++, BigDecimal
									.valueOf(temporaryType));
					stmt.setBigDecimal(index++, BigDecimal
							.valueOf(publicationID));

					if (sectionState > 0) {
						stmt.setBigDecimal(index++, BigDecimal
								.valueOf(sectionState));
					}
					
					if (pOnlyNonInheritAccess) {
						stmt.setBoolean(index++, pOnlyNonInheritAccess);
					}
				} else if (mSectionTypeDao.hasType(sectionType)) {
					BigDecimal codebd = BigDecimal.valueOf(sectionType);

					// Sections of the given known type.
					sql.append(" WHERE codeID=? AND referenceID=?");

					if (sectionState > 0) {
						sql.append(" AND currentState=?");
					}

					if (pOnlyNonInheritAccess) {
						sql.append(" AND inheritAccess=?");
					}

					stmt = t.getConnection().prepareStatement(
							DBUtil.addMaxRows(sql.toString(),
									getGetSectionsLimit()));

					int index = 1;
					stmt.setBigDecimal(index++, codebd);
					stmt.setBigDecimal(index++, BigDecimal
							.valueOf(publicationID));

					if (sectionState > 0) {
						stmt.setBigDecimal(index++, BigDecimal
								.valueOf(sectionState));
					}

					if (pOnlyNonInheritAccess) {
						stmt.setBoolean(index++, pOnlyNonInheritAccess);
					}
				} else {
					// Other sections
					sql.append(" WHERE referenceID=?");

					// For an unknown type, all sections of the publication are returned regardless
					// of type.
					if (sectionState > 0) {
						sql.append(" AND currentState=?");
					}

					if (pOnlyNonInheritAccess) {
						sql.append(" AND inheritAccess=?");
					}

					int index = 1;
					stmt = t
							.getConnection()
							.prepareStatement(
									DBUtil.addMaxRows(sql.toString(),
											getGetSectionsLimit()));
					stmt.setBigDecimal(index++, BigDecimal
							.valueOf(publicationID));

					if (sectionState > 0) {
						stmt.setBigDecimal(index++, BigDecimal
								.valueOf(sectionState));
					}

					if (pOnlyNonInheritAccess) {
						stmt.setBoolean(index++, !pOnlyNonInheritAccess);
					}
				}

				if (stmt != null) {
					try {
						if (mLogger.isDebugEnabled()) {
							mLogger.debug("SQL in getsections: " + sql);
						}

						ResultSet rs = stmt.executeQuery();

						while (rs.next()) {
							sections.add(rs.getInt(1));
						}

						if (mLogger.isDebugEnabled()) {
							mLogger.debug("Found " + sections.size() + " sections");
						}

						// A result exactly as long as the limit is taken to mean there were more
						// rows, so exactly limit matches also logs this error.
						if (sections.size() == getGetSectionsLimit()) {
							mLogger.error("More than "
									+ getGetSectionsLimit()
									+ " sections found. Only "
									+ getGetSectionsLimit()
									+ " sections will be returned from method");
						}
					} finally {
						stmt.close();
					}
				}
			}
		});

		return sections.toNativeArray();
	}

	/**
	 * Returns the cached section if it is cached, else it adds the given
	 * section to the cache and returns the given section.
	 * @param pSection The section to validate and add.
	 * @return The cached section if it is cached else pSection.
	 */
	public Section getCachedSection(Section pSection) {

		// If the section is already cached, that cached instance is returned and pSection is
		// discarded. Otherwise pSection itself becomes the cached instance.
		if (getSectionCache() != null) {
			Object o = getSectionCache().getObject(pSection.getSectionID());

			if (o != null) {
				return (Section) o;
			}
		}

		if (getSectionCache() != null) {
			getSectionCache().addObject(pSection.getSectionID(), pSection);
		}

		return pSection;
	}

	/**
	 * Get a section by its ID.
	 */
	public class GetSectionAction implements TransactionOperation {

		/**
		 * The section to get.
		 */
		int sectionID;

		/**
		 * The section
		 */
		Section section = null;

		public GetSectionAction(int sectionID) {

			this.sectionID = sectionID;
		}

		/**
		 * Get the section.
		 */
		public void execute(Transaction t) throws SQLException {

			Fossil fossil = t.getIntrospector().getFossil(
					mPersistentFactory.createSection().getClass());
			StringBuilder sql = new StringBuilder(fossil.getSelectStatement());
			// fossil.getSelectStatement() supplies the column list, and only the id condition is
			// added here.
			sql.append(" WHERE sectionID = ?");

			PreparedStatement stmt = null;
			try {
				stmt = t.getConnection().prepareStatement(sql.toString());
				stmt.setBigDecimal(1, BigDecimal.valueOf(sectionID));

				ResultSet rs = stmt.executeQuery();
				Object[] o = fossil.processResultSet( rs);

				// If several rows match, the first row wins.
				if ((o != null) && (o.length > 0)) {
					section = (Section) o[0];
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	public class GetSectionByUniqueNameAction implements TransactionOperation {

		/**
		 * The publication ID for section.
		 */
		int pubID;

		/**
		 * The unique section name.
		 */
		String uniqueName = null;

		/**
		 * The section.
		 */
		Section section = null;

		public GetSectionByUniqueNameAction(String uniqueName, int pubID) {

			this.uniqueName = uniqueName;
			this.pubID = pubID;
		}

		/**
		 * Get the section.
		 */
		public void execute(Transaction t) throws SQLException {

			Fossil fossil = t.getIntrospector().getFossil(
					mPersistentFactory.createSection().getClass());
			StringBuilder sql = new StringBuilder(fossil.getSelectStatement());
			sql.append(" WHERE uniqueName = ? AND referenceID = ?");

			PreparedStatement stmt = null;
			try {
				stmt = t.getConnection().prepareStatement(sql.toString());
				stmt.setString(1, uniqueName);
				stmt.setBigDecimal(2, BigDecimal.valueOf(pubID));

				ResultSet rs = stmt.executeQuery();
				Object[] o = fossil.processResultSet(rs);

				if ((o != null) && (o.length > 0)) {
					section = (Section) o[0];
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	public class GetSectionIdByUrlAction implements TransactionOperation {

		private String mUrl = null;
		private final int mPublicationId;
		int mSectionId = -1;

		public GetSectionIdByUrlAction(String pUrl, int pPublicationId) {

			mUrl = pUrl;
			mPublicationId = pPublicationId;
		}

		/**
		 * Get the section id.
		 */
		public void execute(Transaction t) throws SQLException {

			PreparedStatement stmt = null;
			try {
				String sql = "Select sectionID from Section WHERE url = ?";

				// A publication id of -1 searches every publication. Otherwise the publication is
				// bound as the second parameter.
				if (mPublicationId != -1) {
					sql += " and referenceID = ?";
				}

				stmt = t.getConnection().prepareStatement(sql);
				stmt.setString(1, mUrl);

				if (mPublicationId != -1) {
					stmt.setInt(2, mPublicationId);
				}

				ResultSet rs = stmt.executeQuery();
				// Only the first matching row is used, and -1 means not found.
				if (rs.next()) {
					mSectionId = rs.getInt(1);
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * 
	 * @param pUrl section url
	 * @param pPublicationId publication ID, or -1 for any publication
	 * @return section ID, or -1 if not found
	 * @throws SQLException
	 */
	public int getSectionIdByUrl(String pUrl, int pPublicationId)
			throws SQLException {

		GetSectionIdByUrlAction action = new GetSectionIdByUrlAction(pUrl,
				pPublicationId);
		mContentManager.doQuery(action);
		return action.mSectionId;
	}

	/**
	 * Get a section by its ID.
	 * @param sectionID The section identification to get the section by.
	 * @return The resulting section.
	 */
	public Section getSection(int sectionID) throws SQLException {

		// Ids of 0 or below return null without a query.
		if (sectionID <= 0) {
			return null;
		}

		if (getSectionCache() != null) {
			Object o = getSectionCache().getObject(sectionID);

			if (o != null) {
				return (Section) o;
			}
		}

		GetSectionAction gsa = new GetSectionAction(sectionID);
		mContentManager.doQuery(gsa);

		// A section that is not found is not cached, so repeated misses query the database each
		// time.
		if ((getSectionCache() != null) && (gsa.section != null)) {
			getSectionCache().addObject(sectionID, gsa.section);
		}

		return gsa.section;
	}

	/**
	 * @param uniqueName The unique name of the section.
	 * @param pubID The publication which contains the section.
	 * @return The resulting section if found else null.
	 */
	public Section getSectionByUniqueName(String uniqueName, int pubID)
			throws SQLException {

		GetSectionByUniqueNameAction gsa = new GetSectionByUniqueNameAction(
				uniqueName, pubID);
		mContentManager.doQuery(gsa);

		return gsa.section;
	}

	/**
	 * @param t The transaction which encloses the function.
	 * @param uniqueName The unique name of the section.
	 * @param pubID The publication which contains the section.
	 * @return The resulting section if found else null.
	 */
	public Section getSectionByUniqueName(Transaction t, String uniqueName,
			int pubID) throws SQLException {

		GetSectionByUniqueNameAction gsa = new GetSectionByUniqueNameAction(
				uniqueName, pubID);
		gsa.execute(t);

		return gsa.section;
	}

	/**
	 * Get a section by its ID.
	 * @param t The transaction which encloses the function.
	 * @param sectionID The section identification to get the section by.
	 * @return The resulting section.
	 */
	public Section getSection(Transaction t, int sectionID) throws SQLException {

		if (sectionID <= 0) {
			return null;
		}

		if (getSectionCache() != null) {
			Object o = getSectionCache().getObject(sectionID);

			if (o != null) {
				return (Section) o;
			}
		}

		GetSectionAction gsa = new GetSectionAction(sectionID);
		gsa.execute(t);

		if ((getSectionCache() != null) && (gsa.section != null)) {
			getSectionCache().addObject(sectionID, gsa.section);
		}

		return gsa.section;
	}

	/**
	 * @param pParentId the parent section id
	 * @return An array of integers containing the sub sections ID's sorted by priority and name.
	 */
	public int[] getSubSectionIds(int pParentId) throws SQLException {

		GetSubSectionsAction gsa = new GetSubSectionsAction(pParentId);
		mContentManager.doQuery(gsa);

		return gsa.mSectionIds;
	}

	/**
	 * @param t The transaction which encloses this method-
	 * @param pParentId the parent section id
	 * @return An array of integers containing the sub sections ID's sorted by priority and name.
	 */
	public int[] getSubSectionIds(Transaction t, int pParentId)
			throws SQLException {

		GetSubSectionsAction gsa = new GetSubSectionsAction(pParentId);
		gsa.execute(t);

		return gsa.mSectionIds;
	}

	/**
	 * Get all sections which has pParentId as their parent.
	 * 
	 * These sections are sorted by their "priority" and "section name" values.
	 */
	class GetSubSectionsAction implements TransactionOperation {

		int mParentId;
		int[] mSectionIds;

		public GetSubSectionsAction(int pParentId) {

			mParentId = pParentId;
		}

		public void execute(Transaction t) throws SQLException {

			PreparedStatement stmt = null;

			try {
				// Does this parent have sub sections?
				StringBuilder sql = new StringBuilder();
				sql
						.append("SELECT s.sectionID FROM Section s, Sec_Ref sr WHERE s.sectionID = sr.sec_SectionID AND sr.sectionID=?");

				// Excluded type names are turned into numeric ids and inlined into the SQL. By
				// default "community" sections are left out.
				String[] excluded = getSectionTypesExcludedFromGetSubSections();

				if (excluded != null && excluded.length > 0) {
					sql.append(" and codeID not in (");

					for (int i = 0; i < excluded.length; i++) {
						if (i > 0) {
							sql.append(", ");
						}

						// An unknown type name gives -1, which excludes nothing.
						sql.append(getSectionType(t, excluded[i]));
					}

					sql.append(")");
				}
				// Subsections are ordered by priority, then by name.
				sql.append(" order by priority, sectionName");
				// The collation clause is appended only on MySQL, and only when one is configured.
				// The database is detected from the databaseProductName system property.
				if(StringUtils.isNotEmpty(mMysqlSectionOrderByCollation) &&
				    "MySQL".equals(System.getProperty("databaseProductName"))) {
					sql.append(" collate "+mMysqlSectionOrderByCollation);
				}

				stmt = t.getConnection().prepareStatement(sql.toString());
				stmt.setBigDecimal(1, BigDecimal.valueOf(mParentId));

				// Collect the sub sections into one array - if they exist.

				ResultSet rs = stmt.executeQuery();
				TIntArrayList tmp = new TIntArrayList();

				while (rs.next()) {
					tmp.add(rs.getInt(1));
				}

				mSectionIds = tmp.toNativeArray();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Method to get all the articles in a given section
	 *
	 * To fetch articles from pools, use PoolManager#getPoolEntries(int, int, int)
	 *
	 * @param pSectionID The sectionId whose articles to fetch.
	 * @param pExcludeHidden if set to true then articles with priority 50 e.g. hidden, will not be returned
	 * @param pExcludePreview if set to true then articles with state preview e.g. not yet published, will not be returned
	 * @return array of articleIds that have a direct relation to the specified section
	 */
	public int[] getArticlesInSection(int pSectionID, final boolean pExcludeHidden,
									  final boolean pExcludePreview) throws SQLException {
		return this.getArticlesInSection(pSectionID, pExcludeHidden, pExcludePreview, false);
	}

	/**
	 * Method to get all the articles in a given section
	 *
	 * To fetch articles from pools, use PoolManager#getPoolEntries(int, int, int)
	 *
	 * @param pSectionId The sectionId whose articles to fetch.
	 * @param pExcludeHidden if set to true then articles with priority 50 e.g. hidden, will not be returned
	 * @param pExcludePreview if set to true then articles with state preview e.g. not yet published, will not be returned
	 * @param pHomeSectionOnly if set to true, only articles that has this section as homesection is returned
	 * @return array of articleIds that has been published to the section in question
	 */
	public int[] getArticlesInSection(final int pSectionId, final boolean pExcludeHidden,
									  final boolean pExcludePreview, final boolean pHomeSectionOnly) throws SQLException {

		GetArticlesInSectionAction action = new GetArticlesInSectionAction(pSectionId, pExcludeHidden, pExcludePreview, pHomeSectionOnly);
		mContentManager.doQuery(action);
		return action.mArticleIds;
	}

	/**
	 * Method to get all the articles in a given section
	 * 
     * To fetch articles from pools, use PoolManager#getPoolEntries(int, int, int)
     *
	 * @param pSectionID
	 *            the section id to fetch articles for
	 * @param pExcludeHidden
	 *            if set to true then articles with priority 50 e.g. hidden,
	 *            will not be returned
	 * @param pExcludePreview
	 *            if set to true then articles with state preview e.g. not yet
	 *            published, will not be returned
	 * @return array of integers containing IDs of articles fetched.
	 * @throws SQLException
	 */
	public int[] getArticlesInSection(Transaction t, int pSectionID,
			final boolean pExcludeHidden, final boolean pExcludePreview)
			throws SQLException {

		GetArticlesInSectionAction action = new GetArticlesInSectionAction(pSectionID,
				pExcludeHidden, pExcludePreview, false);
		action.execute(t);

		return action.mArticleIds;


	}

	class GetArticlesInSectionAction implements TransactionOperation {

		private int mSectionID;
		private boolean mExcludeHidden;
		private boolean mExcludePreview;
		private boolean mHomeSectionOnly;

		public int[] mArticleIds;

		public GetArticlesInSectionAction( int pSectionID, boolean pExcludeHidden,
										   boolean pExcludePreview, boolean pHomeSectionOnly) {

			this.mSectionID = pSectionID;
			this.mExcludeHidden = pExcludeHidden;
			this.mExcludePreview = pExcludePreview;
			this.mHomeSectionOnly = pHomeSectionOnly;
		}

		public void execute(Transaction t) throws SQLException {
			// Articles in sections include both articles that has
			// the section as homesections and articles that
			// have been put in the section as related articles.

			String sql = "select articleID from ArticleSection s where sectionID=?";
			// Either exclusion flag switches to a join with ArticleMetaContent. Both queries alias
			// ArticleSection as s, so the s.priority filter below works with either one.
			if(this.mExcludePreview || this.mExcludeHidden) {
				sql = "select s.articleID from ArticleSection s, ArticleMetaContent amc where s.articleID=amc.articleID and sectionID=?";
				if(this.mExcludeHidden) {
					sql += " and amc.priority!=?";
				}
				if(this.mExcludePreview) {
					sql += " and amc.Art_codeID!=?";
				}
			}

			if(mHomeSectionOnly) {
					sql += " and s.priority=?";
			}

			PreparedStatement stmt = null;

			try {
				stmt = t.getConnection().prepareStatement(sql);

				int parameterIndex = 1;
				stmt.setBigDecimal(parameterIndex++, BigDecimal.valueOf(this.mSectionID));
				if(mExcludeHidden) {
					// Priority 50 marks a hidden article.
					stmt.setBigDecimal(parameterIndex++, BigDecimal.valueOf(neo.xredsys.api.Article.HIDDEN_ARTICLE_PRIORITY));
				}
				if(mExcludePreview) {
					stmt.setBigDecimal(parameterIndex++, BigDecimal.valueOf(AbstractManager.getArticleManager().
							getStateType(t, "preview")));
				}
				if( mHomeSectionOnly) {
					// Priority 1 on ArticleSection marks the home-section link. Without this
					// filter, both home and related links are returned.
					stmt.setInt(parameterIndex++, ArticleMetaContent.PRIORITY_HOMESECTION);
				}
				
				ResultSet rs = stmt.executeQuery( );
				TIntArrayList articleIds = new TIntArrayList();
				while (rs.next()) {
					articleIds.add(rs.getInt(1));
				}
				mArticleIds = articleIds.toNativeArray();

			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}



	/**
	 * Removes a pool from all sections it belongs to.
	 */
	public class RemoveSectionPoolsAction implements TransactionOperation {

		/**
		 * The pool to delete.
		 */
		int poolID;
		public List events = new Vector();

		public RemoveSectionPoolsAction(int poolID) {

			this.poolID = poolID;
		}

		/**
		 * Delete a pool from a section.
		 */
		public void execute(Transaction t) throws SQLException {

			PersistentFactory factory = mPersistentFactory;
			PersistentSectionPool psp = PersistentFactory.createSectionPool();
			Fossil fossil = t.getIntrospector().getFossil(psp.getClass());
			Dictionary selector = new Hashtable();
			selector.put("poolIDBD", BigDecimal.valueOf(poolID));
			int pubID = -1;

			// The publication is taken from the first linked section, and every key in the event
			// uses it. Nothing is deleted until the event has been built.
			Object[] objects = fossil.select(selector, true, t.getConnection());
			int[] sectionID = new int[objects.length];

			for (int i = 0; i < objects.length; i++) {
				sectionID[i] = ((SectionPool) objects[i]).getSectionID();

				if (pubID == -1) {
					Section section = getSection(sectionID[i]);
					pubID = section.getPublicationID();
				}
			}

			IOHashKey poolKey = new IOHashKey(IOAtom.OBJECTTYPE_POOL, poolID, pubID);

			// A single section gets a one-key event and several get a multi-key event. With none,
			// no event is added, but the delete still runs.
			if (objects.length == 1) {
				events.add(new IOEvent(this,
						IOEvent.OBJECT_REMOVED_FROM, new IOHashKey(
								IOAtom.OBJECTTYPE_SECTION, sectionID[0], pubID),
						poolKey));
			} else if (objects.length > 1) {
				IOHashKey[] keys = new IOHashKey[objects.length];

				for (int i = 0; i < keys.length; i++) {
					keys[i] = new IOHashKey(IOAtom.OBJECTTYPE_SECTION,
							sectionID[i], pubID);
				}

				events.add(new IOEvent(this,
						IOEvent.OBJECT_REMOVED_FROM, keys, poolKey));
			}

			fossil.delete(selector, true, t.getConnection());
		}
	}

	public List removeSectionPools(Transaction t, int poolID)
			throws SQLException {

		RemoveSectionPoolsAction removeSectionPoolsAction = new RemoveSectionPoolsAction(
				poolID);
		removeSectionPoolsAction.execute(t);
		return removeSectionPoolsAction.events;
	}

	private class MoveSectionAction implements ReentrantTransactionOperation {

		int mSectionID = -1;
		int mParentID = -1;
		int mNewParentID = -1;
		public List events = new Vector();

		public MoveSectionAction(int pSectionID, int pParentID, int pNewParentID) {

			mSectionID = pSectionID;
			mParentID = pParentID;
			mNewParentID = pNewParentID;
		}

		public void execute(Transaction t) throws SQLException {

			Section section = getSection(t, mSectionID);
			Section parent = getSection(t, mParentID);
			Section newParent = getSection(t, mNewParentID);

			// If any of the three sections is missing, nothing is changed and no events are
			// produced.
			if ((section == null) || (parent == null) || (newParent == null)) {
				return;
			}

			section.getPath(t);
			String newParentPath = newParent.getPath(t);
			section.getRelativePath(t);
			String newParentRelativePath = newParent.getRelativePath(t);

			// Both parent paths end in a separator before the directory name is appended.
			if (!newParentRelativePath.endsWith(File.separator)) {
				newParentRelativePath += File.separator;
			}

			if (!newParentPath.endsWith(File.separator)) {
				newParentPath += File.separator;
			}

			newParentPath = newParentPath + section.getDirectoryName();

			// Add the section's new URI to its URI history.
			URIBuilder builder = URIBuilder.fromURI(newParent.getSectionURI(t));
			// The section's future URI is its new parent's URI plus its directory name. It is
			// recorded before the Sec_Ref row moves.
			builder = builder.addPath(section.getDirectoryName());
			section.addURIHistory(t, builder.toURI());

			// In Sec_Ref, sectionID is the parent column and Sec_sectionID the child. The ids are
			// ints and are inlined into the SQL.
			StringBuilder sql = new StringBuilder(50);
			sql.append("update Sec_Ref set sectionID = ");
			sql.append(mNewParentID);
			sql.append(" where sectionID = ");
			sql.append(mParentID);
			sql.append(" and Sec_sectionID = ");
			sql.append(mSectionID);

			Statement stmt = null;

			try {
				stmt = t.getConnection().createStatement();

				int updated = stmt.executeUpdate(sql.toString());

				// Both parents are notified only when exactly one relation row moved.
				if (updated == 1) {
					if (mLogger.isInfoEnabled()) {
						mLogger.info("Section with id=" + mSectionID
								+ " moved from parent section with id="
								+ mParentID + " to new parent section with id="
								+ mNewParentID);
					}

					// Make sure that all the cache stuff is updated correctly.
					parent.notifySubSectionChange();
					newParent.notifySubSectionChange();
				}

				// No matching relation means the section was not under pParentID. More than one
				// row is rolled back on the connection before the exception is thrown.
				if (updated == 0) {
					throw new SQLException("Could not move section with id="
							+ mSectionID + " from parent section with id="
							+ mParentID + " to new parent section with id="
							+ mNewParentID);
				} else if (updated > 1) {
					t.getConnection().rollback();
					throw new SQLException(
							"This should not happen. " + updated
									+ " rows was updated while moving section with id="
									+ mSectionID + ". Rollback performed.");
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}

			int pubID = section.getPublicationID();

			// One event records the removal from the old parent and one records the addition to
			// the new parent.
			events.add(new IOEvent(this, IOEvent.OBJECT_REMOVED_FROM, new IOHashKey(
					IOAtom.OBJECTTYPE_SECTION, mSectionID, pubID), new IOHashKey(
					IOAtom.OBJECTTYPE_SECTION, mParentID, pubID)));

			events.add(new IOEvent(this,
					IOEvent.OBJECT_ADDED_TO, new IOHashKey(
							IOAtom.OBJECTTYPE_SECTION, mSectionID, pubID),
					new IOHashKey(IOAtom.OBJECTTYPE_SECTION, mNewParentID, pubID)));
		}
	}

	/**
	 * @param t The transaction to perform this method under-
	 * @param pSectionID The section to move.
	 * @param pParentID The section containing the section to move.
	 * @param pNewParentID The new destination section for the section to move.
	 * @return List
	 */
	public List moveSection(Transaction t, int pSectionID, int pParentID,
			int pNewParentID) throws SQLException {

		MoveSectionAction action = new MoveSectionAction(pSectionID, pParentID,
				pNewParentID);

		// With a transaction, the events are returned untriggered and the list database moves in
		// that transaction. Without one, the events are triggered here and null is returned.
		if (t != null) {
			action.execute(t);
			getListDBManager().moveSection(t, pParentID, pSectionID);

			return action.events;
		} else {
			mContentManager.doTransaction(action);
			triggerEvents(action.events);
			getListDBManager().moveSection(pParentID, pSectionID);

			return null;
		}
	}

	/**
	 * Move a section from one parent to another.
	 * @param pSectionID The section to move.
	 * @param pParentID The section containing the section to move.
	 * @param pNewParentID The new destination section for the section to move.
	 */
	public void moveSection(int pSectionID, int pParentID, int pNewParentID)
			throws SQLException {

        MoveSectionAction action = new MoveSectionAction(pSectionID, pParentID,
                                                         pNewParentID);
        // The transaction commits before the events are triggered, the section is expired, and the
        // list database is updated.
        mContentManager.doTransaction(action);
        triggerEvents(action.events);
        expireSection(pSectionID);
        getListDBManager().moveSection(pParentID, pSectionID);
	}

	/**
	 * Delete a section.
	 */
	public class RemoveSectionAction implements ReentrantTransactionOperation {

		/**
		 * The section to delete.
		 */
		int sectionID;
		public List events = new Vector();

		public RemoveSectionAction(int sectionID) {

			this.sectionID = sectionID;
		}

		/**
		 * Delete a section.
		 */
		public void execute(Transaction t) throws SQLException {

			Section section = getSection(t, sectionID);
			IOHashKey sectionKey = new IOHashKey(IOAtom.ObjectType.section,
					sectionID, section.getPublicationID());
			// A section with its own access owns a domain, which is deleted first. A missing
			// domain then surfaces as NoSuchObjectException.
			if (!section.getInheritAccess()) {
				IOHashKeyProtectionDomain domain = new IOHashKeyProtectionDomain(
						sectionKey, section.getPublicationID());
				ProtectionDomain persistedDomain = getPersistedProtectionDomain(
						t, domain);
				mProtectionDomainDAO.delete(t, persistedDomain);
			}

			// A value of 0 or below means the section is not virtual. For a virtual section,
			// relations are read via its source id.
			int sourceSectionId = section.getVirtualSource(); // Virtual sections
														// use a common pool
			PersistentFactory articleSectionFactory = mPersistentFactory;
			PersistentArticleSection pas = PersistentFactory
					.createArticleSection();
			PersistentFactory sectionLayoutFactory = mPersistentFactory;
			PersistentSectionLayout psl = PersistentFactory
					.createSectionLayout();
			PersistentFactory sectionRelationFactory = mPersistentFactory;
			PersistentSectionRelation psr = PersistentFactory
					.createSectionRelation();
			PersistentSection ps = mPersistentFactory.createSection();

			Fossil pasFossil = t.getIntrospector().getFossil(pas.getClass());
			Fossil pslFossil = t.getIntrospector().getFossil(psl.getClass());
			Fossil psrFossil = t.getIntrospector().getFossil(psr.getClass());
			Fossil psFossil = t.getIntrospector().getFossil(ps.getClass());
			Dictionary selector = new Hashtable();

			selector.put("sectionIDBD", BigDecimal.valueOf(sectionID));

			Dictionary selector2 = new Hashtable();

			selector2.put("destIDBD", BigDecimal.valueOf(sectionID));

			Dictionary selectorV = new Hashtable();

			selectorV.put("sectionIDBD", BigDecimal.valueOf(sourceSectionId));

			Dictionary selectorV2 = new Hashtable();

			selectorV2.put("destIDBD", BigDecimal.valueOf(sourceSectionId));

			// Sections that mirror this one lose their virtual source before the section is
			// deleted.
			String virtual = "update Section set virtualSource=null where virtualSource=?";
			Connection conn = t.getConnection();

			PreparedStatement stmt = null;
			try {
				stmt = conn.prepareStatement(virtual);

				stmt.setBigDecimal(1, BigDecimal.valueOf(sectionID));
				stmt.executeUpdate();
				stmt.close();
				getListDBManager().updateVirtualSection(t, sectionID);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}

			// The list database drops the section's article links and the section itself inside
			// this transaction.
			getListDBManager().removeArticlesFromSection(t, sectionID,
					true, true);
			getListDBManager().removeSection(t, sectionID);

			// Get all the relations to this section object.
			Object[] relations = null;

			if (sourceSectionId <= 0) {
				relations = psrFossil.select(selector2, true, conn);
			} else {
				relations = psrFossil.select(selectorV2, true, conn);
			}

			// Prepare section relation removal events.
			IOHashKey[] psrKeys = new IOHashKey[relations.length];

			// Each relation's source id, the parent, becomes a key in the removal event.
			for (int i = 0; i < relations.length; i++) {
				psrKeys[i] = new IOHashKey(IOAtom.OBJECTTYPE_SECTION,
						((SectionRelation) relations[i]).getSourceID(), section
								.getPublicationID());
			}

			if (psrKeys.length > 1) {
				events.add(new IOEvent(this,
						IOEvent.OBJECT_REMOVED_FROM, psrKeys, sectionKey));
			} else if (psrKeys.length == 1) {
				events.add(new IOEvent(this,
						IOEvent.OBJECT_REMOVED_FROM, psrKeys[0],
						sectionKey));
			}

			// Delete any article sections and section layouts of this section.
			pasFossil.delete(selector, true, conn);
			// Article links and layouts go before the pools and the Section row.
			pslFossil.delete(selector, true, conn);

			ps.setSectionID(sectionID);

			// Deleting pools contributes their events. Preview pools below are deleted without
			// collecting events.
			Pool[] pools = ps.getPools(t);

			for (int i = 0; i < pools.length; i++) {
				events.addAll(getPoolManager().deletePool(t,
						pools[i].getPoolID()));
			}

			// Delete the preview pools as well.
			Pool[] previewPools = ps.getPreviewPools(t);

			for (int i = 0; i < previewPools.length; i++) {
				getPoolManager().deletePool(t, previewPools[i].getPoolID());
			}

			// Get all the sections that points to this one.
			Object[] sectionRelations = psrFossil.select(selector2, true, conn);

			// Each parent section is notified of the subsection change before the relation rows
			// are deleted.
			if (sectionRelations != null) {
				for (int i = 0; i < sectionRelations.length; i++) {
					SectionRelation sr = (SectionRelation) sectionRelations[i];
					Section s = getSection(t, sr.getSourceID());

					s.notifySubSectionChange();
				}
			}

			psrFossil.delete(selector2, true, conn);
			ps.setSectionID(sectionID);
			// The Section row is deleted last, after every row that refers to it.
			psFossil.delete(ps, conn);
			events.add(new IOEvent(this, IOEvent.OBJECT_DELETED, sectionKey));

			// Make sure that the section cache is updated appropriately.
			expireSection(sectionID);
		}
	}

	/**
	 * Checks whether we can delete a section with sectionID.
	 * 
	 * @param t The transaction in which the method is executed
	 * @param sectionID
	 * @param moveSections if true, subsections will be moved to the parent of the section
	 * @param deleteArticles if true, articles will be removed using the articlemanager
	 * @throws SQLException
	 * @throws UnsupportedOperationException
	 */
	private void checkRemove(Transaction t, int sectionID,
			boolean moveSections, boolean deleteArticles) throws SQLException,
			UnsupportedOperationException {

		Article[] articles = null;
		Section section = null;
		Section parent = null;
		int[] subSections = null;

		// The transactional path reads through t so that nothing outside the caller's transaction
		// is touched. The default-section check is made only on the other path.
		if (t != null) {
			// We need to use the getArticles that uses the transaction to avoid
			// db locks and other problems
			section = getSection(t, sectionID);
			articles = section.getArticles(t);

			if (moveSections) {
				parent = section.getParent(t);
				subSections = getSubSectionIds(t, sectionID);
			}
		} else {
			section = getSection(sectionID);

			// If this is the default section, don't delete it
			if (section.getSectionType() == getSectionType("default")) {
				// A section of type "default" can never be removed without a transaction.
				throw new UnsupportedOperationException(
						"Can not remove the default section.");
			}

			articles = section.getArticles();

			if (moveSections) {
				parent = section.getParent();
				subSections = getSubSectionIds(sectionID);
			}
		}

		// Subsections block removal unless moveSections is set. With it, each subsection is moved
		// under this section's parent.
		if ((subSections != null) && subSections.length > 0) {
			if (!moveSections) {
				throw new UnsupportedOperationException(
						"Remove subsections first.");
			} else {
				for (int i = 0; i < subSections.length; i++) {
					// With t null, moveSection runs and triggers its own transaction for each
					// subsection.
					moveSection(t, subSections[i], sectionID, parent
							.getSectionID());
				}
			}
		}

		// Articles having this section as home section prevent removal
		// unless deleteArticles is set.
		int sectionType = getArticleManager().getArticleType("section");
		// Section-type articles are skipped. Deleted or preview articles are always deleted,
		// whatever deleteArticles says.
		int deletedState = getArticleManager().getStateType("deleted");
		int previewState = getArticleManager().getStateType("preview");

		boolean canDelete = true;

		List<Article> deletedArticles = new ArrayList<Article>();

		if ((articles != null) && (articles.length > 0)) {
			for (int i = 0; i < articles.length; i++) {
				if (articles[i].getArticleType() != sectionType) {
					// Other articles block removal only when this section is their home section.
					// deleteArticles turns that block into a delete.
					if ((articles[i].getArticleState() == deletedState)
							|| (articles[i].getArticleState() == previewState)) {
						if (mLogger.isInfoEnabled()) {
							mLogger.info("Deleting article with id="
									+ articles[i].getArticleID());
						}

						if (t != null) {
							getArticleManager()
									.deleteArticle(t, articles[i]);
						} else {
							getArticleManager().deleteArticle(articles[i]);
						}

						deletedArticles.add(articles[i]);
					} else {
						Section homeSection = articles[i].getHomeSection();

						// If this section is the homeSection for any of the
						// articles, the section can't be deleted unless the
						// article is deleted too.
						if ((homeSection != null)
								&& (section.getSectionID() == homeSection
										.getSectionID())) {

							if (!deleteArticles) {
								throw new UnsupportedOperationException(
										"Can not delete section. Article with id="
												+ articles[i].getArticleID()
												+ " has "
												+ section.getSectionName()
												+ "(" + section.getSectionID()
												+ ") as its homesection.");
							} else if (t != null) {
								getArticleManager()
										.deleteArticle(t, articles[i]);
							} else {
								getArticleManager().deleteArticle(articles[i]);
							}

							deletedArticles.add(articles[i]);
						}
					}
				}
			}
		}

		// The deletion event fires at once, even when the caller's transaction has not committed
		// yet.
		if (!deletedArticles.isEmpty()) {
			IOHashKey[] keys = new IOHashKey[deletedArticles.size()];
			for (int i = 0; i < deletedArticles.size(); i++) {
				Article article = deletedArticles.get(i);

				keys[i] = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, article
						.getArticleID(), article.getPublicationID());
			}

			triggerEvent(new IOEvent(this, IOEvent.OBJECT_DELETED, keys));
		}
	}

	class DeleteSectionsAction implements TransactionOperation {

		int mPublicationID = -1;

		DeleteSectionsAction(int pPublicationID) {

			mPublicationID = pPublicationID;
		}

		public void execute(Transaction t) throws SQLException {

			// All statements select by referenceID, the publication id. Dependent rows are deleted
			// first, mirrors are cleared, and sections go last.
			String sectionLayout = "delete from SectionLayout where sectionID in (select sectionID from Section where referenceID=?)";
			String secRef = "delete from Sec_Ref where sectionID in (select sectionID from Section where referenceID=?)";
			String secRef2 = "delete from Sec_Ref where Sec_sectionID in (select sectionID from Section where referenceID=?)";
			String articleSection = "delete from ArticleSection where sectionID in (select sectionID from Section where referenceID=?)";
			String sectionPool = "delete from SectionPool where sectionID in (select sectionID from Section where referenceID=?)";
			String mirrorSection = "update Section set virtualSource=null where virtualSource in";
			// MySQL cannot update a table while selecting from it in a subquery. Wrapping the
			// subquery in a derived table named x works around this.
			if ("MySQL".equals(System.getProperty("databaseProductName"))) {
				mirrorSection += " (select sectionID from";
			}

			mirrorSection += " (select sectionID from Section where referenceID = ?)";

			if ("MySQL".equals(System.getProperty("databaseProductName"))) {
				mirrorSection += " as x)";
			}

			// This runs last, so nothing in SectionLayout, Sec_Ref, ArticleSection or SectionPool
			// still refers to these sections.
			String section = "delete from Section where referenceID=?";

			Connection conn = t.getConnection();
			PreparedStatement stmt = null;

			try {
				int deleted = 0;

				// Delete from SectionLayout
				stmt = conn.prepareStatement(sectionLayout);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted = stmt.executeUpdate();
				stmt.close();

				if (mLogger.isInfoEnabled()) {
					mLogger.info("Deleted " + deleted
							+ " rows from SectionLayout table.");
				}

				// Delete relations where the section is the parent.
				stmt = conn.prepareStatement(secRef);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted = stmt.executeUpdate();
				stmt.close();

				if (mLogger.isInfoEnabled()) {
					mLogger.info("Deleted " + deleted
							+ " rows from Sec_Ref table.");
				}

				// Delete relations where the section is the child.
				stmt = conn.prepareStatement(secRef2);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted = stmt.executeUpdate();
				stmt.close();

				if (mLogger.isInfoEnabled()) {
					mLogger.info("Deleted " + deleted
							+ " rows from Sec_Ref table.");
				}

				// Delete from ArticleSection.
				stmt = conn.prepareStatement(articleSection);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted = stmt.executeUpdate();
				stmt.close();

				if (mLogger.isInfoEnabled()) {
					mLogger.info("Deleted " + deleted
							+ " rows from ArticleSection table.");
				}

				// Delete from Section pool.
				stmt = conn.prepareStatement(sectionPool);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted = stmt.executeUpdate();
				stmt.close();

				if (mLogger.isInfoEnabled()) {
					mLogger.info("Deleted " + deleted
							+ " rows from SectionPool table.");
				}

				// Update all mirrors of sections in the given publication
				stmt = conn.prepareStatement(mirrorSection);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted = stmt.executeUpdate();
				stmt.close();

				if (mLogger.isInfoEnabled()) {
					mLogger.info("Updated " + deleted
							+ " rows in the Section table.");
				}

				// Delete all sections in the given publication
				stmt = conn.prepareStatement(section);
				stmt.setBigDecimal(1, BigDecimal.valueOf(mPublicationID));
				deleted = stmt.executeUpdate();

				if (mLogger.isInfoEnabled()) {
					mLogger.info("Deleted " + deleted
							+ " rows from Section table.");
				}

			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * 
	 * @param t
	 * @param pPublicationID
	 * @throws SQLException
	 */
	public void deleteSections(Transaction t, int pPublicationID)
			throws SQLException {
		DeleteSectionsAction dsa = new DeleteSectionsAction(pPublicationID);
		dsa.execute(t);

	}
	/**
	 * Deletes a section.
	 * @param sectionID The section to delete.
	 * @param moveSections if true, subsections will be moved to the parent of the section
	 * @param deleteArticles if true, articles will be removed using the articlemanager
	 * @throws SQLException
	 * @throws UnsupportedOperationException
	 */
	public List removeSection(Transaction t, int sectionID,
			boolean moveSections, boolean deleteArticles, boolean recursive)
			throws SQLException {

		List events = new Vector();

		// Subsections are removed depth-first before this section. Their events come first in the
		// returned list.
		if (recursive) {
			int[] subs = getSubSectionIds(t, sectionID);
			for (int i = 0; i < subs.length; i++) {
				events.addAll(removeSection(t, subs[i], moveSections,
						deleteArticles, recursive));
			}
		}

		// Here checkRemove runs after the recursion. With both moveSections and recursive set, the
		// subsections are already gone and nothing is moved.
		checkRemove(t, sectionID, moveSections, deleteArticles);

		// Get the section object and path and get all the virtual sections for
		// this section.
		Section sec = getSection(t, sectionID);

		sec.getPath(t);

		List eventsVirtual = null;
		// Virtual sections are detached and given pools before the source section is deleted.
		eventsVirtual = handleVirtualSections(t, sec);

		RemoveSectionAction removeSectionAction = new RemoveSectionAction(sectionID);

		removeSectionAction.execute(t);
		events.addAll(removeSectionAction.events);
		events.addAll(eventsVirtual);

		for (int i = 0; i < eventsVirtual.size(); i++) {
			IOEvent event = (IOEvent) eventsVirtual.get(i);

			expireSection( event.getObjectKey().getObjectId());
		}

		// None of these events has been triggered, and the caller is responsible for that.
		return events;
	}

	/**
	 * 
	 * @param sectionID
	 * @param moveSections
	 * @param deleteArticles
	 * @param recursive
	 * @throws SQLException
	 */
	public void removeSection(int sectionID, boolean moveSections,
			boolean deleteArticles, boolean recursive) throws SQLException {

		// Here checkRemove runs first. With moveSections set, subsections are moved to the parent
		// and the recursion then finds none.
		checkRemove(null, sectionID, moveSections, deleteArticles);

		if (recursive) {
			int[] subs = getSubSectionIds(sectionID);
			for (int i = 0; i < subs.length; i++) {
				removeSection(subs[i], moveSections, deleteArticles, recursive);
			}
		}

		// Get the section object and all the virtual sections for
		// this section.
		Section sec = getSection(sectionID);
		List events = handleVirtualSections(null, sec);

		// Delete the section.
		RemoveSectionAction removeSectionAction = new RemoveSectionAction(sectionID);
		// The section is removed in its own transaction. Virtual sections are expired, and then
		// both event lists are triggered.
		mContentManager.doTransaction(removeSectionAction);

		for (int i = 0; i < events.size(); i++) {
			IOEvent event = (IOEvent) events.get(i);
			expireSection( event.getObjectKey().getObjectId());
		}
		triggerEvents(removeSectionAction.events);
		triggerEvents(events);
	}

	/**
	 * 
	 * @param t
	 * @param section
	 * @return
	 * @throws SQLException
	 */
	private List handleVirtualSections(Transaction t, final Section section)
			throws SQLException {

		// Get all the virtual sections for this section.
		Section[] virtuals = getVirtualSections(section.getSectionID());

		// Are there any virtual sections pointing to this section?
		if ((virtuals != null) && (virtuals.length != 0)) {
			// Each new pool copies the type and rule of the section's active pool. If there is no
			// active pool, frontpage and publishdate are used.
			Pool active = null;
			LayoutManager layoutManager = LayoutManager.getLayoutManager();
			PoolManager pm = PoolManager.getPoolManager();
			int poolType = 0;
			int ruleType = 0;

			if (t != null) {
				active = pm.getPool(t, section.getActivePoolId(t), 0);
				poolType = pm.getPoolType(t, "frontpage");
				ruleType = pm.getRuleType(t, "publishdate");
			} else {
				active = pm.getPool(section.getActivePoolId(), 0);
				poolType = pm.getPoolType("frontpage");
				ruleType = pm.getRuleType("publishdate");
			}

			List events = new ArrayList();

			// For each virtual section, detach it from its source,
			// insert a new pool in it
			// and create a cache event for it.
			for (int i = 0; i < virtuals.length; i++) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Creating pool for virtual section  "
							+ virtuals[i].getSectionName() + "("
							+ virtuals[i].getSectionID() + ").");
				}
				IOHashKey key = new IOHashKey(IOAtom.OBJECTTYPE_SECTION,
						virtuals[i].getSectionID(), virtuals[i]
								.getPublicationID());

				IOEvent event = new IOEvent(this,
						IOEvent.OBJECT_MODIFIED, key);

				events.add(event);

				// Create pool for each virtual section
				PersistentPool p=mPersistentFactory.createPool();

				p.setPoolType((active != null) ? active.getPoolType() : poolType);
				p.setRuleType((active != null) ? active.getRuleType() : ruleType);
				// The pool is active from the moment it is created.
				p.setActivateDate(new Timestamp(System.currentTimeMillis()));

				// Get the section and modify.
				virtuals[i].setVirtualSource(0);
				// Setting virtualSource to 0 makes the update clear the column. The new pool is
				// inserted in the same transaction as the update when one is given.
				if(t == null) {
					updateSection(virtuals[i]);
					virtuals[i].insertPool(p);
				} else {
					updateSection(t, virtuals[i]);
					virtuals[i].insertPool(t, p);
				}

			}
			return events;
		}

		// The result is never null, and is an empty list when no section mirrors this one.
		return new ArrayList();
	}

	public String getLatestArticlesHint() {

		return mLatestArticlesHint;
	}

	public void setLatestArticlesHint(String pHint) {

		mLatestArticlesHint = pHint;
	}

	/**
	 * Get the section IDs by pubID
	 * @param pubID
	 * @return The section id's
	 */
	public int[] getSectionIDs(int pubID) throws SQLException {

		GetSectionIDsAction gsa = new GetSectionIDsAction(pubID);
		mContentManager.doQuery(gsa);

		return gsa.sectionIDs;
	}

	/**
	 * Get the section IDs of a publication.
	 */
	public class GetSectionIDsAction implements TransactionOperation {

		/**
		 * The publication ID for section.
		 */
		int pubId = -1;

		/**
		 * The sections Id.
		 */
		int[] sectionIDs = null;

		public GetSectionIDsAction(int pubId) {

			this.pubId = pubId;
		}

		/**
		 * Get the section IDs.
		 */
		public void execute(Transaction t) throws SQLException {

			// This returns every section of the publication, with no row limit.
			List sv = new ArrayList();

			StringBuilder sql = new StringBuilder();
			sql.append("select sectionID from Section");
			sql.append(" where referenceID = ?");

			PreparedStatement stmt = null;

			try {
				stmt = t.getConnection().prepareStatement(sql.toString());
				stmt.setBigDecimal(1, BigDecimal.valueOf(pubId));

				ResultSet rs = stmt.executeQuery();

				while (rs.next()) {
					sv.add(Integer.valueOf(rs.getInt(1)));
				}

				sectionIDs = new int[sv.size()];

				for (int i = 0; i < sv.size(); i++) {
					sectionIDs[i] = ((Integer) sv.get(i)).intValue();
				}

			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Moves articles from one section to another.
	 * If articles or shortcuts are build on priority-setting, then do not
	 * move accross because the database will add if entry exists.
	 *
	 * @param oldSectionId The section to move articles and/or shortcuts from
	 * @param newSectionId The section to move articles and/or shortcuts to
	 * @param moveShortcuts If true, move all shortcuts
	 * @param moveArticles If true, move all articles
	 * @throws SQLException
	 */
	public void moveArticles(int oldSectionId, int newSectionId,
			boolean moveShortcuts, boolean moveArticles) throws SQLException {

		MoveArticlesAction maa = new MoveArticlesAction(oldSectionId,
				newSectionId, moveShortcuts, moveArticles);
		mContentManager.doQuery(maa);
	}


	/**
	 * Moves articles from one section to another.If articles or shortcuts are
	 * build on priority-setting, then do not move accross because the database
	 * will add if entry exists.
	 *
	 * @param t The transaction within the actions takes place
	 * @param oldSectionId The section to move articles and/or shortcuts from
	 * @param newSectionId The section to move articles and/or shortcuts to
	 * @param moveShortcuts If true, move all shortcuts except where we already
	 *                      have a shortcut on the article in the new section.
	 * @param moveArticles If true, move all articles except those we already
	 *                     have an article link to in the new section.
	 * @throws SQLException
	 */
	public void moveArticles(Transaction t, int oldSectionId, int newSectionId,
			boolean moveShortcuts, boolean moveArticles) throws SQLException {

		MoveArticlesAction maa = new MoveArticlesAction(oldSectionId,
				newSectionId, moveShortcuts, moveArticles);

		maa.execute(t);
	}
	/**
	 * Move articles from one section to another.
	 */
	public class MoveArticlesAction implements TransactionOperation {

		/**
		 * The old section Id.
		 */
		int oldSectionId;

		/**
		 * The new section Id.
		 */
		int newSectionId;

		/**
		 * The old section.
		 */

		Section oldSection = null;

		/**
		 * The new section
		 */
		Section newSection = null;

		boolean moveShortcuts = false;

		boolean moveArticles = false;

		public MoveArticlesAction(int oldSectionId, int newSectionId,
				boolean moveShortcuts, boolean moveArticles) {

			this.oldSectionId = oldSectionId;
			this.newSectionId = newSectionId;
			this.moveShortcuts = moveShortcuts;
			this.moveArticles = moveArticles;
		}

		/**
		 * Move the articles.
		 */
		public void execute(Transaction t) throws SQLException {

			// With both flags false, nothing is read or changed.
			if ((moveShortcuts == false) && (moveArticles == false)) {
				return;
			}

			oldSection = getSection(t, oldSectionId);
			newSection = getSection(t, newSectionId);

			// Article ids are captured before anything moves, with preview articles excluded, and
			// are used for the events at the end.
			int[] articleIds = getArticlesInSection(oldSectionId, false, true);

			// Update list DB
			getListDBManager().moveArticles(oldSectionId, newSectionId,
					moveShortcuts, moveArticles);

			// Remove pool entries for old section before inserting the articleSections from the old one to the new one.
			removePoolEntries(t, oldSection.getId(), moveShortcuts, moveArticles);

			StringBuilder sql = new StringBuilder();
			// Rows in the new section for articles also linked from the old section are deleted
			// first. Otherwise the move below would leave two links for one article and section.
			sql.append("delete from ArticleSection where sectionID=?");
            sql.append(" AND articleID in");
            // MySQL needs the extra derived table x to select from the table being changed.
            if ("MySQL".equals(System.getProperty("databaseProductName"))) {
                    sql.append(" (select articleID from");
            }
            sql.append(" (select articleID from ArticleSection where sectionID=?");
			// Priority 1 selects home-section links and priority 0 shortcuts. With both flags set,
			// no priority filter applies.
			if (moveArticles && !moveShortcuts) {
				sql.append(" AND priority=1");
			} else if (moveShortcuts && !moveArticles) {
				sql.append(" AND priority=0");
			}
			sql.append(")");
            if ("MySQL".equals(System.getProperty("databaseProductName"))) {
                   sql.append(" as x)");
            }



			PreparedStatement stmt = null;

			// Remove articlesections from the new section for articles
			// that are also present in the old section.
			try {
				stmt = t.getConnection().prepareStatement(sql.toString());
				stmt.setBigDecimal(1, BigDecimal.valueOf(newSection.getId()));
				stmt.setBigDecimal(2, BigDecimal.valueOf(oldSection.getId()));
				stmt.executeUpdate();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}

			// Move articlesections from old section to new section
			sql = new StringBuilder();
			sql.append("UPDATE ArticleSection SET sectionID=? WHERE sectionID=?");

			if (moveArticles && !moveShortcuts) {
				sql.append(" AND priority = 1");
			} else if (moveShortcuts && !moveArticles) {
				sql.append(" AND priority = 0");
			}

			// Section-type articles linked from the old section stay where they are.
			sql.append(" AND articleID not in");
            if ("MySQL".equals(System.getProperty("databaseProductName"))) {
                  sql.append(" (select articleID from");
            }
            sql.append(" (SELECT ArticleSection.articleID FROM ArticleSection ,ArticleMetaContent  WHERE ArticleSection.sectionID=? and ArticleSection.articleID=ArticleMetaContent.articleID and ArticleMetaContent.codeID=?)");
            if ("MySQL".equals(System.getProperty("databaseProductName"))) {
                  sql.append(" as x)");
            }


			PreparedStatement stmt2 = null;
			try {
				stmt2 = t.getConnection().prepareStatement(sql.toString());
				stmt2.setBigDecimal(1, BigDecimal.valueOf(newSection.getId()));
				stmt2.setBigDecimal(2, BigDecimal.valueOf(oldSection.getId()));
				stmt2.setBigDecimal(3, BigDecimal.valueOf(oldSection.getId()));
				stmt2.setBigDecimal(4, BigDecimal.valueOf(getArticleManager()
						.getArticleType(t, "section")));
				stmt2.executeUpdate();
			} finally {
				if (stmt2 != null) {
					stmt2.close();
				}
			}

			// Make sure caches are invalidated.
			expireSection(oldSection.getId());
			expireSection(newSection.getId());

			// Events are triggered immediately, inside the caller's transaction.
			generateRelationsChangedEvents(articleIds, oldSection, newSection);
		}
	}

	/**
	 * Delete all articlesections and poolentries from a section.
	 * If articles or shortcuts are build on priority-setting, then do not
	 * move accross because the database will add if entry exists.
	 *
	 * @param sectionId The section to delete article sections and poolentries from
     * @param deleteShortcuts If true, delete all shortcuts to articles in other sections
	 * @param deleteArticles If true, delete all articles
	 * @throws SQLException
	 */
	public void removeArticlesFromSection(int sectionId, boolean deleteShortcuts, boolean deleteArticles)
            throws SQLException {

		RemoveArticlesFromSectionAction rafsa = new RemoveArticlesFromSectionAction(sectionId,
				deleteShortcuts, deleteArticles);
		mContentManager.doQuery(rafsa);
	}

	public class RemoveArticlesFromSectionAction implements TransactionOperation {

		/**
		 * The section Id.
		 */
		int sectionId;

		boolean deleteShortcuts = false;

		boolean deleteArticles = false;

		public RemoveArticlesFromSectionAction(int sectionId, boolean deleteShortcuts, boolean deleteArticles) {

			this.sectionId = sectionId;
			this.deleteShortcuts = deleteShortcuts;
			this.deleteArticles = deleteArticles;
		}

		public void execute(Transaction t) throws SQLException {

			// With both flags false, only a warning is logged.
			if ((deleteShortcuts == false) && (deleteArticles == false)) {
				mLogger
						.warn("RemoveArticlesFromSection called with both deleteShortcuts and deleteArticles as false. No articles will be removed ");
				return;
			}

			Section section = getSection(t, sectionId);
			int[] articleIds = getArticlesInSection(sectionId, false, true);

			// Pool entries are deleted before the ArticleSection rows they are found through.
			removePoolEntries(t, sectionId, deleteShortcuts, deleteArticles);

			StringBuilder sql = new StringBuilder();
			sql.append("DELETE from ArticleSection WHERE sectionID=?");
			if (deleteArticles && !deleteShortcuts) {
				sql.append(" AND priority=1");
			} else if (deleteShortcuts && !deleteArticles) {
				sql.append(" AND priority=0");
			}

			// Section-type articles keep their link to this section.
			sql.append(" AND articleID not in ");
            // additional brackets for MySQL
            if ("MySQL".equals(System.getProperty("databaseProductName"))) {
                // MySQL needs the extra derived table x to select from the table being deleted
                // from.
                sql.append("(SELECT articleID FROM ");
            }
			sql.append("(SELECT ArticleSection.articleID FROM ArticleSection ,ArticleMetaContent  WHERE ArticleSection.sectionID=? and ArticleSection.articleID=ArticleMetaContent.articleID and ArticleMetaContent.codeID=?)");

            if ("MySQL".equals(System.getProperty("databaseProductName"))) {
                sql.append(" as x)");
            }

            PreparedStatement stmt = null;
			try {
                stmt = t.getConnection().prepareStatement(sql.toString());
				stmt.setBigDecimal(1, BigDecimal.valueOf(sectionId));
				stmt.setBigDecimal(2, BigDecimal.valueOf(sectionId));
				stmt.setBigDecimal(3, BigDecimal.valueOf(getArticleManager().getArticleType(t, "section")));
				stmt.executeUpdate();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}

			// Update list DB
			getListDBManager().removeArticlesFromSection(t, sectionId,
					deleteShortcuts, deleteArticles);

			expireSection(section.getId());

			// Passing null as the created section produces removal events only.
			generateRelationsChangedEvents(articleIds, section, null);
		}
	}

	/**
	 * Delete all Poolentries for articles moved from one section to another.
	 * If articles or shortcuts are build on priority-setting, then do not
	 * move accross because the database will add if entry exists.
	 *
	 * @param t The transaction within the actions takes place
	 * @param sectionId The section from which we are removing articles
	 * @param deleteShortcuts If true, delete all shortcuts to articles in other sections
	 * @param deleteArticles If true, delete all articles
	 * @throws SQLException
	 */
	private void removePoolEntries(Transaction t, int sectionId,
			boolean deleteShortcuts, boolean deleteArticles) throws SQLException {
		RemovePoolEntriesAction rpa = new RemovePoolEntriesAction(sectionId,
				deleteShortcuts, deleteArticles);
		rpa.execute(t);
	}

	public class RemovePoolEntriesAction implements TransactionOperation {

		/**
		 * The section Id.
		 */
		int sectionId;

		boolean deleteShortcuts = false;

		boolean deleteArticles = false;

		public RemovePoolEntriesAction(int sectionId, boolean deleteShortcuts, boolean deleteArticles) {

			this.sectionId = sectionId;
			this.deleteShortcuts = deleteShortcuts;
			this.deleteArticles = deleteArticles;
		}

		public void execute(Transaction t) throws SQLException {
			if ((deleteShortcuts == false) && (deleteArticles == false)) {
				mLogger
						.warn("RemoveArticlesFromSection called with both deleteShortcuts and deleteArticles as false. No articles will be removed ");
				return;
			}

			StringBuilder sql = new StringBuilder();
			sql
					.append("delete from PoolEntry where articleID in (");
				// Only pool entries of articles linked to this section, and not of section type,
				// are deleted. The priority filter follows the same flag rule as the callers.
				sql.append("select ArticleSection.articleID from ArticleSection ,ArticleMetaContent where ArticleSection.sectionID=?");
				sql.append(" AND ArticleSection.articleID = ArticleMetaContent.articleID AND ArticleMetaContent.codeID!=?");
			if(deleteShortcuts && !deleteArticles) {
				sql.append(" AND ArticleSection.priority=0");
			} else if(deleteArticles && !deleteShortcuts) {
				sql.append(" AND ArticleSection.priority=1");
			}

			sql.append(")");
			// The delete is limited to pools attached to this section, so entries in other
			// sections' pools stay.
			sql.append(" AND poolID in(select poolID from SectionPool where sectionID=?)");

			PreparedStatement stmt = null;

			try {
				stmt = t.getConnection().prepareStatement(sql.toString());
				stmt.setBigDecimal(1, BigDecimal.valueOf(sectionId));
				stmt.setBigDecimal(2, BigDecimal.valueOf(getArticleManager()
						.getArticleType(t, "section")));
				stmt.setBigDecimal(3, BigDecimal.valueOf(sectionId));
				stmt.executeUpdate();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Generates article_section_relation_changed events for the provided articles in relation to the
	 * sections provided as arguments. The removed and created argument indicate if the relation should be
	 * understood as one which has been removed or created.
	 *
	 * @param articleIds the article ids that has been added or removed
	 * @param removed
	 *            the section from which the articles have been removed
	 * @param created
	 *            the section to which the articles have been added
	 */
	private void generateRelationsChangedEvents(final int[] articleIds, Section removed,
			Section created) {

		List events = new Vector();
		IOHashKey oldSectionKey = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, removed.getId(), removed
				.getPublicationID());

		IOHashKey newSectionKey = null;

		if (created != null) {
			newSectionKey = new IOHashKey(IOAtom.OBJECTTYPE_SECTION, created.getId(), created
					.getPublicationID());
		}

		IOHashKey[] pasKeys = new IOHashKey[articleIds.length];

		for (int i = 0; i < articleIds.length; i++) {
			pasKeys[i] = new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, articleIds[i], removed
					.getPublicationID());
		}

		// The removal events carry expireObject. An empty id list produces no event.
		if (pasKeys.length > 1) {
			IOEvent event = new IOEvent(this,
					IOEvent.OBJECT_REMOVED_FROM, pasKeys,
					oldSectionKey);
			event.setParameter("expireObject", Boolean.TRUE);
			events.add(event);

			// Addition events are produced only when a target section is given.
			if (created != null) {
				IOEvent event2 = new IOEvent(this,
						IOEvent.OBJECT_ADDED_TO, pasKeys,
						newSectionKey);
				events.add(event2);
			}
		} else if (pasKeys.length == 1) {
			IOEvent event = new IOEvent(this,
					IOEvent.OBJECT_REMOVED_FROM, pasKeys[0],
					oldSectionKey);
			event.setParameter("expireObject", Boolean.TRUE);
			events.add(event);

			if (created != null) {
				events.add(new IOEvent(this,
						IOEvent.OBJECT_ADDED_TO, pasKeys[0],
						newSectionKey));
			}
		}

		triggerEvents(events);
	}

	/**
	 * Finds the first sub section with a specified directory name.
	 */
	public int getSubSectionByDirectoryName(int pParentSection,
			String pDirectoryName) throws SQLException {

		SubSectionByDirectoryNameAction action = new SubSectionByDirectoryNameAction(
				pParentSection, pDirectoryName);
		mContentManager.doQuery(action);

		return action.mSubSection;
	}

	class SubSectionByDirectoryNameAction implements TransactionOperation {

		int mParent;
		String mDirectoryName;
		int mSubSection = -1;

		public SubSectionByDirectoryNameAction(int pParent,
				String pDirectoryName) {

			mParent = pParent;
			mDirectoryName = pDirectoryName;
		}

		/**
		 * Find the first sub section with given directory name.
		 */
		public void execute(Transaction t) throws SQLException {

			PreparedStatement stmt = null;

			try {
				stmt = t
						.getConnection()
						.prepareStatement(
								"select s.sectionID from Section s, Sec_Ref sr where s.sectionID = sr.sec_SectionID and directoryName=? and sr.sectionID=?");

				stmt.setString(1, mDirectoryName);
				stmt.setBigDecimal(2, BigDecimal.valueOf(mParent));

				ResultSet rs = stmt.executeQuery();

				// Only the first matching subsection is used, and -1 means not found.
				if (rs.next()) {
					mSubSection = rs.getInt(1);
				}

			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}	
}

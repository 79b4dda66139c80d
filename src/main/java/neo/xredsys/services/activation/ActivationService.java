/*
 * Schedules time-based jobs for articles, pools and pool entries whose activation or expiry date
 * lies in the future. On start it loads all pending dates from the database into four caches of
 * ScheduledExpirePool jobs, keyed first by an object or pool-entry key and then by section id plus
 * "activate" or "expire". Created or modified article and pool events afterwards add or replace
 * single jobs through addObject. Clearing removes each job's alarm before emptying the caches, and
 * a rebuild clears and reloads on the service's executor.
 */
package neo.xredsys.services.activation;

import com.drasatia.nursery.Inject;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.services.schedule.AlarmManager;
import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.IORelation;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Pool;
import neo.xredsys.api.RelationLoader;
import neo.xredsys.api.services.AsyncEventListenerService;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.pool.PoolManager;

/**
 * The ActivationService is designed to make sure that articles that are either
 * expired through an expireDate or should be considered "live" through an
 * activateDate gets the proper attention.
 */
public class ActivationService extends AsyncEventListenerService
{
	@Inject
	private PoolManager mPoolManager;
	@Inject
	private ArticleManager mArticleManager;
	@Inject
	private ContentManager mContentManager;
	@Inject
	private ObjectLoader mObjectLoader;
	@Inject
	private AlarmManager mAlarmManager;
    /**
     * Keyed by article id; the inner map holds jobs under keys such as "-1activate".
     */
    private Map<Integer, Map> articleJobIDs = new HashMap<>();
    /**
     * Keyed by pool id; inner keys combine the section id from SectionPool with "activate", so a
     * pool in several sections gets one job per section.
     */
    private Map<Integer, Map> poolJobIDs = new HashMap<>();
    private Map<Integer, Map> expireArticleJobIDs = new HashMap<>();
    /**
     * Pool entry jobs, keyed by the combined section and article key built with
     * CACHEID_MULTIPLIER; activate and expire jobs share an outer entry under different inner
     * keys.
     */
    private Map<Integer, Map> dummyPoolJobIds = new HashMap<>();
	/**
	 * Computed once when the class loads, so this five-year cutoff does not move forward while the
	 * service runs; expiry dates at or beyond it are not scheduled.
	 */
	private final static Timestamp fiveYears = new Timestamp(System
			.currentTimeMillis()
			+ (1000L * 60L * 60L * 24L * 365L * 5L));
	
	
	/**
	 * Multiplier for shifting the section ID when creating a cache key for pool entries
	 */
	private final static int CACHEID_MULTIPLIER = 10000019;

	private ActivationObserver[] activationObservers;
	/**
	 * Any event type outside these two is rejected by accept.
	 */
	private final Set<Integer> mSupportedEventTypes = Collections.unmodifiableSet(new HashSet<Integer>()
	{
		{
			add(IOEvent.OBJECT_CREATED);
			add(IOEvent.OBJECT_MODIFIED);
		}
	});

	/**
	 * Creates a new ActivationService.
	 */
	public ActivationService()
	{
		super(false);
	}

	/**
	 * Checks for existence of required services on startup and polls the
	 * article tables.
	 */
	protected void startEventListener() throws Exception
	{
		validateNotNull(getCollector(), "collector");
		validateNotNull(mPoolManager, "poolManager");
		validateNotNull(mContentManager, "contentManager");
		validateNotNull(mArticleManager, "articleManager");
		validateNotNull(mObjectLoader, "objectLoader");
    validateNotNull( mAlarmManager, "alarmManager" );

		// Five seconds are subtracted so rows whose date fell just before startup still match the
		// ">= ?" conditions.
		Timestamp now = new Timestamp(System.currentTimeMillis() - 5000L);

		buildActivationTable(now);
	}

	/**
	 * Stops the ActivationService.
	 * 
	 * @exception Exception
	 */
	protected void stopEventListener() throws Exception
	{
		clearActivationTable();
	}

	/**
	 * Both conditions must hold: the object is a pool or an article, and the event is a creation
	 * or a modification.
	 */
	protected boolean accept(IOEvent pEvent)
	{
		if (!(pEvent.getObjectKey().getObjectType() == IOAtom.OBJECTTYPE_POOL ||
				  pEvent.getObjectKey().getObjectType() == IOAtom.OBJECTTYPE_ARTICLE))
		{
			return false;
		} else if (!mSupportedEventTypes.contains(pEvent.getType()))
		{
			return false;
		}
		return true;
	}

	/**
	 * Creates or replaces the job stored under pCacheID and the inner key pSectionID + pWhat; for
	 * example, section 12 with "activate" gives "12activate". An existing job with an equal
	 * timestamp is left alone, so repeated events for an unchanged date do not reschedule. The
	 * object id is recorded as the article id only when pType is "article".
	 */
	private void addObject( final Timestamp pWhen,
                          final IOObject pObject,
                          final Map<Integer, Map> pCache,
                          final String pWhat,
                          final String pType,
                          final Integer pSectionID,
                          final Integer pCacheID )
	{
		// The timestamp is copied so later changes to the caller's Timestamp object cannot alter
		// the stored time.
		final Timestamp when = new Timestamp( pWhen.getTime() );
		Map<String, ScheduledExpirePool> ids = pCache.get( pCacheID );

		if ( ids == null ) {
			ids = new HashMap<>();
			pCache.put( pCacheID, ids );
		}

		final String message = pWhat + " " + pType + " with id=" + pCacheID;
		ScheduledExpirePool job = ids.get( pSectionID + pWhat );

		if ( job == null ) {
			if ( mLogger.isDebugEnabled() ) {
				mLogger.debug( "Adding activation: " + message + " at " + when
                       );
			}
			job = new ScheduledExpirePool( when, pSectionID, message, getActivationObservers(), mAlarmManager, getEventManager(),
                                     mObjectLoader, mPoolManager );
			if ( "article".equals( pType ) ) {
				job.setArticleID( pObject.getId() );
			}
			ids.put( pSectionID + pWhat, job );
		}
		else if ( !job.getTimestamp().equals( when ) ) {
			if ( mLogger.isDebugEnabled() ) {
				mLogger.debug( "Update activation: " + message + " at " + when
                       );
			}

			// The replaced job's alarm is cancelled before its map entry is overwritten, since
			// afterwards it could no longer be reached.
			job.removeAlarm();
			// overwrite the old
			job = new ScheduledExpirePool( when, pSectionID, message, getActivationObservers(), mAlarmManager, getEventManager(),
                                     mObjectLoader, mPoolManager );
			if ( "article".equals( pType ) ) {
				job.setArticleID( pObject.getId() );
			}
			ids.put( pSectionID + pWhat, job );
		}
	}

	/**
	 * Handle the IOEvent.
	 * 
	 * @param pEvent
	 *            the IOEvent
	 */
	protected void handle( final IOEvent pEvent )
	{
		// Dates at or before this instant are ignored, so events only schedule future changes.
		Timestamp now = new Timestamp(System.currentTimeMillis());

		try
		{
			IOObject o = pEvent.getObject();
			if (o instanceof Article)
			{
				Article a = (Article) o;
				Integer id = a.getId();
				// Article jobs are kept under section -1, as buildActivationTable keeps them, so that
				// an event replaces the job of a rebuilt table instead of adding a second one.
				Integer sectionID = -1;
				Timestamp activateDate = a.getActivateDate();
				Timestamp expireDate = a.getExpireDate();

				if ((activateDate != null) && (activateDate.after(now)))
					addObject(activateDate, a, articleJobIDs, "activate",
							"article", sectionID, id);
				// Expiry is scheduled only when it falls strictly between now and the fixed
				// five-year cutoff.
				if ((expireDate != null) && (expireDate.before(fiveYears))
						&& (expireDate.after(now)))
					addObject(expireDate, a, expireArticleJobIDs, "expire",
							"article", sectionID, id);
			}
			else
			{
				if (o instanceof Pool)
				{
					Pool p = (Pool) o;
					Integer id = p.getId();
					Integer sectionId = p.getSectionId();
					Timestamp activateDate = p.getActivateDate();

					if ((activateDate != null) && (activateDate.after(now)))
						addObject(activateDate, p, poolJobIDs, "activate",
								"pool", sectionId, id);

					// Pool entries come from the relations of the articles in the pool, each
					// carrying its own activate and expire dates as attributes.
					final RelationLoader rl = IOAPI.getAPI()
							.getRelationLoader();
					IORelation[] entries = rl.getArticlesInPool(p.getId(), p
							.getOwnerPublicationId());
					for (IORelation entry : entries)
					{
						activateDate = (Timestamp) entry
								.getAttribute("activateDate");
						Timestamp expireDate = (Timestamp) entry
								.getAttribute("expireDate");

						if ((activateDate != null) && (activateDate.after(now)))
						{
							// This is the same key the build query uses for pool entries. For
							// section 5 and article 3, 3 × 10000019 = 30000057, and 30000057 ^ 5 =
							// 30000060. The multiplication wraps in int arithmetic for large ids
							// but is computed identically in performQuery.
							id = p.getSectionId()
									^ (entry.getLeft().getObjectId() * CACHEID_MULTIPLIER);
							// Passing "pool" means the job records no article id, even though its
							// key is derived from one.
							addObject(activateDate, p, dummyPoolJobIds,
									"activate", "pool", sectionId, id);
						}

						if ((expireDate != null)
								&& (expireDate.before(fiveYears))
								&& (expireDate.after(now)))
						{
							id = p.getSectionId()
									^ (entry.getLeft().getObjectId() * CACHEID_MULTIPLIER);
							addObject(expireDate, p, dummyPoolJobIds, "expire",
									"pool", sectionId, id);
						}
					}
				}
			}
		}
		catch (SQLException sqle)
		{
			// The failure is logged and the event is dropped; no retry takes place here.
			mLogger.error("Failed handing event " + pEvent, sqle);
		}
		catch (NoSuchObjectException nsoe)
		{
			// An object that no longer exists when the event is handled is skipped quietly.
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Object not found " + pEvent);
			}
		}
	}

	/**
	 * Runs all seven loading queries in one transaction, filling the caches with jobs for rows
	 * dated from now onward. For the expire and pool-entry queries, an upper bound of fiveYears is
	 * bound first.
	 */
	public class BuildQuery implements TransactionOperation
	{

		Timestamp now;

		public BuildQuery(Timestamp now)
		{
			this.now = now;
		}

		/**
		 * Shorthand for queries without an upper date bound, keyed directly by the first column.
		 */
		public void performQuery(Transaction t, String sql, Map<Integer, Map> cache,
                             int type, String what, String pora )
                      throws
                      SQLException
		{

			performQuery(t, sql, cache, type, what, pora, null, false);

		}

		public void performQuery(Transaction t, String sql, Map<Integer, Map> cache,
                             int type, String what, String pora,
                             Timestamp invalid, boolean useCacheId )
                      throws
                      SQLException
		{

			PreparedStatement stmt = null;

			try
			{
				stmt = t.getConnection().prepareStatement(sql);
				// Parameters are bound in query order. With an upper bound, the "<= ?" value comes
				// first, then now for ">= ?", then the excluded codeID. Without one, only now and
				// the codeID are bound.
				int pos = 1;
				if (invalid != null)
				{
					stmt.setTimestamp(pos, invalid);
					pos++;
				}
				stmt.setTimestamp(pos, now);
				stmt.setBigDecimal(pos + 1, BigDecimal.valueOf(type));

				ResultSet result = stmt.executeQuery();
				// articleID, activateDate, sectionID for pools

				while (result.next())
				{
					// The columns are the object id, its date and a section id; the article
					// queries return -1 as the section id.
					int id = result.getInt(1);
					Timestamp date = result.getTimestamp(2);
					int sectionID = result.getInt(3);

					String message = what + " " + pora + " with id=" + id;

					if (mLogger.isDebugEnabled())
					{
                        mLogger.debug("Adding activation: " + message + " at " + date);
					}

					final ScheduledExpirePool activate = new ScheduledExpirePool(
                      date, sectionID, message, getActivationObservers(),
                      mAlarmManager, getEventManager(), mObjectLoader, mPoolManager);
					if ("article".equals(pora))
					{
						activate.setArticleID(new Integer(id));
					}				

					int cacheId = -1;
					if (useCacheId){
						
						// combine section and article id into one key per pool entry
						cacheId = (sectionID ^
							  			( id * 
							  			  CACHEID_MULTIPLIER ));
					}else {
						cacheId = id;
					}
					
					// Article and pool rows use the id itself as the outer key; for example,
					// article 42 is stored under 42 with the inner key "-1activate".
					Map ids = cache.get(new Integer(cacheId));
					if (ids == null)
					{
						ids = new HashMap();
						cache.put(new Integer(cacheId), ids);
					}

					final ScheduledExpirePool previous = (ScheduledExpirePool) ids.put(sectionID + what, activate);
					if (previous != null)
					{
						// An earlier row for the same key keeps its own time under a key of its
						// own, so that clearing the table still cancels it.
						ids.put(sectionID + what + "@" + previous.getTimestamp().getTime(), previous);
					}
				}
			}
			finally
			{
				if (stmt != null)
					stmt.close();
			}
		}

		public void execute(Transaction t) throws SQLException
		{

			// Both article queries fill the same map; a variant's row is keyed by its base article
			// id taken from ArticleVariant.
			performQuery(t, articleActivationQuery, articleJobIDs, mArticleManager.getArticleType(t, "section"), "activate", "article");
			performQuery(t, articleActivationQueryPublishedVariant, articleJobIDs, mArticleManager.getArticleType(t, "section"),
					 "activate", "article");

			performQuery(t, expireArticleActivationQuery, expireArticleJobIDs,
               mArticleManager.getArticleType(t, "section"), "expire", "article", fiveYears,
               false);
			performQuery(t, expireArticleActivationQueryPublishedVariant,
               expireArticleJobIDs, mArticleManager.getArticleType(t, "section"), "expire",
               "article", fiveYears, false);
			// Each call looks up the type inside the transaction, and every query excludes rows
			// whose codeID equals that type.
			performQuery(t, poolActivationQuery, poolJobIDs, mPoolManager
					.getPoolType(t, "frontpagePreview"), "activate", "pool");
			// Pool entry activate and expire jobs share one map, kept apart by the action in the
			// inner key.
			performQuery(t, poolEntryActivationQuery, dummyPoolJobIds,
               mPoolManager.getPoolType(t, "frontpagePreview"), "activate", "pool",
               fiveYears, true);
			performQuery(t, poolEntryExpireQuery, dummyPoolJobIds, mPoolManager
					.getPoolType(t, "frontpagePreview"), "expire", "pool", fiveYears, true);
		}
	}

	/**
	 * Builds the activation table. Loops through the Article tables and finds
	 * published articles that have a activateDate or expireDate set. An entry
	 * is then added to the ActivationTable.
	 * 
	 * @param now the time stamp
	 */
	public synchronized void buildActivationTable( Timestamp now )
	{
		BuildQuery q = new BuildQuery(now);
		try
		{
			// A database failure is logged and leaves in the caches whatever jobs were loaded
			// before it occurred.
			mContentManager.doQuery(q);
		}
		catch (SQLException sqle)
		{
			mLogger.error(
          "SQLException in ActivationService.buildActivationTable. ", sqle);
		}
	}

	/**
	 * Clear the activation table.
	 * 
	 */
	public synchronized void clearActivationTable()
	{
		loopAndRemoveAlarms(articleJobIDs);
		loopAndRemoveAlarms(poolJobIDs);
		loopAndRemoveAlarms(expireArticleJobIDs);
		loopAndRemoveAlarms(dummyPoolJobIds);
	}

	/**
	 * Cancels the alarm of every job, including those stored under "@" keys, and then empties the
	 * outer map.
	 */
	void loopAndRemoveAlarms(Map<Integer, Map> pMap)
	{
		for (Map map : pMap.values())
		{
			for (Object o : map.values())
			{
				final ScheduledExpirePool job = (ScheduledExpirePool) o;
				job.removeAlarm();
			}
		}
		pMap.clear();
	}

	/**
	 * Rebuild the activation table.
	 * 
	 */
	public void rebuildActivationTable(final Timestamp pNow)
	{
		// Clearing and reloading run together as one task on the service's executor, so the caller
		// does not wait for the database.
		getService().submit(new Runnable()
		{
			public void run()
			{
				clearActivationTable();
				buildActivationTable(pNow);
			}
		});
	}

	public String getRevision()
	{
		return "$Revision: #1 $";
	}

    
	/**
	 * Used to get different classes that want to use the activation trigged
	 * objects.
	 */
	public ActivationObserver[] getActivationObservers()
	{
		return activationObservers;
	}

	public void setActivationObservers(ActivationObserver[] activationObservers)
	{
		this.activationObservers = activationObservers;
	}

	/**
	 * Articles that are variants or have variants are excluded here; their dates come from the
	 * published-variant query, keyed by the base article.
	 */
	String articleActivationQuery = 
    "select "
      + "ArticleMetaContent.articleID,"
      + "ArticleMetaContent.activateDate, "
      + "-1 from "
      + "ArticleMetaContent where ArticleMetaContent.activateDate "
      + ">= ? and ArticleMetaContent.codeID != ? "
      + "and ArticleMetaContent.articleID not in (SELECT articleVariantID from ArticleVariant) "
      + "and ArticleMetaContent.articleID not in (SELECT articleID from ArticleVariant)";

	String articleActivationQueryPublishedVariant = 
    "SELECT "
      + "ArticleVariant.articleID, "
      + "ArticleMetaContent.activateDate, "
      + "-1 from ArticleVariant, ArticleMetaContent "
      + "where ArticleVariant.articleVariantID=ArticleMetaContent.articleID "
      + "and ArticleMetaContent.activateDate >= ? "
      + "and ArticleMetaContent.codeID != ?";

	String expireArticleActivationQuery = 
    "select "
      + "ArticleMetaContent.articleID,"
      + "ArticleMetaContent.expireDate, -1 "
      + "from ArticleMetaContent "
      + "where ArticleMetaContent.expireDate <= ? "
      + "AND ArticleMetaContent.expireDate >= ? "
      + "and ArticleMetaContent.codeID != ? "
      + "and ArticleMetaContent.articleID not in (SELECT articleVariantID from ArticleVariant) "
      + "and ArticleMetaContent.articleID not in (SELECT articleID from ArticleVariant)";

	String expireArticleActivationQueryPublishedVariant = 
    "SELECT "
      + "ArticleVariant.articleID, "
      + "ArticleMetaContent.expireDate, "
      + "-1 from ArticleVariant, ArticleMetaContent "
      + "where ArticleVariant.articleVariantID=ArticleMetaContent.articleID "
      + "and ArticleMetaContent.expireDate <= ? "
      + "AND ArticleMetaContent.expireDate >= ? and ArticleMetaContent.codeID != ?";

	/**
	 * A pool linked to several sections yields one row per section, and so one job per section.
	 */
	String poolActivationQuery = "select " + "Pool.poolID,"
			+ "Pool.activateDate," + "SectionPool.sectionID "
			+ "from SectionPool,Pool "
			+ "where Pool.activateDate >= ? and Pool.poolID=SectionPool.poolID "
			+ "and Pool.codeID != ?";

	/**
	 * Pool entry rows return the article id and the section id, which performQuery combines into
	 * one key.
	 */
	String poolEntryActivationQuery = "select " + "PoolEntry.articleID,"
			+ "PoolEntry.activateDate," + "SectionPool.sectionID "
			+ "from SectionPool,PoolEntry, Pool "
			+ "where PoolEntry.activateDate <= ? "
			+ "and PoolEntry.activateDate >= ? "
			+ "and PoolEntry.poolID=SectionPool.poolID "
			+ "and Pool.poolID=PoolEntry.poolID "
			+ "and Pool.codeID != ?";

	String poolEntryExpireQuery = "select " + "PoolEntry.articleID,"
			+ "PoolEntry.expireDate," + "SectionPool.sectionID "
			+ "from SectionPool,PoolEntry, Pool "
			+ "where PoolEntry.expireDate <= ? "
			+ "and PoolEntry.expireDate >= ? "
			+ "and PoolEntry.poolID=SectionPool.poolID "
			+ "and Pool.poolID=PoolEntry.poolID "
			+ "and Pool.codeID != ?";
}

/*
 * Reads, caches and changes the PoolEntry rows of one pool, and resolves the sections the pool is
 * linked to. Each write is an inner TransactionOperation that runs either inside the caller's
 * Transaction or through ContentManager.doTransaction, and it collects IOEvent objects as it
 * works. Wrappers such as addPoolentries(PoolEntry[]), removePoolentries and updatePoolentries
 * fire those events through PoolManager only after doTransaction returns; the Transaction-taking
 * forms hand the events back unfired. Reads go through GetPoolEntriesAction and are memoised in
 * the entries and liveEntries arrays and in maps keyed by article id. Appending shifts existing
 * priorities first, then inserts, then reads the rows back to learn the entry ids.
 */
package neo.xredsys.persistent;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import neo.dbaccess.DBUtil;
import neo.dbaccess.DatabaseSchema;
import neo.dbaccess.PreparedStatementTransactionOperation;
import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.dynamo.FossilUtil;
import neo.dynamo.SearchFossil;
import neo.xredsys.Pool;
import neo.xredsys.PoolEntry;
import neo.xredsys.Section;
import neo.xredsys.SectionPool;
import neo.xredsys.api.EditableContentList;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

import org.apache.commons.lang.Validate;

/**
 * Extends Pool with database access for one pool's entries and sections; as a FossilFactory it
 * also describes how a Pool table row maps onto this class.
 */
public class PersistentPool extends Pool implements FossilFactory
{
    /**
     * Shared singletons used by every instance: ContentManager runs queries and transactions,
     * ArticleManager and PoolManager resolve type and state codes, PoolManager fires events, and
     * SectionManager loads Section objects.
     */
    protected static ContentManager contentManager = ContentManager.getContentManager();
    protected static ArticleManager articleManager = ArticleManager.getArticleManager();
    protected static PoolManager poolManager = PoolManager.getPoolManager();
    protected static SectionManager sectionManager = SectionManager.getSectionManager();
    /**
     * Set by loadArticlePool; getPriority loads priorityEntries only while this is false, so the
     * priority map is read from the database once per instance.
     */
    protected boolean loadedArticlePool = false;
    /**
     * Maps article id (Integer) to priority (Integer) and is filled by loadArticlePool. When an
     * article has several entries, the last one read wins, and that is the highest priority
     * because the results are ordered by priority.
     */
    protected Hashtable priorityEntries = new Hashtable();
    /**
     * Maps article id to PoolEntry and is built lazily by initPoolEntries. It is volatile so that
     * the unsynchronized null check in getPoolEntry sees a map that was fully built under the
     * lock.
     */
    private volatile HashMap realPoolEntries;
    /**
     * Maps article id to a List of every PoolEntry for that article, in ascending priority. Built
     * lazily by initPoolEntriesCollection and left null if the load failed.
     */
    private volatile HashMap realPoolEntriesCollection;
    /**
     * Cached result of the full entry query, not the live-only one; null means the next
     * getPoolEntries call queries again.
     */
    protected PoolEntry[] entries;
    /**
     * Cached result of the live-only query; expirePoolEntries(true) clears it without touching
     * entries.
     */
    protected PoolEntry[] liveEntries;
	/**
	 * Fetched lazily from PoolManager by getElements; setElements replaces it and turns null into
	 * an empty string.
	 */
	private String mElements;
	/**
	 * Decides whether createFossil maps the uuid column.
	 */
	private final boolean mDoWeHaveTheUuidColumn;

	/**
	 * The no-argument form assumes the Pool table has a uuid column.
	 */
	public PersistentPool() {
		this(true);
	}
	public PersistentPool(boolean pDoWeHaveTheUuidColumn) {
		mDoWeHaveTheUuidColumn = pDoWeHaveTheUuidColumn;
	}

    /**
     * Loads the sections this pool is linked to. It selects the SectionPool rows whose poolIDBD
     * equals this pool's id, then resolves each row's section id through SectionManager in the
     * same transaction. The result holds one Section per link row, in the order the fossil returns
     * them, and is a zero-length array when the pool has no links.
     */
    public class GetSectionsAction implements TransactionOperation
    {
        Section[] sections;
		
        public void execute(Transaction t) throws SQLException
        {
            SectionPool psp = PersistentFactory.createSectionPool();
            Fossil c = t.getIntrospector().getFossil(psp.getClass());

            Dictionary selector = new Hashtable();
            selector.put("poolIDBD", getPoolIDBD());
            Object[] sectionPools = c.select(selector, true, t.getConnection());
			sections = new Section[sectionPools.length];
			if(mLogger.isDebugEnabled())
				mLogger.debug("Pool with id " + getPoolID() + " belongs in " + sections.length + " sections.");
				
            for(int i = 0; i < sectionPools.length; i++)
            {
                SectionPool sp = (SectionPool)sectionPools[i];
                // If getSection throws, the SQLException leaves execute, and the caller never
                // reads the partly filled array.
                sections[i] = sectionManager.getSection(t, sp.getSectionID());
                if(mLogger.isDebugEnabled())
					mLogger.debug("Pool with id " + getPoolID() + " belongs to section " + sections[i].getSectionID());
            }
        } 
    }
    
    
    /**
    * Get this pool's secions.
    */
    public Section[] getSections() throws SQLException
    {
        // Runs the lookup through ContentManager.doQuery; use getSections(Transaction) when
        // already inside a transaction, so that the same connection is used.
        GetSectionsAction gsa = new GetSectionsAction();
        contentManager.doQuery(gsa);

        return gsa.sections;
    } 

    /**
    * Get this pool's secions.
    */
    public Section[] getSections(Transaction t) throws SQLException
    {
        // Executes directly on the caller's transaction and shares its connection.
        GetSectionsAction gsa = new GetSectionsAction();
        gsa.execute(t);

        return gsa.sections;
    }     

    /**
    * Get this pool's secionID.
    */
    public int getSectionID()
    {
        // Resolves the section lazily: when the pool id or the cached section id is -1, the id of
        // the first linked section is stored through setSectionID. With no links, or on an
        // SQLException (which is only logged), the inherited value comes back unchanged. That
        // value can be -1, and then the lookup is repeated on every later call.
        if(getPoolID() == -1 || super.getSectionID() == -1)
        {
			try
            {
                Section[] sections = getSections();
                if(sections != null && sections.length > 0)
                    setSectionID(sections[0].getSectionID());
			}
            catch (SQLException dbe)
            {
                logError(dbe.getMessage());
            }
        }

        return super.getSectionID();
    }
    
    /**
    * Get this pool's secionID.
    */
    public int getSectionID(Transaction t)
    {
        // Same lazy resolution as getSectionID(), but the query runs on the given transaction;
        // ensureArticleAreInSection calls this form so that the lookup uses the transaction that
        // is adding the entries.
        if(getPoolID() == -1 || super.getSectionID() == -1)
        {
			try
            {
                Section[] sections = getSections(t);
                if(sections != null && sections.length > 0)
                    setSectionID(sections[0].getSectionID());
			}
            catch (SQLException e)
            {
                logError(e.getMessage());
            }
        }

        return super.getSectionID();
    }

    /**
    * Removes one pooled article.
    * @param articleID unique article id 
    */    
    public void removePoolEntry(int articleID) throws SQLException
    {
        // The membership test goes through getPoolEntries(), which may answer from the cached
        // entries array rather than from the database.
        if(inPool(articleID))
        {
            RemoveArticleFromPoolAction rpea = new RemoveArticleFromPoolAction(articleID);
            // Events are collected during the transaction and triggered only after doTransaction
            // returns; if it throws, none are fired.
            contentManager.doTransaction(rpea);
            Iterator it = rpea.events.iterator();
            while(it.hasNext())
            {
                poolManager.triggerEvent((IOEvent)it.next());
            }        
        }
    }

    /**
    * Adds one pooled article.
    * @param p persistent pool entry to add
    */    
    public void addPoolEntry(PoolEntry p) throws SQLException
    {
        // Wraps the single entry in an array and goes through addPoolentries, so it is appended
        // unpinned, with no anchor, in a transaction of its own.
        PoolEntry[] pool = new PoolEntry[1];
        pool[0] = p;
        addPoolentries(pool);
    }

    /**
     * Opens a gap of pNumberOfEntriesToAdd priorities starting at pStartPriority by adding that
     * count to every entry of this pool whose priority is at least the start. When the schema has
     * a pinned column, only unpinned rows move. Example: priorities 5, 6 and 7 with start 6 and
     * two entries become 5, 8 and 9, which leaves 6 and 7 free.
     */
    @Override
    public void makeRoomForEntries(int pStartPriority, int pNumberOfEntriesToAdd, Transaction pTransaction) throws SQLException {
        final Connection connection = pTransaction.getConnection();
        PreparedStatement statement = null;
        try {
            // The pinned condition is appended only when supportsPinning is true, and the fourth
            // parameter is bound under the same test, so placeholders and bindings always match.
            statement = connection.prepareStatement("update PoolEntry set priority = priority + ? where priority >= ? and poolID = ? "
                    + (supportsPinning() ? "and pinned = ?" : ""));
            statement.setInt(1, pNumberOfEntriesToAdd);
            statement.setInt(2, pStartPriority);
            statement.setInt(3, getPoolID());
            if (supportsPinning()) {
                statement.setBoolean(4, false);
            }
            statement.executeUpdate();
        } finally {
            DBUtil.closeQuietly(statement);
        }
    }

    /**
     * The pinned column is used only when PoolManager reports a schema after TWENTY_SIX. The
     * pinned-aware queries, the insert column list and GetHandlesAction all branch on this.
     */
    private boolean supportsPinning() {
        return poolManager.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX);
    }

    /**
     * Inserts a batch of entries into this pool within one transaction. execute first deletes the
     * existing rows for the same articles, then works out the priorities: after an anchor entry
     * given by id, at the end of the unpinned list, or inside the pinned block. It then inserts
     * the rows, reads them back to copy the entry ids into the given objects, and makes sure every
     * pooled article is in the pool's section. All events accumulate in events, and the caller
     * decides when to fire them.
     */
    public class AppendPoolEntriesAction implements ReentrantTransactionOperation
    {
        /**
         * The caller's array; its elements are changed in place: pool id, state, defaults,
         * priority, pinned flag and entry id.
         */
        private final PoolEntry[] mPoolEntries;
        /**
         * Id of the entry to insert next to, or -1 for no anchor.
         */
        private final long mPoolEntryId;
        /**
         * Holds one OBJECT_ADDED_TO event per inserted entry, followed by whatever
         * Section.addArticle returns for articles added to the section.
         */
        List<IOEvent> events = new ArrayList<IOEvent>();
        /**
         * When true, the entries get ascending priorities inside the pinned block; otherwise they
         * get descending priorities among the unpinned rows.
         */
        private final boolean mPinned;

        public AppendPoolEntriesAction(PoolEntry[] pPoolEntries, long pPoolEntryId, final boolean pPinned) {
            // A null array is rejected at once with IllegalArgumentException.
            Validate.notNull(pPoolEntries, "You may not update null poolentires");
            mPoolEntries = pPoolEntries;
            mPoolEntryId = pPoolEntryId;
            mPinned = pPinned;
        }

        public void execute(Transaction pTransaction) throws SQLException {
			// Order matters: the rows for these articles are deleted before anything else. After
			// the insert, each article then has a single row in this pool unless the batch itself
			// repeats an article, so addPoolEntries can match entry ids by article id alone.
			Fossil fossil = pTransaction.getIntrospector().getFossil(PersistentPoolEntry.class);
			
            //Delete existing poolentry that has a conflict with the new entries
            deleteConflictingContent(pTransaction);

			//Check for when the entries should be added
            PoolEntry appendAfter = null;
            // A startPriority of -1 means it is not decided yet; addPoolEntries then derives it
            // from the anchor or from the current maximum and counts downward.
            int startPriority = -1;
            int priorityIncrement = -1;
            // With an anchor id, the anchor must exist or NoSuchObjectException is thrown. For
            // unpinned inserts, the entries at or above the anchor's priority are first pushed up
            // by the batch size.
            if(mPoolEntryId != -1) {
                appendAfter = poolManager.getPoolEntry(mPoolEntryId);
                if(appendAfter == null) {
                    throw new NoSuchObjectException(String.format("PoolEntry with id %s does not exist", mPoolEntryId));
                }

                if(!mPinned) {
                    makeRoomForEntries(appendAfter.getPriority(), mPoolEntries.length,pTransaction);
                }
            }
            // Pinned inserts take their first slot from makeRoomForPinnedEntries and count upward
            // by one. This also applies with no anchor, where the block starts at priority 1.
            if(mPinned) {
                startPriority = makeRoomForPinnedEntries(appendAfter, mPoolEntries.length, pTransaction);
                priorityIncrement = 1;
            }

			addPoolEntries(pTransaction, appendAfter, fossil, startPriority, priorityIncrement, mPinned);
        }

        /**
         * Chooses the first priority for a pinned batch and moves pinned rows that would collide
         * out of the way. The start is 1 with no anchor, the anchor's priority + 1 if the anchor
         * is pinned, and otherwise 2 plus the number of handles that getAllHandles lists before
         * the anchor. Each pinned row whose priority falls in the target range moves to the slot
         * just past the range, and the range grows by one each time.
         */
        private int makeRoomForPinnedEntries(PoolEntry pAppendAfter, int pNumberOfEntries, Transaction pTransaction) throws SQLException {
            int priority = 1;
            final GetHandlesAction poolEntries = new GetHandlesAction(getPoolIDBD(), supportsPinning());
            poolEntries.execute(pTransaction);
            if(pAppendAfter == null || pAppendAfter.isPinned()) {
                if(pAppendAfter != null) {
                    priority = pAppendAfter.getPriority() + 1;
                }
            } else {
                priority = 2;
                for (EditableContentList.Handle handle : poolEntries.getAllHandles()) {
                    if(handle.getPoolEntryId() == pAppendAfter.getPoolEntryID()) {
                        break;
                    }
                    priority++;
                }
            }
            // Example: start 3 with two entries gives the range 3..4. A pinned row at 3 moves to 5
            // and the range becomes 3..5; a pinned row at 5 then moves to 6; a pinned row at 8
            // ends the loop because 8 is beyond 6.
            int previousPriority = priority + pNumberOfEntries - 1;
            PreparedStatement statement = null;
            try {
                statement = pTransaction.getConnection().prepareStatement("Update PoolEntry SET priority = ? WHERE poolID = ? AND poolEntryID = ?");

                // The break is only correct when getPinnedHandles lists the handles in ascending
                // priority; handles below the range meet neither test and are passed over.
                for (EditableContentList.Handle pinned : poolEntries.getPinnedHandles()) {
                    final long p = pinned.getPriority();
                    if(priority <= p && p <= previousPriority) {
                        statement.clearParameters();
                        previousPriority++;
                        statement.setInt(1, previousPriority);
                        statement.setBigDecimal(2, getPoolIDBD());
                        statement.setLong(3, pinned.getPoolEntryId());
                        statement.executeUpdate();
                    } else if(p > previousPriority) {
                        break;
                    }
                }
            } finally {
                DBUtil.closeQuietly(statement);
            }
            return priority;
        }

        private boolean areEntriesPinned(Transaction pTransaction) throws SQLException {
            if(!supportsPinning()) {
                return false;
            }
            StringBuilder articleIDs = new StringBuilder();
            for (PoolEntry poolEntry : mPoolEntries) {
                articleIDs.append(",").append(poolEntry.getArticleID());
            }
            PreparedStatement statement = null;
            try {
                statement = pTransaction.getConnection().prepareStatement(String.format("SELECT count(*) from PoolEntry WHERE PoolEntry.poolID = ? AND PoolEntry.articleID in (%s) and PoolEntry.pinned = ?", articleIDs.substring(1)));
                statement.setBigDecimal(1, getPoolIDBD());
                statement.setBoolean(2, true);
                ResultSet result = null;
                try {
                    result = statement.executeQuery();
                    if(result.next()) {
                        if(result.getInt(1) == 0) {
                            return false;
                        }
                        if(result.getInt(1) == mPoolEntries.length) {
                            return true;
                        }
                        throw new SQLException("Mixed set of pinned and unpinned entries");
                    }
                } finally {
                    DBUtil.closeQuietly(result);
                }
                return false;
            } finally {
                DBUtil.closeQuietly(statement);
            }
        }

        /**
         * Without a start priority, the first entry gets the anchor priority − 1 + count, or the
         * unpinned maximum + count, and each following entry gets one less. Example: an empty pool
         * (maximum 0) with three entries gives 3, 2 and 1. An anchor at 10, already shifted to 13
         * by makeRoomForEntries, with three entries gives 12, 11 and 10. With a start priority
         * (the pinned case), the entries count up from it.
         */
        private void addPoolEntries(Transaction pTransaction, PoolEntry pAppendAfter, Fossil pFossil, int pStartPriority, int pIncrement, boolean pPinned) throws SQLException {
            int priority;
            if(pStartPriority == -1) {
                if(pAppendAfter != null) {
                    priority = pAppendAfter.getPriority() - 1;
                } else {
                    priority = getMaxPriority(pTransaction);
                }
                priority += mPoolEntries.length;
            } else {
                priority = pStartPriority;
            }

            // Defaults applied before the insert: state 0 becomes the 'desked' state code, a
            // missing layout becomes -1, and missing activate and expire dates become the
            // PoolEntry INVALID_* constants. The pool id is always overwritten with this pool's
            // id.
            int deskedState = poolManager.getArticlePoolStateType("desked");
            for (PoolEntry entry : mPoolEntries) {
                entry.setPoolID(getPoolID());
                if(entry.getArticlePoolState() == 0) {
                    entry.setArticlePoolState(deskedState);
                }
                if(entry.getLayoutIDBD() == null) {
                    entry.setLayoutID(-1);
                }
                if(entry.getActivateDate() == null) {
                    entry.setActivateDate(PoolEntry.INVALID_ACTIVATEDATE);
                }
                if(entry.getExpireDate() == null) {
                    entry.setExpireDate(PoolEntry.INVALID_EXPIREDATE);
                }
                entry.setPriority(priority);
                // The pinned flag is set on every object, but it is stored only when
                // supportsPinning adds 'pinned' to the insert column list below.
                entry.setPinned(pPinned);
                priority += pIncrement;
                // Each event is keyed by pool and article under this pool's publication id, and
                // carries the assigned priority as 'priority'.
                IOEvent event = new IOEvent(this,
                        IOEvent.OBJECT_ADDED_TO,
                        new IOHashKey(IOAtom.OBJECTTYPE_POOL,
                                getPoolID(),getPublicationID()),
                        new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE,
                                entry.getArticleID(),getPublicationID()));
                int pri = entry.getPriority();
                event.setParameter("priority", pri);
                events.add(event);
            }

            // Fossil property names handed to insert; the entry id is not among them, so it is
            // learned by reading the rows back below.
            String[] properties = supportsPinning()
                    ? new String[]{"articleIDBD", "poolIDBD", "articlePoolStateBD", "priority", "layoutIDBD", "pinned", "activateDate", "expireDate"}
                    : new String[]{"articleIDBD", "poolIDBD", "articlePoolStateBD", "priority", "layoutIDBD", "activateDate", "expireDate"};
            pFossil.insert(mPoolEntries, properties, pTransaction.getConnection());

            // Both branches re-read all entries of the pool through a fresh GetPoolEntriesAction,
            // which bypasses the entries cache, and copy the entry id of the row with the matching
            // article id. Matching by article id works because deleteConflictingContent removed
            // the earlier rows for these articles.
            if(mPoolEntries.length == 1) {
                GetPoolEntriesAction lookup = new GetPoolEntriesAction();
                lookup.execute(pTransaction);
                for (PoolEntry candidate : lookup.result) {
                    if (candidate.getArticleID() == mPoolEntries[0].getArticleID()) {
                        mPoolEntries[0].setPoolEntryID(candidate.getPoolEntryID());
                        break;
                    }
                }
            } else {
                GetPoolEntriesAction gpea = new GetPoolEntriesAction();
                gpea.execute(pTransaction);
                //Update each pool entry with its id
                for (int i = 0; i < mPoolEntries.length; i++) {
                    final PoolEntry poolEntry = mPoolEntries[i];
                    for(int j = 0; j < gpea.result.length; j++) {
                        final PoolEntry newEntry = gpea.result[j];
                        if(newEntry.getArticleID() == poolEntry.getArticleID()) {
                            mPoolEntries[i].setPoolEntryID(newEntry.getPoolEntryID());
                            break;
                        }
                    }
                }
            }
            // Runs last, so the articles just inserted are among those checked against the
            // section.
            ensureArticleAreInSection(pTransaction);
        }

        /**
         * Returns the highest unpinned priority in the pool. On an empty pool, max() yields one
         * row holding NULL, which getInt reads as 0, so an append to an empty pool counts down
         * from the batch size.
         */
        private int getMaxPriority(Transaction pTransaction) throws SQLException {
            final Connection connection = pTransaction.getConnection();
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            try {
                statement = connection.prepareStatement("select max(priority) from PoolEntry where poolID = ? "  + (supportsPinning() ? " and pinned = ?" : ""));
                statement.setInt(1, getPoolID());
                if(supportsPinning()) {
                    statement.setBoolean(2, false);
                }

                resultSet = statement.executeQuery();
                if(!resultSet.next()) {
                    return 0;
                }
                return resultSet.getInt(1);
            } finally {
                DBUtil.closeQuietly(statement);
                DBUtil.closeQuietly(resultSet);
            }
        }

        /**
         * Deletes every row of this pool for each incoming article, pinned or not, so appending an
         * article that is already pooled moves it instead of duplicating it. The deleted count is
         * used only for debug logging.
         */
        private void deleteConflictingContent(Transaction pTransaction) throws SQLException {
            final String deletesql = "DELETE from PoolEntry WHERE PoolEntry.poolID = ? AND PoolEntry.articleID = ?";
            PreparedStatement deleteStmt = null;
            try {
                deleteStmt = pTransaction.getConnection().prepareStatement(deletesql);

                int deleted = 0;
                for (PoolEntry poolEntry : mPoolEntries) {
                    deleteStmt.clearParameters();
                    deleteStmt.setBigDecimal(1, getPoolIDBD());
                    deleteStmt.setBigDecimal(2, poolEntry.getArticleIDBD());
                    deleted += deleteStmt.executeUpdate();
                }
                if(mLogger.isDebugEnabled()) {
                    mLogger.debug("Removed " + deleted + " entries to make room for new pool entries.");
                }
            } finally {
                DBUtil.closeQuietly(deleteStmt);
            }
        }

		/**
		 * Looks up the pool's section in this transaction and finds every article in the pool, not
		 * only the new ones, that has no ArticleSection row for that section. Each such article is
		 * added through Section.addArticle, and the events it returns are collected.
		 */
		void ensureArticleAreInSection(Transaction pTrans) throws SQLException {
            Section section = sectionManager.getSection(pTrans, getSectionID(pTrans));
			
			PreparedStatement stmt = null;
			try
			{
				// Find all articles that belong to this pool but are not members 
				//  of the section. Add them to the section.
				stmt = pTrans.getConnection().prepareStatement(
					"SELECT articleID FROM PoolEntry WHERE poolID=? "
					+ "AND articleID NOT IN (SELECT articleID FROM ArticleSection WHERE sectionID=?)");
					
				stmt.setBigDecimal(1, getPoolIDBD());
				stmt.setBigDecimal(2, BigDecimal.valueOf(section.getSectionID()));
				
				// Add all articles not in this section.
				ResultSet rs = stmt.executeQuery();
				// The ResultSet is released when the statement is closed in finally, because JDBC
				// closes a statement's open result set along with it.
				while(rs.next())
				{
					int articleToAdd = rs.getInt(1);
		            if(mLogger.isDebugEnabled())
					   mLogger.debug("Adds article " + articleToAdd + " to section " + section.getSectionID());
					
					events.addAll(section.addArticle(pTrans, articleToAdd));
				}
			}
			finally
			{
				if(stmt != null)
					stmt.close();
			}
		}
	}
    
    /**
    * Append new PoolEntries to this pool.
    * @param pool 
    */
    public void addPoolentries(PoolEntry[] pool) throws SQLException
    {
        // Appends at the end, unpinned, in a transaction of its own, and fires the collected
        // events once doTransaction returns.
        AppendPoolEntriesAction apea = new AppendPoolEntriesAction(pool, -1, false);
        contentManager.doTransaction(apea);
        Iterator it = apea.events.iterator();
        while(it.hasNext())
        {
            poolManager.triggerEvent((IOEvent)it.next());
        }        
    }
    
    /**
     * Returns the events without firing them; the caller owns both the transaction and the event
     * dispatch.
     */
    public List addPoolentries(Transaction pTransaction, PoolEntry[] pPoolEntries) throws SQLException
    {
        return addPoolentries(pTransaction, -1, pPoolEntries, false);
    }

    /**
     * Full form: a pPoolEntryId of -1 means no anchor, and pPinned selects the pinned block. Runs
     * in the given transaction and returns the events unfired.
     */
    public List<IOEvent> addPoolentries(Transaction pTransaction, long pPoolEntryId, PoolEntry[] pPoolEntries, boolean pPinned) throws SQLException {
        AppendPoolEntriesAction apea = new AppendPoolEntriesAction(pPoolEntries, pPoolEntryId, pPinned);
        apea.execute(pTransaction);
        return apea.events;
    }
    
    /**
     * Writes existing entries back through the fossil's update and records one
     * OBJECT_RELATION_CHANGED event per entry, carrying its priority. Before the update, each
     * entry is forced onto this pool id and a null layout becomes -1. A null array is logged with
     * a stack trace, and the action returns without touching the database.
     */
    public class UpdatePoolEntriesAction implements TransactionOperation {
        PoolEntry[] poolentries;
        List events = new Vector();

        public UpdatePoolEntriesAction(PoolEntry[] pool2) {
            poolentries = pool2;
        }

        public void execute(Transaction t) throws SQLException {
            if (poolentries == null) {
                mLogger.error("poolentries == null", new Exception());
                return;
            }

            Connection conn = t.getConnection();
            Fossil c = t.getIntrospector().getFossil(PersistentPoolEntry.class);

            if (mLogger.isDebugEnabled())
                mLogger.debug("Updating " + poolentries.length + " pool entries");

            for (int i = 0; i < poolentries.length; i++) {
                poolentries[i].setPoolID(getPoolID());

                if (poolentries[i].getLayoutIDBD() == null) {
                    poolentries[i].setLayoutID(-1);
                }

                if (mLogger.isDebugEnabled())
                    mLogger.debug("Updating " + getPoolID() + " -> " + poolentries[i].getArticleID() + " (layout=" + poolentries[i].getLayoutID() + ").");
            }

            // The whole array is updated in one fossil call, and events are created only after it
            // returns, so a failing update produces none.
            c.update(poolentries, conn);

            // One event per updated entry.
            for (int i = 0; i < poolentries.length; i++) {
                IOEvent event = new IOEvent(this,
                        IOEvent.OBJECT_RELATION_CHANGED,
                        new IOHashKey(IOAtom.OBJECTTYPE_POOL,
                                poolentries[i].getPoolID(), getPublicationID()),
                        new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE,
                                poolentries[i].getArticleID(), getPublicationID()));
                int pri = poolentries[i].getPriority();
                event.setParameter("priority", pri);
                events.add(event);
            }
        }
    }    

    /**
    * Update PoolEntries in this pool.
    * @param pool
    */
    public void updatePoolentries(PoolEntry[] pool) throws SQLException
    {
        // This method leaves entries, liveEntries and the article maps untouched; call
        // expirePoolEntries to force a re-read of the arrays.
        UpdatePoolEntriesAction apea = new UpdatePoolEntriesAction(pool);
        contentManager.doTransaction(apea);
        Iterator it = apea.events.iterator();
        while(it.hasNext())
        {
            poolManager.triggerEvent((IOEvent)it.next());
        }        
    }

    /** 
    * Get value of article entry.
    * @param articleID unique artikel id
    * @return an object representing the pool entry between the provided article and this pool
    */    
    public PoolEntry getPoolEntry(int articleID)
    {
        // Double-checked lazy load: the volatile field is read without locking, and
        // initPoolEntries checks again under the lock. The field is copied to a local because a
        // failed load leaves it null, and then null is returned. For an article with several
        // entries, the map holds the highest-priority one.
        if(realPoolEntries == null)
            initPoolEntries();

        HashMap map = realPoolEntries;
        return map == null ? null : (PoolEntry)map.get(articleID);
    }

    /**
     * The transaction variant always assigns a map, even after an SQLException (the map is then
     * empty or partial), so no null check is needed here. The first caller's transaction decides
     * what stays cached for all later callers.
     */
    public PoolEntry getPoolEntry(Transaction t, int articleID)
    {
        if(realPoolEntries == null)
            initPoolEntries(t);

        return (PoolEntry)realPoolEntries.get(articleID);
    }

    /**
     * Returns every entry for the article in ascending priority, or null if the article has none
     * or the collection could not be loaded.
     */
    public List getAllPoolEntries(int articleID)
    {
        if(realPoolEntriesCollection == null)
            initPoolEntriesCollection();

        HashMap map = realPoolEntriesCollection;
        return map == null ? null : (List)map.get(articleID);
    }
    
    
    /**
     * Builds the article-to-entry map from getPoolEntries(t). Entries arrive ordered by priority,
     * so a later put for the same article replaces an earlier one. On an SQLException the error is
     * logged and whatever was collected is still published.
     */
    private synchronized void initPoolEntries(Transaction t)
    {
        if(realPoolEntries == null)
        {
            HashMap map = new HashMap();
            try
            {
                PoolEntry[] poolEntries = getPoolEntries(t);
    
                for(int i = 0; i < poolEntries.length; i++)
                {
                    Integer articleID = poolEntries[i].getArticleID();
                    map.put(articleID, poolEntries[i]);
                }
            }
            catch(SQLException dbe)
            {
                logError(dbe.getMessage());
            }
            realPoolEntries = map;

        }
    }
    
    /**
     * Groups the entries by article into lists that keep the query order. The map is published
     * only after a complete load; on an SQLException it stays null and the next call tries again.
     */
    private synchronized void initPoolEntriesCollection()
    {
        if(realPoolEntriesCollection == null)
        {
            HashMap map = new HashMap();
            try
            {
                PoolEntry[] poolEntries = getPoolEntries();
    
                for(int i = 0; i < poolEntries.length; i++)
                {
                    Integer articleID = poolEntries[i].getArticleID();
                    List entryList; 
                    if(!map.containsKey(articleID))
                    {
                        entryList = new ArrayList();
                        map.put(articleID, entryList);
                    }
                    else
					{
                        entryList = (List)map.get(articleID);
					}
					
                    entryList.add(poolEntries[i]);
                }
                realPoolEntriesCollection = map;
            }
            catch(SQLException dbe)
            {
                logError(dbe.getMessage());
            }

        }
    }

    /**
     * Unlike the transaction variant, an SQLException leaves the map unset, so a later lookup
     * tries again.
     */
    private synchronized void initPoolEntries()
    {
        if(realPoolEntries == null)
        {
            HashMap map = new HashMap();
            try
            {
                // Uses the cached full entry list when it is set, so the map reflects whatever
                // entries holds at that moment.
                PoolEntry[] poolEntries = getPoolEntries();
    
                for(int i = 0; i < poolEntries.length; i++)
                {
                    Integer articleID = poolEntries[i].getArticleID();
                    map.put(articleID, poolEntries[i]);
                }
                realPoolEntries = map;
            }
            catch(SQLException dbe)
            {
                logError(dbe.getMessage());
            }

        }
    }

    /**
    * Clears this pool from all entries. Make sure to know what you are doing before you apply this
    * method as it can't be undone.
    */    
    public class RemoveAllPoolEntriesAction implements TransactionOperation
    {
		/**
		 * -1 deletes every row of the pool. Any other value also filters on PoolEntry.codeID, the
		 * column the live query matches against the 'published' pool state.
		 */
		int mCodeID = -1;
		public RemoveAllPoolEntriesAction()
		{
		}
		public RemoveAllPoolEntriesAction(int pCodeID)
		{
			mCodeID = pCodeID;
		}
        public void execute(Transaction t) throws SQLException
        {
			StringBuilder sql = new StringBuilder("delete from PoolEntry where poolID=?");
			// The extra condition and its parameter are added under the same test, which keeps
			// placeholders and bindings aligned.
			if(mCodeID != -1)
				sql.append(" and codeID=?");

            PreparedStatement stmt = null;
			
			try
			{
				stmt = t.getConnection().prepareStatement(sql.toString());
				stmt.setBigDecimal(1, getPoolIDBD());
				if(mCodeID != -1)
					stmt.setBigDecimal(2, BigDecimal.valueOf(mCodeID));
					
				int deleted = stmt.executeUpdate();
			
				if(mLogger.isDebugEnabled())
					mLogger.debug("Deleted " + deleted + " rows from PoolEntry.");
			}
			finally
			{
				if(stmt != null)
					stmt.close();
			}
        }
    }
    
    /**
     * Clears the entries cache so the next full read goes to the database; liveEntries and the
     * article maps are left as they are. Always returns null.
     */
    public List removeAllPoolEntries(Transaction t, int codeId) throws SQLException
    {
        RemoveAllPoolEntriesAction action = new RemoveAllPoolEntriesAction(codeId);
        action.execute(t);
        entries = null;
        return null;
    }

    /**
     * Runs in a transaction of its own; this deletion produces no events.
     */
    public void removeAllPoolEntries() throws SQLException
    {
        RemoveAllPoolEntriesAction action = new RemoveAllPoolEntriesAction();
        contentManager.doTransaction(action);
        entries = null;
    }

    public List removeAllPoolEntries(Transaction t) throws SQLException
    {
        RemoveAllPoolEntriesAction action = new RemoveAllPoolEntriesAction();
        action.execute(t);
        entries = null;
        return null;
    }

    /**
     * Deletes every row linking one article to this pool. populate binds articleID and then
     * poolID, in the order of the placeholders in createSQL. execute emits a single
     * OBJECT_REMOVED_FROM event only when at least one row was deleted, so removing an absent
     * article stays silent.
     */
    class RemoveArticleFromPoolAction extends PreparedStatementTransactionOperation implements ReentrantTransactionOperation {

        final int mArticleId;

        List<IOEvent> events = new ArrayList<IOEvent>();

        public RemoveArticleFromPoolAction(int pArticleId) {
            mArticleId = pArticleId;
        }

        @Override
        protected void execute(PreparedStatement pStatement) throws SQLException {
            if(pStatement.executeUpdate() > 0) {
                IOEvent event = new IOEvent(this, IOEvent.OBJECT_REMOVED_FROM,
                        new IOHashKey(IOAtom.OBJECTTYPE_POOL, getPoolID(), getPublicationID()),
                        new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, mArticleId, getPublicationID()));

                // The deleted row's priority is never read, so 0 is sent as the priority
                // parameter.
                event.setParameter("priority", 0);

                events.add(event);
            }
        }

        @Override
        protected void populate(PreparedStatement pStatement) throws SQLException {
            pStatement.setInt(1, mArticleId);
            pStatement.setInt(2, getPoolID());
        }

        @Override
        protected String createSQL() {
            return "DELETE FROM PoolEntry where articleID=? AND poolID=?";
        }
    }
	
    /**
     * Deletes each given entry by the pool id, article id and priority held in the object, so a
     * row whose priority changed since the object was read is not matched and gets no event. The
     * entry's own pool id is used, not this pool's. A null array is logged and ignored.
     */
    public class RemovePoolEntriesAction2 implements TransactionOperation
    {
        PoolEntry[] pool;
        List events = new Vector();

        public RemovePoolEntriesAction2(PoolEntry[] pool2)
        {
            pool = pool2;
        }
        
        public void execute(Transaction t) throws SQLException
        {
            if(pool == null)
            {
                mLogger.error("pool == null", new Exception());
                return;
            }
            
			Connection conn = t.getConnection();
			
			for(int i = 0; i < pool.length; i++)
            {
                PreparedStatement statement = null;

                try {

				    // A new statement is prepared and closed for every entry.
				    statement = conn.prepareStatement("DELETE from PoolEntry WHERE poolID=? AND articleID=? AND priority=?");
                    
                    statement.setInt(1, pool[i].getPoolID());
                    statement.setInt(2, pool[i].getArticleID());
                    statement.setInt(3, pool[i].getPriority());

                    contentManager.logDebug("Deleting article " + pool[i].getArticleID() +
                            " with priority " + pool[i].getPriority() +
                            " from pool " + pool[i].getPoolID());
                    int result = statement.executeUpdate();
                    if(result > 0) {
                        events.add(new IOEvent(this,
                                IOEvent.OBJECT_REMOVED_FROM,
                                new IOHashKey(IOAtom.OBJECTTYPE_POOL, pool[i].getPoolID(),getPublicationID()),
                                new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, pool[i].getArticleID(),getPublicationID())));
                    }
                } finally {
                    if(statement != null) {
                        statement.close();
                    }
                }
            }
        }
    }

    /**
     * Fires the removal events once doTransaction returns.
     */
    public void removePoolentries(PoolEntry[] pool) throws SQLException
    {
        RemovePoolEntriesAction2 rpea = new RemovePoolEntriesAction2(pool);
        contentManager.doTransaction(rpea);
        Iterator it = rpea.events.iterator();
        while(it.hasNext())
        {
            poolManager.triggerEvent((IOEvent)it.next());
        }
    }

    /**
    * Removes current pool list and replaces with a new. The event contains all removed/inserted pool entries.
    */
    public class RemoveAndAddPoolEntriesAction implements TransactionOperation
    {
        /**
         * Replaces the pool's contents with the given array and reports the difference by article
         * id. Articles only in the old list get removal events. Articles whose article, pool,
         * layout or priority values differ get relation-changed events carrying the new and old
         * priority. Articles only in the new list get added events.
         */
        PoolEntry[] pool;
        List<IOEvent> events = new ArrayList<IOEvent>();
        /**
         * -1 removes every entry first; any other value removes only the entries with that codeID,
         * while the old list used for comparison still holds all of them.
         */
        int codeId = -1;
        public RemoveAndAddPoolEntriesAction(PoolEntry[] pool2)
        {
            pool = pool2;
        }
        public RemoveAndAddPoolEntriesAction(PoolEntry[] pool2, int codeId)
        {
            pool = pool2;
            this.codeId = codeId;
        }
        
        public void execute(Transaction t) throws SQLException
        {
            if(pool == null)
            {
                mLogger.error("pool == null", new Exception());
                return;
            }

            // Read before the delete. getPoolEntries(t) may answer from the entries cache, which
            // removeAllPoolEntries clears right after.
            PoolEntry[] old = getPoolEntries(t);
            
			if(codeId != -1)
				removeAllPoolEntries(t, codeId);
			else
				removeAllPoolEntries(t);

			// Keep only the creation events whose object key has type 2.
			List<IOEvent> tmp = addPoolentries(t, pool);
			// Keeps only OBJECT_ADDED_TO events whose object key is of section type. The per-entry
			// events built by addPoolEntries carry pool and article keys, so they are dropped here
			// and replaced by the difference computed below.
			for(IOEvent event : tmp)
			{
				if(event.getType() == IOEvent.OBJECT_ADDED_TO && event.getObjectKey().getObjectType() == IOAtom.OBJECTTYPE_SECTION)
					events.add(event);
			}

            // The priorities compared below are the ones addPoolEntries just assigned to these
            // objects, so a reorder shows up as a change event.
            HashMap<BigDecimal, PoolEntry> newEntries = new HashMap<BigDecimal, PoolEntry>();
            
            for(int i = 0; i < pool.length; i++)
            {
                newEntries.put(pool[i].getArticleIDBD(), pool[i]);
            }

            // If the old list holds an article twice, the later, higher-priority entry is the one
            // compared.
            HashMap<BigDecimal, PoolEntry> oldEntries = new HashMap<BigDecimal, PoolEntry>();
            
            for(int i = 0; i < old.length; i++)
            {
                oldEntries.put(old[i].getArticleIDBD(), old[i]);
            }
            
			// Kolla om poolentries ändrats.
			for(PoolEntry oldPE : oldEntries.values())
            {
                PoolEntry newPE = newEntries.get(oldPE.getArticleIDBD());
                
                if(newPE == null)
                {
                    // Antar att pool entry plockats bort.
                    if(mLogger.isDebugEnabled())
                        mLogger.debug("PersistentPool: remove: poolID=" + oldPE.getPoolID() + " articleID=" + oldPE.getArticleID());
                    
                    int pri = oldPE.getPriority();
                    IOEvent event = new IOEvent(this,
                                        IOEvent.OBJECT_REMOVED_FROM,
                                        new IOHashKey(IOAtom.OBJECTTYPE_POOL,
                                                      oldPE.getPoolID(),getPublicationID()),
                                        new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE,
                                                      oldPE.getArticleID(),getPublicationID()));
                    event.setParameter("priority", pri);
                    events.add(event);
                }
                else if(newPE.getArticleID() != oldPE.getArticleID() ||
                        newPE.getPoolID() != oldPE.getPoolID() ||
                        newPE.getLayoutID() != oldPE.getLayoutID() ||
                        newPE.getPriority() != oldPE.getPriority())
                {
                    // Något i poolentry har ändrats.
                    if(mLogger.isDebugEnabled())
                        mLogger.debug("PersistentPool: change: poolID=" + oldPE.getPoolID() + " articleID=" + oldPE.getArticleID());
                    
                    IOEvent event = new IOEvent(this,
                                        	    IOEvent.OBJECT_RELATION_CHANGED,
                                        	    new IOHashKey(IOAtom.OBJECTTYPE_POOL,
                                                   		      oldPE.getPoolID(),getPublicationID()),
                                        	    new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE,
                                                      		  oldPE.getArticleID(),getPublicationID()));
                    // A changed entry carries the new priority and, as oldPriority, the previous
                    // one.
                    int pri = newPE.getPriority();
                    int oldPri = oldPE.getPriority();
                    event.setParameter("priority", pri);
                    event.setParameter("oldPriority", oldPri);
                    events.add(event);
                }
                
                newEntries.remove(oldPE.getArticleIDBD());
            }
            
            // Alla quarvarande poolentries har hanterats. Det som ligger i newEntries-listan
            //  måste vara nya poolenties
            for(PoolEntry newPE : newEntries.values())
            {
                if(mLogger.isDebugEnabled())
                    mLogger.debug("PersistentPool: create: poolID=" + newPE.getPoolID() + " articleID=" + newPE.getArticleID());
                    
                IOEvent event = new IOEvent(this,
                                    	    IOEvent.OBJECT_ADDED_TO,
                                    	    new IOHashKey(IOAtom.OBJECTTYPE_POOL,
                                               		      newPE.getPoolID(),getPublicationID()),
                                    	    new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE,
                                                  		  newPE.getArticleID(),getPublicationID()));
                int pri = newPE.getPriority();
                event.setParameter("priority", pri);
                events.add(event);
            }            
        }
    }

	/**
	 * With a null transaction the action runs in one of its own through doTransaction, otherwise
	 * inside t; either way the events are returned to the caller and not fired here.
	 */
	public List<IOEvent> removeAndAddPoolentries(PoolEntry[] pool, Transaction t) throws SQLException
	{
        RemoveAndAddPoolEntriesAction raapea = new RemoveAndAddPoolEntriesAction(pool);

        if(t == null)
		{
			contentManager.doTransaction(raapea);
		}
		else
		{
			raapea.execute(t);
		}
        return raapea.events;
    }

    /**
    * Removes current pool list and replaces with a new. The event contains all removed/inserted pool entries.
    */
    public void removeAndAddPoolentries(PoolEntry[] pool, int codeId) throws SQLException
    {
        // Fires all events through triggerEvents once doTransaction returns.
        RemoveAndAddPoolEntriesAction raapea = new RemoveAndAddPoolEntriesAction(pool, codeId);
        contentManager.doTransaction(raapea);
        poolManager.triggerEvents(raapea.events);
    }

   /**
    * Is this article in pool at this moment.
    * @param articleID unique artikel id
    */    
    public boolean inPool(int articleID) throws SQLException
    {
        // Linear scan of getPoolEntries(), which may be the cached entries array.
        PoolEntry[] pool = getPoolEntries();
        for(int i = 0; i < pool.length; i++)
        {
            if(pool[i].getArticleID() == articleID)
                return true;
        }    
        return false;
    }

    /**
     * Same scan over the list read in the given transaction, or over the cache if it is already
     * set.
     */
    public boolean inPool(Transaction t, int articleID) throws SQLException
    {
        PoolEntry[] pool = getPoolEntries(t);
        for(int i = 0; i < pool.length; i++)
        {
            if(pool[i].getArticleID() == articleID)
                return true;
        }

        return false;
    }

    /**
     * Preload pool into priorityEntries hash.
    */
    public void loadArticlePool() throws SQLException
    {
        // Copies article id → priority from getPoolEntries() into priorityEntries; existing keys
        // are overwritten, and the table is not cleared first.
        PoolEntry[] pe = getPoolEntries();
        for(int i = 0; i < pe.length; i++)
        {
            priorityEntries.put(pe[i].getArticleID(), pe[i].getPriority());
        }

        loadedArticlePool = true;
    }
    
    /**
     * Loads the priority map on first use; an article that is not in the map yields 0.
     */
    public int getPriority(int articleID) throws SQLException
    {

        if(!loadedArticlePool)
            loadArticlePool();

        Integer i = (Integer)priorityEntries.get(articleID);
        if(i != null)
            return i.intValue();
        return 0;

    }
    /**
     * Reads the pool's entries in ascending priority, joined to ArticleMetaContent and excluding
     * articles whose type is 'section'. Live mode adds more conditions: the entry's state must be
     * 'published', both the entry's and the article's date windows must contain now (a null
     * article date counts as open), and the article state must be 'published', or 'published' or
     * 'preview' for a frontpagePreview pool.
     */
    public class GetPoolEntriesAction implements ReentrantTransactionOperation
    {
        PoolEntry[] result;
        /**
         * Defaults to false; now is bound only when this is true, so the no-argument constructor
         * can leave it null.
         */
        boolean mOnlyLive = false;

        // One timestamp shared by all date comparisons of the live query.
        Timestamp now = null;

        public GetPoolEntriesAction()
        {
        }
        
        public GetPoolEntriesAction(boolean pOnlyLive)
        {
            // Captures the current time once, so every date condition uses the same instant.
            this(pOnlyLive, new Timestamp(System.currentTimeMillis()));
        }

        public GetPoolEntriesAction(boolean pOnlyLive, Timestamp now)
        {
            mOnlyLive = pOnlyLive;
            this.now = now;
        }

        public void execute(Transaction t) throws SQLException
        {
            Connection conn = t.getConnection();
            PoolEntry pe = articleManager.getPersistentFactory().createPoolEntry();
            Fossil c = t.getIntrospector().getFossil(pe.getClass());

            StringBuilder sql = new StringBuilder(554);
            sql.append("SELECT ");
            sql.append(FossilUtil.getColumnString(c));
			// Preview pools accept one extra article state; this flag drives both the SQL text and
			// the ninth parameter, which keeps them in step.
			boolean isPreview = (getPoolType() == poolManager.getPoolType("frontpagePreview"));
            sql.append(" FROM PoolEntry, ArticleMetaContent WHERE poolID=? AND PoolEntry.articleID=ArticleMetaContent.articleID AND ArticleMetaContent.codeID!=?");
			if(mOnlyLive)
			{
                sql.append(" AND PoolEntry.codeID=? AND PoolEntry.activateDate<=? AND PoolEntry.expireDate>=?" +
                        " AND (ArticleMetaContent.activateDate is null or ArticleMetaContent.activateDate<=?)" +
                        " AND (ArticleMetaContent.expireDate is null or ArticleMetaContent.expireDate>=?)");
				
				if(isPreview)
					sql.append(" AND ArticleMetaContent.Art_codeID in(?,?)");
				else
					sql.append(" AND ArticleMetaContent.Art_codeID=?");
			}
				
            sql.append(" ORDER BY PoolEntry.priority");

            PreparedStatement stmt = null;
			
			try
			{
				stmt = conn.prepareStatement(sql.toString());
				// Parameters: 1 is the pool id and 2 the excluded section article type. In live
				// mode, 3 is the published pool state, 4 to 7 the same timestamp for the entry and
				// article date windows, 8 the published article state, and 9 the preview state for
				// preview pools.
				stmt.setBigDecimal(1, getPoolIDBD());
				stmt.setBigDecimal(2, BigDecimal.valueOf(articleManager.getArticleType("section")));
                if(mOnlyLive)
                {
					stmt.setBigDecimal(3, BigDecimal.valueOf(poolManager.getArticlePoolStateType(t, "published")));
					stmt.setTimestamp(4, now);
					stmt.setTimestamp(5, now);
					stmt.setTimestamp(6, now);
					stmt.setTimestamp(7, now);
                    stmt.setBigDecimal(8, BigDecimal.valueOf(articleManager.getStateType("published")));
					
					if(isPreview)
						stmt.setBigDecimal(9, BigDecimal.valueOf(articleManager.getStateType("preview")));
                }

				ResultSet rs = stmt.executeQuery();	
                List list = new ArrayList();
				while(rs.next())
				{
					// processResultSetRow builds one entry object per row from the columns listed
					// by getColumnString.
					list.add(c.processResultSetRow(rs));
				}
                result = (PoolEntry[])list.toArray(new PoolEntry[list.size()]);
			}
			finally
			{
				if(stmt != null)
					stmt.close();
			}
        }
    }

    /**
     * Return pool entries from the instance's current pool id. Result is cached for better speed.
     */ 
    public PoolEntry[] getPoolEntries() throws SQLException
    {
        // With no transaction and the full list, the result is served from entries if set;
        // otherwise it is read through doQuery and cached.
        return getPoolEntries(null, false);
    }

    public PoolEntry[] getPoolEntries(Transaction t) throws SQLException
    {
        return getPoolEntries(t, false);
    }

    public PoolEntry[] getPoolEntries(boolean onlyLive) throws SQLException
    {
        return getPoolEntries(null, onlyLive);
    }

    /**
     * With an explicit time the cache is neither read nor written; a null time falls back to the
     * cached path, which uses the current time.
     */
    public PoolEntry[] getPoolEntries(boolean onlyLive, Timestamp now) throws SQLException
    {
        if (now == null) {
            return getPoolEntries(onlyLive);
        }

        GetPoolEntriesAction gpea = new GetPoolEntriesAction(onlyLive,now);
        contentManager.doQuery(gpea);
        return gpea.result;
    }

    /**
     * Two independent caches: entries holds the full list and liveEntries the live list. A hit
     * returns the cached array itself, so every caller shares the same element objects. A miss
     * queries in t when one is given, otherwise through doQuery, and stores the result. A cached
     * live list keeps the time of its first read until expirePoolEntries clears it.
     */
    public PoolEntry[] getPoolEntries(Transaction t, boolean onlyLive) throws SQLException
    {
        if(entries != null && !onlyLive)
            return entries;
        else if(liveEntries != null && onlyLive)
            return liveEntries;

        GetPoolEntriesAction gpea = new GetPoolEntriesAction(onlyLive);
        if(t != null)
        {
            gpea.execute(t);
        }
        else
        {
            contentManager.doQuery(gpea);
        }

		if(!onlyLive)
            entries = gpea.result;
		else
			liveEntries = gpea.result;

        return gpea.result;
    }

    /**
     * onlyLive true drops only the live cache; false drops both arrays. The article-keyed maps and
     * priorityEntries are not reset here.
     */
    public void expirePoolEntries(boolean onlyLive)
    {
        if(onlyLive)
            liveEntries = null;
        else
        {
            liveEntries = null;
            entries = null;
        }
    }

    /**
     * returns a fossil for this object
     */
    public Fossil createFossil()
    {
        // Maps this class's properties onto columns of the Pool table. The uuid column is mapped
        // only when the constructor flag allows it, and poolIDBD is registered as the fossil's
        // key.
        Fossil c = new SearchFossil();

        c.addColumnProperty(new ColumnProperty(getClass(), "poolTypeBD", "Pool", "codeID"));
        c.addColumnProperty(new ColumnProperty(getClass(), "ruleTypeBD", "Pool", "Poo_codeID"));
        c.addColumnProperty(new ColumnProperty(getClass(), "expireDate", "Pool", "expireDate"));
        c.addColumnProperty(new ColumnProperty(getClass(), "activateDate", "Pool", "activateDate"));
        c.addColumnProperty(new ColumnProperty(getClass(), "creationDate", "Pool", "creationDate"));
        c.addColumnProperty(new ColumnProperty(getClass(), "lastModifiedDate", "Pool", "lastModifiedDate"));
        c.addColumnProperty(new ColumnProperty(getClass(), "poolIDBD", "Pool", "poolID"));
        c.addColumnProperty(new ColumnProperty(getClass(), "name", "Pool", "name"));
		if(mDoWeHaveTheUuidColumn) {
			c.addColumnProperty(new ColumnProperty(getClass(), "UUID", "Pool", "uuid"));
		}
        
        c.addKey("poolIDBD");
        
        return c;
    }

    public String getElements() throws SQLException
    {
		return getElements(null);
	}
	
    public String getElements(Transaction t) throws SQLException
    {
        // Fetched from PoolManager once per instance, using t when given; a null result is not
        // kept, so the next call fetches again.
        if(mElements == null)
            mElements = poolManager.getElements(getPoolID(),t); 

        return mElements;
    }

	public void setElements(String pElements) {

        // null becomes an empty string, which also keeps getElements from fetching again.
        if(pElements == null) {
            pElements = "";
        }
        
		mElements = pElements;

    }
    
}

/*
 * Stores and reads pools, the database groups of article entries that sections hold through
 * SectionPool rows, and keeps their PoolEntry rows in step with each pool's XML elements text.
 * Each database job is an inner TransactionOperation. It either runs as its own unit through
 * mContentManager.doQuery or doTransaction, or executes on a caller's Transaction. The public
 * wrappers then read the action's result field or fire the IOEvents it collected. updatePool and
 * deleteDraftPool chain several actions into one CompositeTransactionOperation for frontpage and
 * frontpageDraft switches, and fire events only after it returns.
 */
package neo.xredsys.content.pool;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import neo.dbaccess.CompositeTransactionOperation;
import neo.dbaccess.DBUtil;
import neo.dbaccess.DatabaseSchema;
import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.dynamo.SearchFossil;
import neo.util.TimeUtil;
import neo.xredsys.Pool;
import neo.xredsys.PoolEntry;
import neo.xredsys.Section;
import neo.xredsys.SectionPool;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.config.ServerConfig;
import neo.xredsys.content.AbstractManager;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.dao.TypeDao;
import neo.xredsys.persistent.PersistentFactory;
import neo.xredsys.persistent.PersistentPool;
import neo.xredsys.persistent.PersistentPoolEntry;
import neo.xredsys.persistent.PersistentSection;
import neo.xredsys.persistent.PersistentSectionPool;
import neo.xredsys.services.fossil.Fossil;

import nu.xom.Document;
import nu.xom.Nodes;
import nu.xom.ParsingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The logger, validateNotNull, asArray, event triggering and the section and article manager
 * lookups used below are not declared here and come from AbstractManager or its supertypes.
 */
public class PoolManager extends AbstractManager {

    /**
     * Runs every self-contained action: doQuery for reads and for the article-removal deletes,
     * doTransaction for writes and composites. It also supplies getColumnValue for validateUUID.
     */
    @Inject
    private ContentManager mContentManager;
    /**
     * Creates the empty PersistentPool and PersistentPoolEntry objects whose classes key the
     * Fossil lookups that build the SQL for pool and entry rows.
     */
    @Inject
    private PersistentFactory mPersistentFactory;
    /**
     * Supplies the database schema; inserts and updates write a UUID column only when the schema
     * is after TWENTY_SIX.
     */
    @Inject
    private ServerConfig mServerConfig;
    /**
     * Three TypeDao fields share one type and differ only by name. This one maps article pool
     * state names such as "published" to codes, mPoolTypeDao maps pool types such as "frontpage",
     * and mPoolRuleDao maps rule types.
     */
    @Inject
    private TypeDao mArticlePoolStateDao;
    @Inject
    private TypeDao mPoolTypeDao;
    @Inject
    private TypeDao mPoolRuleDao;

    public PoolManager() {
        super();
    }

    /**
     * Sets only two of the six dependencies. The server config and the three DAOs stay null here,
     * so type lookups and the schema check in insert and update need them supplied some other way
     * before use.
     */
    PoolManager(final ContentManager pContentManager,
                final PersistentFactory pPersistentFactory) {
        mContentManager = pContentManager;
        mPersistentFactory = pPersistentFactory;
    }

    /**
     * Runs the superclass start first, then checks every injected dependency by name at service
     * start instead of at first use inside an action.
     */
    @Override
    protected void startService() throws Exception {
        super.startService();
        validateNotNull(mContentManager, "contentManager");
        validateNotNull(mPersistentFactory, "persistentFactory");
        validateNotNull(mServerConfig, "serverConfig");
        validateNotNull(mArticlePoolStateDao, "articlePoolState");
        validateNotNull(mPoolTypeDao, "poolTypeDao");
        validateNotNull(mPoolRuleDao, "poolRuleDao");
    }

    public DatabaseSchema getDatabaseSchema() {
        return mServerConfig.getDatabaseSchema();
    }

    /**
     * Takes a section ID, not a pool ID: DeletePoolAction passes the section that held the pool,
     * and that whole section is expired through the section manager.
     */
    public void expirePool(int sectionID) {
        SectionManager.getSectionManager().expireSection(sectionID, false);
    }

    /**
     * Orders pools newest activate date first, with pools that lack a date at the end. For a pool
     * activated earlier than another, date1.before(date2) yields 1, so the earlier pool sorts
     * after the later one. Two null dates or two equal dates compare as 0, and Arrays.sort on
     * objects keeps their relative order.
     */
    public class SortByActivateDate implements Comparator {

        public int compare(Object o1, Object o2) {
            Pool p1 = (Pool) o1;
            Pool p2 = (Pool) o2;
            Timestamp date1 = p1.getActivateDate();
            Timestamp date2 = p2.getActivateDate();
            int ret = 0;
            // A null date on the first pool alone pushes it behind the second.
            if (date1 == null && date2 != null) {
                ret = 1;
            } else if (date2 == null && date1 != null) {
                ret = -1;
            } else if (date1 == null && date2 == null) {
                ret = 0;
            } else if (date1.before(date2)) {
                ret = 1;
            } else if (date2.before(date1)) {
                ret = -1;
            }

            return ret;
        }
    }

    /**
     * One shared instance is enough because the comparator keeps no state.
     */
    SortByActivateDate sortByActivateDate = new SortByActivateDate();

    /**
     * Sorts the array in place. "activateDate" is the only rule acted on: any other rule leaves
     * the array as given, and a null rule throws NullPointerException from equals.
     */
    public void sortByGivenRule(Pool p[], String rule) {
        if (rule.equals("activateDate")) {
            Arrays.sort(p, sortByActivateDate);
        }
    }

    public int getPoolType(String type) {
        return mPoolTypeDao.getType(type);
    }

    /**
     * The transaction is ignored and the lookup goes straight to the DAO, as in the other
     * Transaction overloads of the type lookups.
     */
    public int getPoolType(Transaction t, String type) {
        return getPoolType(type);
    }

    /**
     * Returns the DAO's full name-to-code map.
     */
    public Map<String, Integer> getPoolTypes() {
        return mPoolTypeDao.getTypes();
    }

    public int getRuleType(String type) {
        return mPoolRuleDao.getType(type);
    }

    public int getRuleType(Transaction t, String type) {
        return getRuleType(type);
    }

    public Map<String, Integer> getRuleTypes() {
        return mPoolRuleDao.getTypes();
    }

    public Map<String, Integer> getArticlePoolStates() {
        return mArticlePoolStateDao.getTypes();
    }

    public int getArticlePoolStateType(String type) {
        return mArticlePoolStateDao.getType(type);
    }

    public int getArticlePoolStateType(Transaction t, String type) {
        return getArticlePoolStateType(type);
    }

    /**
     * Loads one pool by ID and then fills in its publication ID from the Section table. The
     * publicationID field passed in is only echoed by toString; the value set on the pool is the
     * referenceID of a section linked through SectionPool.
     */
    public class GetPoolAction implements TransactionOperation {
        int poolID;
        int publicationID;
        Pool p;

        public GetPoolAction(int poolID, int publicationID) {
            this.poolID = poolID;
            this.publicationID = publicationID;
        }

        public void execute(Transaction t) throws SQLException {
            PersistentPool phandle = mPersistentFactory.createPool();
            phandle.setPoolID(poolID);
            Fossil c = t.getIntrospector().getFossil(phandle.getClass());
            // The Fossil selects by the prototype handle, whose only set field is the pool ID. A
            // null result skips the publication lookup and leaves p null for the caller.
            p = (Pool) c.select(phandle, t.getConnection());


            if (p != null) {
                String sql = "select referenceID from Section S, SectionPool "
                        + "where S.sectionID = SectionPool.sectionID and "
                        + "SectionPool.poolID = ?";

                PreparedStatement st = null;
                try {
                    st = t.getConnection().prepareStatement(sql);
                    st.setBigDecimal(1, BigDecimal.valueOf(poolID));
                    ResultSet rs = st.executeQuery();
                    // Only the first linked section is read. With no SectionPool row, the
                    // publication ID stays as the select loaded it.
                    if (rs.next()) {
                        p.setPublicationID(rs.getInt(1));
                    }
                } finally {
                    // Closing the statement also closes its result set under JDBC, so rs needs no
                    // close of its own.
                    if (st != null) {
                        st.close();
                    }
                }
            }
        }

        public String toString() {
            return new StringBuilder()
                    .append(getClass().getName())
                    .append(";poolID=")
                    .append(poolID)
                    .append(";pubID=")
                    .append(publicationID)
                    .toString();
        }
    }

    /**
     * Runs the lookup as its own query through the content manager and returns whatever the Fossil
     * select produced for that entry ID.
     */
    public PoolEntry getPoolEntry(final long pPoolEntryId) throws SQLException {
        final GetPoolEntryAction action =
                new GetPoolEntryAction(pPoolEntryId);
        mContentManager.doQuery(action);
        return action.poolEntry;
    }

    /**
     * Same lookup executed directly on the caller's transaction, so it sees that transaction's own
     * earlier writes.
     */
    public PoolEntry getPoolEntry(final long pPoolEntryId, final Transaction pTransaction)
            throws SQLException {
        final GetPoolEntryAction action =
                new GetPoolEntryAction(pPoolEntryId);
        action.execute(pTransaction);
        return action.poolEntry;
    }

    /**
     * The publicationID argument does not filter the select; the returned pool's publication comes
     * from its section.
     */
    public Pool getPool(int poolID, int publicationID) throws SQLException {
        GetPoolAction gpa = new GetPoolAction(poolID, publicationID);
        mContentManager.doQuery(gpa);
        return gpa.p;
    }

    /**
     * Transaction variant used by DeletePoolAction, which passes 0 for the publication ID that the
     * action ignores.
     */
    public Pool getPool(Transaction t, int poolID, int publicationID)
            throws SQLException {
        GetPoolAction gpa = new GetPoolAction(poolID, publicationID);
        gpa.execute(t);
        return gpa.p;
    }

    /**
     * Collects every pool of one type in one publication, grouped by the section that holds it.
     * The result maps each section ID (an Integer) to a Vector of Pool objects, and it stays empty
     * when nothing matches.
     */
    public class GetPoolsAction implements TransactionOperation {
        int publicationID;
        int type;
        Hashtable pools = new Hashtable();

        public GetPoolsAction(int publicationID, String type)
                throws SQLException {
            this.publicationID = publicationID;
            // The type name is turned into its code here in the constructor, through the DAO
            // rather than through the transaction.
            this.type = getPoolType(type);
        }

        public void execute(Transaction t) throws SQLException {
            PersistentPool phandle = mPersistentFactory.createPool();
            Fossil p = t.getIntrospector().getFossil(phandle.getClass());
            Fossil sp = t.getIntrospector().getFossil(PersistentSectionPool.class);

            // The combined Fossil lists SectionPool columns before Pool columns. That order is
            // what makes each processed row below an array with the SectionPool at index 0 and the
            // Pool at index 1.
            Fossil c = new Fossil();
            c.addColumnProperties(sp.getColumnProperties());
            c.addColumnProperties(p.getColumnProperties());

            StringBuilder sql = new StringBuilder();
            sql.append(c.getSelectStatement());
            // The type code and the publication ID are ints appended to the SQL text; the
            // publication limits the sections by Section.referenceID.
            sql.append(" where Pool.codeID=");
            sql.append(this.type);
            sql.append(" and SectionPool.sectionID in ")
                    .append("(select sectionID from Section")
                    .append(" where referenceID=")
                    .append(publicationID)
                    .append(")");
            sql.append(" and Pool.poolID=SectionPool.poolID");

            if (mLogger.isDebugEnabled()) {
                mLogger.debug(sql.toString());
            }
            Statement stmt = null;
            try {
                stmt = t.getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(sql.toString());
                Object[] o = c.processResultSet(rs);

                for (int i = 0; i < o.length; i++) {
                    Object[] elem = (Object[]) o[i];
                    SectionPool tmpSectionPool = (SectionPool) elem[0];
                    Pool tmpPool = (Pool) elem[1];
                    Integer sectionID = tmpSectionPool.getSectionID();
                    // The first pool seen for a section creates that section's Vector. For rows
                    // (section 10, pool 1), (10, 2) and (11, 3), the table ends as 10 -> [1, 2]
                    // and 11 -> [3].
                    Vector tmp = (Vector) pools.get(sectionID);
                    if (tmp == null) {
                        tmp = new Vector();
                        pools.put(sectionID, tmp);
                    }
                    tmp.addElement(tmpPool);
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }

        public String toString() {
            return new StringBuilder().append(getClass().getName())
                    .append(";type=")
                    .append(type)
                    .append(";pubID=")
                    .append(publicationID)
                    .toString();
        }
    }

    /**
     * Own-query wrapper; the Transaction overload below runs the same action on the caller's
     * connection.
     */
    public Hashtable getPools(int publicationID, String type)
            throws SQLException {
        GetPoolsAction gpa = new GetPoolsAction(publicationID, type);
        mContentManager.doQuery(gpa);
        return gpa.pools;
    }

    public Hashtable getPools(Transaction t, int publicationID, String type)
            throws SQLException {
        GetPoolsAction gpa = new GetPoolsAction(publicationID, type);
        gpa.execute(t);
        return gpa.pools;
    }

    /**
     * Inserts one pool row, writes its elements text and records an OBJECT_CREATED event. The
     * events are left for the caller to fire.
     */
    public class InsertPoolAction implements ReentrantTransactionOperation {
        PersistentPool mPersistentPool;
        public List<IOEvent> events = new ArrayList<IOEvent>();

        public InsertPoolAction(PersistentPool pPersistentPool) {
            mPersistentPool = pPersistentPool;
        }

        public void execute(Transaction t) throws SQLException {
            Fossil c = t.getIntrospector().getFossil(mPersistentPool.getClass());
            // The column list names only what is set. The two dates are always written. Pool and
            // rule types are written only when positive, and activate date, expire date and name
            // only when non-null, so unset columns are left out of the insert.
            Vector<String> cols = new Vector<String>();
            cols.addElement("creationDate");
            cols.addElement("lastModifiedDate");

            if (mPersistentPool.getPoolType() > 0) {
                cols.addElement("poolTypeBD");
            }
            if (mPersistentPool.getActivateDate() != null) {
                cols.addElement("activateDate");
            }
            if (mPersistentPool.getExpireDate() != null) {
                cols.addElement("expireDate");
            }
            if (mPersistentPool.getRuleType() > 0) {
                cols.addElement("ruleTypeBD");
            }
            if (mPersistentPool.getName() != null) {
                cols.addElement("name");
            }
            // On schemas after TWENTY_SIX each new pool gets a fresh random UUID, which is also
            // written back onto the object.
            if (mServerConfig.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX)) {
                mPersistentPool.setUUID(UUID.randomUUID().toString());
                cols.addElement("UUID");
            }
            //
            // Set create and lastModified date
            //
            Timestamp now = TimeUtil.getCurrentTimestamp();
            // Both timestamps are the same instant, so a new pool starts with equal creation and
            // last-modified dates.
            mPersistentPool.setCreationDate(now);
            mPersistentPool.setLastModifiedDate(now);
            c.insert(mPersistentPool, asArray(cols), t.getConnection());
            // The pool ID read here becomes the object's ID. insertElements then updates by that
            // ID and must find exactly one row, and the event key carries the same ID.
            mPersistentPool.setPoolID(DBUtil.getIdentity(t.getConnection(), c.getTableName()));
            // Writes the elements column in a separate UPDATE. A pool whose elements are null
            // keeps whatever the insert left in that column.
            insertElements(mPersistentPool, t);
            events.add(new IOEvent(this,
                                   IOEvent.OBJECT_CREATED,
                                   new IOHashKey(IOAtom.OBJECTTYPE_POOL,
                                                 mPersistentPool.getPoolID(),
                                                 mPersistentPool.getPublicationID())));
        }

        public String toString() {
            return new StringBuilder().append(getClass().getName())
                    .append(";pool=")
                    .append(mPersistentPool)
                    .toString();
        }

    }

    /**
     * Returns the created event without firing it; the caller triggers it after doTransaction
     * returns.
     */
    public List<IOEvent> insertPool(PersistentPool pp) throws SQLException {
        InsertPoolAction ipa = new InsertPoolAction(pp);
        mContentManager.doTransaction(ipa);
        return ipa.events;
    }

    /**
     * Raw-list variant that joins the caller's transaction; firing the events is again the
     * caller's job.
     */
    public List insertPool(Transaction t, PersistentPool pp) throws SQLException {
        InsertPoolAction ipa = new InsertPoolAction(pp);
        ipa.execute(t);
        return ipa.events;

    }

    /**
     * Deletes every pool of a publication together with its entries, its section links and its
     * section-article metadata, without producing events.
     */
    class DeletePoolsAction implements ReentrantTransactionOperation {
        int mPublicationID = -1;

        DeletePoolsAction(int pPublicationID) {
            mPublicationID = pPublicationID;
        }

        public void execute(Transaction t) throws SQLException {
            //
            // Mark the pools of the publication with a fake creation date,
            // then remove everything that belongs to the marked pools
            // (section articles in ArticleMetaContent, pool entries,
            // section pools) and finally the pools themselves.
            //

            Timestamp del = new Timestamp(-1);
            // Every statement after this first update picks pools by a creationDate equal to the
            // marker from new Timestamp(-1), one millisecond before the epoch. Any Pool row
            // carrying that date therefore counts as marked. The update must come first because it
            // alone reaches the pools through SectionPool and Section, whose links are deleted
            // later.
            String updatePool = "update Pool set creationDate=? "
                    + "where poolID in "
                    + "(select poolID from SectionPool "
                    + "where sectionID in "
                    + "(select sectionID from Section "
                    + "where referenceID=?))";
            // Runs before the PoolEntry delete because it finds the articles through the PoolEntry
            // join to the marked pools. It removes only ArticleMetaContent rows whose codeID is
            // the "section" article type.
            String deleteSectionArticles =
                    "delete from ArticleMetaContent where codeID=? and articleID in "
                            + "(select articleID from PoolEntry, Pool where "
                            + "PoolEntry.poolID=Pool.poolID and Pool.creationDate=?)";
            String poolEntry =
                    "delete from PoolEntry where poolID in "
                            + "(select poolID from Pool where creationDate=?)";
            String sectionPool =
                    "delete from SectionPool where poolID in "
                            + "(select poolID from Pool where creationDate=?)";
            // Pool rows go last, after the PoolEntry and SectionPool rows that point at them.
            String pool = "delete from Pool where creationDate=?";
            Connection conn = t.getConnection();
            PreparedStatement stmt = null;
            try {
                stmt = conn.prepareStatement(updatePool);
                stmt.setTimestamp(1, del);
                stmt.setBigDecimal(2, BigDecimal.valueOf(mPublicationID));
                int updated = stmt.executeUpdate();
                // Each statement is closed before the variable is reused, so the finally block
                // only has the current one left to close. Closing an already closed JDBC statement
                // has no effect.
                stmt.close();
                if (mLogger.isInfoEnabled()) {
                    mLogger.info(
                            "Updated " + String.valueOf(updated)
                                    + " rows in Pool table.");
                }
                stmt = conn.prepareStatement(deleteSectionArticles);
                // The "section" article type code is looked up through the article manager on the
                // same transaction.
                stmt.setBigDecimal(1, BigDecimal.valueOf(AbstractManager.getArticleManager().getArticleType(t, "section")));
                stmt.setTimestamp(2, del);
                int deleted = stmt.executeUpdate();
                stmt.close();
                if (mLogger.isInfoEnabled()) {
                    mLogger.info(
                            "Deleted " + String.valueOf(deleted)
                                    + " rows from ArticleMetaContent table.");
                }
                stmt = conn.prepareStatement(poolEntry);
                stmt.setTimestamp(1, del);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (mLogger.isInfoEnabled()) {
                    mLogger.info(
                            "Deleted " + String.valueOf(deleted)
                                    + " rows from PoolEntry table.");
                }
                stmt = conn.prepareStatement(sectionPool);
                stmt.setTimestamp(1, del);
                deleted = stmt.executeUpdate();
                stmt.close();
                if (mLogger.isInfoEnabled()) {
                    mLogger.info(
                            "Deleted " + String.valueOf(deleted)
                                    + " rows from SectionPool table.");
                }
                stmt = conn.prepareStatement(pool);
                stmt.setTimestamp(1, del);
                deleted = stmt.executeUpdate();
                if (mLogger.isInfoEnabled()) {
                    mLogger.info(
                            "Deleted " + String.valueOf(deleted)
                                    + " rows from Pool table.");
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

        }
    }

    /**
     * Runs only on a caller's transaction and returns nothing; no IOEvents are produced for the
     * removed pools.
     */
    public void deletePools(Transaction t, int pPublicationID) throws SQLException {
        DeletePoolsAction dpa = new DeletePoolsAction(pPublicationID);
        dpa.execute(t);
    }

    /**
     * Deletes one pool with its entries and section links, and expires the section that held it.
     * It records two events: the pool removed from the section, and the pool deleted.
     */
    public class DeletePoolAction implements ReentrantTransactionOperation {
        int poolID;
        public List events = new Vector();

        public DeletePoolAction(int poolID) {
            this.poolID = poolID;
        }

        public void execute(Transaction t) throws SQLException {
            // 0 is passed for the publication ID, which GetPoolAction does not use. A missing pool
            // is logged at info level and the action ends with no events.
            Pool temp = getPool(t, poolID, 0);
            if (temp == null) {
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("Could not get pool with poolID = " + poolID);
                }
                return;
            }

            // The section ID is taken before any removal, so it is still at hand for the expiry
            // and the events once the pool row is gone.
            int sectionID = temp.getSectionID(t);

            // Entries and SectionPool rows are removed before the pool row itself.
            temp.removeAllPoolEntries(t);

            AbstractManager.getSectionManager().removeSectionPools(t, temp.getPoolID());

            // The Fossil is chosen by the loaded pool's runtime class. The section expiry after
            // the delete happens inside the still-open transaction.
            Fossil c = t.getIntrospector().getFossil(temp.getClass());
            //
            // Remove Pool
            //
            c.delete(temp, t.getConnection());
            // expire the section that held the pool
            expirePool(sectionID);

            // The removal event keys both the section and the pool by the pool's publication. The
            // deletion event carries IOAtom.ID_INVALID as its publication instead.
            events.add(new IOEvent(this, IOEvent.OBJECT_REMOVED_FROM,
                                   new IOHashKey(IOAtom.OBJECTTYPE_SECTION, sectionID, temp.getPublicationID()),
                                   new IOHashKey(IOAtom.OBJECTTYPE_POOL, poolID, temp.getPublicationID())));
            events.add(new IOEvent(this, IOEvent.OBJECT_DELETED, new IOHashKey(IOAtom.OBJECTTYPE_POOL, poolID, IOAtom.ID_INVALID)));
        }

        public String toString() {
            return new StringBuilder().append(getClass().getName())
                    .append(";poolID=")
                    .append(poolID)
                    .toString();
        }
    }

    /**
     * Undoes a draft. When the given pool is a frontpageDraft, its row is overwritten with the
     * section's current live pool, fields and elements both. That live pool is then deleted and
     * removed from the section, all in one transaction. Pools of any other type are ignored.
     */
    public void deleteDraftPool(PersistentPool pPersistentPool) throws SQLException {

        final int publicationId = pPersistentPool.getPublicationID();
        final int actualPoolId = pPersistentPool.getPoolID();
        final int newPoolTypeId = pPersistentPool.getPoolType();

        final int frontpageDraftPoolTypeId = getPoolType("frontpageDraft");

        if (newPoolTypeId == frontpageDraftPoolTypeId) {

            // The live pool is the section's active pool, fetched by its own query before the
            // transaction starts.
            final Section poolSection = getSectionManager().getSection(pPersistentPool.getSectionID());
            final int temporaryLivePoolId = poolSection.getActivePoolId();
            final Pool temporaryLivePool = getPool(temporaryLivePoolId, publicationId);

            // copyPool copies every field, including the pool ID and the pool type, so the draft
            // takes the live pool's type; the ID is put back just below.
            copyPool(temporaryLivePool, pPersistentPool);

            pPersistentPool.setElements(temporaryLivePool.getElements());
            // Without restoring the ID, the update would target the live pool, which the same
            // transaction deletes.
            pPersistentPool.setPoolID(actualPoolId);

            final UpdatePoolAction updateCurrentPoolAction = new UpdatePoolAction(pPersistentPool);
            final DeletePoolAction deleteTemporaryPoolAction = new DeletePoolAction(temporaryLivePoolId);

            final CompositeTransactionOperation compositeTransactionOperation =
                    new CompositeTransactionOperation(updateCurrentPoolAction, deleteTemporaryPoolAction);


            // Only a PersistentSection offers PoolRemoveAction, so for other Section
            // implementations the section-side removal is not queued.
            if (poolSection instanceof PersistentSection) {
                final PersistentSection persistentPoolSeciton = (PersistentSection) poolSection;
                final PersistentSection.PoolRemoveAction poolRemoveAction = persistentPoolSeciton
                        .new PoolRemoveAction(temporaryLivePoolId);
                compositeTransactionOperation.add(poolRemoveAction);
            }

            // The update, the delete and any section removal commit or fail together; events are
            // fired only after this returns.
            mContentManager.doTransaction(compositeTransactionOperation);

            {
                // The update events and the pool-modified notice are fired before the delete
                // events and the pool-deleted notice for the temporary live pool.
                triggerEvents(updateCurrentPoolAction.events);
                triggerPoolModifiedEvent(pPersistentPool);
            }
            {
                triggerEvents(deleteTemporaryPoolAction.events);
                triggerPoolDeletedEvent(temporaryLivePoolId, publicationId);
            }
        }
    }


    /**
     * Runs the deletion as its own transaction and fires its events in the order the action
     * recorded them.
     */
    public void deletePool(int poolID) throws SQLException {
        DeletePoolAction dpa = new DeletePoolAction(poolID);
        mContentManager.doTransaction(dpa);
        //
        // Send in all events
        //
        Iterator it = dpa.events.iterator();
        while (it.hasNext()) {
            triggerEvent((IOEvent) it.next());
        }
    }

    /**
     * Transaction variant; returns the events without firing them.
     */
    public List deletePool(Transaction t, int poolID) throws SQLException {
        DeletePoolAction dpa = new DeletePoolAction(poolID);
        dpa.execute(t);
        return dpa.events;
    }


    /**
     * Finds frontpagePreview pools created before a cutoff. The result array has one slot per
     * preview pool found, and the slots for newer pools stay null.
     */
    public class GetUnusedPreviewPoolsAction implements TransactionOperation {
        int old;
        PersistentPool[] pp = null;

        public GetUnusedPreviewPoolsAction(int old) {
            this.old = old;
        }

        public void execute(Transaction t) throws SQLException {
            // TimeUtil derives the cutoff from old; only creation dates strictly before it
            // qualify.
            Timestamp yesterDay = TimeUtil.getModifiedTimestamp(old);

            Connection conn = t.getConnection();

            int preType = getPoolType(t, "frontpagePreview");

            Dictionary selector = new Hashtable();

            selector.put("poolTypeBD", BigDecimal.valueOf(preType));

            Fossil c = t.getIntrospector().getFossil(mPersistentFactory.createPool().getClass());

            Object[] p = c.select(selector, true, conn);

            pp = new PersistentPool[p.length];

            for (int i = 0; i < p.length; i++) {
                PersistentPool temp = (PersistentPool) p[i];

                if (temp.getCreationDate().before(yesterDay)) {
                    pp[i] = temp;
                }
            }
        }

        public String toString() {
            return new StringBuilder().append(getClass().getName())
                    .append(";old=")
                    .append(old)
                    .toString();
        }

    }

    /**
     * Deletes each old preview pool in its own transaction through deletePool, then fires a
     * pool-deleted notice with publication 0. An exception stops the loop, leaving the pools
     * deleted so far committed.
     */
    public void deleteUnusedPreviewPools(int old) throws SQLException {

        GetUnusedPreviewPoolsAction gpa = new GetUnusedPreviewPoolsAction(old);
        mContentManager.doTransaction(gpa);

        PersistentPool[] pp = gpa.pp;

        if (pp != null) {
            for (int i = 0; i < pp.length; i++) {
                // Null slots are the preview pools that were not old enough.
                if (pp[i] != null) {
                    deletePool(pp[i].getPoolID());

                    triggerPoolDeletedEvent(pp[i].getPoolID(), 0);
                }
            }
        }

    }

    /**
     * Writes a pool's columns, elements and entries and touches its section, collecting the
     * resulting events for the caller.
     */
    public class UpdatePoolAction implements ReentrantTransactionOperation {
        PersistentPool mPersistentPool;
        public List<IOEvent> events = new Vector<IOEvent>();

        public UpdatePoolAction(PersistentPool pp) {
            mPersistentPool = pp;
        }

        public void execute(Transaction t) throws SQLException {
            SearchFossil c =
                    (SearchFossil) t.getIntrospector().getFossil(mPersistentPool.getClass());
            HashMap<String, Object> colHash = new HashMap<String, Object>();
            // Pool type, rule type and name are written only when set. activateDate and expireDate
            // are always written, so a null on the object clears the stored date.
            if (mPersistentPool.getPoolType() > 0) {
                colHash.put("poolTypeBD", mPersistentPool.getPoolTypeBD());
            }

            colHash.put("activateDate", mPersistentPool.getActivateDate());
            colHash.put("expireDate", mPersistentPool.getExpireDate());

            if (mPersistentPool.getRuleType() > 0) {
                colHash.put("ruleTypeBD", mPersistentPool.getRuleTypeBD());
            }

            if (mPersistentPool.getName() != null) {
                colHash.put("name", mPersistentPool.getName());
            }

            // Every update stamps lastModifiedDate and, on schemas after TWENTY_SIX, a new UUID,
            // which validateUUID compares against.
            colHash.put("lastModifiedDate", TimeUtil.getCurrentTimestamp());
            if (mServerConfig.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX)) {
                mPersistentPool.setUUID(UUID.randomUUID().toString());
                colHash.put("UUID", mPersistentPool.getUUID());
            }
            HashMap hashSelector = new HashMap();
            // The row is chosen by poolIDBD alone.
            hashSelector.put("poolIDBD", mPersistentPool.getPoolIDBD());
            c.update(hashSelector,
                     false,
                     colHash,
                     t.getConnection());
            // Elements are written before the entries are recalculated from them. With null
            // elements the stored text is left unchanged.
            updateElements(mPersistentPool, t);
            // Recalculation runs in the same transaction, and its events join this action's list.
            events.addAll(recalculatePoolEntriesBasedOnElements(mPersistentPool, t));
            // touch the section hosting this pool
            final List sectionEvents = SectionManager.getSectionManager().touchSection(t, mPersistentPool.getSectionID());
            // touchSection may return null, which is checked for and adds nothing.
            if (sectionEvents != null) {
                events.addAll(sectionEvents);
            }

        }

        public String toString() {
            return new StringBuilder().append(getClass().getName())
                    .append(";pool=")
                    .append(mPersistentPool)
                    .toString();
        }
    }

    /**
     * Saves a pool and handles frontpage and frontpageDraft type changes specially. The stored
     * pool is loaded first by its own query so its old type can be compared with the new one. Four
     * cases follow, each firing its events only after its transaction returns.
     */
    public void updatePool(PersistentPool pPersistentPool) throws SQLException {

        final int publicationId = pPersistentPool.getPublicationID();
        final Pool originalPool = getPool(pPersistentPool.getPoolID(), publicationId);

        final int originalPoolTypeId = originalPool.getPoolType();
        final int newPoolTypeId = pPersistentPool.getPoolType();

        final int frontpagePoolTypeId = getPoolType("frontpage");
        final int frontpageDraftPoolTypeId = getPoolType("frontpageDraft");

        // Frontpage to draft: the edited pool becomes the draft. A copy of the stored pool, with
        // its elements and the frontpage type, is inserted as a new pool in the same section, so
        // the section keeps a live frontpage pool.
        if (originalPoolTypeId == frontpagePoolTypeId && newPoolTypeId == frontpageDraftPoolTypeId) {

            // copyPool also copies the stored pool's ID, but InsertPoolAction replaces it with the
            // newly generated one.
            final Pool temporaryPool = copyPool(originalPool);
            temporaryPool.setElements(originalPool.getElements());
            temporaryPool.setPoolType(frontpagePoolTypeId);

            final UpdatePoolAction updateCurrentPoolAction = new UpdatePoolAction(pPersistentPool);

            final InsertPoolAction insertTemporaryPoolAction = new InsertPoolAction((PersistentPool) temporaryPool);
            // The insert action and the section-link action share this list, so the link events
            // land alongside the insert's OBJECT_CREATED event.
            final List<IOEvent> insertTemporaryPoolActionEvents = insertTemporaryPoolAction.events;

            final Section poolSection = getSectionManager().getSection(temporaryPool.getSectionID());
            final CreateSectionPoolTransactionOperation createSectionPoolAction =
                    new CreateSectionPoolTransactionOperation(insertTemporaryPoolActionEvents, poolSection,
                                                              temporaryPool);

            final RecalculatePoolEntriesBasedOnElementsAction recalculatePoolEntriesBasedOnElementsAction =
                    new RecalculatePoolEntriesBasedOnElementsAction((PersistentPool) temporaryPool);

            // Order matters: the section link and the recalculation read the temporary pool's ID
            // at execute time, and that ID exists only after the insert has run.
            final CompositeTransactionOperation compositeTransactionOperation = new CompositeTransactionOperation(
                    updateCurrentPoolAction, insertTemporaryPoolAction, createSectionPoolAction,
                    recalculatePoolEntriesBasedOnElementsAction);

            mContentManager.doTransaction(compositeTransactionOperation);

            {
                triggerEvents(updateCurrentPoolAction.events);
                triggerPoolModifiedEvent(pPersistentPool);
            }
            {
                triggerEvents(insertTemporaryPoolActionEvents);
                triggerEvents(recalculatePoolEntriesBasedOnElementsAction.events);
                triggerPoolCreatedEvent(temporaryPool);
            }
        } else if (originalPoolTypeId == frontpageDraftPoolTypeId && newPoolTypeId == frontpagePoolTypeId) {

            // Draft back to frontpage: the section's active pool is treated as the temporary live
            // pool. It is deleted and removed from the section while the edited pool is saved.
            final Section poolSection = getSectionManager().getSection(originalPool.getSectionID());
            final int temporaryLivePoolId = poolSection.getActivePoolId();

            final UpdatePoolAction updateCurrentPoolAction = new UpdatePoolAction(pPersistentPool);
            final DeletePoolAction deleteTemporaryPoolAction = new DeletePoolAction(temporaryLivePoolId);

            final CompositeTransactionOperation compositeTransactionOperation =
                    new CompositeTransactionOperation(updateCurrentPoolAction, deleteTemporaryPoolAction);


            if (poolSection instanceof PersistentSection) {
                final PersistentSection persistentPoolSeciton = (PersistentSection) poolSection;
                final PersistentSection.PoolRemoveAction poolRemoveAction = persistentPoolSeciton
                        .new PoolRemoveAction(temporaryLivePoolId);
                compositeTransactionOperation.add(poolRemoveAction);
            }

            mContentManager.doTransaction(compositeTransactionOperation);

            {
                triggerEvents(updateCurrentPoolAction.events);
                triggerPoolModifiedEvent(pPersistentPool);
            }
            {
                triggerEvents(deleteTemporaryPoolAction.events);
                triggerPoolDeletedEvent(temporaryLivePoolId, publicationId);
            }
        } else if (originalPoolTypeId == frontpagePoolTypeId && newPoolTypeId == frontpagePoolTypeId) {
            // Frontpage to frontpage: the section's draft may be retired when the edited pool is
            // scheduled after the live one.
            final Section poolSection = getSectionManager().getSection(originalPool.getSectionID());
            final int draftPoolId = poolSection.getFrontpageDraftPoolId();
            final Pool livePool = getPool(poolSection.getActivePoolId(), publicationId);
            // All of these must hold: a draft exists (ID above 0), a live pool loads, the edited
            // pool is neither of them, and both activate dates are set with the edited one later.
            // For example, a live pool activated at T1 and an edited pool at T2 after T1 give
            // compareTo > 0 and take this branch.
            if (draftPoolId > 0 && livePool != null && pPersistentPool.getPoolID() != draftPoolId && pPersistentPool.getPoolID() != livePool.getPoolID() && pPersistentPool.getActivateDate() != null && livePool.getActivateDate() != null && pPersistentPool.getActivateDate().compareTo(livePool.getActivateDate()) > 0) {
                final Pool draftPool = getPool(draftPoolId, publicationId);
                draftPool.setPoolType(frontpagePoolTypeId);
                // The draft becomes an ordinary frontpage pool and is renamed with "_draft_" plus
                // the current milliseconds, so "Home" becomes "Home_draft_" followed by that
                // number.
                draftPool.setName(draftPool.getName() + "_draft_" + System.currentTimeMillis());

                final UpdatePoolAction updateArchivePoolAction = new UpdatePoolAction(pPersistentPool);
                final UpdatePoolAction updateDraftPoolAction = new UpdatePoolAction((PersistentPool) draftPool);
                final CompositeTransactionOperation compositeTransactionOperation = new CompositeTransactionOperation(
                        updateArchivePoolAction, updateDraftPoolAction);

                mContentManager.doTransaction(compositeTransactionOperation);

                {
                    triggerEvents(updateArchivePoolAction.events);
                    triggerPoolModifiedEvent(pPersistentPool);
                }
                {
                    triggerEvents(updateDraftPoolAction.events);
                    // A pool-deleted notice is fired for the draft ID even though its row remains,
                    // now as a frontpage pool.
                    triggerPoolDeletedEvent(draftPoolId, publicationId);
                }
            } else {
                final UpdatePoolAction updateCurrentPoolAction = new UpdatePoolAction(pPersistentPool);
                mContentManager.doTransaction(updateCurrentPoolAction);
                triggerEvents(updateCurrentPoolAction.events);
                triggerPoolModifiedEvent(pPersistentPool);
            }
        } else {

            // Any other pair of types is a plain update.
            final UpdatePoolAction updateCurrentPoolAction = new UpdatePoolAction(pPersistentPool);
            mContentManager.doTransaction(updateCurrentPoolAction);
            triggerEvents(updateCurrentPoolAction.events);
            triggerPoolModifiedEvent(pPersistentPool);
        }
    }

    /**
     * Links a pool to a section inside a composite transaction and appends the section's events to
     * a list owned by another action.
     */
    private class CreateSectionPoolTransactionOperation implements ReentrantTransactionOperation {
        private final List<IOEvent> mEvents;
        private final Section mIoSection;
        private final Pool mPool;

        public CreateSectionPoolTransactionOperation(final List<IOEvent> pEvents, final Section pIoSection,
                                                     final Pool pPool) {
            mEvents = pEvents;
            mIoSection = pIoSection;
            mPool = pPool;
        }

        public void execute(final Transaction t) throws SQLException {
            // The pool ID is read when this runs, not when it is built, so a preceding insert in
            // the same composite has already set it.
            mEvents.addAll(
                    mIoSection.addPool(t, mPool.getPoolID())
            );
        }
    }

    /**
     * Removes every entry of one pool that is in the "published" state, recording an
     * OBJECT_REMOVED_FROM event for each removed article.
     */
    public class RemovePublishedArticlesFromPool
            implements ReentrantTransactionOperation {
        int poolId;
        public List events = new Vector();

        public RemovePublishedArticlesFromPool(int poolId) {
            this.poolId = poolId;
        }

        public void execute(Transaction t) throws SQLException {
            // The state code comes from the DAO and is inlined into both SQL strings.
            int codeID = getArticlePoolStateType("published");
            Object event = null;
            String delSql = "delete from PoolEntry where poolID=? and codeID="
                    + codeID;
            String getSql = "select articleID from PoolEntry where poolID=? "
                    + "and codeID=" + codeID;
            // Get the publication id directly from the Section table
            int publicationId = 0;
            String sectionSql = "select referenceID from Section where sectionID in "
                    + "(select sectionID from SectionPool where poolID=?)";
            PreparedStatement delStmt = null;
            PreparedStatement getStmt = null;
            PreparedStatement sectionStmt = null;
            try {
                sectionStmt = t.getConnection().prepareStatement(sectionSql);
                sectionStmt.setBigDecimal(1, BigDecimal.valueOf(poolId));
                ResultSet rs = sectionStmt.executeQuery();
                // Only the first linked section is used. With none, the publication stays 0 and a
                // warning is logged.
                if (rs.next()) {
                    publicationId = rs.getBigDecimal(1).intValue();
                } else {
                    mLogger.warn("Pool with id=" + poolId + " does not have a publication");
                }
            } finally {
                if (sectionStmt != null) {
                    sectionStmt.close();
                }
            }

            try {
                getStmt = t.getConnection().prepareStatement(getSql);
                getStmt.setBigDecimal(1, BigDecimal.valueOf(poolId));
                ResultSet rs = getStmt.executeQuery();
                // The events come from a select run before the delete, so they name the articles
                // the delete is about to remove in this transaction.
                while (rs.next()) {
                    int articleID = rs.getBigDecimal(1).intValue();
                    event = new IOEvent(this, IOEvent.OBJECT_REMOVED_FROM,
                                        new IOHashKey(IOAtom.OBJECTTYPE_POOL,
                                                      poolId,
                                                      publicationId),
                                        new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE,
                                                      articleID,
                                                      publicationId));
                    events.add(event);
                }
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Found " + events.size()
                                          + " articles in pool with poolID=" + poolId);
                }
                delStmt = t.getConnection().prepareStatement(delSql);
                delStmt.setBigDecimal(1, BigDecimal.valueOf(poolId));

                int tmp = delStmt.executeUpdate();

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Removing " + tmp
                                          + " articles from pool with poolID=" + poolId);
                }
            } finally {
                if (delStmt != null) {
                    delStmt.close();
                }
                if (getStmt != null) {
                    getStmt.close();
                }
            }
        }

        public String toString() {
            return new StringBuilder().append(getClass().getName())
                    .append(";poolID=")
                    .append(poolId).toString();
        }

    }

    /**
     * Removes an article from every pool, or only from entries with one state code, and records a
     * removal event for each matching PoolEntry row.
     */
    public class RemoveArticlesFromAllPools
            implements ReentrantTransactionOperation {
        int articleId;
        /**
         * -1 means no state filter; any other value adds a codeID condition.
         */
        int codeId = -1;
        List events = new Vector();

        public RemoveArticlesFromAllPools(int articleId) {
            this.articleId = articleId;
        }

        public RemoveArticlesFromAllPools(int articleId, int codeId) {
            this.articleId = articleId;
            this.codeId = codeId;
        }

        public void execute(Transaction t) throws SQLException {
            StringBuilder delSql = new StringBuilder("delete from PoolEntry where articleID=? ");
            StringBuilder getSql = new StringBuilder("select poolID from PoolEntry where articleID=? ");

            // The codeID placeholder is always the second parameter, and it is bound below only
            // when the condition was added.
            if (codeId != -1) {
                delSql.append("and codeID=?");
                getSql.append("and codeID=?");
            }

            String sectionSql = "select referenceID from Section where sectionID in "
                    + "(select sectionID from SectionPool where poolID=?)";
            PreparedStatement delStmt = null;
            PreparedStatement getStmt = null;

            try {
                getStmt = t.getConnection().prepareStatement(getSql.toString());
                getStmt.setBigDecimal(1, BigDecimal.valueOf(articleId));
                if (codeId != -1) {
                    getStmt.setBigDecimal(2, BigDecimal.valueOf(codeId));
                }
                ResultSet rs = getStmt.executeQuery();
                while (rs.next()) {
                    int poolId = rs.getBigDecimal(1).intValue();
                    int publicationId = 0;
                    PreparedStatement sectionStmt = null;
                    // A new statement is prepared for each pool row to find that pool's
                    // publication from its first linked section. It falls back to 0 with a warning
                    // when there is none.
                    try {
                        // look up the publication of each pool separately
                        sectionStmt = t.getConnection().prepareStatement(sectionSql);
                        sectionStmt.setBigDecimal(1, BigDecimal.valueOf(poolId));
                        ResultSet rs2 = sectionStmt.executeQuery();
                        if (rs2.next()) {
                            publicationId = rs2.getBigDecimal(1).intValue();
                        } else {
                            mLogger.warn("Pool with id=" + poolId + " does not have a publication");
                        }
                    } finally {
                        if (sectionStmt != null) {
                            sectionStmt.close();
                        }
                    }

                    Object event = new IOEvent(this, IOEvent.OBJECT_REMOVED_FROM,
                                               new IOHashKey(IOAtom.OBJECTTYPE_POOL,
                                                             poolId,
                                                             publicationId),
                                               new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE,
                                                             articleId,
                                                             publicationId));
                    // An article entered twice in one pool yields two events, one per row.
                    events.add(event);
                }

                delStmt = t.getConnection().prepareStatement(delSql.toString());
                delStmt.setBigDecimal(1, BigDecimal.valueOf(articleId));
                if (codeId != -1) {
                    delStmt.setBigDecimal(2, BigDecimal.valueOf(codeId));
                }
                int tmp = delStmt.executeUpdate();

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Removing " + tmp
                                          + " articles from pool with articleId= " + articleId);
                }
            } finally {
                if (delStmt != null) {
                    delStmt.close();
                }
                if (getStmt != null) {
                    getStmt.close();
                }
            }
        }

        public String toString() {
            return new StringBuilder().append(getClass().getName())
                    .append(";articleID=")
                    .append(articleId)
                    .append(";codeID=")
                    .append(codeId)
                    .toString();
        }

    }

    /**
     * Fires the collected events in order after the query returns; nothing is fired if the action
     * throws.
     */
    public void removePublishedArticlesFromPool(int poolId)
            throws SQLException {
        RemovePublishedArticlesFromPool rpafp =
                new RemovePublishedArticlesFromPool(poolId);
        mContentManager.doQuery(rpafp);
        Iterator it = rpafp.events.iterator();
        while (it.hasNext()) {
            triggerEvent((IOEvent) it.next());
        }
    }

    /**
     * A codeId of -1 behaves like the one-argument overload.
     */
    public void removeArticleFromAllPools(int articleId, int codeId)
            throws SQLException {
        RemoveArticlesFromAllPools rafap =
                new RemoveArticlesFromAllPools(articleId, codeId);
        mContentManager.doQuery(rafap);
        Iterator it = rafap.events.iterator();
        while (it.hasNext()) {
            triggerEvent((IOEvent) it.next());
        }
    }

    public void removeArticleFromAllPools(int articleId) throws SQLException {
        RemoveArticlesFromAllPools rafap =
                new RemoveArticlesFromAllPools(articleId);
        mContentManager.doQuery(rafap);
        Iterator it = rafap.events.iterator();
        while (it.hasNext()) {
            triggerEvent((IOEvent) it.next());
        }
    }

    /**
     * Lists the pools holding an article, one Pool per PoolEntry row.
     */
    public class GetArticlePoolsAction
            implements ReentrantTransactionOperation {
        int articleID;
        Pool[] pools;

        public GetArticlePoolsAction(int articleID) {
            this.articleID = articleID;
        }

        public void execute(Transaction t) throws SQLException {
            PersistentPool phandle = mPersistentFactory.createPool();

            Fossil p = t.getIntrospector().getFossil(phandle.getClass());

            StringBuilder sql = new StringBuilder();
            sql.append(p.getSelectStatement());
            // ",PoolEntry" is appended straight after the generated select, so that select must
            // end with its table list for the join to parse.
            sql.append(",PoolEntry");
            sql.append(" where PoolEntry.articleID=" + articleID);
            sql.append(" and PoolEntry.poolID=Pool.poolID");

            if (mLogger.isDebugEnabled()) {
                mLogger.debug(sql.toString());
            }
            Statement stmt = null;
            try {
                stmt = t.getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(sql.toString());
                Object[] o = p.processResultSet(rs);

                // An article in no pool gives an empty array.
                pools = new Pool[o.length];
                for (int i = 0; i < o.length; i++) {
                    pools[i] = (Pool) o[i];
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }

        public String toString() {
            return new StringBuilder().append(getClass().getName())
                    .append(";articleID=")
                    .append(articleID).toString();
        }
    }

    public Pool[] getArticlePools(int articleID) throws SQLException {
        GetArticlePoolsAction gapa = new GetArticlePoolsAction(articleID);
        mContentManager.doQuery(gapa);
        return gapa.pools;
    }

    /**
     * Reads the raw elements text of one pool. mResult stays null when the pool row is missing or
     * its column is null.
     */
    class GetElementsAction implements TransactionOperation {

        private final int mPoolId;
        public String mResult;

        public GetElementsAction(int pPoolId) {
            mPoolId = pPoolId;
        }

        public void execute(Transaction t)
                throws SQLException {
            Connection c = t.getConnection();
            PreparedStatement s =
                    c.prepareStatement("SELECT elements FROM Pool WHERE poolID = ?");
            try {
                s.setBigDecimal(1, BigDecimal.valueOf(mPoolId));
                ResultSet rs = s.executeQuery();
                try {
                    if (rs.next()) {
                        try {
                            // The column is read through a character stream and copied into a
                            // String. An IOException during the copy is rethrown as SQLException.
                            Reader reader = rs.getCharacterStream(1);
                            if (reader != null) {
                                mResult = IOUtils.toString(reader);
                            } else {
                                mResult = null;
                            }
                        } catch (IOException e) {
                            throw new SQLException(
                                    "Unable to get the resource from the database");
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                s.close();
            }
        }
    }

    /**
     * Gets the elements string from an XML Pool
     *
     * @param pPoolId the id of the pool to get the elements for
     * @return the elements string
     */
    public String getElements(final int pPoolId) throws SQLException {
        // A null transaction makes the other overload run the read as its own query.
        return getElements(pPoolId, null);
    }

    /**
     * Gets the elements string from an XML Pool
     *
     * @param pPoolId      the id of the pool to get the elements for
     * @param pTransaction the transaction to use
     * @return the elements string
     */
    public String getElements(final int pPoolId, final Transaction pTransaction)
            throws SQLException {
        GetElementsAction gra = new GetElementsAction(pPoolId);
        if (pTransaction == null) {
            mContentManager.doQuery(gra);
        } else {
            gra.execute(pTransaction);
        }
        return gra.mResult;
    }

    /**
     * Insert the element text of a pool
     *
     * @param pPool        The pool
     * @param pTransaction the transaction to use
     */
    private void insertElements(final PersistentPool pPool, final Transaction pTransaction)
            throws SQLException {
        // Same action as updateElements; both write the elements column for the pool's ID.
        new SetElementsAction(pPool).execute(pTransaction);
    }

    /**
     * Update the element text of a pool
     *
     * @param pPool        The pool
     * @param pTransaction the transaction to use
     */
    private void updateElements(final PersistentPool pPool, final Transaction pTransaction)
            throws SQLException {
        new SetElementsAction(pPool).execute(pTransaction);
    }

    /**
     * Writes a pool's elements text into its existing row. Null elements write nothing. Otherwise
     * exactly one row must change, or the SQLException propagates into the caller's transaction.
     */
    public class SetElementsAction implements TransactionOperation {

        private final PersistentPool mPool;

        public SetElementsAction(final PersistentPool pPool) {
            mPool = pPool;
        }

        public void execute(final Transaction t) throws SQLException {
            final String elements = mPool.getElements();
            if (elements == null) {
                return;
            }
            final Connection c = t.getConnection();
            final StringReader reader = new StringReader(elements);
            final PreparedStatement statement =
                    c.prepareStatement("UPDATE Pool SET elements = ? WHERE poolID = ?");
            // The string goes in as a character stream whose length is the string's char count.
            statement.setCharacterStream(1, reader, elements.length());
            statement.setBigDecimal(2, mPool.getPoolIDBD());
            try {
                int rows = statement.executeUpdate();
                if (rows != 1) {
                    throw new SQLException(
                            String.valueOf(rows)
                                    + " rows were updated, not 1.  Aborting.");
                }
            } finally {
                statement.close();
            }
        }
    }

    /**
     * Own-transaction variant; the events the recalculation produces are neither fired nor
     * returned.
     */
    public void recalculatePoolEntriesBasedOnElements(final PersistentPool pPersistentPool) throws SQLException {
        mContentManager.doTransaction(new RecalculatePoolEntriesBasedOnElementsAction(pPersistentPool));
    }

    /**
     * Runs on the caller's transaction and hands back the events for the caller to fire or merge,
     * as UpdatePoolAction does.
     */
    public List<IOEvent> recalculatePoolEntriesBasedOnElements(final PersistentPool pPersistentPool,
                                                               final Transaction pT) throws SQLException {
        final RecalculatePoolEntriesBasedOnElementsAction action =
                new RecalculatePoolEntriesBasedOnElementsAction(pPersistentPool);
        action.execute(pT);
        return action.events;
    }

    /**
     * Creates a new factory pool with the same field values. Elements and entries are not copied,
     * so callers set the elements themselves, as updatePool does.
     */
    public Pool copyPool(final Pool pSrc) {
        final Pool dest = mPersistentFactory.createPool();
        copyPool(pSrc, dest);
        return dest;
    }

    /**
     * Copies eleven fields, the pool ID included; callers that need a distinct ID overwrite it
     * afterwards.
     */
    private void copyPool(final Pool pSrc, final Pool pDest) {
        pDest.setActivateDate(pSrc.getActivateDate());
        pDest.setCreationDate(pSrc.getCreationDate());
        pDest.setExpireDate(pSrc.getExpireDate());
        pDest.setLastModifiedDate(pSrc.getLastModifiedDate());
        pDest.setName(pSrc.getName());
        pDest.setPoolID(pSrc.getPoolID());
        pDest.setPoolType(pSrc.getPoolType());
        pDest.setPublicationID(pSrc.getPublicationID());
        pDest.setRuleType(pSrc.getRuleType());
        pDest.setSectionID(pSrc.getSectionID());
        pDest.setUUID(pSrc.getUUID());
    }

    /**
     * Rebuilds a frontpage-style pool's entries from the article links in its elements XML,
     * marking all of them published.
     */
    public class RecalculatePoolEntriesBasedOnElementsAction
            implements TransactionOperation {

        private final PersistentPool mPersistentPool;
        List<IOEvent> events = new ArrayList<IOEvent>();

        public RecalculatePoolEntriesBasedOnElementsAction(
                final PersistentPool pPersistentPool) {
            mPersistentPool = pPersistentPool;
        }

        public void execute(final Transaction t) throws SQLException {
            try {

                // Pools of types other than frontpage, frontpageDraft and frontpagePreview keep
                // their entries untouched, and so do pools with blank elements.
                if (mPersistentPool.getPoolType() != getPoolType(t, "frontpage")
                        && mPersistentPool.getPoolType() != getPoolType(t, "frontpageDraft")
                        && mPersistentPool.getPoolType() != getPoolType(t, "frontpagePreview")) {
                    return;
                }
                final String elements = mPersistentPool.getElements(t);
                if (StringUtils.isBlank(elements)) {
                    return;
                }
                final int publishedPoolState = getArticlePoolStateType(t, "published");
                final Document elementDocument = XOMUtilities.build(new StringReader(elements));
                // Each text node of an href inside a link inside any content-summary is taken as a
                // URI.
                final Nodes teasers = elementDocument
                        .query("//content-summary/link/href/text()");
                final Collection<IOHashKey> allKeys = new HashSet<IOHashKey>();
                for (int i = 0; i < teasers.size(); i++) {
                    // URI.create throws IllegalArgumentException for a malformed href. It is not
                    // caught here, so it ends the action.
                    final URI link = URI.create(teasers.get(i).getValue());
                    final IOHashKey key = IOHashKey.valueOf(link);
                    // The HashSet keeps one key per article, and keys of other object types are
                    // dropped. Three links, two yielding the same article key and one yielding a
                    // section key, give one entry.
                    if (!allKeys.contains(key)) {
                        if (key.getObjectType() == IOAtom.OBJECTTYPE_ARTICLE) {
                            allKeys.add(key);
                        }
                    }
                }
                final List<PoolEntry> entries =
                        new ArrayList<PoolEntry>(allKeys.size());
                for (IOHashKey key : allKeys) {
                    PoolEntry entry = new PoolEntry();
                    entry.setArticleID(key.getObjectId());
                    entry.setPoolID(mPersistentPool.getPoolID());
                    entry.setArticlePoolState(publishedPoolState);
                    entries.add(entry);
                }
                // The pool's removeAndAddPoolentries receives the whole set on this transaction,
                // and the events it returns are kept for the caller.
                events.addAll(
                        mPersistentPool.removeAndAddPoolentries(entries.toArray(new PoolEntry[entries.size()]), t));
            } catch (ParsingException e) {
                throw (SQLException) new SQLException("Unable to parse element structure")
                        .initCause(e);
            } catch (IOException e) {
                throw (SQLException) new SQLException("Unable to read element structure")
                        .initCause(e);
            }
        }

        public String toString() {
            return getClass().getName()
                    + ": " + mPersistentPool.getPoolIDBD();
        }
    }

    /**
     * Loads one PoolEntry by ID into the poolEntry field.
     */
    private class GetPoolEntryAction implements TransactionOperation {
        PoolEntry poolEntry;
        private final long mPoolEntryId;

        public GetPoolEntryAction(final long pPoolEntryId) {
            mPoolEntryId = pPoolEntryId;
            poolEntry = null;
        }

        public void execute(final Transaction t) throws SQLException {
            final PersistentPoolEntry poolEntry =
                    mPersistentFactory.createPoolEntry();
            poolEntry.setPoolEntryID(mPoolEntryId);
            final Fossil c =
                    t.getIntrospector().getFossil(poolEntry.getClass());

            // The local variable shadows the field, so this. is needed for the assignment to reach
            // the field.
            this.poolEntry = (PoolEntry) c.select(poolEntry, t.getConnection());
        }
    }

    /**
     * Returns true when the pool has no UUID, or when its UUID equals the stored uuid column for
     * its ID. Each insert and update on schemas after TWENTY_SIX stores a fresh UUID, so a
     * mismatch shows the row was written after this object got its UUID.
     */
    public boolean validateUUID(Pool pPool) throws SQLException {
        return pPool.getUUID() == null || mContentManager.getColumnValue("uuid", "Pool", pPool.getPoolID(), "poolID", String.class).equals(pPool.getUUID());
    }
}

/*
 * Spreads IOEvent objects to listeners on this server and to other servers in the cluster, using
 * the RemoteNotification table as the channel between them. postEvent defers its work to the
 * commit of a transaction fragment. At commit it hands the event to the API listener on the
 * calling thread, queues delivery to the registered listeners on a single local thread, and adds
 * the event to an in-memory remote queue. A scheduled writer drains that queue in batch inserts. A
 * scheduled reader polls the table for rows from other servers and either reposts them locally or
 * expires cache entries. startService must run first, because it checks the collectors and content
 * manager, creates the three executors and primes the per-server serial counters before polling
 * starts.
 */
package neo.xredsys.api;

import com.drasatia.common.util.ExecutorUtil;
import com.drasatia.common.util.thread.PrivilegedSafeRunnable;
import com.drasatia.common.util.thread.SafeRunnable;
import com.drasatia.common.util.thread.StopException;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import neo.dbaccess.PreparedStatementTransactionOperation;
import neo.dbaccess.QueryTransactionOperation;
import neo.nursery.AbstractNurseryService;
import neo.nursery.GlobalBus;
import neo.util.NameThreadFactory;
import neo.util.cache.RemoteExpireCache;
import neo.util.cache.RemoteExpireService;
import neo.util.stats.CompositeHitCollector;
import neo.util.stats.HitCollector;
import neo.xredsys.api.util.AllEventsFilter;
import neo.xredsys.content.ContentManager;
import neo.xredsys.transaction.NoopFragment;
import neo.xredsys.transaction.Policy;
import neo.xredsys.transaction.TransactionFactory;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.Validate;

/**
 * Acts both as the event manager and as the remote expire service: expire() writes an "expire"
 * row, and other servers that read it call expireObjectFromRemote on the named cache.
 */
public class DatabaseEventManager extends AbstractNurseryService implements EventManager, RemoteExpireService {
	public static final String CLASS_VERSION = "$Change: 149454 $ $DateTime: 2014/02/21 09:33:16 $ $Author: devuser $";
	private static final String EXPIRE_OBJECT_IDENTIFIER = "expire-object-identifier";
	private static final String EXPIRE_NURSERY_NAME = "expire-nursery-name";
	private static final String EVENT = "event";
	private static final String EXPIRE = "expire";
	/**
	 * Both views share one ReentrantReadWriteLock: register and unregister take the write lock,
	 * and distributeLocalEvent holds the read lock for a whole delivery pass, so the listener list
	 * never changes while it is being walked.
	 */
	private ReentrantReadWriteLock.ReadLock readLock;
	private ReentrantReadWriteLock.WriteLock writeLock;
	/**
	 * Name the threads of the local, remote-write and remote-read executors built in startService.
	 */
	private ThreadFactory localFactory;
	private ThreadFactory remoteFactory;
	private ThreadFactory readFactory;

	public DatabaseEventManager() {
		ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		readLock = lock.readLock();
		writeLock = lock.writeLock();
		localFactory = new NameThreadFactory(getClass(), "Local");
		remoteFactory = new NameThreadFactory(getClass(), "Remote");
		readFactory = new NameThreadFactory(getClass(), "Read");
	}

	/**
	 * Helper class - remember when we stored it.
	 */
	private final class MyEvent {
		public static final String CLASS_VERSION = "$Change: 149454 $ $DateTime: 2014/02/21 09:33:16 $ $Author: devuser $";
		/**
		 * The wrapped event; the timestamp beside it goes into the table's timestamp column.
		 */
		private final IOEvent event;
		private Timestamp timestamp;

		public MyEvent(IOEvent pEvent) {
			event = pEvent;
			// Taken when the event is queued at commit, not when the writer thread later inserts
			// it, so the stored time does not include any wait in the remote queue.
			timestamp = new Timestamp(System.currentTimeMillis());
		}

		public IOEvent getEvent() {
			return event;
		}

		public Timestamp getTimestamp() {
			return timestamp;
		}
	}

	/**
	 * Reads one other server's rows whose serial is above the last one seen here, in ascending
	 * serial order, so events are reposted in the order that server numbered them.
	 */
	private final class ReadRemoteEvents extends QueryTransactionOperation {
		public static final String CLASS_VERSION = "$Change: 149454 $ $DateTime: 2014/02/21 09:33:16 $ $Author: devuser $";
		private static final String SQL = "SELECT notification, serial, type FROM RemoteNotification WHERE server = ? AND serial > ? ORDER BY serial";
		private final String serverName;

		private ReadRemoteEvents(String pServerName) {
			serverName = pServerName;
		}

		@Override
		protected void process(ResultSet pResultSet) throws SQLException {
			while (pResultSet.next()) {
				String type = pResultSet.getString(3);
				// The notification column holds a Java-serialized copy of the event, made in
				// DistributeRemoteEvent.
				IOEvent event = (IOEvent) SerializationUtils.deserialize(pResultSet.getBinaryStream(1));
				// Mark the event as coming from a remote server
				event.origin = IOEvent.ORIGIN_REMOTE;
				// The source becomes the sending server's name, so collectEventSource counts
				// remote events per server.
				event.setSource(this.serverName);
				if (type.equals(EVENT)) {
					// Remote distribution is off here, so a received event is not written back to
					// the table and does not bounce between servers.
					postEvent(event, true, false);
				} else if (type.equals(EXPIRE)) {
					// Expire rows skip the listeners entirely and become a cache expiry queued on
					// the local executor.
					expireFromRemote(event);
				} else {
					mLogger.error("The type '" + type + "' is unknown");
				}
				// The counter advances after each row, so if a later row throws, the next poll
				// resumes just after the last row handled.
				setCounter(this.serverName, pResultSet.getLong(2));
			}
		}

		@Override
		protected void populate(PreparedStatement pStatement) throws SQLException {
			pStatement.setString(1, this.serverName);
			// getCounter gives 0 for a server not yet in the map, so every row that server has
			// stored is read on the first poll.
			pStatement.setLong(2, getCounter(this.serverName));
		}

		@Override
		protected String createSQL() {
			return SQL;
		}
	}

	private final class FindServers extends QueryTransactionOperation {
		public static final String CLASS_VERSION = "$Change: 149454 $ $DateTime: 2014/02/21 09:33:16 $ $Author: devuser $";
		/**
		 * Lists every server that has written rows, excluding this one, so a server never reads
		 * its own notifications back.
		 */
		private static final String SQL = "SELECT DISTINCT server FROM RemoteNotification WHERE server != ?";
		private final List<String> servers;

		private FindServers(List<String> pServers) {
			// The caller's list is filled in place; readRemoteEvent iterates it after the query.
			servers = pServers;
		}

		@Override
		protected void process(ResultSet pResultSet) throws SQLException {
			while (pResultSet.next()) {
				servers.add(pResultSet.getString(1));
			}
		}

		@Override
		protected void populate(PreparedStatement pStatement) throws SQLException {
			pStatement.setString(1, getServerName());
		}

		@Override
		protected String createSQL() {
			return SQL;
		}
	}

	/**
	 * Writes a list of queued events as one JDBC batch of inserts, one row per event.
	 */
	private final class DistributeRemoteEvent extends PreparedStatementTransactionOperation {
		public static final String CLASS_VERSION = "$Change: 149454 $ $DateTime: 2014/02/21 09:33:16 $ $Author: devuser $";
		private static final String SQL = "INSERT INTO RemoteNotification (type, server, serial, timestamp, notification) VALUES (?, ?, ?, ?, ?)";
		private final List<MyEvent> events;

		private DistributeRemoteEvent(List<MyEvent> pEvents) {
			events = pEvents;
		}

		@Override
		protected void populate(PreparedStatement pStatement) throws SQLException {
			for (Iterator<MyEvent> i = this.events.iterator(); i.hasNext();) {
				MyEvent myEvent = i.next();
				IOEvent event = myEvent.getEvent();
				// Each event takes the next value of the shared counter, which starts at the
				// current time in milliseconds; for example, a counter at 1000 gives three events
				// the serials 1000, 1001 and 1002 and leaves 1003.
				Long serial = DatabaseEventManager.this.counter.getAndIncrement();
				// A copy gets the serialNo parameter, so the event object already handed to local
				// listeners is not changed.
				event = new IOEvent(event);
				// With the server property set to nodeA and serial 1000, serialNo becomes
				// "nodeA_1000".
				event.setParameter("serialNo", getServerName() + "_" + String.valueOf(serial));
				// Only events marked "expire" by expire() are stored as that type; all others,
				// staged ones included, are stored as "event".
				if (EXPIRE.equals(event.getParameter("event-type-parameter"))) {
					pStatement.setString(1, EXPIRE);
				} else {
					pStatement.setString(1, EVENT);
				}
				pStatement.setString(2, getServerName());
				pStatement.setLong(3, serial.longValue());
				pStatement.setTimestamp(4, myEvent.getTimestamp());
				byte[] serialized = SerializationUtils.serialize(event);
				pStatement.setBinaryStream(5, new ByteArrayInputStream(serialized), serialized.length);
				pStatement.addBatch();
				// Removing entries empties the list it was given; the writer passes in a copy so
				// that it keeps its own list of drained events.
				i.remove();
			}
		}

		@Override
		protected void execute(PreparedStatement pStatement) throws SQLException {
			pStatement.executeBatch();
		}

		@Override
		protected String createSQL() {
			return SQL;
		}
	}

	/**
	 * Pairs a listener with its filter and times every filter and handler call into the
	 * collectors, keyed by the class name of the filter or listener.
	 */
	class Listener implements IOEventListener, IOEventFilter {
		public static final String CLASS_VERSION = "$Change: 149454 $ $DateTime: 2014/02/21 09:33:16 $ $Author: devuser $";
		private final IOEventListener listener;
		private final IOEventFilter filter;

		public Listener(IOEventListener pListener, IOEventFilter pFilter) {
			this.listener = pListener;
			this.filter = pFilter;
		}

		public Listener(IOEventListener pListener) {
			this(pListener, null);
		}

		public IOEventListener getListener() {
			return this.listener;
		}

		public IOEventFilter getFilter() {
			return this.filter;
		}

		@Override
		public boolean equals(Object pObj) {
			if (!(pObj instanceof Listener)) {
				return false;
			}
			Listener eListener = (Listener) pObj;
			// Equality and hashing use only the wrapped listener and ignore the filter, so
			// duplicate checks and removal match on the listener alone.
			return this.listener.equals(eListener.listener);
		}

		@Override
		public int hashCode() {
			return this.listener.hashCode();
		}

		@Override
		public String toString() {
			return "'" + this.listener.toString() + "' with filter '" + this.filter.toString() + "'";
		}

		@Override
		public void handleEvent(IOEvent pEvent) throws Exception {
			long start = System.currentTimeMillis();
			boolean success = false;
			try {
				getListener().handleEvent(pEvent);
				success = true;
			} finally {
				// Runs in finally, so a handler that throws is still timed and recorded as a
				// failure.
				getEventsHandledCollector().getHitCollector(getListener().getClass().getName()).hit(System.currentTimeMillis() - start, success);
			}
		}

		@Override
		public boolean acceptEvent(IOEvent pEvent) throws Exception {
			long start = System.currentTimeMillis();
			boolean result = false;
			try {
				// If the filter throws, result stays false, and that is what gets recorded before
				// the exception propagates.
				result = getFilter().acceptEvent(pEvent);
			} finally {
				getEventsAcceptedCollector().getHitCollector(getFilter().getClass().getName()).hit(System.currentTimeMillis() - start, result);
			}
			return result;
		}

		private boolean supportsStaged() {
			// Only listeners implementing StagedEventListener receive events marked as staged.
			return getListener() instanceof StagedEventListener;
		}

		/**
		 * Returns true only when the filter accepted the event and the handler returned normally;
		 * exceptions from either propagate to the caller.
		 */
		public boolean postEvent(IOEvent pEvent) throws Exception {
			if (acceptEvent(pEvent)) {
				handleEvent(pEvent);
				return true;
			}
			return false;
		}
	}

	/**
	 * The collectors below must all be set before startService, which refuses to start while any
	 * is null.
	 */
	private CompositeHitCollector eventsHandledCollector;

	public void setEventsHandledCollector(CompositeHitCollector pCollector) {
		this.eventsHandledCollector = pCollector;
	}

	public CompositeHitCollector getEventsHandledCollector() {
		return this.eventsHandledCollector;
	}

	private CompositeHitCollector eventsAcceptedCollector;

	public void setEventsAcceptedCollector(CompositeHitCollector pCollector) {
		this.eventsAcceptedCollector = pCollector;
	}

	public CompositeHitCollector getEventsAcceptedCollector() {
		return this.eventsAcceptedCollector;
	}

	private HitCollector timeInRemoteQueueCollector;

	public void setTimeInRemoteQueueCollector(HitCollector pCollector) {
		this.timeInRemoteQueueCollector = pCollector;
	}

	public HitCollector getTimeInRemoteQueueCollector() {
		return this.timeInRemoteQueueCollector;
	}

	private CompositeHitCollector remoteExpireCollector;

	public void setRemoteExpireCollector(CompositeHitCollector pCollector) {
		this.remoteExpireCollector = pCollector;
	}

	public CompositeHitCollector getRemoteExpireCollector() {
		return this.remoteExpireCollector;
	}

	private ContentManager contentManager;

	public void setContentManager(ContentManager pContentManager) {
		this.contentManager = pContentManager;
	}

	public ContentManager getContentManager() {
		return this.contentManager;
	}

	IOAPI getApi() {
		return IOAPI.getAPI();
	}

	/**
	 * The wrapped listener field is null; getListener is overridden to fetch the current IOAPI on
	 * each call. The filter accepts every event. This listener is never in the registered list;
	 * postEvent calls it directly.
	 */
	Listener apiListener = new Listener(null, AllEventsFilter.getInstance()) {
		@Override
		public IOEventListener getListener() {
			return DatabaseEventManager.this.getApi();
		}
	};
	/**
	 * Seconds; startReadRemoteEvents uses it both as the initial delay and as the polling period.
	 */
	private int databasePollInterval;

	Listener getApiListener() {
		return this.apiListener;
	}

	public void setDatabasePollInterval(int pPollIntervalInSeconds) {
		this.databasePollInterval = pPollIntervalInSeconds;
	}

	public int getDatabasePollInterval() {
		return this.databasePollInterval;
	}

	/**
	 * Set of event listeners.
	 */
	private List<Listener> mutableListeners = new ArrayList<Listener>();
	/**
	 * A read-only view of mutableListeners, so changes made under the write lock are seen by
	 * anyone holding this view.
	 */
	private List<Listener> listeners = Collections.unmodifiableList(mutableListeners);

	public final List<Listener> getListeners() {
		return this.listeners;
	}

	/**
	 * 
	 * <code>registerListener</code> implements the
	 * {@link EventManager#registerListener(IOEventListener, IOEventFilter)}
	 * {@inheritDoc} method.
	 * <p>
	 * A listener that is already registered is logged and not added again.
	 * 
	 * @param pListener
	 *            a <code>IOEventListener</code> value
	 * @param pFilter
	 *            a <code>IOEventFilter</code> value
	 * @exception IllegalArgumentException
	 *                if the provided event listener or the filter is
	 *                <code>null</code>.
	 */
	@Override
	public void registerListener(IOEventListener pListener, IOEventFilter pFilter) throws IllegalArgumentException {
		Validate.notNull(pListener, "Can not register a 'null' EventListener");
		Validate.notNull(pFilter, "Can not register a EventListener with 'null' filter");

		Listener listener = new Listener(pListener, pFilter);
		this.writeLock.lock();
		try {
			// contains compares only the wrapped listener, so registering the same listener with a
			// different filter is refused and the first filter is kept.
			if (this.mutableListeners.contains(listener)) {
				this.mLogger.error("Can't register the same listener twice");
			} else {
				this.mutableListeners.add(listener);
			}
		} finally {
			this.writeLock.unlock();
		}
	}

	/**
	 * 
	 * <code>unregisterListener</code> implements the
	 * {@link EventManager#unregisterListener(IOEventListener)} {@inheritDoc}
	 * method.
	 * <p>
	 * A listener that was not registered is logged and otherwise ignored.
	 * 
	 * @param pListener
	 *            a <code>IOEventListener</code> value
	 * @exception IllegalArgumentException
	 *                if the provided event listener is <code>null</code>.
	 */
	@Override
	public void unregisterListener(IOEventListener pListener) throws IllegalArgumentException {
		Validate.notNull(pListener, "Please provide a listener to remove");

		// The filter can be null here because equality ignores it.
		Listener listener = new Listener(pListener);
		this.writeLock.lock();
		try {
			if (this.mutableListeners.remove(listener)) {
				this.mLogger.debug("The '" + pListener.getClass().getName() + "' listener was removed");
			} else {
				this.mLogger.debug("The '" + pListener.getClass().getName() + "' listener was not registered, so nothing to remove");
			}
		} finally {
			this.writeLock.unlock();
		}
	}

	// Try to be unique in this cluster, good enough for using Unix time, but
	// preferable, but should be unique for the time space?
	AtomicLong counter = new AtomicLong(System.currentTimeMillis());

	@Override
	public final void postEvent(IOEvent pEvent) {
		// Delivers both locally and to the other servers.
		postEvent(pEvent, true, true);
	}

	@Override
	public final void postEvent(final IOEvent pEvent, final boolean pDistributeLocally, final boolean pDistributeRemotely) {
		// Source counting happens at call time, before the fragment's commit runs.
		collectEventSource(pEvent);
		// All distribution runs inside the fragment's commit, which also supplies the
		// transaction's policies.
		TransactionFactory.execute(new NoopFragment() {
			@Override
			public void commit(List<Policy> pPolicies) {
				// Under the staging policy the event is marked staged; locally only
				// StagedEventListener listeners will see it, and the remote copy carries the mark
				// too.
				if (pPolicies.contains(StagingPolicy.INSTANCE)) {
					pEvent.setParameter("event-type-parameter", "staged");
				}
				if (pDistributeLocally) {
					// Deliver the event to the API directly, so that the API gets it first
					new PrivilegedSafeRunnable() {
						@Override
						protected void runPrivileged() throws StopException {
							try {
								// The API receives the event synchronously on the committing
								// thread, before any other listener; its exceptions are logged so
								// that local and remote distribution still go ahead.
								DatabaseEventManager.this.getApiListener().postEvent(pEvent);
							} catch (Exception pCaught) {
								DatabaseEventManager.this.mLogger.error("Error in posting event to API", pCaught);
							}
						}
					}.run();
					// Post local
					getPostLocally().execute(new PrivilegedSafeRunnable() {
						@Override
						protected void runPrivileged() throws StopException {
							distributeLocalEvent(pEvent);
						}
					});
				}
				if (pDistributeRemotely) {
					// The remote queue is unbounded, so this add does not block the committing
					// thread.
					DatabaseEventManager.this.remoteQueue.add(new MyEvent(pEvent));
				}
			}
		});
	}

	void collectEventSource(IOEvent pEvent) {
		// Local events are counted by their source: a String source is used as it stands,
		// otherwise its class name; remote events are counted by the server name that
		// ReadRemoteEvents set as their source.
		if (pEvent.origin == IOEvent.ORIGIN_LOCAL) {
			Object source = pEvent.getSource();
			String collectorName;
			if (source instanceof String) {
				collectorName = (String) source;
			} else {
				collectorName = source.getClass().getName();
			}
			getLocalEventSourcesCollector().getHitCollector(collectorName).hit(0L);
		} else {
			getRemoteEventSourceCollector().getHitCollector(pEvent.getSource().toString()).hit(0L);
		}
	}

	void distributeLocalEvent(IOEvent pEvent) {
		this.readLock.lock();
		try {
			for (Listener listener : getListeners()) {
				// A staged event reaches only listeners that support staging; events without the
				// mark go to every listener whose filter accepts them.
				if ("staged".equals(pEvent.getParameter("event-type-parameter"))) {
					if (!("staged".equals(pEvent.getParameter("event-type-parameter")) && listener.supportsStaged())) {
						// DO not deliver this staged event, as service does not
						// support it.
						continue;
					}
				}
				// Each listener's failure is caught separately, so one throwing listener does not
				// stop delivery to the rest.
				try {
					if (listener.postEvent(pEvent)) {
						this.mLogger.debug("The '" + listener.getFilter().getClass().getName() + "' filter accepted an '" + pEvent + "'" + " event going to the '" + listener.getListener().getClass().getName() + "' listener");
					} else {
						this.mLogger.debug("The '" + listener.getFilter().getClass().getName() + "' filter stopped an '" + pEvent + "'" + " event going to the '" + listener.getListener().getClass().getName() + "' listener");
					}
				} catch (Exception pCaught) {
					this.mLogger.error("Error in posting the '" + pEvent + "' event to the '" + listener.getListener().getClass().getName() + "' listener", pCaught);
				}
			}
		} finally {
			this.readLock.unlock();
		}
	}

	/**
	 * Read from the drasatia.server system property; it fills the server column on writes and is
	 * excluded on reads.
	 */
	public String getServerName() {
		return System.getProperty("drasatia.server");
	}

	void readRemoteEvent() {
		List<String> servers = new ArrayList<String>();
		try {
			// If the server query fails, the error is logged and this poll reads from whatever
			// servers were added before the failure.
			getContentManager().doQuery(new FindServers(servers));
		} catch (SQLException e) {
			mLogger.error("Error while reading servers from database", e);
		}
		for (String serverName : servers) {
			try {
				// Each server is read in its own query, so a failure for one server does not stop
				// reading the others.
				getContentManager().doQuery(new ReadRemoteEvents(serverName));
			} catch (SQLException e) {
				mLogger.error("Error while reading events from server '" + serverName + "' from database", e);
			}
		}
	}

	/**
	 * Last serial seen per other server, filled by primeServers at start and advanced by
	 * ReadRemoteEvents on the read thread.
	 */
	Map<String, Long> servers = new HashMap<String, Long>();
	private ThreadPoolExecutor postLocally;
	private ScheduledThreadPoolExecutor postRemotly;

	Long getCounter(String pServerName) {
		Long counter = this.servers.get(pServerName);
		if (counter == null) {
			return 0L;
		}
		return counter;
	}

	void setCounter(String pServerName, Long pSerialNumber) {
		this.servers.put(pServerName, pSerialNumber);
	}

	void setPostLocally(ThreadPoolExecutor pPostLocally) {
		this.postLocally = pPostLocally;
	}

	ThreadPoolExecutor getPostLocally() {
		return this.postLocally;
	}

	public int getLocalQueueSize() {
		// Number of local deliveries and remote expiries waiting on the single local thread.
		return getPostLocally().getQueue().size();
	}

	void setPostRemotly(ScheduledThreadPoolExecutor pPostRemotly) {
		this.postRemotly = pPostRemotly;
	}

	ScheduledThreadPoolExecutor getPostRemotly() {
		return this.postRemotly;
	}

	private BlockingQueue<MyEvent> remoteQueue = new LinkedBlockingQueue<MyEvent>();
	private ScheduledThreadPoolExecutor readRemotly;
	/**
	 * Seconds that ExecutorUtil.shutdown is given for each executor.
	 */
	private int shutdownTimeout;
	private CompositeHitCollector localEventSources;
	private CompositeHitCollector remoteEventSource;

	public int getRemoteQueueSize() {
		return this.remoteQueue.size();
	}

	void setReadRemotly(ScheduledThreadPoolExecutor pReadRemotly) {
		this.readRemotly = pReadRemotly;
	}

	ScheduledThreadPoolExecutor getReadRemotly() {
		return this.readRemotly;
	}

	public int getRemoteReadQueueSize() {
		return getReadRemotly().getQueue().size();
	}

	public void setShutdownTimeout(int pTimeoutInSeconds) {
		this.shutdownTimeout = pTimeoutInSeconds;
	}

	public int getShutdownTimeout() {
		return this.shutdownTimeout;
	}

	public void setLocalEventSourcesCollector(CompositeHitCollector pLocalEventSources) {
		this.localEventSources = pLocalEventSources;
	}

	public CompositeHitCollector getLocalEventSourcesCollector() {
		return localEventSources;
	}

	public void setRemoteEventSourceCollector(CompositeHitCollector pRemoteEventSource) {
		this.remoteEventSource = pRemoteEventSource;
	}

	public CompositeHitCollector getRemoteEventSourceCollector() {
		return remoteEventSource;
	}

	@Override
	protected final void startService() throws IllegalStateException, IllegalArgumentException, Exception {
		// Every collector and the content manager are checked before any executor is created, so a
		// failed start leaves no threads behind.
		Validate.notNull(getEventsHandledCollector(), "Events Handled Collector is not set, " + "will not start the '" + getClass().getName() + "' service");
		Validate.notNull(getEventsAcceptedCollector(), "Events Accepted Collector is not set, " + "will not start the '" + getClass().getName() + "' service");
		Validate.notNull(getTimeInRemoteQueueCollector(), "Time In Remote Queue Collector is not set, " + "will not start the '" + getClass().getName() + "' service");
		Validate.notNull(getRemoteExpireCollector(), "Remote Expire Collector is not set, " + "will not start the '" + getClass().getName() + "' service");
		Validate.notNull(getContentManager(), "Content Manager is not set, " + "will not start the '" + getClass().getName() + "' service");
		Validate.notNull(getRemoteEventSourceCollector(), "Remote Event Source is not set, " + "will not start the '" + getClass().getName() + "' service");
		Validate.notNull(getLocalEventSourcesCollector(), "Local Event Sources is not set, " + "will not start the '" + getClass().getName() + "' service");
		// Posting events locally
		setPostLocally(new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), this.localFactory));
		// Want to spread time, so let one thread do multiple posts
		setPostRemotly(new ScheduledThreadPoolExecutor(1, this.remoteFactory));
		// Reading for update, so let's keep a separate thread pool.
		setReadRemotly(new ScheduledThreadPoolExecutor(1, this.readFactory));
		// Start flushing messages to database
		startWriteRemoteEvents();
		// What is in the database?
		primeServers();
		// Start polling the database for external events
		startReadRemoteEvents();
	}

	@Override
	protected final void stopService() throws IllegalStateException, Exception {
		// One count per executor; each shutdown runs in its own thread, so all three stop in
		// parallel while this method waits for every one to finish.
		CountDownLatch latch = new CountDownLatch(3);
		/*
		 * Don't want to post any more remote events from the database, so
		 * shutdown them first.
		 */
		shutdown(latch, this.readRemotly);
		/*
		 * Local queue has some events, so we might write them to the remote
		 * queue. That would be fine, and we could do that in the third round.
		 */
		shutdown(latch, this.postLocally);
		shutdown(latch, this.postRemotly);
		try {
			// Hmm, do we really want to wait if the App Server needs to stop?!
			latch.await();
		} catch (InterruptedException pCaught) {
			this.mLogger.error("The shutdown of the '" + getClass().getName() + "' service was interrupted", pCaught);
			// Restores the interrupt flag after the wait was cut short.
			Thread.currentThread().interrupt();
		}
	}

	void shutdown(CountDownLatch pLatch, ExecutorService pService) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Counted down in finally, so the latch is released even if this shutdown
					// throws.
					ExecutorUtil.shutdown(pService, getShutdownTimeout(), DatabaseEventManager.this.mLogger, getClass());
				} finally {
					pLatch.countDown();
				}
			}
		}, "shutdown").start();
	}

	/**
	 * Starts each other server's counter at its current highest serial, so the first poll skips
	 * rows written before this start; if the query fails, the map stays empty and every stored row
	 * is read.
	 */
	void primeServers() {
		try {
			getContentManager().doQuery(new QueryTransactionOperation() {
				@Override
				protected void populate(PreparedStatement pStatement) throws SQLException {
					pStatement.setString(1, getServerName());
				}

				@Override
				protected String createSQL() {
					return "SELECT server, MAX(serial) FROM RemoteNotification WHERE server != ?" + " GROUP BY server";
				}

				@Override
				protected void process(ResultSet pResultSet) throws SQLException {
					while (pResultSet.next()) {
						// A server that appears only after this point is missing from the map and
						// is read from serial 0.
						setCounter(pResultSet.getString(1), pResultSet.getLong(2));
					}
				}
			});
		} catch (SQLException pCaught) {
			this.mLogger.error("Not able to prime the map with the servers", pCaught);
		}
	}

	void startWriteRemoteEvents() {
		// With a fixed delay, each run begins 1 ms after the previous one ends, so writes never
		// overlap and a slow insert simply delays the next drain.
		getPostRemotly().scheduleWithFixedDelay(new SafeRunnable() {
			List<MyEvent> events = new ArrayList<MyEvent>();

			@Override
			protected void safeRun() throws StopException {
				long start = System.currentTimeMillis();
				// Moves at most 1000 events per run; any beyond that wait for the following runs.
				int drained = DatabaseEventManager.this.remoteQueue.drainTo(this.events, 1000);
				boolean success = false;
				boolean didit = false;
				try {
					if (drained > 0) {
						didit = true;
						// A copy is passed because the insert empties its list as it binds rows,
						// while this.events must keep every drained event in case the insert
						// fails.
						getContentManager().doTransaction(new DistributeRemoteEvent(new ArrayList<MyEvent>(this.events)));
						DatabaseEventManager.this.mLogger.debug("Drained '" + drained + "' events from the remote queue");
						success = true;
					}
				} catch (SQLException pCaught) {
					DatabaseEventManager.this.mLogger.error("Did not manage to put '" + drained + "' events into the database, '" + this.events.size() + "' where left", pCaught);
					// After a failure, all drained events go back to the tail of the queue, behind
					// anything added meanwhile, and are retried on the next run with fresh
					// serials.
					DatabaseEventManager.this.remoteQueue.addAll(this.events);
				} finally {
					// Clearing in finally stops the same events from being inserted again on the
					// next run.
					this.events.clear();
					if (didit) {
						// Only runs that drained something are timed; the time covers the drain
						// and the insert.
						getTimeInRemoteQueueCollector().hit(System.currentTimeMillis() - start, success);
					}
				}
			}
		}, 1L, 1L, TimeUnit.MILLISECONDS);
	}

	void startReadRemoteEvents() {
		// The fixed-rate period is the poll interval in seconds; ScheduledThreadPoolExecutor
		// rejects a period of zero or less with IllegalArgumentException.
		getReadRemotly().scheduleAtFixedRate(new SafeRunnable() {
			@Override
			protected void safeRun() throws StopException {
				readRemoteEvent();
			}
		}, getDatabasePollInterval(), getDatabasePollInterval(), TimeUnit.SECONDS);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void expire(String pNurseryName, Object pIdentifier) {
		// Builds an OBJECT_MODIFIED event; only its parameters matter to the servers that receive
		// it.
		IOEvent event = new IOEvent(this, IOEvent.OBJECT_MODIFIED, new IOHashKey(123, 456));
		event.setParameter("event-type-parameter", EXPIRE);
		event.setParameter(EXPIRE_NURSERY_NAME, pNurseryName);
		// The identifier is serialized with the event, so it has to be Serializable for the insert
		// to succeed.
		event.setParameter(EXPIRE_OBJECT_IDENTIFIER, pIdentifier);
		// Local distribution is off, so the expiry only goes into the table, and from there to the
		// other servers.
		postEvent(event, false, true);
	}

	void expireFromRemote(IOEvent pEvent) {
		// Queued on the local executor, so the expiry runs in order with local deliveries and the
		// read thread is not held up.
		getPostLocally().execute(new SafeRunnable() {
			@Override
			protected void safeRun() throws StopException {
				expireFromRemote((String) pEvent.getParameter(EXPIRE_NURSERY_NAME), pEvent.getParameter(EXPIRE_OBJECT_IDENTIFIER));
			}
		});
	}

	void expireFromRemote(String pNurseryName, Object pIdentifier) {
		long start = System.currentTimeMillis();
		boolean success = false;
		try {
			// A null result from the lookup is logged, counted as a failed expiry and otherwise
			// ignored.
			RemoteExpireCache cache = resolveName(pNurseryName);
			if (cache == null) {
				this.mLogger.error("The cache '" + pNurseryName + "' was not found, will not remove the '" + pIdentifier + "' entry");
			} else {
				cache.expireObjectFromRemote(pIdentifier);
				success = true;
			}
		} finally {
			// Recorded per nursery name in finally, so lookups that miss and caches that throw
			// both count as failures.
			getRemoteExpireCollector().getHitCollector(pNurseryName).hit(System.currentTimeMillis() - start, success);
		}
	}

	/**
	 * Looks up the remote expire cache with the given name on the global bus.
	 */
	protected RemoteExpireCache resolveName(String comp) {
		// Whatever the bus holds under this name is cast to RemoteExpireCache.
		return (RemoteExpireCache) GlobalBus.lookupSafe(comp);
	}
}

/*
 * Checks event delivery end to end with the running test engine and a second server. A Recorder on
 * each side collects the events for one object id, and each test waits on a queue, or polls a
 * cache or the database, until the expected effect shows or WAIT seconds pass. The first test
 * posts inside a transaction and expects delivery only after commit: locally with local origin,
 * and on the second server with remote origin and this server's name as source. It then checks the
 * reverse direction. The other tests drive a cache expiry by component name from the other server,
 * and the age-based cleanup of RemoteNotification rows, which they read through plain JDBC
 * connections.
 */
package neo.xredsys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.drasatia.event.RemoteNotificationCleanupService;

import neo.nursery.TestEngine;
import neo.util.cache.RemoteExpireCache;
import neo.xredsys.transaction.Transaction;
import neo.xredsys.transaction.TransactionFactory;

import org.apache.commons.lang.SerializationUtils;
import org.junit.Test;

/**
 * Events through the database: local listeners, the other servers of the cluster, remote
 * cache expiry and the cleanup of old notifications.
 */
public class DatabaseEventManagerTest {

    /**
     * Seconds that next() and the polling loops wait before giving up; the loops multiply it by
     * 1000, so 20 gives a 20000 ms deadline.
     */
    private static final long WAIT = 20;

    /**
     * Records the events on one object that reach it.
     */
    static final class Recorder implements IOEventListener, IOEventFilter {
        /**
         * A blocking queue lets next() wait up to WAIT seconds for an event that arrives later,
         * such as one sent through the other server. The tests also inspect the queue directly
         * with isEmpty and poll.
         */
        final BlockingQueue<IOEvent> mEvents = new LinkedBlockingQueue<IOEvent>();
        private final int mObjectId;

        Recorder(int pObjectId) {
            mObjectId = pObjectId;
        }

        /**
         * Keeps only events whose object key carries this recorder's id; events without a key are
         * refused rather than dereferenced. Type and version are not compared.
         */
        public boolean acceptEvent(IOEvent pEvent) {
            return pEvent.getObjectKey() != null && pEvent.getObjectKey().getObjectId() == mObjectId;
        }

        public void handleEvent(IOEvent pEvent) {
            mEvents.add(pEvent);
        }

        /**
         * Waits at most WAIT seconds for the next event in arrival order and fails the test if
         * none comes, so a missing delivery shows as an assertion rather than a null.
         */
        IOEvent next() throws InterruptedException {
            IOEvent event = mEvents.poll(WAIT, TimeUnit.SECONDS);
            assertNotNull("no event came", event);
            return event;
        }
    }

    @Test
    public void eventsReachTheListenersAtCommitAndTheOtherServerThroughTheDatabase() throws Exception {
        TestEngine.start();
        EventManager main = IOAPI.getAPI().getEventManager();
        EventManager second = SecondServer.lookup("/second/EventManager");
        // Takes the low 24 bits of the nano clock as the object id, so 0x123456789 gives 0x456789;
        // this keeps the id positive and within int range, and makes a match with events left over
        // from other runs unlikely.
        int id = (int) (System.nanoTime() & 0xffffff);
        Recorder here = new Recorder(id);
        Recorder there = new Recorder(id);
        // The recorder serves as both listener and filter, so it only sees events on the object
        // with this id.
        main.registerListener(here, here);
        second.registerListener(there, there);
        try {
            // The event is posted while the transaction is open; the next assertion expects the
            // manager to hold it back until commit.
            Transaction transaction = TransactionFactory.create();
            main.postEvent(new IOEvent("he-events", IOEvent.OBJECT_MODIFIED, new IOHashKey(IOAtom.OBJECTTYPE_LAYOUT, id, 1)));
            assertTrue("no event before the commit", here.mEvents.isEmpty());
            // The commit releases the event, both to the local listener and, through the database,
            // to the second server.
            transaction.commit();

            IOEvent local = here.next();
            assertEquals(IOEvent.OBJECT_MODIFIED, local.getType());
            assertEquals(IOEvent.ORIGIN_LOCAL, local.getOrigin());
            // On the other server the same event arrives marked remote, with the posting server's
            // name, read from the server system property, as its source.
            IOEvent remote = there.next();
            assertEquals(IOEvent.OBJECT_MODIFIED, remote.getType());
            assertEquals(IOEvent.ORIGIN_REMOTE, remote.getOrigin());
            assertEquals(System.getProperty("drasatia.server"), remote.getSource());

            // Reverse direction: the second server posts a state change, which its own listener
            // sees as local and which this server receives with the second server's name as
            // source.
            second.postEvent(new IOEvent("he-events", IOEvent.OBJECT_STATE_CHANGED, new IOHashKey(IOAtom.OBJECTTYPE_LAYOUT, id, 1)));
            assertEquals(IOEvent.ORIGIN_LOCAL, there.next().getOrigin());
            IOEvent back = here.next();
            assertEquals(IOEvent.OBJECT_STATE_CHANGED, back.getType());
            assertEquals(SecondServer.NAME, back.getSource());
            // Waits two more seconds; a null poll shows that no extra copy of either event reached
            // this listener.
            assertNull("an event goes once to each listener", here.mEvents.poll(2, TimeUnit.SECONDS));
        } finally {
            // Listeners are removed even when an assertion fails, so later tests on the same
            // engines are not fed by these recorders.
            main.unregisterListener(here);
            second.unregisterListener(there);
        }
    }

    @Test
    public void anotherServerExpiresACacheOfThisServerByItsName() throws Exception {
        // The second server names this cache by the same component path to expire an entry in it.
        RemoteExpireCache<String, String> cache = TestEngine.lookup("/test/events/RemoteExpireCache");
        DatabaseEventManager second = SecondServer.lookup("/second/EventManager");
        cache.addObject("he-expired", "a");
        cache.addObject("he-kept", "b");

        // Only the named key is expired; the other entry must survive, as the last assertion
        // checks.
        second.expire("/test/events/RemoteExpireCache", "he-expired");

        // Expiry arrives asynchronously, so the test polls every 100 ms until the entry is gone or
        // WAIT seconds have passed, then asserts.
        long end = System.currentTimeMillis() + WAIT * 1000;
        while (cache.hasObject("he-expired") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(cache.hasObject("he-expired"));
        assertEquals("b", cache.getObject("he-kept"));
    }

    @Test
    public void theCleanupDeletesOnlyNotificationsOlderThanItsAge() throws Exception {
        RemoteNotificationCleanupService cleanup = TestEngine.lookup("/com/drasatia/event/RemoteNotificationCleanupService");
        // The service's own message becomes the failure text if it is not running, since
        // handleAlarm would then prove nothing.
        assertTrue(cleanup.getServiceMessage(), cleanup.isServiceRunning());
        long now = System.currentTimeMillis();
        // One row two hours old and one current; the test expects the service's age limit to fall
        // between these two timestamps, so only the old row is due.
        insertNotification("he-old-server", new Timestamp(now - 2 * 3600 * 1000L));
        insertNotification("he-new-server", new Timestamp(now));

        // Triggers the cleanup directly instead of waiting for its alarm; deletion may still
        // finish later, hence the polling loop.
        cleanup.handleAlarm();

        long end = System.currentTimeMillis() + WAIT * 1000;
        while (countNotifications("he-old-server") > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(0, countNotifications("he-old-server"));
        assertEquals(1, countNotifications("he-new-server"));
    }

    /**
     * Writes a RemoteNotification row by hand, with a serialized IOEvent as payload, type 'event'
     * and serial 1, so the cleanup has rows with a chosen server name and timestamp.
     */
    private static void insertNotification(String pServer, Timestamp pTimestamp) throws Exception {
        byte[] event = SerializationUtils.serialize(new IOEvent("he-events", IOEvent.OBJECT_MODIFIED, new IOHashKey(IOAtom.OBJECTTYPE_LAYOUT, 1, 1)));
        Connection connection = TestEngine.connect();
        // The connection is closed in finally whether or not the insert succeeds.
        try {
            PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO RemoteNotification (type, server, serial, timestamp, notification) VALUES ('event', ?, 1, ?, ?)");
            statement.setString(1, pServer);
            statement.setTimestamp(2, pTimestamp);
            statement.setBytes(3, event);
            statement.executeUpdate();
        } finally {
            connection.close();
        }
    }

    /**
     * Counts the rows for one server name; COUNT(*) always yields exactly one row, so
     * result.next() needs no check.
     */
    private static int countNotifications(String pServer) throws Exception {
        Connection connection = TestEngine.connect();
        try {
            PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM RemoteNotification WHERE server = ?");
            statement.setString(1, pServer);
            ResultSet result = statement.executeQuery();
            result.next();
            return result.getInt(1);
        } finally {
            connection.close();
        }
    }
}

/*
 * The database resource lock manager from the test engine is exercised: exclusive and fragment
 * locks, refresh, release and forced release, cleanup of expired locks by its service, and a lock
 * taken while another transaction keeps a cleanup delete open. Each test makes fresh URIs with
 * uri, and assertLocked shows that a resource is held by trying to lock it and expecting
 * AlreadyLockedException.
 */
package neo.xredsys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import neo.dbaccess.DataConnector;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.nursery.AbstractNurseryService;
import neo.nursery.TestEngine;

import org.junit.Test;

/**
 * Resource locks in the database, and the cleanup of expired ones.
 */
public class ResourceLockManagerTest {

    private static URI uri(String pName) {
        // System.nanoTime makes each URI distinct, so locks left by an earlier run do not get in
        // the way.
        return URI.create("he://locks/" + pName + "/" + System.nanoTime());
    }

    /**
     * A null fragment list tries an exclusive lock, otherwise a lock on those fragments, each for
     * 60 s; obtaining the lock fails the test.
     */
    private static void assertLocked(ResourceLockManager pManager, URI pUri, List<String> pFragments) {
        try {
            if (pFragments == null) {
                pManager.obtainExclusiveLock(pUri, null, 60000, "he");
            } else {
                pManager.obtainLock(pUri, pFragments, 60000, "he");
            }
            fail(pUri + " " + pFragments + " is not locked");
        } catch (AlreadyLockedException e) {
            // locked
        }
    }

    @Test
    public void anExclusiveLockIsHeldRefreshedAndReleasedAndExpiredLocksAreCleanedUp() throws Exception {
        ResourceLockManager manager = TestEngine.lookup("/io/api/ResourceLockManager");
        URI resource = uri("exclusive");

        // The exclusive lock lasts 60000 ms, and its handle gives back the URI, the message
        // he-first and an empty fragment list.
        String handle = manager.obtainExclusiveLock(resource, null, 60000, "he-first");
        ResourceLock lock = manager.get(handle);
        assertEquals(resource, lock.getURI());
        assertEquals("he-first", lock.getMessage());
        assertEquals(Collections.emptyList(), lock.getFragments());
        assertTrue(manager.isLocked(resource));
        assertLocked(manager, resource, null);

        // Refresh sets a new lifetime of 3600000 ms, so the expiry must lie more than 3000000 ms
        // ahead, far beyond the first 60 s.
        manager.refresh(handle, 3600000);
        assertTrue(manager.get(handle).getExpireDate().getTime() > System.currentTimeMillis() + 3000000);
        assertTrue(manager.release(handle));
        assertFalse(manager.isLocked(resource));

        // forceRelease removes the lock found by its resource, not by handle; releasing the handle
        // afterwards answers false because the lock is gone.
        String second = manager.obtainExclusiveLock(resource, null, 60000, "he-second");
        assertTrue(manager.forceRelease(manager.getLocks(resource).get(0)));
        assertFalse(manager.release(second));

        URI expiring = uri("expiring");
        // A 1 ms lifetime followed by a 1.1 s sleep leaves an expired lock for the cleanup to
        // remove.
        manager.obtainExclusiveLock(expiring, null, 1, "he-expiring");
        Thread.sleep(1100);
        DatabaseResourceLockManagerCleanupService cleanup = TestEngine.lookup("/neo/io/locks/ResourceLockCleanupService");
        AbstractNurseryService ping = TestEngine.lookup("/neo/io/locks/LockManagerPingService");
        assertTrue(cleanup.getServiceMessage(), cleanup.isServiceRunning());
        assertTrue(ping.getServiceMessage(), ping.isServiceRunning());
        // The alarm is given directly instead of waiting for the schedule; the loop polls every
        // 100 ms for up to 20 s, since the cleanup may finish after the call returns.
        cleanup.handleAlarm();
        long end = System.currentTimeMillis() + 20000;
        while (manager.isLocked(expiring) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(manager.isLocked(expiring));
    }

    @Test
    public void fragmentLocksExcludeTheSameFragmentAndExclusiveLocks() throws Exception {
        ResourceLockManager manager = TestEngine.lookup("/io/api/ResourceLockManager");
        URI resource = uri("fragments");

        // Locks on disjoint fragments coexist, while a second title lock and an exclusive lock are
        // refused, so the resource holds exactly two locks.
        String title = manager.obtainLock(resource, Arrays.asList("title"), 60000, "he");
        manager.obtainLock(resource, Arrays.asList("body", "lead"), 60000, "he");
        assertLocked(manager, resource, Arrays.asList("title"));
        assertLocked(manager, resource, null);
        assertEquals(2, manager.getLocks(resource).size());
        assertEquals(Arrays.asList("title"), manager.get(title).getFragments());

        // Once the title lock is released, title can be locked again beside the body and lead
        // lock.
        manager.release(title);
        manager.obtainLock(resource, Arrays.asList("title"), 60000, "he");

        URI whole = uri("whole");
        // An exclusive lock also refuses a later fragment lock on the same resource.
        manager.obtainExclusiveLock(whole, null, 60000, "he");
        assertLocked(manager, whole, Arrays.asList("title"));
    }

    /**
     * Another lock taker has begun, as obtainLock does, by clearing the expired locks of the
     * resource that sorts just before ours, and its transaction is still open. Under repeatable
     * read its gap lock held our insert until the lock wait ran out (50 s), and the lock was then
     * reported as already taken.
     */
    @Test
    public void aLockIsTakenWhileAnotherTransactionClearsTheExpiredLocksOfTheResourceBesideIt() throws Exception {
        final ResourceLockManager manager = TestEngine.lookup("/io/api/ResourceLockManager");
        DataConnector connector = TestEngine.lookup("/neo/io/connector/DataConnector");
        final URI resource = uri("beside");
        // The delete and the lock run while this one database transaction stays open; an
        // AlreadyLockedException fails the test with its message.
        connector.doTransaction(new TransactionOperation() {
            public void execute(Transaction pTransaction) throws SQLException {
                PreparedStatement statement = pTransaction.getConnection().prepareStatement(
                        "delete from ResourceLock where identifier = ? and expires < ?");
                // Both identifiers share the prefix, so /a sorts just before /b.
                statement.setString(1, resource + "/a");
                statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                statement.executeUpdate();
                statement.close();
                try {
                    // The lock goes through the manager rather than this connection, and it must
                    // succeed while the delete's transaction is still open.
                    manager.release(manager.obtainExclusiveLock(URI.create(resource + "/b"), null, 60000, "he"));
                } catch (AlreadyLockedException e) {
                    fail(e.getMessage());
                }
            }
        });
    }

    @Test
    public void unknownHandlesAreNeitherFoundNorRefreshedNorReleased() throws Exception {
        ResourceLockManager manager = TestEngine.lookup("/io/api/ResourceLockManager");
        // After release the handle is unknown: get and refresh throw IllegalOperationException,
        // and a second release answers false instead of throwing.
        String handle = manager.obtainExclusiveLock(uri("unknown"), null, 60000, "he");
        manager.release(handle);
        try {
            manager.get(handle);
            fail("a released lock was found");
        } catch (IllegalOperationException e) {
            // gone
        }
        try {
            manager.refresh(handle, 60000);
            fail("a released lock was refreshed");
        } catch (IllegalOperationException e) {
            // gone
        }
        assertFalse(manager.release(handle));
    }
}

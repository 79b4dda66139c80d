/*
 * Exercises the lock manager on the admin user of a fresh publication. Keeper collects the keys of
 * broken locks and LockEvents collects the lock events for one key, each in a blocking queue so
 * that the tests can wait up to WAIT seconds for a delivery. The first test walks through lock,
 * refused relock, release, lock again and break, then reads the four lock events in that order. In
 * the second, the lock manager of the second server breaks the lock held here and takes it; the
 * test checks that the keeper is told and that the new lock is released there.
 */
package neo.xredsys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.PrivilegedExceptionAction;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;

import org.junit.Test;

/**
 * Object locks through the API's lock manager: a lock is exclusive until released or broken,
 * each step posts its lock event, and the keeper of a lock is told when it is broken, also when
 * another server of the cluster takes the lock.
 */
public class ObjectLocksTest {

    /**
     * Seconds to wait on the queues before the test fails.
     */
    private static final long WAIT = 20;

    /** A lock keeper that records the keys of its broken locks. */
    static final class Keeper implements IOLockKeeper {
        /**
         * Keys queued by notifyLockBroken; the tests poll with a timeout because the notice may
         * come later, for example from the other server.
         */
        final BlockingQueue<IOHashKey> mBroken = new LinkedBlockingQueue<IOHashKey>();

        public void notifyLockBroken(IOHashKey pKey) {
            mBroken.add(pKey);
        }
    }

    /** Records the lock events on one object. */
    static final class LockEvents implements IOEventListener, IOEventFilter {
        final BlockingQueue<IOEvent> mEvents = new LinkedBlockingQueue<IOEvent>();
        private final IOHashKey mKey;

        LockEvents(IOHashKey pKey) {
            mKey = pKey;
        }

        public boolean acceptEvent(IOEvent pEvent) {
            // Accepts only types 201 to 204, the range the test's lock events are expected in, and
            // only on this key. Since equals is called on the own key, events without a key are
            // refused.
            return pEvent.getType() > 200 && pEvent.getType() < 205 && mKey.equals(pEvent.getObjectKey());
        }

        public void handleEvent(IOEvent pEvent) {
            mEvents.add(pEvent);
        }

        /**
         * Returns the next event in arrival order, or fails the test after WAIT seconds.
         */
        IOEvent next() throws InterruptedException {
            IOEvent event = mEvents.poll(WAIT, TimeUnit.SECONDS);
            if (event == null) {
                fail("no lock event came");
            }
            return event;
        }
    }

    @Test
    public void aLockIsExclusiveUntilReleasedOrBrokenAndPostsItsEvents() throws Exception {
        TestEngine.createPublication("hulocks", "secret");
        Subject admin = TestEngine.login("hulocks_admin", "secret");
        final User user = IOAPI.getAPI().getObjectLoader().getUser("hulocks_admin");
        final LockManager locks = IOAPI.getAPI().getLockManager();
        final Keeper keeper = new Keeper();
        LockEvents events = new LockEvents(user.getHashKey());
        // Registered before the first lock step so that none of the four events is missed; removed
        // in finally.
        IOAPI.getAPI().getEventManager().registerListener(events, events);
        try {
            // Locks as the admin with the keeper; the transaction is kept so the same subject can
            // release it.
            final IOTransaction first = TestEngine.runAs(admin, new PrivilegedExceptionAction<IOTransaction>() {
                public IOTransaction run() throws Exception {
                    return user.lock(keeper);
                }
            });
            assertTrue(user.isLocked());
            assertSame(keeper, user.getLockKeeper());
            try {
                // A second lock on the locked user must throw AlreadyLockedException.
                user.lock();
                fail("a locked object was locked again");
            } catch (AlreadyLockedException expected) {
            }
            // The release runs as the admin, the subject that took the lock, and must report true.
            assertTrue(TestEngine.runAs(admin, new PrivilegedExceptionAction<Boolean>() {
                public Boolean run() throws Exception {
                    return first.release();
                }
            }));
            assertFalse(user.isLocked());

            // This lock is taken outside runAs. breakLock then ends it, hands the user's key to
            // the keeper and leaves the transaction inactive.
            IOTransaction second = user.lock(keeper);
            assertTrue(locks.breakLock(user));
            assertEquals(user.getHashKey(), keeper.mBroken.poll(WAIT, TimeUnit.SECONDS));
            assertFalse(user.isLocked());
            assertFalse(locks.isActive(second));

            // The events arrive in four steps: locked and unlocked, both with the admin's user
            // name as the 'user' parameter, then locked and lock broken from the second round.
            IOEvent locked = events.next();
            assertEquals(IOEvent.OBJECT_LOCKED, locked.getType());
            assertEquals("hulocks_admin", locked.getParameter("user"));
            IOEvent unlocked = events.next();
            assertEquals(IOEvent.OBJECT_UNLOCKED, unlocked.getType());
            assertEquals("hulocks_admin", unlocked.getParameter("user"));
            assertEquals(IOEvent.OBJECT_LOCKED, events.next().getType());
            assertEquals(IOEvent.OBJECT_LOCK_BROKEN, events.next().getType());
        } finally {
            IOAPI.getAPI().getEventManager().unregisterListener(events);
        }
    }

    @Test
    public void theKeeperIsToldWhenAnotherServerTakesItsLock() throws Exception {
        TestEngine.createPublication("hulockremote", "secret");
        User user = IOAPI.getAPI().getObjectLoader().getUser("hulockremote_admin");
        // The second server's lock manager, which breaks and takes the lock held here.
        LockManager other = SecondServer.lookup("/second/LockManager");
        Keeper keeper = new Keeper();
        IOTransaction mine = user.lock(keeper);

        // No keeper is passed, so after the takeover the user is still locked, yet this server
        // shows no keeper and this server's transaction is no longer active.
        IOTransaction theirs = other.breakAndLock(user, null);
        assertEquals(user.getHashKey(), keeper.mBroken.poll(WAIT, TimeUnit.SECONDS));
        assertFalse(IOAPI.getAPI().getLockManager().isActive(mine));
        assertNull(user.getLockKeeper());
        assertTrue(user.isLocked());

        // Releasing on the other server unlocks the object as seen here too.
        assertTrue(other.release(theirs));
        assertFalse(user.isLocked());
    }
}

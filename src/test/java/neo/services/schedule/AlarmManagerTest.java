/*
 * Tests when alarms go off in DrasatiaAlarmManager and how each run is recorded. Each test gets a
 * fresh manager, which is started with a CompositeHitCollector before the test and stopped after
 * it. The tests add AlarmEntry objects whose listeners release latches, then read the hit and
 * failure counts that the manager records under each alarm's name.
 */
package neo.services.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import neo.util.stats.CompositeHitCollector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Alarms going off through the alarm manager that records their executions.
 */
public class AlarmManagerTest {

    private DrasatiaAlarmManager mManager;

    /**
     * Holds one hit collector per alarm name; hitsOf reads from it.
     */
    private CompositeHitCollector mCollector;

    @Before
    public void startManager() throws Exception {
        mCollector = new CompositeHitCollector();
        mManager = new DrasatiaAlarmManager();
        // The collector is set before the service starts.
        mManager.setHandleAlarmCollector(mCollector);
        mManager.doStartService();
    }

    @After
    public void stopManager() throws Exception {
        mManager.doStopService();
    }

    /**
     * Answers one entry, such as "hits" or "failures", from the status map of the named alarm's
     * collector; the counts are Long values.
     */
    private Object hitsOf(String pName, String pWhat) {
        Map<String, Object> status = mCollector.getHitCollector(pName).getStatus(false);
        return status.get(pWhat);
    }

    /**
     * Polls up to 100 times at 20 ms, about 2 seconds in all, because the count can lag behind the
     * latch the listener releases, then asserts the final value.
     */
    private void awaitHits(String pName, long pHits) throws InterruptedException {
        for (int i = 0; i < 100 && !Long.valueOf(pHits).equals(hitsOf(pName, "hits")); i++) {
            Thread.sleep(20);
        }
        assertEquals(pHits, hitsOf(pName, "hits"));
    }

    @Test
    public void alarmOfAnActiveManagerCallsItsListenerAtItsTime() throws Exception {
        // Only an active manager lets alarms go off; the last test shows an inactive one holding
        // them back.
        mManager.setActive(true);
        final CountDownLatch fired = new CountDownLatch(1);
        final AtomicLong firedAt = new AtomicLong();
        // The test thread is captured so the listener can tell whether it was called on it.
        final Thread test = Thread.currentThread();
        final AtomicInteger onTestThread = new AtomicInteger();
        // 300 ms ahead, so firing early would be measurable.
        final Date when = new Date(System.currentTimeMillis() + 300);
        AlarmEntry entry = new AlarmEntry(when, new AlarmListener() {
            public void handleAlarm(AlarmEntry pEntry) {
                firedAt.set(System.currentTimeMillis());
                if (Thread.currentThread() == test) {
                    onTestThread.incrementAndGet();
                }
                fired.countDown();
            }
        });
        entry.setName("once");
        mManager.addAlarm(entry);

        assertTrue("the alarm went off", fired.await(5, TimeUnit.SECONDS));
        // The firing time must not be before the scheduled time.
        assertTrue("not before its time", firedAt.get() >= when.getTime());
        // Zero calls on the test thread means the listener ran on a thread of the manager.
        assertEquals(0, onTestThread.get());
        awaitHits("once", 1L);
        assertEquals(0L, hitsOf("once", "failures"));
    }

    @Test
    public void repetitiveAlarmGoesOffAgainEvenAfterAFailureUntilRemoved() throws Exception {
        mManager.setActive(true);
        final AtomicInteger count = new AtomicInteger();
        final CountDownLatch twice = new CountDownLatch(2);
        // A repetitive entry (the true flag) with 50 ms as its time, whose listener counts each
        // call and then throws.
        AlarmEntry entry = new AlarmEntry(50L, true, new AlarmListener() {
            public void handleAlarm(AlarmEntry pEntry) {
                count.incrementAndGet();
                twice.countDown();
                throw new IllegalStateException("fails every time");
            }
        });
        entry.setName("repeating");
        mManager.addAlarm(entry);

        // Two calls prove the alarm went off again after its first failure.
        assertTrue("the alarm went off again", twice.await(5, TimeUnit.SECONDS));
        // removeAlarm answers true for an entry that was scheduled.
        assertTrue(mManager.removeAlarm(entry));
        // The first sleep lets a run already under way finish before the count is sampled; the
        // second window must then show no increase.
        Thread.sleep(200);
        int after = count.get();
        Thread.sleep(200);
        assertEquals("no alarm after removal", after, count.get());
        // The listener throws on every call, so every recorded hit is also a failure.
        assertEquals(hitsOf("repeating", "hits"), hitsOf("repeating", "failures"));
    }

    @Test
    public void inactiveManagerHoldsAlarmsBackUntilActivated() throws Exception {
        final CountDownLatch fired = new CountDownLatch(1);
        AlarmListener listener = new AlarmListener() {
            public void handleAlarm(AlarmEntry pEntry) {
                fired.countDown();
            }
        };
        // setActive is never called here, so the manager is inactive when this alarm falls due 50
        // ms ahead.
        mManager.addAlarm(new AlarmEntry(new Date(System.currentTimeMillis() + 50), listener));
        // Waits 300 ms, well past the due time; the latch must stay closed.
        assertFalse(fired.await(300, TimeUnit.MILLISECONDS));

        mManager.setActive(true);
        // Activating the manager releases the alarm that was held back.
        assertTrue(fired.await(5, TimeUnit.SECONDS));

        try {
            // A time one second in the past is rejected with a ScheduleException rather than fired
            // at once.
            mManager.addAlarm(new AlarmEntry(new Date(System.currentTimeMillis() - 1000), listener));
            fail("an alarm in the past is not scheduled");
        } catch (ScheduleException expected) {
        }
    }
}

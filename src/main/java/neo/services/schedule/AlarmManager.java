package neo.services.schedule;

import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import neo.nursery.AbstractNurseryService;

/**
 * Calls the listeners of alarm entries when their time comes. Alarms can be
 * added at any time, but go off only while the service runs and the manager is
 * {@link #setActive(boolean) active}; an alarm whose time passed while the
 * manager was not active goes off as soon as it is. The manager's own thread
 * waits for the next alarm and hands each one to a pool thread, so that a slow
 * listener holds up no other alarm. A repetitive alarm is scheduled again when
 * its listener has returned, one interval later.
 * <p>
 * The first manager that starts is answered by {@link #getAlarmManager()} while it runs.
 */
public class AlarmManager extends AbstractNurseryService {

    private static volatile AlarmManager sAlarmManager;

    /** The scheduled alarms, the next one first; also the lock of the manager's state */
    private final PriorityQueue<AlarmEntry> mQueue = new PriorityQueue<AlarmEntry>(11, new Comparator<AlarmEntry>() {
        public int compare(AlarmEntry pA, AlarmEntry pB) {
            return pA.getAlarmTime() < pB.getAlarmTime() ? -1 : (pA.getAlarmTime() == pB.getAlarmTime() ? 0 : 1);
        }
    });

    /** The alarms whose listeners run now */
    private final Set<AlarmEntry> mRunning = new HashSet<AlarmEntry>();

    private boolean mActive;

    /** The thread that waits for the alarms, null while the service is stopped */
    private Thread mThread;

    private ExecutorService mExecutor;

    public AlarmManager() {
    }

    /**
     * Answers the running alarm manager.
     *
     * @throws IllegalStateException if no alarm manager has been started
     */
    public static AlarmManager getAlarmManager() {
        AlarmManager manager = sAlarmManager;
        if (manager == null) {
            throw new IllegalStateException("No alarm manager has been started");
        }
        return manager;
    }

    /**
     * Starts the thread that waits for the alarms.
     */
    protected void startService() throws Exception {
        final AtomicInteger count = new AtomicInteger();
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable pRunnable) {
                Thread thread = new Thread(pRunnable, "AlarmManager-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        Thread thread = new Thread(new Scheduler(mExecutor), "AlarmManager");
        thread.setDaemon(true);
        synchronized (mQueue) {
            mThread = thread;
        }
        thread.start();
        if (sAlarmManager == null) {
            sAlarmManager = this;
        }
    }

    /**
     * Stops the thread. Listeners that run finish; the scheduled alarms are kept.
     */
    protected void stopService() throws Exception {
        Thread thread;
        synchronized (mQueue) {
            thread = mThread;
            mThread = null;
            mQueue.notifyAll();
        }
        thread.join(1000);
        mExecutor.shutdown();
        if (sAlarmManager == this) {
            sAlarmManager = null;
        }
    }

    public boolean isActive() {
        synchronized (mQueue) {
            return mActive;
        }
    }

    /**
     * Lets the alarms go off, or holds them back.
     */
    public void setActive(boolean pActive) {
        synchronized (mQueue) {
            mActive = pActive;
            mQueue.notifyAll();
        }
        if (mLogger.isInfoEnabled()) {
            mLogger.info("The alarm manager is " + (pActive ? "active" : "inactive"));
        }
    }

    /**
     * Schedules an alarm: a dated one at its date, one with an interval that
     * interval from now. An alarm that is scheduled already is scheduled anew.
     *
     * @throws ScheduleException if the date of the alarm has passed
     */
    public void addAlarm(AlarmEntry pEntry) throws ScheduleException {
        long now = System.currentTimeMillis();
        synchronized (mQueue) {
            mQueue.remove(pEntry);
            pEntry.scheduleFirst(now);
            if (pEntry.getAlarmTime() < now) {
                throw new ScheduleException("The time of " + pEntry + " has passed");
            }
            mQueue.add(pEntry);
            mQueue.notifyAll();
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Added " + pEntry);
        }
    }

    /**
     * Removes an alarm, so that it does not go off again. A listener that runs
     * now finishes.
     *
     * @return true if the alarm was scheduled or running
     */
    public boolean removeAlarm(AlarmEntry pEntry) {
        synchronized (mQueue) {
            boolean queued = mQueue.remove(pEntry);
            boolean running = mRunning.remove(pEntry);
            return queued || running;
        }
    }

    /**
     * Called after the listener of an alarm has run. Does nothing unless overridden.
     *
     * @param pEntry the alarm
     * @param pTimeSpent the time the listener took, in milliseconds
     * @param pSuccess false if the listener threw
     */
    protected void entryHasBeenExecuted(AlarmEntry pEntry, long pTimeSpent, boolean pSuccess) {
    }

    public String toString() {
        synchronized (mQueue) {
            return getClass().getName() + " [" + mQueue.size() + " scheduled, " + mRunning.size() + " running, "
                    + (mActive ? "active" : "inactive") + "]";
        }
    }

    /**
     * Waits for the next alarm and hands it to the pool, until the service stops.
     */
    private final class Scheduler implements Runnable {
        private final ExecutorService mPool;

        Scheduler(ExecutorService pPool) {
            mPool = pPool;
        }

        public void run() {
            synchronized (mQueue) {
                while (mThread == Thread.currentThread()) {
                    AlarmEntry next = mQueue.peek();
                    if (!mActive || next == null) {
                        if (!await(0)) {
                            return;
                        }
                        continue;
                    }
                    long wait = next.getAlarmTime() - System.currentTimeMillis();
                    if (wait > 0) {
                        if (!await(wait)) {
                            return;
                        }
                        continue;
                    }
                    mQueue.poll();
                    mRunning.add(next);
                    mPool.execute(new Alarm(next));
                }
            }
        }

        /**
         * Waits on the queue, for ever if pMillis is 0. Answers false if interrupted.
         */
        private boolean await(long pMillis) {
            try {
                mQueue.wait(pMillis);
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Runs the listener of one alarm, then schedules a repetitive alarm again
     * unless it was removed or added anew meanwhile.
     */
    private final class Alarm implements Runnable {
        private final AlarmEntry mEntry;

        Alarm(AlarmEntry pEntry) {
            mEntry = pEntry;
        }

        public void run() {
            long start = System.currentTimeMillis();
            boolean success = false;
            try {
                mEntry.getListener().handleAlarm(mEntry);
                success = true;
            } catch (Throwable t) {
                mLogger.error("The listener of " + mEntry + " failed", t);
            }
            try {
                entryHasBeenExecuted(mEntry, System.currentTimeMillis() - start, success);
            } catch (RuntimeException e) {
                mLogger.error("Could not record the execution of " + mEntry, e);
            }
            synchronized (mQueue) {
                if (mRunning.remove(mEntry) && mEntry.isRepetitive && !mQueue.contains(mEntry)) {
                    mEntry.scheduleNext(System.currentTimeMillis());
                    mQueue.add(mEntry);
                    mQueue.notifyAll();
                }
            }
        }
    }
}

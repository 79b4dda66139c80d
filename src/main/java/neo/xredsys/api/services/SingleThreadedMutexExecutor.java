package neo.xredsys.api.services;

import com.drasatia.common.util.ExecutorUtil;
import com.drasatia.common.util.thread.StopException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import neo.util.NameThreadFactory;

/**
 * <p>Base class for services that execute on Alarms delegating the alarm 
 * execution to a separate Thread. This service therefore behaves pretty much
 * like an {@link MutexExecutor} except that it is only doing its stuff on a
 * single Thread.</p>
 * <p>This prevents the service that fires the Alarms from waiting
 * for this service to complete the execution before carrying on with it's own
 * business.</p>
 * <p>Furthermore, if this service is busy doing it's stuff when it is fired
 * again, it will not execute until the previous execution has finished. The 
 * Alarm is discarded.</p>
 */
public abstract class SingleThreadedMutexExecutor extends MutexExecutor {

    public static final String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: builder $";

    private ExecutorService service;

    private ThreadFactory factory;

    public SingleThreadedMutexExecutor() {
        // The thread factory is made here so worker threads are named after the concrete class.
        factory = new NameThreadFactory(getClass(), "AlarmListener");
    }

    /**
     * True from submission until the task finishes. An alarm arriving while it is true is dropped,
     * not queued.
     */
    private AtomicBoolean executing = new AtomicBoolean(false);

    public final String getAlarmMessage() {
        if (isExecuting()) {
            return "The '" + getClass().getName() + "' service is handling an Alarm";
        } else if (isServiceRunning()) {
            return "The '" + getClass().getName() + "' service is waiting for an Alarm to handle";
        } else {
            return getServiceMessage();
        }
    }

    public final boolean isExecuting() {
        return executing.get();
    }

    private void start() {
        executing.set(true);
    }

    private void finished() {
        executing.set(false);
    }

    @Override
    protected final void startMutexService() throws Exception {
        // This runs only after MutexService has obtained the cluster lock. If the subclass throws,
        // no worker pool is created.
        startMutexExecutor();
        service = Executors.newSingleThreadExecutor(factory);
    }

    /**
     * Executes when the service is started. Override me to add extra startup 
     * functionality except the listening for Alarms.
     * 
     * @throws Exception if the code should not start the service, an exception
     * must be thrown. Exceptions from this method reside the service to the 
     * idle service state.
     */
    protected abstract void startMutexExecutor() throws Exception;

    /**
     * Executes when the service is stopping. Override me to add extra stop
     * functionality except the listening for Alarms. 
     * 
     * @throws Exception if the code should not stop the service, an exception
     * must be thrown. Exceptions from this method does not prevent the service
     * from stopping, but are logged in the log file.
     */
    protected abstract void stopMutexExecutor() throws Exception;

    @Override
    protected final void stopMutexService() throws Exception {
        // The worker pool is shut down before the subclass stops. MutexService.stopService then
        // removes the refresh alarm and releases the lock.
        ExecutorUtil.shutdown( service, 10, mLogger, getClass());
        stopMutexExecutor();
    }

    @Override
    protected final void execute() {
        if (isExecuting()) {
            mLogger.debug("The '"
                          + getClass().getName()
                          + "' service is handling an alarm at the moment, will not accept a new one");
        } else {
            // The flag is set before submit, so an alarm that follows right away already sees it.
            start();
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        singleExecute();
                    } catch (StopException pCaught) {
                        // A StopException from singleExecute stops the whole service. The stop
                        // runs on a new thread, because doStopService shuts down the pool whose
                        // worker thread is running this very task.
                        mLogger.info("Stopping the '" + SingleThreadedMutexExecutor.this.getClass().getName() + "' service because of '"
                                        + pCaught.getMessage() + "'", pCaught);
                        new Thread( new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SingleThreadedMutexExecutor.this.doStopService();
                                } catch (Exception pCaught) {
                                    mLogger.error(
                                                  "Error when stopping the '" + SingleThreadedMutexExecutor.this.getClass().getName()
                                                                  + "' service",
                                                  pCaught);
                                }
                            }
                        }).start();
                    } catch (Exception pCaught) {
                        mLogger.error("Failed to handle the alarm in the '" + SingleThreadedMutexExecutor.this.getClass().getName() + "' service",
                                        pCaught);
                    } finally {
                        // This always runs, so a failed or stopping task cannot leave the service
                        // refusing later alarms.
                        finished();
                    }
                }
            });
        }
    }

    /**
     * Executes on Alarm listening, except the fact that it is running on it's
     * own thread. 
     */
    protected abstract void singleExecute();
}

package neo.nursery;

import org.apache.log4j.Logger;

/**
 * Base class of the nursery's services. A subclass implements
 * {@link #startService()} and {@link #stopService()}; the nursery calls
 * {@link #doStartService()} once the properties are set, and
 * {@link #doStopService()} at shutdown.
 * <p>
 * A service is stopped, running or idle. It is running only once
 * startService has returned. When startService throws, the service is idle:
 * the exception's message becomes the {@link #getServiceMessage() service message}
 * and the exception is thrown on to the caller.
 */
public abstract class AbstractNurseryService implements NurseryService {

    private static final int STOPPED = 0;
    private static final int IDLE = 1;
    private static final int RUNNING = 2;

    /**
     * Logs under the name of the concrete class; usable in constructors.
     */
    protected Logger mLogger = Logger.getLogger(getClass());

    /**
     * Whether the service does its work; subclasses read it while running.
     */
    protected boolean mServiceEnabled = true;

    private volatile int mState = STOPPED;

    private volatile String mServiceMessage = "The '" + getClass().getName() + "' service is not started";

    /**
     * Starts the service.
     *
     * @throws Exception if the service can not start
     */
    protected abstract void startService() throws Exception;

    /**
     * Stops the running service.
     *
     * @throws Exception if the service can not stop cleanly
     */
    protected abstract void stopService() throws Exception;

    /**
     * Stops a service that is idle, that is a service whose start failed.
     * Does nothing unless overridden.
     *
     * @throws Exception if the service can not stop cleanly
     */
    protected void stopIdleService() throws Exception {
    }

    public synchronized void doStartService() throws Exception {
        if (mState == RUNNING) {
            return;
        }
        try {
            startService();
        } catch (Exception e) {
            mState = IDLE;
            mServiceMessage = e.getMessage();
            throw e;
        }
        mState = RUNNING;
        mServiceMessage = "The '" + getClass().getName() + "' service is running";
    }

    public synchronized void doStopService() throws Exception {
        int state = mState;
        mState = STOPPED;
        mServiceMessage = "The '" + getClass().getName() + "' service is stopped";
        if (state == RUNNING) {
            stopService();
        } else if (state == IDLE) {
            stopIdleService();
        }
    }

    /**
     * Answers true once startService has returned, until the service stops.
     */
    public boolean isServiceRunning() {
        return mState == RUNNING;
    }

    /**
     * @throws IllegalStateException with the service message, unless the service runs
     */
    public void assertServiceRunning() throws IllegalStateException {
        if (!isServiceRunning()) {
            throw new IllegalStateException(getServiceMessage());
        }
    }

    /**
     * Answers what the service is doing, or why it failed to start.
     */
    public String getServiceMessage() {
        return mServiceMessage;
    }

    public boolean isServiceEnabled() {
        return mServiceEnabled;
    }

    public void setServiceEnabled(boolean pServiceEnabled) {
        mServiceEnabled = pServiceEnabled;
    }

    /**
     * @throws IllegalArgumentException naming the property if the value is null
     */
    protected void validateNotNull(Object pValue, String pName) throws IllegalArgumentException {
        if (pValue == null) {
            throw new IllegalArgumentException("The property '" + pName + "' is not set, will not start the '"
                    + getClass().getName() + "' service");
        }
    }

    /**
     * @throws IllegalArgumentException with the given description if the condition is false
     */
    protected void validateIsTrue(boolean pCondition, String pDescription) throws IllegalArgumentException {
        if (!pCondition) {
            throw new IllegalArgumentException("Invalid '" + pDescription + "', will not start the '"
                    + getClass().getName() + "' service");
        }
    }
}

package neo.xredsys.api.services;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;

import neo.nursery.AbstractNurseryService;
import neo.services.schedule.AlarmEntry;
import neo.services.schedule.AlarmListener;
import neo.services.schedule.AlarmManager;
import neo.services.schedule.ScheduleException;
import neo.xredsys.api.AlreadyLockedException;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.ResourceLock;
import neo.xredsys.api.ResourceLockManager;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * <p>Abstract base class for services that must only be run on one server in a
 * cluster.</p>
 * 
 * <p>This service uses a {@link ResourceLockManager lock} provided by the
 * {@link #setResourceLockManager(ResourceLockManager) resource lock manager}
 * to make sure only one server runs the service at a time.</p>
 */
public abstract class MutexService extends AbstractNurseryService {

    public static final String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: builder $";

    private String serviceName;

    private String serverName;

    private ResourceLockManager lockManager;

    /**
     * The server name identifies this node as the lock holder. breakResourceLockIfWeOwnedIt
     * compares it with the lock message. If the drasatia.server property is unset, the name starts
     * with the text "null".
     */
    protected MutexService() {
        try {
            // the server name is built from the drasatia.server property, the
            // host name and the host address.
            setServerName(
                          System.getProperty("drasatia.server")
                          + " - "
                          + InetAddress.getLocalHost().getHostName()
                          + " (" + InetAddress.getLocalHost().getHostAddress() + ")");
        } catch (UnknownHostException pCaught) {
            mLogger.error("Not able to get the hostname", pCaught);
            // Every node whose host cannot be resolved gets the same host part here, so only the
            // drasatia.server value tells such nodes apart.
            setServerName(
                          System.getProperty("drasatia.server")
                          + " - "
                          + "unknown (0.0.0.0)");
        }
    }

    /**
     * Sets the name of this service. Is used to identify the service either in
     * the background or in the outside world.
     * 
     * The name must consist of safe HTML characters, see 
     * {@link StringEscapeUtils#escapeHtml(String)}.
     * 
     * @param pServiceName the service name
     */
    public final void setServiceName(String pServiceName) {
        // Only non-blank, letters-only names pass, so the name always fits as one path segment of
        // the service URI. Anything else, including null, throws.
        if (StringUtils.isNotBlank(pServiceName)
            && StringUtils.isAlpha(pServiceName)
            && pServiceName.equals(StringEscapeUtils.escapeHtml(pServiceName))) {
            serviceName = pServiceName;
        } else {
            throw new IllegalArgumentException(
                                               "'" + pServiceName + "' is not a valid Service Name");
        }
    }

    public final String getServiceName() {
        return serviceName;
    }

    private void setServerName(String pServerName) {
        serverName = pServerName;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * Provides a Mutex capability allowing only one service (with the same
     * name) to run across the whole cluster.
     */
    public final void setResourceLockManager(ResourceLockManager pLockManager) {
        lockManager = pLockManager;
    }

    public final ResourceLockManager getResourceLockManager() {
        return lockManager;
    }

    /**
     * The base is built from MutexService, not from the subclass, so every subclass shares one
     * lock namespace. Only the service name keeps their locks apart. The trailing slash makes
     * resolve append the name instead of replacing the last segment.
     */
    private URI base = URI.create("internal://service/" + MutexService.class.getName().replace(".", "/") + "/");

    public final URI getServiceUri() {
        return base.resolve(getServiceName());
    };

    /**
     * Set from obtainLock in startService. The same handle is later refreshed and released.
     */
    private String lockHandle;

    private final void setLockHandle(String pLockHandle) {
        lockHandle = pLockHandle;
    }

    final String getLockHandle() {
        return lockHandle;
    }

    /**
     * -1 means unset. The setter accepts only positive values, and startService rejects -1.
     */
    private int validateInterval = -1;

    private AlarmManager alarmManager;

    private AlarmEntry refreshAlarmEntry;

    private AlarmEntry doStartServiceAlarmEntry;

    /**
     * Sets the validate interval. The resource lock protecting this service from
     * being run on more than one host in the cluster will be updated every
     * validateInterval.
     * 
     * @param pValidateInterval the validate interval in minutes
     */
    public final void setValidateInterval(int pValidateInterval) {
        if (pValidateInterval > 0) {
            validateInterval = pValidateInterval;
        } else {
            throw new IllegalArgumentException(
                                               "'" + pValidateInterval + "' is not a valid validate interval");
        }
    }

    public final int getValidateInterval() {
        return validateInterval;
    }

    /**
     * Twice the refresh interval, so one late refresh does not let the lock expire. For example,
     * an interval of 5 minutes gives a time to live of 10 minutes.
     */
    public int getTimeToLive() {
        return (getValidateInterval() * 2);
    }

    /**
     * For example, 10 minutes gives 600000 ms. The product is computed in int arithmetic before it
     * is widened to long.
     */
    long getTimeToLiveInMillis() {
        return (60 * 1000 * getTimeToLive());
    }

    public void setAlarmManager(AlarmManager pAlarmManager) {
        alarmManager = pAlarmManager;
    }

    public AlarmManager getAlarmManager() {
        return alarmManager;
    }

    /**
     * Created once and cached, so cleanUp removes the very instance that was added to the alarm
     * manager. After removal the cache is reset so the next start builds a new entry.
     */
    AlarmEntry getRefreshAlarmEntry() throws ScheduleException {
        if (refreshAlarmEntry == null) {
            // repeats every validate interval
            refreshAlarmEntry = new AlarmEntry(getValidateInterval(), true, getRefreshLock());
            refreshAlarmEntry.setName("RefreshLock-" + this.toString());
        }
        return refreshAlarmEntry;
    }

    void resetRefreshAlarmEntry() {
        refreshAlarmEntry = null;

    }

    /**
     * Drops the cached entry so a new one with the given interval is built. The getter alone would
     * return the old entry whatever interval is passed.
     */
    AlarmEntry createDoStartServiceAlarmEntry(int pValidateInterval) throws ScheduleException {
        doStartServiceAlarmEntry = null;
        return getDoStartServiceAlarmEntry(pValidateInterval);
    }

    /**
     * The interval is used only when no entry is cached yet.
     */
    AlarmEntry getDoStartServiceAlarmEntry(int pValidateInterval) throws ScheduleException {
        if (doStartServiceAlarmEntry == null) {
            // fires once, after the given interval
            doStartServiceAlarmEntry = new AlarmEntry(pValidateInterval, false, getDoStartService());
            doStartServiceAlarmEntry.setName("DoStartService-" + this.toString());
        }
        return doStartServiceAlarmEntry;
    }

    AlarmListener getDoStartService() {
        return new AlarmListener() {
            public void handleAlarm(AlarmEntry pEntry) {
                try {
                    doStartService();
                } catch (Exception pCaught) {
                    mLogger.error("Failed to restart the service", pCaught);
                }
            }
        };
    }

    /**
     * An IllegalOperationException means the lock could not be refreshed, so the service is fully
     * stopped and started again. That start may find the lock taken and schedule a retry. An
     * IllegalStateException is only logged, and the alarm keeps repeating.
     */
    AlarmListener getRefreshLock() {
        return new AlarmListener() {
            public void handleAlarm(AlarmEntry pEntry) {
                try {
                    // when we update the lock during the alarm, we must make sure
                    // that we reset the lock so everyone else knows we are still
                    // here and running
                    getResourceLockManager().refresh(
                                                     getLockHandle(), getTimeToLiveInMillis());
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Lock refreshed successfully");
                    }
                } catch (IllegalOperationException pCaught) {
                    if (mLogger.isInfoEnabled()) {
                        mLogger.info("Failed to refresh the lock", pCaught);
                    }
                    // we do a complete stop and restart service to clear all up.
                    try {
                        doStopService();
                        doStartService();
                    } catch (Exception pCaught1) {
                        mLogger.error("Failed to stop the service", pCaught1);
                    }
                } catch (IllegalStateException pCaught) {
                    mLogger.error("Failed to refresh the lock", pCaught);
                }
            };
        };
    }

    /**
     * Executes if this service is able to acquire the resource lock
     * 
     * @throws Exception if the starting fails. If this is thrown the MutexService
     * will resede to the idle state.
     */
    protected abstract void startMutexService() throws Exception;

    /**
     * Starts the service. Will only start if the 
     * {@link #setServiceName(String) service name} was set, and there is a
     * {@link #setResourceLockManager(ResourceLockManager) resource lock manager}
     * instance available. If the service is able to acquire the resource lock
     * the {@link #startMutexService()} method will be invoked, otherwise the method
     * will throw an IllegalStateException. 
     * 
     * @throws IllegalStateException if another instance of this service is 
     * already running on some other host.
     * @throws IllegalArgumentException if the service name, the resource lock
     * manager, the alarm manager or the validate interval is not set or is
     * invalid.
     */
    protected final void startService() throws Exception {
        Validate.notNull(
                         getServiceName(),
                         "Service Name is not set, will not start the '" + getClass().getName() + "' service");
        Validate.notNull(
                         getResourceLockManager(),
                         "Resource Lock Manager is not set, will not start the '" + getClass().getName() + "' service");
        Validate.notNull(
                         getAlarmManager(),
                         "Alarm Manager is not set, will not start the '" + getClass().getName() + "' service");
        Validate.isTrue( getValidateInterval() > -1,
                         "Validate interval is not set, will not start the '" + getClass().getName() + "' service");
        // This holds for any positive interval as long as the time to live stays twice the
        // interval. A subclass that overrides getTimeToLive must keep it greater.
        Validate.isTrue(
                        getTimeToLive() > getValidateInterval(),
                        "'"
                        + getTimeToLive()
                        + "' is not a valid Time To Live value, it must be greater than '"
                        + getValidateInterval()
                        + "', will not start the '" + getClass().getName() + "' service");


        try {
            // The lock is taken before the refresh alarm and before the subclass starts. The
            // server name is stored as the lock message so this node can later recognise its own
            // lock.
            setLockHandle(getResourceLockManager().obtainLock(
                                                              getServiceUri(), null, getTimeToLiveInMillis(),
                                                              getServerName()));
            getAlarmManager().addAlarm(getRefreshAlarmEntry());
            try {
                startMutexService();
            } catch (Exception pCaught) {
                // This removes the refresh alarm and releases the lock so another node can take
                // over. The original failure is then rethrown.
                cleanUp();
                throw pCaught;
            }
        } catch (AlreadyLockedException pCaught) {
            // if we are the lock holders we forcefully break our own lock and
            // try to start this service again.
            if (!breakResourceLockIfWeOwnedIt()) {
                getAlarmManager().addAlarm(createDoStartServiceAlarmEntry(getValidateInterval()));
            }
            throw new IllegalStateException(
                                            "The '" + getClass().getName()
                                            + "' service is running on a different server. Will try to start again in "
                                            + getValidateInterval() + " minutes", pCaught);
        }
    }

    /**
     * Returns true only if at least one lock carried our server name. All such locks are
     * force-released. Any exception yields false, so the caller falls back to the regular retry.
     */
    private boolean breakResourceLockIfWeOwnedIt() {
        boolean hasReleasedLock;
        try {
            java.util.List<ResourceLock> locks = getResourceLockManager().getLocks(getServiceUri());
            if (locks.isEmpty()) {
                // okay no problem
                return false;
            }
            hasReleasedLock = false;
            for (ResourceLock lock : locks) {
                if (getServerName().equals(lock.getMessage())) {
                    // that was us
                    getResourceLockManager().forceRelease(lock);
                    hasReleasedLock = true;
                }
            }
            if (!hasReleasedLock) {
                // okay, we don't have the lock, someone else had it
                return false;
            }
            if (mLogger.isInfoEnabled()) {
                mLogger.info("Broke my own lock as I have been restarted");
            }
            // set up our start service alarm, so the service is started again
            // after a minute.
            getAlarmManager().addAlarm(createDoStartServiceAlarmEntry(1));

            return true;
        } catch (Exception pCaught) {
            // don't do anything, we'll try again later
            mLogger.error(
                          "Failed breaking lock for resource '" + getServiceUri() + "'. Will try again later",
                          pCaught);
            return false;
        }
    }

    @Override
    protected final void stopIdleService() throws Exception {
        // need to remove this alarm, otherwise the service will be started up
        // again as soon as the alarm is fired.
        getAlarmManager().removeAlarm(getDoStartServiceAlarmEntry(getValidateInterval()));
        super.stopIdleService();
    }

    protected final void stopService() throws Exception {
        // The subclass stops before the lock is released, so no other node can start while this
        // one is still running.
        try {
            stopMutexService();
        } finally {
            cleanUp();
        }
    }

    protected abstract void stopMutexService() throws Exception;

    /**
     * The refresh alarm is removed before the cache is reset and the lock released, so no refresh
     * fires for a released handle.
     */
    private void cleanUp() throws ScheduleException {
        boolean alarmRemoved = getAlarmManager().removeAlarm(getRefreshAlarmEntry());
        if (alarmRemoved) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("The alarm entry was removed");
            }
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(
                              "There was no alarm entry to remove, 'AlarmEntry.isRepetitive="
                              + getRefreshAlarmEntry().isRepetitive
                              + "'");
            }
        }
        resetRefreshAlarmEntry();
        getResourceLockManager().release(getLockHandle());
    }
}

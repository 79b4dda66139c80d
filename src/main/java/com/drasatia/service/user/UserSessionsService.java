/*
 * Tracks login sessions from heartbeat payloads on the component bus and expires stale ones on a
 * schedule. acceptPayload passes heartbeats to the SessionManager singleton, which creates or
 * refreshes sessions. One scheduled thread checks every session at a fixed rate: a session idle
 * longer than the timeout is marked expired, and one whose last update is older than the maximum
 * age is removed. startService validates the settings, starts the schedule and only then registers
 * on the bus; stopService unregisters before shutting the executor down.
 */
package com.drasatia.service.user;

import com.drasatia.common.util.ExecutorUtil;
import com.drasatia.common.util.thread.SafeRunnable;
import com.drasatia.common.util.thread.StopException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import neo.nursery.AbstractNurseryService;
import neo.util.NameThreadFactory;
import neo.util.bus.ComponentBus;
import neo.util.bus.Payload;
import neo.util.bus.Terminal;

/**
 * Tracks user login sessions from heartbeat payloads on the component bus
 * and periodically expires and removes stale sessions.
 */
public class UserSessionsService extends AbstractNurseryService implements
    Terminal {

  private static final String PAYLOAD_TYPE_HEARTBEAT = "com.drasatia.login.session.heartbeat";

  /** Identifier for the Terminal */
  private String terminalID;

  /** Name of the terminal */
  private String terminalName = toString();

  /** Timespan to keep expired sessions, in milliseconds */
  private int expiredSessionsMaximumAge = 7 * 24 * 3600 * 1000;

  /** Timespan to wait between checking for expired sessions */
  private int expirationInterval = 5 * 60 * 1000;

  /**
   * Idle timeout in milliseconds; it has no default, so it must be set above 0 before
   * startService.
   */
  private int mSessionTimeout;

  private ComponentBus mComponentBus;

  private ScheduledExecutorService mScheduledExecutorService;

  public UserSessionsService() {
  }

  public void setSessionTimeout(int pTimeout) {
    mSessionTimeout = pTimeout;
  }

  /**
   * @return The session timeout in milliseconds.
   */
  public int getSessionTimeout() {
    return mSessionTimeout;
  }

  // Property Injection ********************************************************

  public void setComponentBus(ComponentBus pComponentBus) {
    mComponentBus = pComponentBus;
  }

  /**
   * @return The ComponentBus that is being used for communication
   */
  public ComponentBus getComponentBus() {
    return mComponentBus;
  }

  /**
   * Configure the threshold to use for determining how long we keep track of
   * expired sessions after the time of expiration.
   * 
   * @param timeInMs
   *          The number of milliseconds to keep expired sessions.
   */
  public void setExpiredSessionsMaximumAge(int timeInMs) {
    // Zero or negative values are ignored and the previous value stays; the default is 604,800,000
    // ms, or seven days.
    if (timeInMs > 0) {
      mLogger.debug("Setting expiredSessionsMaximumAge to " + timeInMs + "ms");
      expiredSessionsMaximumAge = timeInMs;
    } else {
      mLogger
          .warn("Negative value for expiredSessionsMaximumAge is not allowed: "
              + timeInMs + "ms");
    }
  }

  public int getExpirationInterval() {
    return expirationInterval;
  }

  public void setExpirationInterval(int timeInMs) {
    // Zero or negative values are ignored; the default is 300,000 ms, or five minutes.
    if (timeInMs > 0) {
      mLogger.debug("Setting expirationInterval to " + timeInMs + "ms");
      expirationInterval = timeInMs;
    } else {
      mLogger.warn("Negative value for expirationInterval is not allowed: "
          + timeInMs + "ms");
    }
  }

  public int getExpiredSessionsMaximumAge() {
    return expiredSessionsMaximumAge;
  }

  protected void startService() throws Exception {

    // All settings and the bus are validated before any thread is created or terminal registered.
    validateIsTrue(getExpirationInterval() > 0,
        "ExpirationInterval must be larger than 0");
    validateIsTrue(getExpiredSessionsMaximumAge() > 0,
        "ExpiredSessionsMaximumAge must be larger than 0");
    validateIsTrue(mSessionTimeout > 0, "SessionTimeout must be larger than 0");
    validateNotNull(mComponentBus, "componentBus");

    mScheduledExecutorService = Executors
        .newSingleThreadScheduledExecutor(new NameThreadFactory(getClass(),
            "ExpirationThread", true));

    // The first check runs one interval after start, then once every interval.
    mScheduledExecutorService.scheduleAtFixedRate(
        new UserSessionExpirationThread(), getExpirationInterval(),
        getExpirationInterval(), TimeUnit.MILLISECONDS);

    // Registered last, so heartbeats only arrive once expiry checks are scheduled.
    mComponentBus.registerTerminal(this);
  }

  protected void stopService() throws Exception {

    // Unregistering first stops new heartbeats before the expiry thread is shut down.
    mComponentBus.unregisterTerminal(this);

    ExecutorUtil.shutdown(mScheduledExecutorService, 0, mLogger, getClass());
    // Cleared so that a later startService creates a fresh executor.
    mScheduledExecutorService = null;
  }

  public void acceptPayload(Payload pPayload) {
    try {
      // The constant is compared first, so a payload with a null type is ignored, not failed.
      if (PAYLOAD_TYPE_HEARTBEAT.equals(pPayload.getType())) {
        mLogger.debug("Received payload of type " + pPayload.getType());
        SessionManager.getInstance().handlePayload(pPayload);
      } else {
        mLogger.debug("Ignoring payload of type " + pPayload.getType());
      }
    } catch (Throwable t) {
      // Any failure is logged and swallowed, so it does not reach the bus's delivery call.
      mLogger.warn(t, t);
    }
  }

  public String getName() {
    return terminalName;
  }

  public String getTerminalId() {
    return terminalID;
  }

  public void setTerminalId(String pID) {
    terminalID = pID;
  }

  private class UserSessionExpirationThread extends SafeRunnable {

    protected void safeRun() throws StopException {
      mLogger.debug("Woke up");

      Session[] sessions = SessionManager.getInstance().getSessions();

      for (Session session : sessions) {
        mLogger
            .debug("Session: " + session + ", last updated: "
                + session.getLastUpdated() + ", subsystem: "
                + session.getSubSystem() + ", subsystem timeout: "
                + mSessionTimeout);

        // Example: with a 30-minute timeout, a session last updated 40 minutes ago is marked
        // expired. One last updated 8 days ago exceeds the default 7-day maximum age and is
        // removed.
        if (session.getLastUpdated() != null
            && System.currentTimeMillis() > session.getLastUpdated().getTime()
                + mSessionTimeout) {
          if (session.getLastUpdated().getTime() < System.currentTimeMillis()
              - expiredSessionsMaximumAge) {
            SessionManager.getInstance().removeSession(session.getKey());
          } else {
            // A later heartbeat calls update, which clears the expired flag again.
            session.setExpired(true);
          }
        }
      }
    }
  }
}

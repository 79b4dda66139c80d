/*
 * Checks the sessions that SessionManager builds from heartbeat payloads on the ComponentBus.
 * Repeated heartbeats update one session, a new session id opens another, and other payload types
 * are ignored. The second test starts its own UserSessionsService with small timeouts to watch a
 * session get marked expired and then removed.
 */
package com.drasatia.service.user;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Properties;

import neo.nursery.TestEngine;
import neo.util.bus.ComponentBus;
import neo.util.bus.Payload;

import org.junit.Test;

/**
 * User sessions tracked from the heartbeats on the component bus.
 */
public class UserSessionsServiceTest {

    private static void heartbeat(String pUser, String pSessionId, String pOperation) {
        Properties attributes = new Properties();
        attributes.setProperty(Session.ATT_USER, pUser);
        attributes.setProperty(Session.ATT_SUBSYSTEM, "he-web");
        attributes.setProperty(Session.ATT_SESSION_ID, pSessionId);
        attributes.setProperty(Session.ATT_LAST_OPERATION, pOperation);
        ComponentBus.getInstance().distributePayload(new Payload("com.drasatia.login.session.heartbeat", attributes));
    }

    private static Session[] sessionsOf(String pUser) {
        Hashtable<String, String> filter = new Hashtable<String, String>();
        filter.put(Session.ATT_USER, pUser);
        // Returns the sessions of one user, ordered by session id so that s1 comes before s2.
        return SessionManager.getInstance().getSessions(null, filter, true, Session.ATT_SESSION_ID, false);
    }

    @Test
    public void heartbeatsOpenAndUpdateTheSessionsOfAUser() throws Exception {
        TestEngine.start();
        heartbeat("he-session-user", "s1", "login");
        heartbeat("he-session-user", "s1", "edit");
        heartbeat("he-session-user", "s2", "login");
        // A payload of another type, which must not open or change any session.
        ComponentBus.getInstance().distributePayload(new Payload("he.not-a-heartbeat"));

        Session[] sessions = sessionsOf("he-session-user");
        assertEquals(2, sessions.length);
        // The second heartbeat of s1 replaced its last operation, login with edit, instead of
        // opening a third session.
        assertEquals("edit", sessions[0].getAttribute(Session.ATT_LAST_OPERATION));
        assertEquals("he-session-user", sessions[0].getUsername());
        assertEquals("false", sessions[0].getAttribute(Session.ATT_EXPIRED));
        assertEquals("s2", sessions[1].getAttribute(Session.ATT_SESSION_ID));
    }

    @Test
    public void idleSessionsExpireAndOldOnesAreRemoved() throws Exception {
        UserSessionsService service = new UserSessionsService();
        service.setComponentBus(TestEngine.<ComponentBus>lookup("/neo/util/bus/ComponentBus"));
        // Small timeout, check interval and maximum age make expiry and removal happen within the
        // polling windows below.
        service.setSessionTimeout(1);
        service.setExpirationInterval(100);
        service.setExpiredSessionsMaximumAge(1500);
        service.doStartService();
        try {
            heartbeat("he-idle-user", "s1", "login");
            long end = System.currentTimeMillis() + 10000;
            // Polls up to 10 seconds for the expired mark. Index 0 relies on the first heartbeat
            // having already opened the session.
            while (!"true".equals(sessionsOf("he-idle-user")[0].getAttribute(Session.ATT_EXPIRED))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals("true", sessionsOf("he-idle-user")[0].getAttribute(Session.ATT_EXPIRED));
            // the other servers relay the heartbeat back, which renews the session for a while
            while (sessionsOf("he-idle-user").length > 0 && System.currentTimeMillis() < end + 10000) {
                Thread.sleep(100);
            }
            // Removal gets up to a further 10 seconds beyond the first window, because relayed
            // heartbeats keep renewing the session.
            assertEquals(0, sessionsOf("he-idle-user").length);
        } finally {
            // Stops this service even when an assertion fails, so its expiration runs do not go on
            // after the test.
            service.doStopService();
        }
    }
}

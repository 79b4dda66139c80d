/*
 * Runs analytics reporter alarms by hand and reads the HTTP requests they send from an
 * AnalyticsServer on ANALYTICS_PORT. One server serves the whole class and is cleared before each
 * test, so nextRequest yields only that test's requests. The version test expects two page
 * requests per component name. The active-user test reads the user count from the event in a
 * request and checks that session heartbeats on the component bus raise it by the number of
 * distinct users.
 */
package com.drasatia.service.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.drasatia.service.user.Session;

import neo.nursery.TestEngine;
import neo.util.bus.ComponentBus;
import neo.util.bus.Payload;
import neo.xredsys.config.VersionManager;

import stubs.AnalyticsServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's analytics reporters send their producers' data to the analytics server, through
 * the HTTP proxy of their settings to the analytics stand-in: a page view per registered component version,
 * and an event with the number of recently active users.
 */
public class AnalyticsReporterServiceTest {

    /** The port of the analytics server in the test layer's settings. */
    private static final int ANALYTICS_PORT = Integer.getInteger("test.analytics.port", 18096);

    private static AnalyticsServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new AnalyticsServer(ANALYTICS_PORT);
    }

    @Before
    public void forgetRequests() {
        sServer.clear();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        sServer.stop();
    }

    @Test
    public void eachComponentVersionIsTrackedUnderVersionsAndTheCustomer() throws Exception {
        AnalyticsReporterService reporter = TestEngine.lookup("/com/drasatia/service/analytics/VersionReporter");

        reporter.handleAlarm();

        // Each registered component gives two requests, one under versions and one under the
        // customer path, as the utmp checks below show. Three components mean six requests to
        // read.
        int expected = 2 * VersionManager.getInstance().getComponentNames().size();
        List<String> requests = new ArrayList<String>();
        for (int i = 0; i < expected; i++) {
            // A null result from nextRequest(10) fails the assertion, and the message names which
            // request of how many was missing.
            String request = sServer.nextRequest(10);
            assertNotNull("request " + i + " of " + expected, request);
            requests.add(request);
        }
        String pages = requests.toString();
        // The request line holds an absolute URL, which is the form a request to an HTTP proxy
        // takes.
        assertTrue(pages, requests.get(0).startsWith("GET http://www.google-analytics.com/__utm.gif?"));
        assertTrue(pages, pages.contains("utmac=UA-0-0"));
        // utmp is URL-encoded, with %2f for '/', so this page is versions/io/1.0.3.
        assertTrue(pages, pages.contains("utmp=versions%2fio%2f1.0.3"));
        assertTrue(pages, pages.contains("utmp=customers%2flocal%2fio%2f1.0.3"));
        assertEquals(expected, requests.size());
    }

    @Test
    public void theActiveUserReportCountsEachRecentUserOnce() throws Exception {
        AnalyticsReporterService reporter = TestEngine.lookup("/com/drasatia/service/analytics/ActiveUserReporter");
        // Reading the count first keeps the test independent of users that other tests left
        // active.
        int before = activeUsers(reporter);
        heartbeat("analytics-user-1", "s1");
        // A second session of the same user must not count again, so these three heartbeats add
        // two users.
        heartbeat("analytics-user-1", "s2");
        heartbeat("analytics-user-2", "s1");
        assertEquals(before + 2, activeUsers(reporter));
    }

    private int activeUsers(AnalyticsReporterService pReporter) throws Exception {
        // Triggers one report and takes its request. It then waits up to two seconds (100 times 20
        // ms) for the reporter to stop executing, so a following alarm starts after this run.
        pReporter.handleAlarm();
        String request = sServer.nextRequest(10);
        assertNotNull(request);
        for (int i = 0; i < 100 && pReporter.isExecuting(); i++) {
            Thread.sleep(20);
        }
        assertTrue(request, request.contains("utmp=%2factiveUser%2flocal"));
        // The event has the form utme=5(usage*activeUsers)(N), and group 1 captures N; for example
        // "...)(7)" yields 7.
        Matcher event = Pattern.compile("utme=5\\(usage\\*activeUsers\\)\\((\\d+)\\)").matcher(request);
        assertTrue(request, event.find());
        return Integer.parseInt(event.group(1));
    }

    /**
     * Sends the heartbeat payload type that the session tracking reads, carrying user, subsystem
     * and session id.
     */
    private static void heartbeat(String pUser, String pSessionId) {
        Properties attributes = new Properties();
        attributes.setProperty(Session.ATT_USER, pUser);
        attributes.setProperty(Session.ATT_SUBSYSTEM, "analytics-test");
        attributes.setProperty(Session.ATT_SESSION_ID, pSessionId);
        ComponentBus.getInstance().distributePayload(new Payload("com.drasatia.login.session.heartbeat", attributes));
    }
}

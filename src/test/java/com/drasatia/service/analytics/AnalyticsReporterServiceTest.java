package com.drasatia.service.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.drasatia.service.user.Session;

import neo.nursery.TestEngine;
import neo.util.bus.ComponentBus;
import neo.util.bus.Payload;
import neo.xredsys.config.VersionManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's analytics reporters send their producers' data to the analytics server, through
 * the HTTP proxy of their settings on this machine: a page view per registered component version,
 * and an event with the number of recently active users.
 */
public class AnalyticsReporterServiceTest {

    /** The port of the web pages in the test layer's settings. */
    private static final int HTTP_PORT = Integer.getInteger("test.http.port", 18089);

    private static ServerSocket sProxy;

    private static final BlockingQueue<String> REQUESTS = new LinkedBlockingQueue<String>();

    /**
     * Answers each request with a GIF, as the analytics server does. The JDK's HTTP server would
     * refuse the tracker's query, whose cookie part has an escape that is not one.
     */
    @BeforeClass
    public static void startProxy() throws Exception {
        sProxy = new ServerSocket(HTTP_PORT, 50, InetAddress.getByName("localhost"));
        Thread thread = new Thread("analytics") {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket socket = sProxy.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                        String requestLine = in.readLine();
                        while (in.readLine().length() > 0) {
                            // the headers
                        }
                        OutputStream out = socket.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/gif\r\nContent-Length: 6\r\n"
                            + "Connection: close\r\n\r\nGIF89a").getBytes("US-ASCII"));
                        out.flush();
                        socket.close();
                        REQUESTS.add(requestLine);
                    }
                } catch (Exception stopped) {
                    // the socket is closed
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    @Before
    public void forgetRequests() {
        REQUESTS.clear();
    }

    @AfterClass
    public static void stopProxy() throws Exception {
        sProxy.close();
    }

    @Test
    public void eachComponentVersionIsTrackedUnderVersionsAndTheCustomer() throws Exception {
        AnalyticsReporterService reporter = TestEngine.lookup("/com/drasatia/service/analytics/VersionReporter");

        reporter.handleAlarm();

        int expected = 2 * VersionManager.getInstance().getComponentNames().size();
        List<String> requests = new ArrayList<String>();
        for (int i = 0; i < expected; i++) {
            String request = REQUESTS.poll(10, TimeUnit.SECONDS);
            assertNotNull("request " + i + " of " + expected, request);
            requests.add(request);
        }
        String pages = requests.toString();
        assertTrue(pages, requests.get(0).startsWith("GET http://www.google-analytics.com/__utm.gif?"));
        assertTrue(pages, pages.contains("utmac=UA-0-0"));
        assertTrue(pages, pages.contains("utmp=versions%2fio%2f1.0.3"));
        assertTrue(pages, pages.contains("utmp=customers%2flocal%2fio%2f1.0.3"));
        assertEquals(expected, requests.size());
    }

    @Test
    public void theActiveUserReportCountsEachRecentUserOnce() throws Exception {
        AnalyticsReporterService reporter = TestEngine.lookup("/com/drasatia/service/analytics/ActiveUserReporter");
        int before = activeUsers(reporter);
        heartbeat("analytics-user-1", "s1");
        heartbeat("analytics-user-1", "s2");
        heartbeat("analytics-user-2", "s1");
        assertEquals(before + 2, activeUsers(reporter));
    }

    private int activeUsers(AnalyticsReporterService pReporter) throws Exception {
        pReporter.handleAlarm();
        String request = REQUESTS.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        for (int i = 0; i < 100 && pReporter.isExecuting(); i++) {
            Thread.sleep(20);
        }
        assertTrue(request, request.contains("utmp=%2factiveUser%2flocal"));
        Matcher event = Pattern.compile("utme=5\\(usage\\*activeUsers\\)\\((\\d+)\\)").matcher(request);
        assertTrue(request, event.find());
        return Integer.parseInt(event.group(1));
    }

    private static void heartbeat(String pUser, String pSessionId) {
        Properties attributes = new Properties();
        attributes.setProperty(Session.ATT_USER, pUser);
        attributes.setProperty(Session.ATT_SUBSYSTEM, "analytics-test");
        attributes.setProperty(Session.ATT_SESSION_ID, pSessionId);
        ComponentBus.getInstance().distributePayload(new Payload("com.drasatia.login.session.heartbeat", attributes));
    }
}

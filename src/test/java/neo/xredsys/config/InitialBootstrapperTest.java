/*
 * Starts an embedded JDK HttpServer on a free local port before each test, records each request
 * URI, and stops the server after the test. The test writes a feature resource to a new
 * publication that enables bootstrapOnStartup and points local.url at this server. It then starts
 * the program's bootstrapper again with a one-second wait and the alarms switched off, and polls
 * until the bootstrapper reports it is done. Finally it checks that the alarms were switched back
 * on and that the publication's page was requested.
 */
package neo.xredsys.config;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import neo.nursery.TestEngine;
import neo.services.schedule.AlarmManager;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Publication;
import neo.xredsys.api.PublicationTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The program's initial bootstrapper requests the pages of the publications that ask for it from
 * the web server of their settings, then lets the alarms go off.
 */
public class InitialBootstrapperTest {

    private HttpServer mWeb;

    /**
     * A CopyOnWriteArrayList, because the handler adds to it from server threads while the test
     * thread reads it.
     */
    private final List<String> mRequests = new CopyOnWriteArrayList<String>();

    @Before
    public void startWeb() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when local.url is written;
        // a backlog of 0 means the system default.
        mWeb = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mWeb.createContext("/", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws java.io.IOException {
                mRequests.add(pExchange.getRequestURI().toString());
                byte[] page = "<html><body>section</body></html>".getBytes("UTF-8");
                // Sending the length makes the response fixed-length, so closing the stream
                // completes it.
                pExchange.sendResponseHeaders(200, page.length);
                OutputStream out = pExchange.getResponseBody();
                out.write(page);
                out.close();
            }
        });
        mWeb.start();
    }

    @After
    public void stopWeb() {
        mWeb.stop(0);
    }

    @Test
    public void thePagesOfAPublicationThatAsksForItAreRequestedAndThenTheAlarmsGoOff() throws Exception {
        Publication publication = TestEngine.createPublication("bootjob", "secret");
        PublicationTransaction transaction = (PublicationTransaction) publication.lock();
        OutputStream features = transaction.getResourceOutputStream("/drasatia/feature");
        // The resource is properties text, encoded in ISO-8859-1 like a properties file.
        features.write(("bootstrapOnStartup=true\nlocal.url=http://localhost:" + mWeb.getAddress().getPort()
                + "/bootjob/\n").getBytes("ISO-8859-1"));
        transaction.update();
        transaction.release();

        InitialBootstrapper bootstrapper = TestEngine.lookup("/neo/io/config/InitialBootstrapper");
        int secondsToWait = bootstrapper.getSecondsToWait();
        AlarmManager alarms = AlarmManager.getAlarmManager();
        // The alarms are switched off first so that the test can see the bootstrapper switch them
        // on.
        alarms.setActive(false);
        bootstrapper.setSecondsToWait(1);
        boolean active;
        try {
            bootstrapper.setBootstrapped(false);
            bootstrapper.doStartService();
            // Polls at most 200 times 100 ms, that is 20 seconds.
            for (int i = 0; i < 200 && !bootstrapper.isBootstrapped(); i++) {
                Thread.sleep(100);
            }
            // The alarm state is read before finally sets it back to true; read after that, the
            // check could not fail.
            active = alarms.isActive();
        } finally {
            // Restores the wait time and the alarms even when the test fails, because both belong
            // to shared program objects.
            bootstrapper.setSecondsToWait(secondsToWait);
            alarms.setActive(true);
        }
        assertTrue(bootstrapper.isBootstrapped());
        assertTrue("the alarms are held back", active);
        // local.url and the root section's path, whose first element is dropped
        assertTrue(mRequests.toString(), mRequests.contains("/bootjob//?neo.xredsys.config.InitialBootstrapper=true"));
        // Deletes the publication, so it is not bootstrapped again when the program next
        // bootstraps.
        IOAPI.getAPI().getObjectUpdater().deletePublication(publication.getId());
    }
}

package com.drasatia.profile.notifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.drasatia.profile.ProfileManager;
import com.drasatia.profile.ProfileManagerLocator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import neo.nursery.TestEngine;
import neo.xredsys.api.PersonTransaction;
import neo.xredsys.api.Publication;
import neo.xredsys.api.profile.ProfileTransaction;

import stubs.SmsGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The SMS notifier of the program, which the test layer sets for the profiles of the publication
 * "husms", fetches the text for a profile from the web pages of its settings and sends it to the
 * profile's mobile number through the SMS gateway of its settings.
 */
public class InpocSMSNotifierTest {

    /** The port of the web pages in the test layer's settings. */
    private static final int HTTP_PORT = Integer.getInteger("test.http.port", 18089);

    /** The port of the SMS gateway in the test layer's settings. */
    private static final int SMS_PORT = Integer.getInteger("test.sms.port", 18095);

    private HttpServer mWeb;

    private SmsGateway mGateway;

    private final List<String> mRequests = new ArrayList<String>();

    @Before
    public void startServer() throws Exception {
        mWeb = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 0);
        mWeb.createContext("/profile", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws java.io.IOException {
                String path = pExchange.getRequestURI().getPath();
                String query = pExchange.getRequestURI().getRawQuery();
                mRequests.add(path + "?" + URLDecoder.decode(query, "ISO-8859-1"));
                String answer = query.contains("password=") ? "Your new password: "
                        + URLDecoder.decode(query.replaceAll(".*password=([^&]*).*", "$1"), "ISO-8859-1")
                        : "Remember to log in";
                byte[] body = answer.getBytes("ISO-8859-1");
                pExchange.sendResponseHeaders(200, body.length);
                OutputStream out = pExchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mWeb.start();
        mGateway = new SmsGateway(SMS_PORT);
    }

    @After
    public void stopServer() {
        mWeb.stop(0);
        mGateway.stop();
    }

    @Test
    public void aRegisteredProfileGetsItsPasswordAndItsReminderAtItsMobileNumber() throws Exception {
        TestEngine.start();
        ProfileManager manager = ProfileManagerLocator.getInstance().getProfileManager();
        Publication publication = TestEngine.createPublication("husms", "secret");

        String password = register(manager, publication, "husms_ada", "4790000000");
        // without a mobile number nothing is sent
        register(manager, publication, "husms_bob", null);
        InpocSMSNotifier notifier = TestEngine.lookup("/com/drasatia/profile/notifiers/InpocSMSNotifier");
        notifier.remind(manager.getProfile("husms_ada"));

        assertEquals(2, mRequests.size());
        assertEquals("/profile/sms-password?password=" + password + "&username=husms_ada&publicationId="
                + publication.getId(), mRequests.get(0));
        assertTrue(mRequests.get(1), mRequests.get(1).startsWith("/profile/sms-reminder?username=husms_ada"));
        assertEquals(Arrays.asList("4790000000: Your new password: " + password, "4790000000: Remember to log in"),
                mGateway.getMessages());

        // a number in international format reaches the gateway with its plus
        password = register(manager, publication, "husms_eve", "+4790000001");
        assertEquals("+4790000001: Your new password: " + password, mGateway.getMessages().get(2));
    }

    /**
     * Registers a profile of the publication as a visitor does, and answers its password.
     */
    private static String register(ProfileManager pManager, Publication pPublication, String pUserName,
            String pMobile) throws Exception {
        ProfileTransaction profile = pManager.create();
        try {
            profile.setOwnerPublicationId(pPublication.getId());
            PersonTransaction person = profile.newProfilePerson();
            person.setOwnerPublicationId(pPublication.getId());
            person.setUserName(pUserName);
            person.setFirstName("Ada");
            person.setSurName(pUserName);
            person.setPhoneMobile(pMobile);
            return pManager.create(profile);
        } finally {
            profile.release();
        }
    }
}

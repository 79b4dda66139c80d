package com.drasatia.profile.notifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import neo.nursery.TestEngine;
import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.PersonImpl;
import neo.xredsys.api.Type;
import neo.xredsys.api.profile.Profile;
import neo.xredsys.api.profile.ProfileImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The SMS notifier of the program fetches the text for a profile from the web pages of its
 * settings and sends it to the profile's mobile number through the SMS gateway of its settings.
 */
public class InpocSMSNotifierTest {

    /** The port of the web pages in the test layer's settings. */
    private static final int HTTP_PORT = Integer.getInteger("test.http.port", 18089);

    private HttpServer mWeb;

    private final List<String> mRequests = new ArrayList<String>();

    @Before
    public void startServer() throws Exception {
        mWeb = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 0);
        mWeb.createContext("/", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws java.io.IOException {
                String path = pExchange.getRequestURI().getPath();
                String query = pExchange.getRequestURI().getRawQuery();
                mRequests.add(path + "?" + URLDecoder.decode(query, "ISO-8859-1"));
                String answer;
                if (path.equals("/sms/send")) {
                    answer = "OK 1 message queued";
                } else {
                    answer = query.contains("password=") ? "Your new password: "
                            + URLDecoder.decode(query.replaceAll(".*password=([^&]*).*", "$1"), "ISO-8859-1")
                            : "Remember to log in";
                }
                byte[] body = answer.getBytes("ISO-8859-1");
                pExchange.sendResponseHeaders(200, body.length);
                OutputStream out = pExchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mWeb.start();
    }

    @After
    public void stopServer() {
        mWeb.stop(0);
    }

    @Test
    public void theTextOfTheMessagePageGoesToTheGatewayForTheMobileNumber() throws Exception {
        InpocSMSNotifier notifier = TestEngine.lookup("/com/drasatia/profile/notifiers/InpocSMSNotifier");

        notifier.notify("blå", profile("4790000000"));
        notifier.remind(profile("4790000000"));
        // without a mobile number nothing is sent
        notifier.notify("blå", profile(null));

        assertEquals(4, mRequests.size());
        assertEquals("/profile/sms-password?password=blå&username=ada.sms&publicationId=7", mRequests.get(0));
        assertEquals("/sms/send?phone=4790000000&msg=Your new password: blå", mRequests.get(1));
        assertTrue(mRequests.get(2), mRequests.get(2).startsWith("/profile/sms-reminder?username=ada.sms"));
        assertEquals("/sms/send?phone=4790000000&msg=Remember to log in", mRequests.get(3));
    }

    private static Profile profile(String pMobile) throws Exception {
        TestEngine.start();
        neo.xredsys.Person person = new neo.xredsys.Person(4712);
        person.setPublicationID(7);
        person.setUserName("ada.sms");
        person.setPhoneMobile(pMobile);
        person.setEntityState(IOAPI.getAPI().getTypeManager().getType(Type.EntityStateType, "published").getId());
        return new ProfileImpl(new PersonImpl(person), new Article[0]);
    }
}

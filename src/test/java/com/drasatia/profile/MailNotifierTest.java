package com.drasatia.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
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
 * The mail notifier of the program fetches the message of a profile from the web pages of its
 * settings and mails it with the program's mail sender. The profile is built from a person as
 * the profile loader does; loading one through the API waits on access control.
 */
public class MailNotifierTest {

    /** The SMTP port of the test layer's mail settings. */
    private static final int SMTP_PORT = Integer.getInteger("test.smtp.port", 3025);

    private final GreenMail mSmtp = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    /** The port of the web pages in the test layer's settings. */
    private static final int HTTP_PORT = Integer.getInteger("test.http.port", 18089);

    private HttpServer mWeb;

    private final List<String> mQueries = new ArrayList<String>();

    @Before
    public void startServers() throws Exception {
        mSmtp.start();
        mWeb = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 0);
        mWeb.createContext("/profile/", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws java.io.IOException {
                String query = pExchange.getRequestURI().getRawQuery();
                mQueries.add(pExchange.getRequestURI().getPath() + "?" + query);
                String password = "";
                for (String pair : query.split("&")) {
                    if (pair.startsWith("password=")) {
                        password = URLDecoder.decode(pair.substring(9), "ISO-8859-1");
                    }
                }
                boolean missing = pExchange.getRequestURI().getPath().endsWith("/missing");
                byte[] page = ("Your password is " + password).getBytes("UTF-8");
                pExchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                pExchange.sendResponseHeaders(missing ? 404 : 200, page.length);
                OutputStream out = pExchange.getResponseBody();
                out.write(page);
                out.close();
            }
        });
        mWeb.start();
    }

    @After
    public void stopServers() {
        mWeb.stop(0);
        mSmtp.stop();
    }

    @Test
    public void notifyMailsThePasswordPageToTheProfilesAddress() throws Exception {
        MailNotifier notifier = TestEngine.lookup("/com/drasatia/profile/MailNotifier");

        notifier.notify("s3cret&more", profile());

        assertEquals("/profile/password?lang=en&password=s3cret%26more&username=ada.mail&publicationId=7",
            mQueries.get(0));
        assertTrue(mSmtp.waitForIncomingEmail(5000, 1));
        MimeMessage message = mSmtp.getReceivedMessages()[0];
        InternetAddress to = (InternetAddress) message.getAllRecipients()[0];
        assertEquals("ada@example.org", to.getAddress());
        assertEquals("Ada Lovelace", to.getPersonal());
        assertEquals("Your profile", message.getSubject());
        assertEquals("Your password is s3cret&more", message.getContent());
    }

    @Test
    public void aReminderCarriesNoPasswordAndAFailingPageIsReportedWithoutIt() throws Exception {
        MailNotifier notifier = TestEngine.lookup("/com/drasatia/profile/MailNotifier");
        notifier.remind(profile());
        assertEquals("/profile/reminder?username=ada.mail&publicationId=7", mQueries.get(0));
        assertTrue(mSmtp.waitForIncomingEmail(5000, 1));

        String messageUrl = notifier.getMessageUrl();
        notifier.setMessageUrl("http://localhost:" + HTTP_PORT + "/profile/missing");
        try {
            notifier.notify("s3cret", profile());
            fail("a message page answering 404 is mailed");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("status code 404"));
            assertFalse(expected.getMessage(), expected.getMessage().contains("s3cret"));
        } finally {
            notifier.setMessageUrl(messageUrl);
        }
        assertEquals(1, mSmtp.getReceivedMessages().length);
    }

    static Profile profile() throws Exception {
        TestEngine.start();
        neo.xredsys.Person person = new neo.xredsys.Person(4711);
        person.setPublicationID(7);
        person.setUserName("ada.mail");
        person.setFirstName("Ada");
        person.setSurName("Lovelace");
        person.addEmailAddress("ada@example.org");
        person.setPhoneMobile("4790000000");
        person.setEntityState(IOAPI.getAPI().getTypeManager().getType(Type.EntityStateType, "published").getId());
        return new ProfileImpl(new PersonImpl(person), new Article[0]);
    }
}

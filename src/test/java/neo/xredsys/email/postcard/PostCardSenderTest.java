/*
 * Checks that the postcard sender fetches a page over HTTP and mails it, together with the plain
 * text, to a GreenMail SMTP server, and that a malformed recipient is answered with a failure text
 * and no mail. Both servers start before each test and stop after it; the sender leaves its mail
 * settings in system properties, which are cleared afterwards so no later test inherits them.
 */
package neo.xredsys.email.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import neo.nursery.TestEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The postcard sender of the program mails a page fetched over HTTP to the SMTP server of its
 * settings.
 */
public class PostCardSenderTest {

    /** The SMTP port of the test layer's mail settings. */
    private static final int SMTP_PORT = Integer.getInteger("test.smtp.port", 3025);

    private final GreenMail mSmtp = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    /**
     * A local HTTP server that serves the card page which the sender fetches.
     */
    private HttpServer mWeb;

    @Before
    public void startServers() throws Exception {
        mSmtp.start();
        // Port 0 lets the system choose a free port, read back through getAddress; a backlog of 0
        // leaves the system default in place.
        mWeb = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mWeb.createContext("/card.html", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws java.io.IOException {
                byte[] page = "<html><body>Greetings from the coast</body></html>".getBytes("UTF-8");
                pExchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                // The page length is sent as the content length, so the body is written in one
                // piece.
                pExchange.sendResponseHeaders(200, page.length);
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
        // the sender writes its settings into the system properties
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
        System.clearProperty("mail.transport.protocol");
        System.clearProperty("mail.smtp.auth");
    }

    @Test
    public void aPageFromItsUrlIsMailedWithTheRemainingParametersAsHeaders() throws Exception {
        PostCardSender sender = TestEngine.lookup("/neo/io/email/PostCardSender");
        Map<String, String> params = card("friend@example.org");
        // The url parameter points at the local server's card page, using the port chosen at
        // start.
        params.put("url", "http://localhost:" + mWeb.getAddress().getPort() + "/card.html");
        // A parameter the sender does not use itself ends up as a header of the same name.
        params.put("X-Card-Id", "17");

        // In html_url mode the call answers with a status text rather than throwing.
        assertEquals("Success: mail was sent to recipients", sender.sendMail("html_url", params));

        assertTrue(mSmtp.waitForIncomingEmail(5000, 1));
        MimeMessage message = mSmtp.getReceivedMessages()[0];
        assertEquals("A postcard", message.getSubject());
        assertEquals("sender@example.org", ((InternetAddress) message.getFrom()[0]).getAddress());
        assertEquals("17", message.getHeader("X-Card-Id")[0]);
        Multipart parts = (Multipart) message.getContent();
        // Two parts: the plain content first, then the fetched page.
        assertEquals(2, parts.getCount());
        assertEquals("See the card below.", GreenMailUtil.getBody(parts.getBodyPart(0)).trim());
        assertTrue(GreenMailUtil.getBody(parts.getBodyPart(1)).contains("Greetings from the coast"));
    }

    @Test
    public void aCardToAMalformedAddressIsNotSentAndAnswersTheFailure() throws Exception {
        PostCardSender sender = TestEngine.lookup("/neo/io/email/PostCardSender");
        // A recipient address that does not parse is answered with a failure text and nothing is
        // sent.
        assertEquals("Failure: MAILTO emailaddress has incorrect syntax",
                sender.sendMail("text_plain", card("not an address")));
        // No message arrives within one second.
        assertFalse(mSmtp.waitForIncomingEmail(1000, 1));
    }

    /**
     * The parameters every card needs; the key names are spelled as the sender expects them,
     * MailFrom in mixed case and mailto in lower case.
     */
    private static Map<String, String> card(String pMailTo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("MailFrom", "sender@example.org");
        params.put("mailto", pMailTo);
        params.put("subject", "A postcard");
        params.put("plaincontent", "See the card below.");
        return params;
    }
}

/*
 * Checks the program's mail sender against a GreenMail SMTP server started on this machine for
 * each test, at the port from the test.smtp.port property. The first test uses the sender
 * configured in the engine; the second builds one by hand and shows that it must be enabled, and
 * that it sends only when default recipients exist or the event names some.
 */
package neo.xredsys.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import neo.nursery.TestEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The mail sender of the program sends through the SMTP server of its settings (GreenMail on this
 * machine, at the port of the test layer).
 */
public class EmailSenderTest {

    /** The SMTP port of the test layer's mail settings. */
    private static final int SMTP_PORT = Integer.getInteger("test.smtp.port", 3025);

    /**
     * A new server per test instance, listening only on the loopback address; it is started before
     * each test and stopped after it.
     */
    private final GreenMail mSmtp = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    @Before
    public void startSmtp() {
        mSmtp.start();
    }

    @After
    public void stopSmtp() {
        mSmtp.stop();
    }

    @Test
    public void theConfiguredSenderMailsTheEventWithTheDefaultSender() throws Exception {
        // The engine's sender, whose settings supply the host, the port and the from address.
        EmailSender sender = TestEngine.lookup("/neo/io/email/EmailSender");
        EmailEvent event = new EmailEvent();
        event.setContent("The index page was updated.");
        event.setSubject("Index page");
        event.setRecipients(InternetAddress.parse("editor@example.org"));

        // sendMessage returns true once the message has gone out.
        assertTrue(sender.sendMessage(event));

        MimeMessage message = single();
        assertEquals("Index page", message.getSubject());
        assertEquals("engine@localhost", ((InternetAddress) message.getFrom()[0]).getAddress());
        assertEquals("editor@example.org", ((InternetAddress) message.getAllRecipients()[0]).getAddress());
        // Trimmed, since the received body can carry a trailing line break.
        assertEquals("The index page was updated.", ((String) message.getContent()).trim());
    }

    @Test
    public void recipientsComeFromDefaultsAndAdditionsOnlyWhenTheEventHasNone() throws Exception {
        // A hand-built sender starts disabled, so the first send throws IllegalStateException.
        EmailSender sender = new EmailSender();
        sender.setMailHost("localhost");
        sender.setMailHostPort(String.valueOf(SMTP_PORT));
        sender.setDefaultSender("engine@localhost");
        sender.setDefaultSubject("note");
        EmailEvent event = new EmailEvent();
        event.setContent("text");
        try {
            sender.sendMessage(event);
            fail("a sender that is not enabled sends");
        } catch (IllegalStateException expected) {
        }

        sender.setEnabled(true);
        // Enabled, but the event has no recipients and no defaults are set, so nothing is sent and
        // false is returned.
        assertFalse("no recipients at all", sender.sendMessage(event));
        sender.setAdditionalRecipients("archive@example.org");
        assertFalse("additional recipients alone do not send", sender.sendMessage(event));

        // The additional recipient repeats one of the defaults; comparing sets ignores both order
        // and any repeat.
        sender.setDefaultRecipients("desk@example.org, archive@example.org");
        assertTrue(sender.sendMessage(event));
        Address[] to = mSmtp.getReceivedMessages()[0].getRecipients(RecipientType.TO);
        assertEquals(new HashSet<Address>(Arrays.<Address>asList(InternetAddress.parse("desk@example.org, archive@example.org"))),
            new HashSet<Address>(Arrays.asList(to)));
    }

    private MimeMessage single() {
        // Waits up to 5 seconds for one message, then requires that exactly one arrived.
        assertTrue(mSmtp.waitForIncomingEmail(5000, 1));
        MimeMessage[] messages = mSmtp.getReceivedMessages();
        assertEquals(1, messages.length);
        return messages[0];
    }
}

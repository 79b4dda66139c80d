/*
 * Before each test the engine is started, the manager is fetched, and two servers are started: a
 * GreenMail SMTP server and a JDK HTTP server on the ports of the test settings. The HTTP server
 * answers the notifier's message pages by echoing the password query parameter, or with a reminder
 * text when there is none, and it answers 404 for paths ending in /missing. The tests register
 * profiles with register, change their state as an admin with change, and check logins with
 * assertRefused and mails with assertMail. Mail counts start at zero in each test, because JUnit
 * makes a new instance, and so a new GreenMail, for every test. Both servers are stopped after
 * each test, which frees the fixed ports for the next one.
 */
package com.drasatia.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.drasatia.profile.config.ProfileRoleResolverImpl;
import com.drasatia.profile.config.RoleConfig;
import com.drasatia.profile.service.CleanupService;
import com.drasatia.profile.service.PardonOfficer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import neo.nursery.TestEngine;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.Person;
import neo.xredsys.api.PersonTransaction;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Section;
import neo.xredsys.api.profile.Profile;
import neo.xredsys.api.profile.ProfileTransaction;
import neo.xredsys.api.services.SingleThreadedMutexExecutor;
import neo.xredsys.content.entity.EntityManager;
import neo.xredsys.content.type.ArticleType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Profiles through the program's profile manager: registration mails the generated password
 * (the mail notifier fetches the text from the web pages of its settings), the profile is
 * activated and logs in with its default role, failed logins suspend it, bans and suspensions keep
 * it out until lifted, and the cleanup services tidy up old profiles.
 */
public class ProfileManagerTest {

    /** The SMTP port of the test layer's mail settings. */
    private static final int SMTP_PORT = Integer.getInteger("test.smtp.port", 3025);

    /** The port of the web pages in the test layer's settings. */
    private static final int HTTP_PORT = Integer.getInteger("test.http.port", 18089);

    /**
     * Milliseconds that assertMail waits for mails and runAlarm waits for a service to finish.
     */
    private static final long WAIT = 20000;

    /**
     * Bound to the loopback address on the settings' SMTP port, so the program's mails land here.
     */
    private final GreenMail mSmtp = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    private HttpServer mWeb;

    private ProfileManager mManager;

    @Before
    public void startServers() throws Exception {
        TestEngine.start();
        // Fetched after the engine has started; every helper below uses this manager.
        mManager = ProfileManagerLocator.getInstance().getProfileManager();
        mSmtp.start();
        mWeb = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 0);
        mWeb.createContext("/profile/", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws java.io.IOException {
                String query = pExchange.getRequestURI().getRawQuery();
                String page = "Remember your profile";
                // If several password pairs are present, the last one wins.
                for (String pair : query.split("&")) {
                    if (pair.startsWith("password=")) {
                        // substring(9) skips "password=", so "password=a%2Bb" gives the page "Your
                        // password is a+b".
                        page = "Your password is " + URLDecoder.decode(pair.substring(9), "UTF-8");
                    }
                }
                byte[] body = page.getBytes("UTF-8");
                // A 404 still carries the body; the last test relies on the status code alone.
                boolean missing = pExchange.getRequestURI().getPath().endsWith("/missing");
                pExchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                // The length is known up front, so the response is sent with a fixed
                // Content-Length.
                pExchange.sendResponseHeaders(missing ? 404 : 200, body.length);
                OutputStream out = pExchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mWeb.start();
    }

    @After
    public void stopServers() {
        // A delay of zero closes open exchanges at once, so the port is free for the next test.
        mWeb.stop(0);
        mSmtp.stop();
    }

    @Test
    public void aProfileRegistersIsActivatedLogsInWithItsRoleAndGetsANewPassword() throws Exception {
        // memberType gives the publication a "member" profile type, which registration and
        // getProfileTypes use.
        final Publication publication = TestEngine.createPublication("huprofiles", "secret", memberType());
        Subject admin = TestEngine.login("huprofiles_admin", "secret");
        ProfileRoleResolverImpl resolver = TestEngine.lookup("/com/drasatia/profile/RoleResolver");
        RoleConfig reader = new RoleConfig();
        reader.setPublicationId(publication.getId());
        reader.setRoleName("reader");
        reader.setRoleType("section");
        reader.setProtectionDomain("ece_frontpage");
        RoleConfig[] roleConfigs = resolver.getRoleConfigs();
        // Only the reader role on ece_frontpage is in force during registration; the shipped
        // configs are put back in the finally block, so other tests see them unchanged.
        resolver.setRoleConfigs(new RoleConfig[] {reader});
        String password;
        try {
            password = register(publication, "huprofiles_ada");
        } finally {
            resolver.setRoleConfigs(roleConfigs);
        }
        // The registration mail is the first one, so the count is 1.
        assertMail(1, "huprofiles_ada", "Your password is " + password);

        // A newly registered profile stays inactive until an admin activates it.
        assertFalse(mManager.isActive(mManager.getProfile("huprofiles_ada")));
        change(admin, "activate", "huprofiles_ada");
        assertTrue(mManager.isActive(mManager.getProfile("huprofiles_ada")));

        LoginContext login = mManager.login("huprofiles_ada", password);
        assertEquals("huprofiles_ada", mManager.getUser(login).getUserName());
        // The section can be loaded as the new user only because the reader role was granted at
        // registration.
        Section frontpage = TestEngine.runAs(login.getSubject(), new PrivilegedExceptionAction<Section>() {
            public Section run() throws Exception {
                return IOAPI.getAPI().getObjectLoader().getSectionByUniqueName(publication.getId(), "ece_frontpage");
            }
        });
        assertEquals("ece_frontpage", frontpage.getUniqueName());

        String newPassword = TestEngine.runAs(admin, new PrivilegedExceptionAction<String>() {
            public String run() throws Exception {
                return mManager.resetPassword("huprofiles_ada");
            }
        });
        // The reset mail is the second one; the old password is refused afterwards.
        assertMail(2, "huprofiles_ada", "Your password is " + newPassword);
        mManager.login("huprofiles_ada", newPassword);
        assertRefused("huprofiles_ada", password);

        // Of the two types from memberType, only "member" carries the profile parameter, and it is
        // the only one returned.
        ArticleType[] types = mManager.getProfileTypes(publication.getId());
        assertEquals(1, types.length);
        assertEquals("member", types[0].getName());
    }

    @Test
    public void failedLoginsSuspendAProfileAndBansAndSuspensionsHoldUntilLifted() throws Exception {
        Publication publication = TestEngine.createPublication("huprofilelaw", "secret");
        Subject admin = TestEngine.login("huprofilelaw_admin", "secret");
        String password = register(publication, "huprofilelaw_bob");
        LoginLaw law = TestEngine.lookup("/com/drasatia/profile/LoginLaw");

        mManager.login("huprofilelaw_bob", password);
        // Exactly getMaxTries wrong passwords do not suspend the profile; with a limit of 3, the
        // fourth failure does.
        for (int i = 0; i < law.getMaxTries(); i++) {
            assertRefused("huprofilelaw_bob", "wrong");
        }
        assertFalse(mManager.isSuspended(mManager.getProfile("huprofilelaw_bob")));
        assertRefused("huprofilelaw_bob", "wrong");
        assertTrue(mManager.isSuspended(mManager.getProfile("huprofilelaw_bob")));
        // While suspended, even the right password is refused.
        assertRefused("huprofilelaw_bob", password);

        change(admin, "pardon", "huprofilelaw_bob");
        mManager.login("huprofilelaw_bob", password);
        // A single failure after a successful login does not suspend again.
        assertRefused("huprofilelaw_bob", "wrong");
        assertFalse("a login cleared the count of failures",
                mManager.isSuspended(mManager.getProfile("huprofilelaw_bob")));

        change(admin, "ban", "huprofilelaw_bob");
        assertTrue(mManager.isBanned(mManager.getProfile("huprofilelaw_bob")));
        // A ban refuses the right password until unban.
        assertRefused("huprofilelaw_bob", password);
        change(admin, "unban", "huprofilelaw_bob");
        mManager.login("huprofilelaw_bob", password);
    }

    @Test
    public void theCleanupDeletesOrRemindsOldUnactivatedProfilesAndTheOfficerPardonsOldSuspensions()
            throws Exception {
        Publication publication = TestEngine.createPublication("huprofilecleanup", "secret", memberType());
        Subject admin = TestEngine.login("huprofilecleanup_admin", "secret");
        register(publication, "huprofilecleanup_old");
        register(publication, "huprofilecleanup_seen");
        register(publication, "huprofilecleanup_new");
        register(publication, "huprofilecleanup_sus");
        change(admin, "activate", "huprofilecleanup_sus");
        // This profile must be active before it is suspended, so the officer has a suspension to
        // lift.
        change(admin, "suspend", "huprofilecleanup_sus");

        CleanupService cleanup = TestEngine.lookup("/com/drasatia/profile/service/CleanupService");
        PardonOfficer officer = TestEngine.lookup("/com/drasatia/profile/service/PardonOfficer");
        // One day in milliseconds, 86,400,000.
        long day = 24 * 3600 * 1000L;
        // One day past each limit: with a time to live of 7 days, the creation date is set 8 days
        // back.
        Timestamp expired = new Timestamp(System.currentTimeMillis() - (cleanup.getTimeToLiveNotVerified() + 1) * day);
        Timestamp pardoned = new Timestamp(System.currentTimeMillis() - (officer.getSuspendTime() + 1) * day);
        Connection connection = TestEngine.connect();
        try {
            // The dates are set in the database directly, because the manager offers no way to age
            // a profile.
            PreparedStatement age = connection.prepareStatement(
                    "UPDATE ReferenceEntity SET creationDate = ? WHERE referenceID IN (?, ?)");
            age.setTimestamp(1, expired);
            age.setInt(2, mManager.getProfile("huprofilecleanup_old").getProfilePerson().getId());
            age.setInt(3, mManager.getProfile("huprofilecleanup_seen").getProfilePerson().getId());
            assertEquals(2, age.executeUpdate());
            // The seen profile also gets an old last login; after the cleanup it counts as active
            // and gets a reminder instead of being deleted.
            PreparedStatement seen = connection.prepareStatement(
                    "UPDATE UserInfo SET lastLogin = ? WHERE referenceID = ?");
            seen.setTimestamp(1, expired);
            seen.setInt(2, mManager.getProfile("huprofilecleanup_seen").getProfilePerson().getId());
            assertEquals(1, seen.executeUpdate());
            PreparedStatement suspension = connection.prepareStatement(
                    "UPDATE UserInfo SET statusChange = ? WHERE referenceID = ?");
            suspension.setTimestamp(1, pardoned);
            suspension.setInt(2, mManager.getProfile("huprofilecleanup_sus").getProfilePerson().getId());
            assertEquals(1, suspension.executeUpdate());
        } finally {
            connection.close();
        }
        // the program's caches are told of the changes made behind them
        for (String name : new String[] {"huprofilecleanup_old", "huprofilecleanup_seen", "huprofilecleanup_sus"}) {
            Person person = mManager.getProfile(name).getProfilePerson();
            EntityManager.getEntityManager().expireCache(person.getId());
            // Both caches are cleared, the entity cache by id and the API cache by hash key, so
            // the services read the changed rows.
            IOAPI.getAPI().getCacheManager().dropObject(person.getHashKey());
        }

        runAlarm(cleanup);
        // Cleanup runs first, then the officer; runAlarm waits for each to finish.
        runAlarm(officer);

        try {
            mManager.getProfile("huprofilecleanup_old");
            fail("an old unactivated profile is kept");
        } catch (NoSuchObjectException expected) {
        }
        assertTrue(mManager.isActive(mManager.getProfile("huprofilecleanup_seen")));
        // Four registration mails plus the reminder make five.
        assertMail(5, "huprofilecleanup_seen", "Remember your profile");
        // The new profile was not aged, so the cleanup leaves it alone and inactive.
        assertFalse(mManager.isActive(mManager.getProfile("huprofilecleanup_new")));
        assertFalse(mManager.isSuspended(mManager.getProfile("huprofilecleanup_sus")));
    }

    @Test
    public void aMessagePageThatFailsIsReportedWithoutThePasswordAndNothingIsMailed() throws Exception {
        // Registration runs with the shipped message URL before that URL is changed.
        register(TestEngine.createPublication("huprofilemail", "secret"), "huprofilemail_cy");
        MailNotifier notifier = TestEngine.lookup("/com/drasatia/profile/MailNotifier");
        String messageUrl = notifier.getMessageUrl();
        // This path answers 404 from the test web server.
        notifier.setMessageUrl("http://localhost:" + HTTP_PORT + "/profile/missing");
        try {
            notifier.notify("s3cret", mManager.getProfile("huprofilemail_cy"));
            fail("a message page answering 404 is mailed");
        } catch (IllegalStateException expected) {
            // The error names the status but never the password passed to notify.
            assertTrue(expected.getMessage(), expected.getMessage().contains("status code 404"));
            assertFalse(expected.getMessage(), expected.getMessage().contains("s3cret"));
        } finally {
            // The notifier is a shared service, so its URL is restored even when the test fails.
            notifier.setMessageUrl(messageUrl);
        }
        // The SMTP server holds no mail when checked.
        assertEquals(0, mSmtp.getReceivedMessages().length);
    }

    /**
     * Registers a profile of the publication as a visitor does, with no user logged in, and
     * answers its password.
     */
    private String register(Publication pPublication, String pUserName) throws Exception {
        // No user is logged in here, as with a visitor; release in the finally block frees the
        // transaction even on failure.
        ProfileTransaction profile = mManager.create();
        try {
            profile.setOwnerPublicationId(pPublication.getId());
            PersonTransaction person = profile.newProfilePerson();
            person.setOwnerPublicationId(pPublication.getId());
            person.setUserName(pUserName);
            person.setFirstName("Ada");
            person.setSurName(pUserName);
            person.setEmailAddress(pUserName + "@example.org");
            // The profile has no member articles to edit at this point.
            assertEquals(0, profile.editProfileArticle("member").length);
            // create stores the profile and answers the generated password, which the notifier
            // also sends.
            return mManager.create(profile);
        } finally {
            profile.release();
        }
    }

    /**
     * Runs the profile manager's change of state (activate, ban, unban, suspend, pardon) on the
     * freshly loaded profile as the admin.
     */
    private void change(Subject pAdmin, final String pChange, final String pUserName) throws Exception {
        TestEngine.runAs(pAdmin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                // The change name must match a public ProfileManager method that takes a Profile,
                // so "ban" calls ban(Profile); any other name throws NoSuchMethodException. The
                // profile is loaded inside the admin run.
                ProfileManager.class.getMethod(pChange, Profile.class).invoke(mManager, mManager.getProfile(pUserName));
                return null;
            }
        });
    }

    private void assertRefused(String pUserName, String pPassword) {
        try {
            // Passes only on LoginException; a successful login fails the test with the password
            // tried.
            mManager.login(pUserName, pPassword);
            fail(pUserName + " logged in with " + pPassword);
        } catch (LoginException expected) {
        }
    }

    /**
     * Waits for the given number of mails and checks that one of them is the text to the user.
     */
    private void assertMail(int pCount, String pUserName, String pText) throws Exception {
        // Waits until at least pCount mails have arrived in this test or WAIT has passed; pCount
        // is a running total, not the number of new mails.
        assertTrue("no mail " + pCount, mSmtp.waitForIncomingEmail(WAIT, pCount));
        for (MimeMessage message : mSmtp.getReceivedMessages()) {
            // Only the first recipient is checked, and the body must equal the text exactly.
            if (message.getAllRecipients()[0].toString().contains(pUserName + "@example.org")
                    && pText.equals(message.getContent())) {
                return;
            }
        }
        fail("no mail '" + pText + "' to " + pUserName);
    }

    private static void runAlarm(SingleThreadedMutexExecutor pService) throws InterruptedException {
        // A service that is not running fails here with its own status message.
        assertTrue(pService.getServiceMessage(), pService.isServiceRunning());
        pService.handleAlarm();
        long end = System.currentTimeMillis() + WAIT;
        // Polls every 50 ms until the service stops executing or WAIT runs out; a timeout does not
        // fail the test, and the later asserts catch it.
        while (pService.isExecuting() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * A content type "member" of profile articles.
     */
    private static Map<String, Object> memberType() throws Exception {
        Map<String, Object> resources = new HashMap<String, Object>();
        // The content types are given to the publication as the resource at this path, as UTF-8
        // XML bytes.
        resources.put("/drasatia/content-type", ("<types xmlns=\"http://xmlns.drasatia.com/2008/content-type\""
                + " xmlns:ui=\"http://xmlns.drasatia.com/2008/ui\">"
                + "<content-type name=\"story\"><ui:title-field>TITLE</ui:title-field><panel name=\"main\">"
                + "<field name=\"TITLE\" type=\"basic\" mime-type=\"text/plain\"/></panel></content-type>"
                + "<content-type name=\"member\"><ui:title-field>NICK</ui:title-field>"
                + "<parameter name=\"com.drasatia.articleType\" value=\"profile\"/><panel name=\"main\">"
                + "<field name=\"NICK\" type=\"basic\" mime-type=\"text/plain\"/></panel></content-type></types>")
                .getBytes("UTF-8"));
        return resources;
    }
}

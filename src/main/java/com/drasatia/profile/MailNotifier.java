/*
 * Sends a password or reminder email to the person behind a profile. The body is fetched over HTTP
 * from the configured message or reminder URL, with the password, user name and publication id
 * added as query parameters. The body and its content type go into a MimeMessage built on the mail
 * sender's session, which is handed to the EmailSender inside an EmailEvent. The mailSender must
 * be set before notify or remind is called. Any failure while fetching or sending is logged and
 * rethrown as IllegalStateException.
 */
package com.drasatia.profile;

import java.io.IOException;
import java.net.URLEncoder;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import neo.util.GetUrl;
import neo.xredsys.api.profile.Profile;
import neo.xredsys.email.EmailEvent;
import neo.xredsys.email.EmailSender;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class MailNotifier implements Notifier {

    private static Category LOGGER = Category.getInstance(MailNotifier.class);

    private EmailSender mailSender;

    private String subject;

    private String messageUrl;

    private String reminderUrl;

    /**
     * Carries the fetched body and its MIME type straight into MimeMessage.setContent.
     */
    class Content {
        Object mContent;

        String mContentType = null;
    }

    /**
     * Uses messageUrl, and the password is passed on as a query parameter of the fetched URL.
     */
    public void notify(final String password, final Profile profile) {
        notify(password, profile, false);
    }

    /**
     * A null password keeps the password parameter out of the URL, and reminderUrl is used instead
     * of messageUrl.
     */
    public void remind(final Profile profile) {
        notify(null, profile, true);
    }

    private void notify(final String password, final Profile profile,
                        boolean reminder) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Sending password to profile with id=" + profile.getProfilePerson().getId()
                    + " and emailaddress="
                    + profile.getProfilePerson().getEmailAddress());
        }

        try {
            // The person's name becomes the display name of the address, and that constructor can
            // throw a checked encoding exception, which the catch below handles.
            Address recipient = new InternetAddress(profile.getProfilePerson().getEmailAddress(),
                                                    profile.getProfilePerson().getName());
            Content content = retrieveContent(password, profile, reminder);

            EmailEvent event = new EmailEvent();
            event.setRecipients(new Address[] { recipient });

            MimeMessage msg = new MimeMessage(getMailSender().getSession());
            msg.setContent(content.mContent, content.mContentType);
            // A blank or null subject is skipped, so the message then goes out without a subject
            // set here.
            if (StringUtils.isNotBlank(getSubject())) {
                msg.setSubject(getSubject());
            }
            event.setMessage(msg);
            getMailSender().sendMessage(event);
        } catch (Exception e) {
            LOGGER.error("Could not send mail to " + profile.getProfilePerson().getId()
                            + " ",
                    e);
            throw new IllegalStateException("Could not send mail: " + e.getMessage(),
                                            e);
        }
    }

    /**
     * With base "base?x=1", password "a b", user name "jo" and publication 5, the URL is
     * "base?x=1&password=a+b&username=jo&publicationId=5".
     */
    public Content retrieveContent(String password, Profile profile,
                                   boolean reminder) throws IOException {

        StringBuilder url = new StringBuilder();
        url.append(reminder ? getReminderUrl() : getMessageUrl());
        // Checks the base for an existing query so the first parameter is joined with "&" rather
        // than a second "?".
        url.append(url.toString().indexOf('?') > -1 ? "&" : "?");

        // The trailing "&" lets the user name parameter follow directly.
        if (null != password) {
            url.append("password=")
                    .append(URLEncoder.encode(password, "ISO-8859-1"))
                    .append("&");
        }

        url.append("username=")
                .append(URLEncoder.encode(profile.getProfilePerson()
                        .getUserName(), "ISO-8859-1"));

        url.append("&publicationId=").append(
                profile.getProfilePerson().getOwnerPublicationId());

        return retrieveContent(url.toString());
    }

    /**
     * The status range 200 to 399 counts as success, so a 302 returns content while a 404 throws.
     */
    private Content retrieveContent(String pUrl) throws IOException {
        // The password parameter is masked before the url is logged or reported
        String safeUrl = pUrl.replaceAll("password=[^&]*", "password=****");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Retrieving content from url: " + safeUrl);
        }

        // The unmasked URL is requested, because the server needs the real password.
        GetUrl.Request request = new GetUrl.Request(pUrl);
        GetUrl.Response response = GetUrl.service(request);

        if (response.getResponseCode() >= 200
                && response.getResponseCode() < 400) {
            Content c = new Content();
            // A blank content type falls back to "text/plain".
            c.mContentType = StringUtils.isBlank(response.getContentType()) ? "text/plain"
                    : response.getContentType();
            c.mContent = response.getContent();
            return c;
        } else {
            throw new IllegalStateException("Could not retrieve content from "
                    + safeUrl
                    + ". The url responded with status code "
                    + response.getResponseCode());
        }
    }

    public String getMessageUrl() {
        return messageUrl;
    }

    public void setMessageUrl(String messageUrl) {
        this.messageUrl = messageUrl;
    }

    public String getReminderUrl() {
        return reminderUrl;
    }

    public void setReminderUrl(String reminderUrl) {
        this.reminderUrl = reminderUrl;
    }

    public EmailSender getMailSender() {
        return mailSender;
    }

    public void setMailSender(EmailSender mailSender) {
        this.mailSender = mailSender;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

}

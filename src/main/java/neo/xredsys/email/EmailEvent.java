package neo.xredsys.email;

import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;

/**
 * Plain data holder for one email passed to EmailSender.sendMessage. Every field may be null.
 * Subject, sender, mailer and sent date fill the message only where it lacks them, and a null or
 * empty string counts as unset, so the sender's default is used instead.
 */
public class EmailEvent {
    String subject;

    String content;

    /**
     * Used as the TO list only when the message has no TO recipients. When this is null or empty,
     * the sender's default recipients are parsed instead.
     */
    Address[] recipients;

    /**
     * Read only when hideRecipients is true. It is parsed as a comma separated address list and
     * written to TO before the recipient lists are resolved. When null or empty, the sender's
     * default receiver string is used.
     */
    String receiverString;

    String senderString;

    /**
     * When set, content is ignored and this message is sent with its existing subject, From,
     * X-Mailer, sent date and recipients. The missing ones are filled in on this same object.
     */
    Message message;

    boolean hideRecipients;

    String mailer;

    /**
     * Null means the time of sending is used.
     */
    Date sentDate;

    /**
     * Get the subject for this EmailEvent.
     * @return The Subject for this event.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Set the subject of this event
     * @param v The subject to set for this event.
     */
    public void setSubject(String v) {
        this.subject = v;
    }

    /**
     * Get the Content of this event, the text of the email
     * @return String with the text of the email.
     */
    public String getContent() {
        return content;
    }

    /**
     * Set the content of this event.
     * @param v String with the email text.
     */
    public void setContent(String v) {
        this.content = v;
    }

    /**
     * Get the recipients for this event. If you just want to specify one e-mail address as String use {@link javax.mail.internet.InternetAddress}.parse(string as address) to parse it
     * @return The list of recipients for this event.
     */
    public Address[] getRecipients() {
        return recipients;
    }

    /**
     * Set the recipients for this event. If you just want to specify one e-mail address as String use {@link javax.mail.internet.InternetAddress}.parse(string as address) to parse it
     * @param v The recipient(s) of this event
     */
    public void setRecipients(Address[] v) {
        this.recipients = v;
    }

    /**
     * Get the String representation of the recipients to this email.
     * @return String representation of the receiver list.
     */
    public String getReceiverString() {
        return receiverString;
    }

    /**
     * Set the String representation of the receiver list.
     * @param v String of receivers for the email as string
     */
    public void setReceiverString(String v) {
        this.receiverString = v;
    }

    /**
     * Get the senders email address as a string.
     * @return String with the senders email address.
     */
    public String getSenderString() {
        return senderString;
    }

    /**
     * Set the senders email address to use when sending email.
     * @param v String representing the senders email address.
     */
    public void setSenderString(String v) {
        this.senderString = v;
    }

    /**
     * Get the JavaMail Message associated with this EmailEvent.
     * @return the JavaMail message.
     */
    public Message getMessage() {
        return message;
    }

    /**
     * Set a complete JavaMail message for this event.
     * @param v The JavaMail message to send.
     */
    public void setMessage(Message v) {
        this.message = v;
    }

    /**
     * Specifies if the reciepients for this email should be seen by all recipients or not.
     * @return boolean representing wether to hide recipients or not.
     */
    public boolean getHideRecipients() {
        return hideRecipients;
    }

    /**
     * Specify if all recipients should be seen by all recipients or not.
     * @param v boolean specifying wether to hide recipients or not.
     */
    public void setHideRecipients(boolean v) {
        this.hideRecipients = v;
    }

    /**
     * Get the name of the mailer specified.
     * @return the name of the mailer used.
     */
    public String getMailer() {
        return mailer;
    }

    /**
     * Set the name of the mailer to include in the email.
     * @param v String representing the name of the mailer we are using.
     */
    public void setMailer(String v) {
        this.mailer = v;
    }

    /**
     * Get the date specifying when this email was sent.
     * @return The date specified to be sent in the email.
     */
    public Date getSentDate() {
        return sentDate;
    }

    /**
     * Set the date the email was sent for setting it in the JavaMail Message.
     * @param v Date representing when the email was sent.
     */
    public void setSentDate(Date v) {
        this.sentDate = v;
    }

}

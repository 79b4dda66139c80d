package neo.xredsys.email;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import neo.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Sends EmailEvents over SMTP through a lazily built JavaMail session. Event values win over the
 * configured defaults, and values already on the message win over both.
 */
public class EmailSender {
	
	protected Logger mLogger = Logger.getLogger(getClass());
	
	private static final String MAIL_PROTOCOL_SMTP = "smtp";
	private static final String PROPERTY_MAIL_SMTP_HOST = "mail.smtp.host";

	private static final String PROPERTY_MAIL_SMTP_PORT = "mail.smtp.port";
	private static final String PROPERTY_MAIL_SMTP_USER = "mail.smtp.user";
	private static final String PROPERTY_MAIL_SMTP_PASSWORD = "mail.smtp.password";
	private static final String PROPERTY_MAIL_SMTP_AUTH_REQUIRED = "mail.smtp.auth";
	private static final String PROPERTY_MAIL_SMTP_TLS_REQUIRED = "mail.smtp.starttls.enable";
	/**
	 * Defaults to false, and sendMessage throws IllegalStateException until this is set to true.
	 */
	private boolean enabled;
	/**
	 * Kept as a string and parsed when the session is built. A non-numeric value is logged and no
	 * port property is set.
	 */
	private String mMailHostPort;
	private boolean mAuthenticationRequired;
	private boolean mTLSRequired;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isAuthenticationRequired() {
		return mAuthenticationRequired;
	}

	public void setAuthenticationRequired(boolean pAuthenticationRequired) {
		this.mAuthenticationRequired = pAuthenticationRequired;
	}

	public boolean isTLSRequired() {
		return mTLSRequired;
	}

	public void setTLSRequired(boolean pTLSRequired) {
		this.mTLSRequired = pTLSRequired;
	}

	String mailHost;

	String protocol;

	String mailHostUser;

	String mailHostPassword;

	String defaultMailerName;

	String defaultSubject;

	String defaultRecipients;

	String defaultSender;

	String defaultReceiverString;
	
	 String additionalRecipients;
	    
    /**
     * Get the emailserver's hostname.
     * @return The hostname of the email server.
     */
    public String getMailHost() {
        return mailHost;
    }

    /**
     * Set the hostname to use when sending email.
     * @param v The hostname for the smtp server to use.
     */
    public void setMailHost(String v) {
        this.mailHost = v;
    }
    
    public String getMailHostPort() {
        return mMailHostPort;
    }

    public void setMailHostPort(String pMailHostPort) {
        mMailHostPort = pMailHostPort;
    }

    /**
     * Get the protocol to use when sending email. Currently unused.
     * @return String with the protocol used.
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Set the protocol to use when sending email. Currently unused.
     * @param v Protocol to use when sending email.
     */
    public void setProtocol(String v) {
        this.protocol = v;
    }

    /**
     * Get the username to use when doing smtp authentication.
     * @return The username for authentication.
     */
    public String getMailHostUser() {
        return mailHostUser;
    }

    /**
     * Set the user to use when doing smtp authentication.
     * @param v The username for the smtp auth.
     */
    public void setMailHostUser(String v) {
        this.mailHostUser = v;
    }

    /**
     * Get the password to use with the username when doing authentication, plaintext.
     * @return The password.
     */
    public String getMailHostPassword() {
        return mailHostPassword;
    }

    /**
     * Set the password to use when doing authentication.
     * @param v The password.
     */
    public void setMailHostPassword(String v) {
        this.mailHostPassword = v;
    }

    /**
     * Get the name of the mailer to use for the default Mailer.
     * @return name of the mailer to use.
     */
    public String getDefaultMailerName() {
        return defaultMailerName;
    }

    /**
     * Set the name of the default mailer to use.
     * @param v name of the default mailer to use.
     */
    public void setDefaultMailerName(String v) {
        this.defaultMailerName = v;
    }

    /**
     * Get the default subject to use if one isnt specified in the Email.
     * @return the default subject.
     */
    public String getDefaultSubject() {
        return defaultSubject;
    }

    /**
     * Set the default subject to use if none is specified in the event.
     * @param v The default subject.
     */
    public void setDefaultSubject(String v) {
        this.defaultSubject = v;
    }

    /**
     * Get the default recipient or recipients.
     * @return either a single address or a list if comma seperated for recipients.
     */
    public String getDefaultRecipients() {
        return defaultRecipients;
    }

    /**
     * Set the default recipient or recipients to use when the email has none. <br>
     * Could be a comma seperated list.
     * @param v The receiver(s) for this event.
     */
    public void setDefaultRecipients(String v) {
        this.defaultRecipients = v;
    }

    /**
     * Get the default sender of this email.
     * @return email address of the sender.
     */
    public String getDefaultSender() {
        return defaultSender;
    }

    /**
     * Set the default sender email address to use when sending email.
     * @param v Default email address for the sender.
     */
    public void setDefaultSender(String v) {
        this.defaultSender = v;
    }

    /**
     * Get the String representation of the receiver list to use.
     * @return String representation of the receiver list.
     */
    public String getDefaultReceiverString() {
        return defaultReceiverString;
    }

    /**
     * Set a String to use as the receiver email string.
     * @param v String defining the receiving email address
     */
    public void setDefaultReceiverString(String v) {
        this.defaultReceiverString = v;
    }

    /**
     * Get an comma seperated list of additional recipients.
     * @return comma separated list of recipients
     */
	public String getAdditionalRecipients() {
		return additionalRecipients;
	}

	/**
	 * Specify an comma seperated list of additional recipients to recieve all
	 * emails sent with this event. Add one or multiple addresses separated with comma ','.
	 * @param v additional recipients.
	 */
	public void setAdditionalRecipients(String v) {
		this.additionalRecipients = v;
	}
    
    /**
     * Built on the first getSession call and then reused. Host, port, user, password, auth and TLS
     * settings changed after that have no effect unless setSession replaces this.
     */
    Session session = null;

    /**
     * Get the JavaMail session to use for email sending, creating it on first use.
     * @return the JavaMail session.
     */
    public Session getSession() {
        if (session == null) {
            Properties props = new Properties();
            // System properties go in first so the explicit settings below override them. A
            // setting left empty here keeps any mail.smtp value from the system properties.
            props.putAll(System.getProperties());
            
            if (! StringUtil.isEmpty(getMailHost())) {
                props.put(PROPERTY_MAIL_SMTP_HOST, getMailHost());
            }
            
            int hostPort = -1;
            if (!StringUtil.isEmpty(getMailHostPort())) {
                try {
                    hostPort = Integer.parseInt(getMailHostPort());
                    // Writing the parsed number back normalises it, so "0587" is stored as "587".
                    props.put(PROPERTY_MAIL_SMTP_PORT, Integer.toString(hostPort));
                }
                catch (NumberFormatException numEx) {
                    mLogger.warn("Illigal port value specified, port = " + mMailHostPort);
                    // do not define a port.
                }
            }
            
            if (! StringUtil.isEmpty(getMailHostUser())) {
                props.put(PROPERTY_MAIL_SMTP_USER, getMailHostUser());
            }
            
            if (! StringUtil.isEmpty(getMailHostPassword())) {
                props.put(PROPERTY_MAIL_SMTP_PASSWORD, getMailHostPassword());
            }
            
            if (isAuthenticationRequired()) {
                props.put(PROPERTY_MAIL_SMTP_AUTH_REQUIRED, "true");
            }
            
            if (isTLSRequired()) {
                props.put(PROPERTY_MAIL_SMTP_TLS_REQUIRED, "true");
            }

            // Credentials are read from the session properties, so a user and password supplied
            // only as system properties also work. When either is missing, the error is logged and
            // no authentication is given.
            session = Session.getInstance(props, new Authenticator(){
                protected PasswordAuthentication getPasswordAuthentication(){
                    String name = props.getProperty(PROPERTY_MAIL_SMTP_USER);
                    String password = props.getProperty(PROPERTY_MAIL_SMTP_PASSWORD);
                    if (name != null && password != null) {
                        return new PasswordAuthentication(name, password);
                    }
                    else {
                        mLogger.error("Authentication required by mail sender but no username/password combination found");
                        return null;
                    }
                }});
        }
        return session;
    }

    /**
     * Set a JavaMail Session to use for sending email, if this is set none of the other mailhost connection property will be used.
     * @param v The session to use when sending emails.
     */
    public void setSession(Session v) {
        this.session = v;
    }

    /**
     * Send a Message as defined by the EmailEvent-object.
     * @param e The EmailEvent to send.
     * @return true if the email was sent, false if it had no recipients.
     * @throws AddressException Throws a AddressException if theres an error with the to/from field.
     * @throws MessagingException Throws MessagingException for other errors.
     */
    public boolean sendMessage(EmailEvent e) throws MessagingException, IOException, IllegalStateException {
    		if (! isEnabled()) {
    			throw new IllegalStateException("Component not properly configured");
    		}
        // fetch the message or build one from the event content
        Message msg = getMessage(e);

        // initialize message properties, set them only if not already set
        setSubject(e, msg);
        // Subject and sender are filled before the recipient check, so they are already on the
        // event's message even when false is returned. When hideRecipients is set, TO is replaced
        // by the parsed receiver string, and the event's recipients are used only if that string
        // yields no address.
        setSender(e, msg);

        // decode recipients
        if (e.getHideRecipients()) {
            // if we hide our recipients we set the receivers field...
            // if the recipientstring isnt null, set it
            // or if the string is not empty
            if (e.getReceiverString() != null
                    && !e.getReceiverString().equals(""))
                msg.setRecipients(RecipientType.TO, InternetAddress
                        .parse(e.getReceiverString()));
            else if (getDefaultReceiverString() != null)
                msg.setRecipients(RecipientType.TO, InternetAddress
                        .parse(getDefaultReceiverString()));
        }
        // recipients already on the message take precedence over the event's
        Address[] to = isEmpty(msg.getRecipients(RecipientType.TO)) ? e.getRecipients()  : msg.getRecipients(RecipientType.TO);
        
        // CC and BCC come only from the message and are never merged with defaults or
        // deduplicated.
        Address[] cc = msg.getRecipients(RecipientType.CC);
        Address[] bcc = msg.getRecipients(RecipientType.BCC);

        // Defaults apply only when TO is still empty. In that case add returns the parsed defaults
        // themselves.
        if (isEmpty(to) && getDefaultRecipients() != null) {
            // now get the recipients
            to = add(to, InternetAddress.parse(getDefaultRecipients()));
        }
        
        // This check runs before additional recipients are added, so additional recipients alone
        // never cause a send.
        if (isEmpty(to) && isEmpty(cc) && isEmpty(bcc)) {
            return false;
        }
        
        if (getAdditionalRecipients() != null
                && !getAdditionalRecipients().equals("")) {
        	// Additional recipients are appended to TO on every message that gets sent.
        	to = add(to, InternetAddress
                .parse(getAdditionalRecipients()));
        }

        // Duplicates are removed by string form, and the resulting order is not the input order.
        to = uniq(to);
        // X-Mailer and the sent date are set only once the message is certain to be sent.
        setHeaders(e, msg);
        setSentDate(e, msg);

        // All three lists are written back. TO becomes the merged and deduplicated list, while CC
        // and BCC keep their values.
        msg.setRecipients(RecipientType.TO, to);
        msg.setRecipients(RecipientType.CC, cc);
        msg.setRecipients(RecipientType.BCC, bcc);

        // send the message
        sendMessage(msg);
        return true;
    }

    private boolean isEmpty(Address[] pAddress) {
        return pAddress == null || pAddress.length == 0;
    }
    
    /**
     * Keeps a date already on the message. Otherwise it uses the event's date, or the current time
     * when that is null.
     */
    private void setSentDate(EmailEvent pEvent, Message pMessage)
            throws MessagingException {
        if (pMessage.getSentDate() == null) {
            if (pEvent.getSentDate() != null) {
                pMessage.setSentDate(pEvent.getSentDate());
            } else {
                pMessage.setSentDate(new Date());
            }
        }
    }

    /**
     * Keeps an existing X-Mailer header. Otherwise it uses the event's mailer, or the default
     * mailer name when that is empty.
     */
    private void setHeaders(EmailEvent pEvent, Message pMessage) throws MessagingException {
        if (pMessage.getHeader("X-Mailer") == null
                || pMessage.getHeader("X-Mailer").equals("")) {
            if (pEvent.getMailer() != null && !pEvent.getMailer().equals(""))
                pMessage.setHeader("X-Mailer", pEvent.getMailer());
            else
                pMessage.setHeader("X-Mailer", getDefaultMailerName());
        }
    }

    /**
     * Keeps an existing From. Otherwise it parses the event's sender, or the default sender, as an
     * InternetAddress, so a malformed address throws AddressException.
     */
    private void setSender(EmailEvent e, Message msg) throws MessagingException {
        if (msg.getFrom() == null || msg.getFrom().equals("")) {
            if (e.getSenderString() != null && !e.getSenderString().equals(""))
                msg.setFrom(new InternetAddress(e.getSenderString()));
            else
                msg.setFrom(new InternetAddress(getDefaultSender()));
        }
    }

    /**
     * The subject goes through MimeUtility.encodeText, so non-ASCII text becomes an RFC 2047
     * encoded word while plain ASCII is left unchanged.
     */
    private void setSubject(EmailEvent e, Message msg) throws MessagingException, UnsupportedEncodingException {
        if (msg.getSubject() == null || msg.getSubject().equals("")) {
            if (e.getSubject() != null && !e.getSubject().equals(""))
                msg.setSubject(MimeUtility.encodeText(e.getSubject()));
            else
                msg.setSubject(MimeUtility.encodeText(getDefaultSubject()));
        }
    }

    /**
     * Returns the event's message, or builds a plain text message from its content.
     */
    private Message getMessage(EmailEvent e) throws MessagingException {
        // A message set on the event is used as is. Otherwise a plain text message is built from
        // the content, and empty content throws IllegalStateException rather than
        // MessagingException.
        Message msg = e.getMessage();
        if (msg == null) {
            msg = new MimeMessage(getSession());
            if (StringUtil.isEmpty(e.getContent())) {
                throw new IllegalStateException("No Content specified.");
            }
            msg.setText(e.getContent());
            // These headers are set after setText so they replace any header values setText wrote.
            msg.setHeader("Content-Type", "text/plain");
            msg.setHeader("Content-Transfer-Encoding", "8bit");
        }
        return msg;
    }

    /**
     * Host, user and password are read from the session properties, so a session given through
     * setSession supplies its own values.
     */
    private void sendMessage(Message msg) throws MessagingException {
        Transport transport = getSession().getTransport(MAIL_PROTOCOL_SMTP);
        Session session = getSession();

        String hostName = session.getProperties().getProperty(PROPERTY_MAIL_SMTP_HOST);
        String user = session.getProperties().getProperty(PROPERTY_MAIL_SMTP_USER);
        String password = session.getProperties().getProperty(PROPERTY_MAIL_SMTP_PASSWORD);
        
        try {
            if (!transport.isConnected()) {
                transport.connect(hostName, user, password);
            }
            Transport.send(msg);
        } finally {
            transport.close();
        }
    }

    /**
     * Static method to add two arrays of Address, one might be a null pointer.
     * 
     * @param a
     *            one of the arrays to add
     * @param b
     *            the other array to add
     * @return an array with a well defined order of elements.
     */
    public static Address[] add(Address[] a, Address[] b) {
        // The result is never null. When one side is null or empty, the other array itself is
        // returned, not a copy. Otherwise the elements of a come first, so a of 2 and b of 3 give
        // 5 elements with b at indexes 2 to 4.
        if (a == null || a.length == 0) {
            return b == null ? new Address[0] : b; 
        }
        if (b == null || b.length == 0) {
            return a == null ? new Address[0] : a;
        }

        Address[] result = new Address[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Iterate over the array in, put each Address into a Map using its string
     * representation of the Address as the key. Later on, return the Set of
     * Addresses...
     * 
     * @param in
     *            the array of addresses which might contain duplicates
     * @return the array without duplicates
     */
    public static Address[] uniq(Address[] in) {
        // Null input gives an empty array, and a null element throws NullPointerException.
        // Addresses with equal toString collapse, and the last one put replaces the earlier ones.
        if (in == null) {
            return new Address[0];
        }
        Hashtable ht = new Hashtable(in.length);
        for (int i = 0; i < in.length; i++)
            ht.put(in[i].toString(), in[i]);

        Address[] result = new Address[ht.size()];
        int i = 0;
        // Order follows the Hashtable enumeration, not the input order.
        for (Enumeration e = ht.elements(); e.hasMoreElements();) {
            Address a = (Address) e.nextElement();
            result[i] = a;
            i++;
        }
        return result;
    }

    /**
     * Small test class for simple tests.
     * @param args
     */
    public static void main(String[] args) {
        System.out.println("started..");
        EmailSender m = new EmailSender();
        m.setEnabled(true);
        m.setProtocol("smtp");
        m.setMailHost("localhost");
        m.setDefaultMailerName("EmailSender");
        m.setAdditionalRecipients("recipient@mail.example");
        m.setDefaultSubject("defaultsubject");
        m.setDefaultSender("defaultsender@company.example");
        m.setDefaultReceiverString("defaultreceiver");

        EmailEvent e = new EmailEvent();
        e.setContent("test");
        try {
            e.setRecipients(InternetAddress.parse("recipient@mail.example"));
            System.out.println("setup test environment..");
            try {
                if (m.sendMessage(e))
                    System.out.println("sending succeeded");
                else
                    System.out.println("sending failed");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}

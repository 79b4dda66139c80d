/*
 * Sends a notification or reminder SMS by opening a connection to a configured gateway URL. The
 * message text is first fetched from a template URL (the message URL for notify, the reminder URL
 * for remind), with username, owner publication id and, for notify, the password as query
 * parameters. That text and the person's mobile number are then URL-encoded into the gateway URL.
 * The gateway's response body is written to the InpocSmsLog category. Failures while building or
 * sending are logged and not rethrown.
 */
package com.drasatia.profile.notifiers;

import com.drasatia.profile.Notifier;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;

import neo.util.GetUrl;
import neo.util.StringUtil;
import neo.xredsys.api.profile.Profile;

import org.apache.log4j.Category;

/**
 * Sends the notification or reminder text as an SMS through the Inpoc gateway.
 * 
 */
public class InpocSMSNotifier implements Notifier {
    
    /**
     * Gateway base URL; it may already carry a query string, which createUrl detects by looking
     * for '?'.
     */
    String inpocUrl;

    String messageUrl;

    String reminderUrl;

    private static Category LOGGER = Category.getInstance(InpocSMSNotifier.class);

    /**
     * Receives one line per sent SMS: the current date, a semicolon and the gateway's raw
     * response.
     */
    private static Category INPOC_LOGGER = Category.getInstance("InpocSmsLog");

    
    /**
     * @return url to the message template
     */
    public String getMessageUrl() {
        return messageUrl;
    }
    
    
    /**
     * @param messageUrl
     *            url to the message template
     */
    public void setMessageUrl(String messageUrl) {
        this.messageUrl = messageUrl;
    }
    
    
    public String getReminderUrl() {
        return reminderUrl;
    }
    
    public void setReminderUrl(String reminderUrl) {
        this.reminderUrl = reminderUrl;
    }
    
    public String getInpocUrl() {
        return inpocUrl;
    }
    
    public void setInpocUrl(String inpocUrl) {
        this.inpocUrl = inpocUrl;
    }
    
    /**
     * Will create an URL and executes it
     * 
     * @see com.drasatia.profile.Notifier#notify(java.lang.String, neo.xredsys.api.profile.Profile)
     */
    public void notify(String password, Profile profile) {
        notify(password, profile, false);
    }
    
    /**
     * Reminders carry no password, so retrieveContent leaves out the password parameter.
     */
    public void remind (Profile profile) {
        notify(null, profile, true);
    }
    
    private void notify(String password, Profile profile, boolean reminder) {
        URL u = null;
        try {
            // Every exception while building the URL ends here and the SMS is not sent, including
            // a missing gateway URL, an empty mobile number and a failed template fetch.
            u = new URL(createUrl(password, profile, reminder));
        } catch (Exception e) {
            if (LOGGER.isInfoEnabled())
                LOGGER.info("Could not send sms to profile with id " + profile.getProfilePerson().getId(), e);
            if (LOGGER.isDebugEnabled())
                e.printStackTrace();
            return;
        }
        InputStreamReader ir = null;
        
        try {
            URLConnection uc = u.openConnection();
            
            // getInputStream is what sends the request; the response is then read fully, 256
            // characters at a time, before it is logged.
            ir = new InputStreamReader(uc.getInputStream());
            char[] c = new char[256];
            int len = 0;
            StringBuffer buf = new StringBuffer();
            while ((len = ir.read(c)) != -1) {
                buf.append(c, 0, len);
            }
            
            INPOC_LOGGER.info((new Date()) + ";" + buf.toString());
            
        } catch (IOException e) {
            if (LOGGER.isInfoEnabled())
                LOGGER.info("Could not send SMS to profile: " + profile.getProfilePerson().getUserName(), e);
            if (LOGGER.isDebugEnabled())
                e.printStackTrace();
        } finally {
            // Closing in finally releases the stream whether or not reading failed; a failure to
            // close is ignored.
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }
    
    private String createUrl(String password, Profile profile, boolean reminder) throws Exception {
        if (getInpocUrl() == null)
            throw new Exception("No inpoc url specified!");
        
        StringBuffer urlB = new StringBuffer().append(getInpocUrl());
        
        if (StringUtil.isEmpty ( profile.getProfilePerson().getPhoneMobile() ))
        	throw new NullPointerException("No mobilephonenumber provided");
        // Example: a gateway URL ending in '?id=1' gets '&phone=...', while one without '?' gets
        // '?phone=...'.
        if (getInpocUrl().indexOf('?') > -1)
            urlB.append("&phone=");
        else
            urlB.append("?phone=");
        // Phone and message text are percent-encoded as ISO-8859-1 so each stays a single query
        // value.
        urlB.append(URLEncoder.encode(profile.getProfilePerson().getPhoneMobile(), "ISO-8859-1"));
        urlB.append("&msg=").append(URLEncoder.encode(retrieveContent( password, profile, reminder ), "ISO-8859-1"));
        // the message text may carry the password, so only the gateway address is logged
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Inpoc url: " + getInpocUrl());
        
        return urlB.toString();
    }
    
    private String retrieveContent( String password, Profile profile, boolean reminder ) throws IOException {
        StringBuffer url = new StringBuffer();
        
        url.append( reminder ? getReminderUrl() : getMessageUrl() );
        // The separator again depends on whether the template URL already has a query string.
        url.append( url.toString().indexOf('?') > -1 ? "&" : "?");
        if (password != null)
            url.append("password=").append( URLEncoder.encode(password, "ISO-8859-1") ).append( "&" );
        url.append("username=").append( URLEncoder.encode(profile.getProfilePerson().getUserName(), "ISO-8859-1") );
        url.append("&publicationId=").append( profile.getProfilePerson().getOwnerPublicationId() );
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Retrive content from url: " + (reminder ? getReminderUrl() : getMessageUrl()));
        
        // The fetched body becomes the SMS text as it is.
        return GetUrl.getUrl( url.toString() );
    }
}

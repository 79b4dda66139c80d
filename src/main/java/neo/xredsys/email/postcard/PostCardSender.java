/*
 * Builds and sends one email through JavaMail from a map of string parameters. Callers set the
 * SMTP host, protocol and port through the setters, then call sendMail with a mail type and the
 * map. setParams copies the map into the shared params field, and the private getters read each
 * part from it. sendMail checks the addresses and hands the message to one of four builders. It
 * turns any keys that are left over into headers, sends the message and returns a status string
 * instead of throwing.
 */
package neo.xredsys.email.postcard;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import neo.util.MailUtil;
import neo.util.StringUtil;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class PostCardSender {

	/**
	 * Category is the log4j 1.x logger; at DEBUG level the JavaMail session also prints its
	 * protocol trace.
	 */
	public static Category logger = Category.getInstance(PostCardSender.class.getName());

	private String mailFrom;
	private String mailerName;
	private String mailTo;
	private String subject;
	private String mailHost;
	private String protocol;
	private String outPort;
	private String attachments;
	private String currentToken = null;
	/**
	 * Per-send copy of the caller's map, with known keys lower-cased; sendMail removes entries
	 * from it, so each send needs a fresh setParams call first.
	 */
	private HashMap params;
	/**
	 * Default charset; a "charset" entry in params overrides it for a single send without changing
	 * this field.
	 */
	private String mCharset = "iso-8859-1";

	/**
	 * method to send mail
	 * @param mailType
	 * @param params
	 */
	public synchronized String sendMail(String mailType, Map params) {
		// Holding the lock across both calls keeps another thread from replacing params between
		// the copy and the send.
		setParams(params);
		return sendMail(mailType);
	}

	/**
	 * Returns "Success: …" after Transport.send, a "Failure: …" string when an address fails
	 * MailUtil's syntax check, and otherwise the default text, with the exception logged.
	 */
	public String sendMail(String mailType) {
		boolean correctSyntax = false;
		String result = "Sorry mate something went wrong...";
		try {
			// These are the JVM-wide system properties, so the host, protocol and port written
			// here remain set for every later Session built from them; Properties.setProperty
			// throws NullPointerException if any of the three was never set, and the catch below
			// turns that into the default result.
			Properties props = System.getProperties();
			props.setProperty("mail.smtp.host", getMailHost());
			props.setProperty("mail.transport.protocol", getProtocol());
			props.setProperty("mail.smtp.port", getOutPort());
			props.setProperty("mail.smtp.auth", "false");

			Session session = Session.getInstance(props, null);

			if (logger.isEnabledFor(Priority.DEBUG)) {
				session.setDebug(true);
				logger.debug("SETTING UP MAIL SERVER:");
				logger.debug("SMTP HOST: " + getMailHost());
				logger.debug("PROTOCOL: " + getProtocol());
				logger.debug("PORT: " + getOutPort());
				logger.debug("SETTING UP MAIL DETAILS:");
				logger.debug("MSG TO: " + getMailTo());
				logger.debug("MSG CC: " + getMailCc());
				logger.debug("MSG BCC: " + getMailBcc());
				logger.debug("MSG FROM: " + getMailFrom());
				logger.debug("MSG SUBJECT: " + getSubject());
				logger.debug("MSG URL: " + getUrl());
			}

			MimeMessage msg = new MimeMessage(session);

			//charset
			String charset = mCharset;
			if (params.get("charset") != null) {
				charset = (String)params.get("charset");
			}

			msg.setHeader("Content-Type", "multipart/alternative");
			msg.setHeader("MIME-Version", "1.0");
			// The sent date is the local clock at build time, not the time the server accepts the
			// message.
			msg.setSentDate(new Date());
			msg.setSubject(getSubject(), charset);
			// check mailfrom syntax
			correctSyntax = MailUtil.isValidEmailAddress(getMailFrom());
			if (!correctSyntax) {
				return "Failure: MAILFROM emailaddress has incorrect syntax";
			}
			// check mailto syntax
			correctSyntax = MailUtil.isValidEmailAddress(getMailTo());
			if (!correctSyntax) {
				return "Failure: MAILTO emailaddress has incorrect syntax";
			}
			msg.setFrom(new InternetAddress(getMailFrom()));

			msg.setRecipients(Message.RecipientType.TO,
								InternetAddress.parse(getMailTo(), false));

			// getMailCc and getMailBcc return "" rather than null when the key is absent or empty.
			if (getMailCc() != null) {
				msg.setRecipients(Message.RecipientType.CC,
								InternetAddress.parse(getMailCc(), false));
			}
			if (getMailBcc() != null) {
				msg.setRecipients(Message.RecipientType.BCC,
								InternetAddress.parse(getMailBcc(), false));
			}

			// A null mailType throws here and ends in the generic catch; any type string other
			// than these three falls through to the single-part HTML builder.
			if (mailType.equals("text_plain")) {
				createPlainMsg(msg);
			} else if (mailType.equals("html_url")) {
				msg = createUrlMsg(msg);
			} else if (mailType.equals("html_mixed")) {
				msg = createMixedMsg(msg);
			} else {
				msg = createHtmlMsg(msg);
			}

			//remove known params and set the remaining ones as headers
			params.remove("subject");
			params.remove("url");
			params.remove("attachments");
			params.remove("htmlcontent");
			params.remove("plaincontent");
			params.remove("mailbcc");
			params.remove("mailcc");
			params.remove("mailto");
			params.remove("mailername");
			params.remove("charset");
			params.remove("mailfrom");
			Iterator keys = params.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String)keys.next();
				// Every value must be a String; any other type throws ClassCastException, and no
				// mail is sent.
				msg.setHeader(key, (String)params.get(key));
			}

			Transport.send(msg);
			result = "Success: mail was sent to recipients";
		} catch (SendFailedException e) {
			logger.error("SendFailedException while trying to send mail", e);
		} catch (AddressException e) {
			logger.error("AddressException while trying to send mail", e);
		} catch (Exception e) {
			logger.error("Exception while trying to send mail", e);
		}
		return result;
	}

	/**
	 * setText makes the whole message a text/plain body in the chosen charset; a null plaincontent
	 * ends in the Exception catch and leaves the message without a body.
	 */
	private void createPlainMsg(MimeMessage m) {
		String charset = mCharset;
		if (params.get("charset") != null) {
			charset = (String)params.get("charset");
		}

		try {
			m.setHeader("Content-Transfer-Encoding", "8bit");
			m.setText(getPlainContent(), charset);
		} catch (MessagingException e) {
			logger.error("MessagingException while creating plain text mail", e);
		} catch (Exception e) {
			logger.error("Exception while creating plain text mail", e);
		}
	}

	/**
	 * Builds a multipart with an optional plain part, an optional HTML part and an optional page
	 * fetched from the "url" parameter, in that order.
	 */
	private MimeMessage createUrlMsg(MimeMessage m) {
		try {
			Multipart mp = new MimeMultipart();		
			//plain and/or html
			if (getPlainContent() != null || getHtmlContent() != null) {
			
				//charset
				String charset = mCharset;
				if (params.get("charset") != null) {
					charset = (String)params.get("charset");
				}

				MimeBodyPart mbp1 = new MimeBodyPart();
				if (getPlainContent() != null) {
					mbp1.addHeaderLine("Content-Transfer-Encoding: 8bit");
					mbp1.setText(getPlainContent(), charset);
					mp.addBodyPart(mbp1);
					// After the plain part is added, a fresh part is made so that the HTML part
					// does not overwrite it; if there is no plain text, the first part is used for
					// HTML.
					mbp1 = new MimeBodyPart();
				}
				// set html-mail content
				if (getHtmlContent() != null) {
					mbp1.addHeaderLine("Content-Transfer-Encoding: quoted-printable");
					mbp1.setContent(getHtmlContent(), "text/html; charset=" + charset);
					mp.addBodyPart(mbp1);
				}
			}

			// set url
			if (getUrl() != null) {
				MimeBodyPart mbp2 = new MimeBodyPart();
				mbp2.addHeaderLine("Content-Type: text/html");
				mbp2.addHeaderLine("Content-Transfer-Encoding: quoted-printable");

				URL url = null;
				try {
					// A malformed URL is only logged, and the page part is left out while the rest
					// of the message is still built.
					url =  new URL((String)params.get("url"));
				} catch (MalformedURLException e) {
					logger.error("MalformedURLException while creating URL-object", e);
				} catch (Exception e) {
					logger.error("Exception while creating URL-object", e);
				}
				if (url != null) {
					// URLDataSource opens the URL when the message is written out during
					// Transport.send, so the page content is read at send time.
					URLDataSource uds = new URLDataSource(url);
					DataHandler dh = new DataHandler(uds);

					mbp2.setDataHandler(dh);
					mp.addBodyPart(mbp2);
				}
			}

			m.setContent(mp);
		} catch (MessagingException e) {
			logger.error("MessagingException while creating Urlmsg-type mail", e);
		} catch (Exception e) {
			logger.error("Exception while creating Urlmsg-type mail", e);
		}
		return m;
	}

	/**
	 * Same parts as createUrlMsg, then one inline base64 part for each file path in the
	 * comma-separated "attachments" parameter.
	 */
	private MimeMessage createMixedMsg(MimeMessage m) {
		FileDataSource[] fds = null;
		Vector att = new Vector();
		Vector fn = new Vector();

		//charset
		String charset = mCharset;
		if (params.get("charset") != null) {
			charset = (String)params.get("charset");
		}

		try {
			Multipart mp = new MimeMultipart();
			// set plain text-version
			if (getPlainContent() != null) {
				MimeBodyPart mbp1 = new MimeBodyPart();
				mbp1.addHeaderLine("Content-Transfer-Encoding: 8bit");
				mbp1.setText(getPlainContent(), charset);
				mp.addBodyPart(mbp1);
			}
			// set html-mail content
			if (getHtmlContent() != null) {
				MimeBodyPart mbp2 = new MimeBodyPart();
				mbp2.addHeaderLine("Content-Transfer-Encoding: quoted-printable");
				mbp2.setContent(getHtmlContent(), "text/html; charset=" + charset);
				mp.addBodyPart(mbp2);
			}
			if (getUrl() != null) {
				MimeBodyPart mbp3 = new MimeBodyPart();
				mbp3.addHeaderLine("Content-Type: text/html");
				mbp3.addHeaderLine("Content-Transfer-Encoding: quoted-printable");

				URL url = null;
				try {
					url =  new URL((String)params.get("url"));
				} catch (MalformedURLException e) {
					logger.error("MalformedURLException while creating URL-object", e);
				} catch (Exception e) {
					logger.error("Exception while creating URL-object", e);
				}
				if (url != null) {
					URLDataSource uds = new URLDataSource(url);
					DataHandler dh = new DataHandler(uds);

					mbp3.setDataHandler(dh);
					mp.addBodyPart(mbp3);
				}
			}
			// set attachments
			if (getAttachments() != null) {
				StringTokenizer st = new StringTokenizer(getAttachments(), ",");
				// have multiple attachments
				try {
					// With two or more tokens each path is trimmed; "a/x.gif, b/y.png" gives paths
					// a/x.gif and b/y.png and file names x.gif and y.png. A single entry is used
					// exactly as given, with no trimming.
					if (st.countTokens() > 1) {
						while (st.hasMoreTokens()) {
							// currentToken is an instance field, so it keeps the last path after
							// the loop.
							currentToken = st.nextToken().trim();
							att.addElement(currentToken);
							fn.addElement(new File(currentToken).getName());
						}
					}
					// have one single attachment
					else {
						att.addElement(getAttachments());
						fn.addElement(new File(getAttachments()).getName());
					}
				} catch (NullPointerException e) {
					logger.error("NullPointerException while creating attachments", e);
				} catch (Exception e) {
					logger.error("Exception while creating attachments", e);
				}
				if (att != null && att.size() > 0
					&& att.firstElement() != null) {
					// set attachments
					// use provided content IDs if there is one per attachment,
					// otherwise unique content IDs will be generated
					String[] providedContentIDs = getContentIDs();
					// Provided IDs are used only when their count equals the number of
					// attachments; with three files and two IDs, all three get generated IDs.
					boolean isContentIDprovided =
						providedContentIDs != null &&
						providedContentIDs.length == att.size()
						? true
						: false;
					// The generated form is "<index.millis@host>"; at millis 123 on host h, the
					// IDs are <0.123@h>, <1.123@h>, and so on. Provided IDs are written verbatim,
					// without added angle brackets.
					String contentId = "." + System.currentTimeMillis() + "@" + getHostName();
					MimeBodyPart[] atts = new MimeBodyPart[att.size()];
					fds = new FileDataSource[att.size()];
					for (int counter = 0; counter < att.size(); counter++) {
						atts[counter] = new MimeBodyPart();
						if (isContentIDprovided) {
							atts[counter].addHeaderLine("Content-ID: " + providedContentIDs[counter]);
						}
						else {
							atts[counter].addHeaderLine("Content-ID: <" + counter + contentId + ">");
						}
						atts[counter].addHeaderLine("Content-Transfer-Encoding:base64");
						atts[counter].setDisposition("inline");
						// FileDataSource reads the file when the message is written, so a missing
						// file shows up as an exception from Transport.send.
						fds[counter] = new FileDataSource((String)att.elementAt(counter));

						//set dataHandler and filenames
						atts[counter].setDataHandler(new DataHandler(fds[counter]));
						atts[counter].setFileName((String)fn.elementAt(counter));

						mp.addBodyPart(atts[counter]);
					}
				}
			}
			m.setContent(mp);
		} catch (MessagingException e) {
			logger.error("MessagingException while creating Mixedmsg-type mail", e);
		} catch (Exception e) {
			logger.error("Exception while creating Mixedmsg-type mail", e);
		}
		return m;
	}

	/**
	 * Falls back to "localhost" when the local host name cannot be resolved.
	 */
	private String getHostName() {
		String server = null;
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			server = localHost.getHostName();
		}
		catch (UnknownHostException ue) {
			server = "localhost";
		}
		return server;
	}

	private MimeMessage createHtmlMsg(MimeMessage m) {
		String charset = mCharset;
		if (params.get("charset") != null) {
			charset = (String)params.get("charset");
		}

		try {
			// When both plaincontent and htmlcontent are present, the later setContent replaces
			// the text body, so only the HTML is sent.
			if (getPlainContent() != null) {
				m.setHeader("Content-Transfer-Encoding", "8bit");
				m.setText(getPlainContent(), charset);
			}
			// set html-mail content
			if (getHtmlContent() != null) {
				m.setHeader("Content-Transfer-Encoding", "8bit");
				m.setContent(getHtmlContent(), "text/html; charset=" + charset);
			}
		} catch (MessagingException e) {
			logger.error("MessagingException while creating Htmlmsg-type mail", e);
		} catch (Exception e) {
			logger.error("Exception while creating Htmlmsg-type mail", e);
		}
		return m;
	}

	// known keys are stored lower-cased, all others unchanged
	public void setParams(Map hm) {
		// A new map is built on every call, so removals during sending never touch the caller's
		// map. A null map, or a key that is not a String, throws here.
		params = new HashMap();
		Iterator keys = hm.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String)keys.next();
			// Keys that differ only in case, such as "Subject" and "SUBJECT", fold into one entry,
			// and the value that wins depends on hm's iteration order.
			if (key.equalsIgnoreCase("subject")		||
				key.equalsIgnoreCase("url")			||
				key.equalsIgnoreCase("attachments")	||
				key.equalsIgnoreCase("htmlcontent")	||
				key.equalsIgnoreCase("plaincontent")||
				key.equalsIgnoreCase("mailbcc")		||
				key.equalsIgnoreCase("mailcc")		||
				key.equalsIgnoreCase("mailto")		||
				key.equalsIgnoreCase("mailername")	||
				key.equalsIgnoreCase("charset")		||
				key.equalsIgnoreCase("mailfrom")) {
					params.put(key.toLowerCase(), hm.get(key));
			}
			else {
				// Unknown keys keep their exact case because they become header names in sendMail.
				params.put(key, hm.get(key));
			}
		}
	}

	public void setMailHost(String mh) {
		// A null argument is ignored, so the previous host stays in effect; the protocol and port
		// setters behave the same way.
		if (mh != null) mailHost = mh;
	}

	public void setProtocol(String p) {
		if (p != null) protocol = p;
	}

	public void setOutPort(String op) {
		if (op != null) outPort = op;
	}

	private String getMailFrom() {
		return (String)params.get("mailfrom");
	}

	private String getMailerName() {
		return (String)params.get("mailername");
	}

	private String getMailTo() {
		if (!StringUtil.isEmpty((String)params.get("mailto"))) {
			return StringUtil.replaceString((String)params.get("mailto"), " ", "");
		}
		return "";
	}

	private String getMailCc() {
		if (!StringUtil.isEmpty((String)params.get("mailcc"))) {
			return StringUtil.replaceString((String)params.get("mailcc"), " ", "");
		}
		return "";
	}

	private String getMailBcc() {
		if (!StringUtil.isEmpty((String)params.get("mailbcc"))) {
			return StringUtil.replaceString((String)params.get("mailbcc"), " ", "");
		}
		return "";
	}

	private String getSubject() {
		return (String)params.get("subject");
	}

	private String getUrl() {
		return (String)params.get("url");
	}

	private String getAttachments() {
		return (String)params.get("attachments");
	}

	private String[] getContentIDs() {
		// The key is matched case-sensitively because setParams does not lower-case "ContentID".
		String contentIDString = (String)params.get("ContentID");
		if (contentIDString == null) {
			return null;
		}
		String[] contentIDs = null;
		// Both commas and spaces separate IDs, so "<a@x>, <b@x>" yields two IDs; a string holding
		// only separators returns null, just like a missing key.
		StringTokenizer st = new StringTokenizer(contentIDString, ", ");
		int tokens = st.countTokens();
		if(tokens > 0) {
			int i = 0;
			contentIDs = new String[tokens];
			while (st.hasMoreTokens()) {
				contentIDs[i++] = st.nextToken();
			}
		}
		return contentIDs;
	}

	private String getHtmlContent() {
		return (String)params.get("htmlcontent");
	}

	private String getPlainContent() {
		return (String)params.get("plaincontent");
	}

	public String getMailHost() {
		return mailHost;
	}
	public String getProtocol() {
		return protocol;
	}
	public String getOutPort() {
		return outPort;
	}

	/**
	 * Unlike the host setters, this accepts null; a null charset then reaches setText and
	 * setSubject unless params supplies one.
	 */
	public void setCharset(String pCharset) {
		mCharset = pCharset;
	}

	public String getCharset() {
		return mCharset;
	}
}

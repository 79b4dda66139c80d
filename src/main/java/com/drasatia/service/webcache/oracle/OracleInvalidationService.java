package com.drasatia.service.webcache.oracle;

import com.drasatia.service.webcache.AbstractInvalidationService;
import com.drasatia.service.webcache.InvalidationObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Category;

/**
 * Service to control Oracle Web caching engine control.
 * 
 */
public class OracleInvalidationService
    extends
      AbstractInvalidationService {

  private static final Category LOGGER = Category
      .getInstance(OracleInvalidationService.class);
  /**
   * Every OBJECT element of one call goes between this header and INVALIDATION_FOOTER in a single
   * request body.
   */
  private static final String INVALIDATION_HEADER = "<?xml version=\"1.0\"?>"
      + "<!DOCTYPE INVALIDATION SYSTEM \"internal:///WCSinvalidation.dtd\">"
      + "<INVALIDATION VERSION=\"WCS-1.1\">";
  private static final String INVALIDATION_FOOTER = "</INVALIDATION>";

  /** Host name of web cache engine control interface. */
  private String mHost = "localhost";
  private int mPort = 9401;
  /** Web cache engine control user name. */
  private String mWebcacheUser;
  /** Web cache engine control password. */
  private String mWebcachePassword;

  public OracleInvalidationService() {
    super();
  }

  public String getProductName() {
    return "Oracle Web Cache";
  }

  public String getRevision() {
    return "$Header: //depot/drasatia/engine/branches/5.7/engine-core/src/main/java/com/drasatia/service/webcache/oracle/OracleInvalidationService.java#1 $";
  }

  /**
   * Set IP/host name to Oracle web cache engine administration port.
   * 
   * @param pHost IP/host name to Oracle web cache engine administration.
   */
  public void setHost(String pHost) {
    mHost = pHost;
  }

  /**
   * Get IP/host name to Oracle web cache engine administration port.
   * 
   * @return IP/host name to Oracle web cache engine administration.
   */
  public String getHost() {
    return mHost;
  }

  /**
   * Port for invalidating pages
   * 
   * @param pPort
   */
  public void setPort(int pPort) {
    this.mPort = pPort;
  }

  public int getPort() {
    return mPort;
  }

  /**
   * Set username for Oracle web cache engine administration.
   * 
   * @param pWebcacheUser username for Oracle web cache engine administration.
   */
  public void setWebcacheUser(String pWebcacheUser) {
    mWebcacheUser = pWebcacheUser;
  }

  /**
   * Get username for Oracle web cache engine administration.
   * 
   * @return username for Oracle web cache engine administration.
   */
  public String getWebcacheUser() {
    return mWebcacheUser;
  }

  /**
   * Set password for Oracle web cache engine administration.
   * 
   * @param pWebcachePassword password for Oracle web cache engine
   *          administration.
   */
  public void setWebcachePassword(String pWebcachePassword) {
    mWebcachePassword = pWebcachePassword;
  }

  /**
   * Get password for Oracle web cache engine administration.
   * 
   * @return password for Oracle web cache engine administration.
   */
  public String getWebcachePassword() {
    return mWebcachePassword;
  }

  public InvalidationObject createInvalidationObject(String pUrl) {
    try {
      // Oracle wants relative URLs
      return new OracleInvalidationObject(new URL(pUrl).getFile());
    } catch (MalformedURLException e) {
      LOGGER.warn(e, e);
    }
    // On a malformed URL, the whole string is used as the URI.
    return new OracleInvalidationObject(pUrl);
  }

  /**
   * Invalidate web cache objects.
   * 
   * @see com.drasatia.service.webcache.InvalidationService#invalidateObjects(com.drasatia.service.webcache.InvalidationObject[])
   */
  public boolean invalidateObjects(InvalidationObject[] objects) {
    LOGGER.debug("Entered invalidateObjects");
    // A new client is created on each call. With HttpClient 3, a socket timeout of 0 (the default)
    // means waiting indefinitely.
    HttpClient client = new HttpClient();
    client.getParams().setSoTimeout(this.getSoTimeout());
    // The credentials apply only to this host and port, which is where the POST below is sent.
    client.getState()
        .setCredentials(new AuthScope(this.getHost(), this.getPort()),
                        new UsernamePasswordCredentials(this.getWebcacheUser(),
                                                        this.getWebcachePassword()));
    try {
      StringBuffer bufferToSend = new StringBuffer();
      // compose the invalidate XML
      bufferToSend.append(INVALIDATION_HEADER);
      for (int i = 0; i < objects.length; i++) {
        // Each object's toString() supplies its XML. OracleInvalidationObject writes an OBJECT
        // element.
        bufferToSend.append(objects[i].toString());
      }
      bufferToSend.append(INVALIDATION_FOOTER);
      // send the invalidate XML
      final String uri = new URL("http", getHost(), getPort(),
          "/x-oracle-cache-invalidate").toString();
      PostMethod method = new PostMethod(uri);

      try {
        method.setDoAuthentication(true);
        method.setRequestEntity(new StringRequestEntity(bufferToSend
            .toString()));
        // execute the post and make sure we get OK
        LOGGER.debug("Sending invalidation request");
        long start = System.currentTimeMillis();
        int status = client.executeMethod(method);
        LOGGER
            .debug("Invalidation request took " + (System.currentTimeMillis() - start) + "ms");
        // Any status other than 200 returns false, which makes the base class count a retry and
        // resubmit the event.
        if (status != 200) {
          if (status == 401) {
            LOGGER.warn("Wrong username/password combination!");
          }
          LOGGER.warn("Invalidation failed for: "
              + method.getURI()
              + "(status: "
              + status
              + ")");
          LOGGER.debug("Response body: " + method.getResponseBodyAsString());
          dumpHeaders(method.getResponseHeaders());
          return false;
        }
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Invalidation succesful, response: "
              + method.getResponseBodyAsString());
        }
      } catch (HttpException e) {
        LOGGER.warn(e, e);
        return false;
      } catch (IOException e) {
        LOGGER.warn(e, e);
        return false;
      } finally {
        // Runs on every path through the request, including the early return.
        method.releaseConnection();
      }
    } catch (Exception e) {
      LOGGER.warn("Invalidation of " + objects + " failed: " + e);
      LOGGER.debug(e, e);
      return false;
    }

    return true;
  }
}

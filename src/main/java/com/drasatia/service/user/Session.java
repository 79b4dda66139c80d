/*
 * Defines a serializable session record whose state lives in string-keyed attributes, with
 * constants naming the keys that the implementation and the session manager read. Accessors expose
 * user, subsystem, publication and timestamps; update refreshes activity, and setExpired marks
 * expiry.
 */
package com.drasatia.service.user;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

/**
 * A bean containing properties received from an actual login-session
 */
public interface Session extends Serializable {

  public static final String ATT_USER = "user";
  
  public static final String ATT_SUBSYSTEM = "subsystem";  
  
  public static final String ATT_SPAWNED = "spawned";
  
  /**
   * In SessionImpl this holds the last update time as a decimal string of epoch milliseconds.
   */
  public static final String ATT_LAST_UPDATED = "x_lastUpdated";
  
  public static final String ATT_EXPIRED = "x_expired";

  public static final String ATT_PUBLICATION_NAME = "x_publicationName";

  public static final String ATT_SESSION_ID = "sessionid";

  public static final String ATT_LAST_OPERATION = "lastoperation";
  
  public String getAttribute(String pName);
  
  public Collection getAttributeNames();

  public String getUsername();

  public int getPublicationID();

  public String getSubSystem();

  public Date getLastLoggedInDate();
  
  public Date getLastUpdated();

  public void setExpired(boolean expired);
  
  public void setAttribute(String attribute, Object value);

  public void update();

  public String getKey();
    
}

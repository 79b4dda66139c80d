/*
 * Implements Session over an attribute map supplied by the caller, storing timestamps as decimal
 * millisecond strings and parsing them back into Date objects. The constructor clears the expired
 * flag, records the publication name, stamps the spawned time and then calls update to stamp the
 * last-updated time.
 */
package com.drasatia.service.user;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;

import neo.util.StringUtil;
import neo.xredsys.api.IOAPI;

import org.apache.log4j.Category;

/**
 * Default implementation of the Session interface. Uses the IOAPI to lookup
 * publication names and provides methods for updating session attributes.
 */
public class SessionImpl implements Session {

  private static Category LOGGER = Category.getInstance(SessionImpl.class);

  /**
   * Held by reference, not copied; the getters cast values to String, so non-string values set
   * through setAttribute would make them throw ClassCastException.
   */
  private Map attributes;

  private int publicationID;

  private String key;

  public SessionImpl(String pKey, int pPublicationID, Map pAttributes) {

    this.publicationID = pPublicationID;
    this.attributes = pAttributes;
    this.key = pKey;

    setExpired(false);

    if (pPublicationID != 0) {
      // A nonzero id triggers a lookup through IOAPI; id 0 stores an empty name instead.
      setAttribute(ATT_PUBLICATION_NAME, IOAPI.getAPI().getObjectLoader()
          .getPublicationById(pPublicationID).getName());
    } else {
      setAttribute(ATT_PUBLICATION_NAME, "");
    }

    // fake spawned time
    setAttribute(ATT_SPAWNED, String.valueOf(System.currentTimeMillis()));
    update();
  }

  public Date getLastUpdated() {
    String l = (String) attributes.get(Session.ATT_LAST_UPDATED);
    if (StringUtil.isEmpty(l)) {
      return null;
    }

    // Long.parseLong throws NumberFormatException if the stored value is not numeric.
    return new Date(Long.parseLong(l));
  }

  public Date getLastLoggedInDate() {
    String s = (String) attributes.get(Session.ATT_SPAWNED);
    if (StringUtil.isEmpty(s)) {
      return null;
    }
    return new Date(Long.parseLong(s));
  }

  public int getPublicationID() {
    return this.publicationID;
  }

  public String getSubSystem() {
    return (String) attributes.get(Session.ATT_SUBSYSTEM);
  }

  public String getUsername() {
    return (String) attributes.get(Session.ATT_USER);
  }

  public String getAttribute(String pAttribute) {
    // Present values are converted with String.valueOf, and an absent key yields null.
    return attributes.containsKey(pAttribute) ? String.valueOf(attributes
        .get(pAttribute)) : null;
  }

  public void setExpired(boolean b) {
    LOGGER.debug("Expiring session " + getKey());
    // Stored as the string "true" or "false", not as a Boolean.
    attributes.put(ATT_EXPIRED, "" + b);
  }

  public void setAttribute(String pAtt, Object pValue) {
    Object curr = attributes.get(pAtt);
    LOGGER.debug("Updating attribute with name " + pAtt + ", old value: "
        + curr + ", new value: " + pValue);

    attributes.put(pAtt, pValue);
  }

  public void update() {
    setExpired(false);
    attributes
        .put(ATT_LAST_UPDATED, String.valueOf(System.currentTimeMillis()));
  }

  public Collection getAttributeNames() {
    // Returns a sorted copy, so callers cannot change the session's keys through it.
    TreeSet coll = new TreeSet();
    attributes.keySet().iterator();
    coll.addAll(attributes.keySet());
    return coll;
  }

  public String getKey() {
    return key;
  }

}

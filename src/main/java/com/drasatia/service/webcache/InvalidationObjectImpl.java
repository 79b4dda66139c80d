package com.drasatia.service.webcache;

/**
 * Invalidation object
 * 
 */
public class InvalidationObjectImpl implements InvalidationObject {
  /**
   * Null when a subclass selects objects by URI prefix instead.
   */
  private String url;
  
  /** @param pUrl the URL */
  public InvalidationObjectImpl(String pUrl) {
    this.url = pUrl;
  }
  
  /** @return the URL */
  public String getURL() {
    return this.url;
  }
}

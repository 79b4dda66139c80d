package com.drasatia.service.webcache;

/**
 * Invalidation object
 *
 */
public interface InvalidationObject {
  /** @return the URL */
  public String getURL();
}

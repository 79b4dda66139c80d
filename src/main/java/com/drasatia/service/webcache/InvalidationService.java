package com.drasatia.service.webcache;

import neo.xredsys.api.IOEventFilter;
import neo.xredsys.api.IOEventListener;

/**
 * Generic service which invalidates objects in a web cache when they are
 * updated.
 * 
 */
public interface InvalidationService extends IOEventListener, IOEventFilter {

  /**
   * Returns the name of the product
   * 
   * @return String product name
   */
  public abstract String getProductName();

  /**
   * Sets how many milli seconds we should wait before flushing the queue of
   * updated objects. Unit parameter is in milliseconds.
   * 
   * @param pMilliSecs
   */
  public void setWaitMilliSecsBeforeUpdating(long pMilliSecs);

  /**
   * @return how many milli seconds the service waits before flushing the queue
   *         of updated objects. Unit parameter is in milliseconds.
   */
  public long getWaitMilliSecsBeforeUpdating();

  /**
   * Create an object to be used in calls to invalidateObjects.
   * 
   * @param pUrl URL of the object.
   * @return the corresponding invalidation object
   */
  public InvalidationObject createInvalidationObject(String pUrl);

  /**
   * Invalidate the objects in the Web Cache.
   * 
   * @param objects
   * @return true if webcache was sucesfully updated
   */
  public boolean invalidateObjects(InvalidationObject[] objects);
}

/*
 * Listens for object-modified events and turns each accepted pool, section or article change into
 * a batch of page URLs that a subclass invalidates in a web cache. accept() filters the events.
 * handle() clears the handled-object set once the backlog drains, waits before the first
 * invalidation of a batch, then calls updateWebCache(). updateWebCache() collects URLs through
 * createInvalidationObject() and fixURL() and sends them in one invalidateObjects() call.
 * mUpdatedObjects stops repeated events for one object from being invalidated twice in a batch,
 * and mRetry counts failures per object key until checkClearRetry() empties it after
 * mRetryClearInterval.
 */
package com.drasatia.service.webcache;

import com.drasatia.nursery.Inject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Pool;
import neo.xredsys.api.Section;
import neo.xredsys.api.services.AsyncEventListenerService;

import org.apache.commons.httpclient.Header;
import org.apache.commons.lang.Validate;

/**
 * Abstract web cache engine control service
 * 
 */
public abstract class AbstractInvalidationService extends AsyncEventListenerService
    implements
      InvalidationService {
  protected static final String INDEX_JSP = "index.jsp";
  /**
   * Keys of objects invalidated since the backlog last drained; keys are added only after a
   * successful invalidateObjects() call, so objects whose invalidation failed can still be sent
   * again.
   */
  protected Set<IOHashKey> mUpdatedObjects = new HashSet<IOHashKey>();
  /**
   * Maps an event's object key to an Integer count of failed invalidations; an entry is removed
   * when that object succeeds, and clearRetryTable() empties the whole map.
   */
  protected Map mRetry = new HashMap();
  /**
   * An object is skipped once its count exceeds this value: with 3, counts 1 to 3 still pass, so a
   * fifth event for an object that keeps failing is skipped after four failed attempts.
   */
  protected int mRetryLimit = 3;
  /**
   * One hour in milliseconds, 1000 * 60 * 60 = 3,600,000.
   */
  protected long mRetryClearInterval = 1000 * 60 * 60;
  /**
   * Start of the current retry-clear period; clearRetryTable() resets it.
   */
  protected long mLastRetryClear = System.currentTimeMillis();
  /**
   * 0 or less keeps the port from each URL. A port replaces it in fixURL().
   */
  protected int mForcePort = 0;
  /**
   * Status text that setState() prefixes with the worker thread's name.
   */
  private String mState = "";
  /**
   * Socket timeout that subclasses read through getSoTimeout().
   */
  private int mSoTimeout = 0;
  private long mWaitMilliSecsBeforeUpdating = 5000;
  /**
   * Used to find the virtual sections that depend on a changed section; startEventListener()
   * refuses to start while it is null.
   */
  @Inject
  private ObjectLoader mObjectLoader;

  public AbstractInvalidationService() {
    super(false);
  }

  /**
   * Passes only modification events for pools, sections, articles or entities; entity events pass
   * here, but updateWebCache() logs them as unhandled and returns without invalidating.
   */
  protected boolean accept(IOEvent pEvent) throws Exception {
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Event: " + pEvent);
    }

    boolean result = false;
    int objectType = pEvent.getObjectKey().getObjectType();

    // event type 3; object types 3 (pool), 2 (section), 1 (article) and 5
    if (pEvent.getType() == IOEvent.OBJECT_MODIFIED) {
      if (objectType == IOAtom.OBJECTTYPE_POOL || objectType == IOAtom.OBJECTTYPE_SECTION
          || objectType == IOAtom.OBJECTTYPE_ARTICLE
          || objectType == IOAtom.OBJECTTYPE_ENTITY) {

        result = true;
      }
    }

    return result;
  }

  /**
   * When the event backlog is empty the set of already handled objects is
   * cleared. If no object has been handled yet, the service waits
   * {@link #getWaitMilliSecsBeforeUpdating()} milliseconds before invalidating
   * the web cache, so that objects changed several times in a row are only
   * invalidated once.
   */
  protected void handle(IOEvent pEvent) throws Exception {
    try {
      // A drained backlog ends the batch, so objects may be invalidated again for later events.
      if (getBacklog() <= 0) {
        if (mLogger.isDebugEnabled()) {
          mLogger
              .debug("Web cache service is clearing the map updatedObjects");
        }
        mUpdatedObjects.clear();
      }

      setState("Working on event " + pEvent);

      if (mLogger.isDebugEnabled()) {
        mLogger.debug("Dequeued event " + pEvent + " for web cache update");
      }

      // Sleeps only while nothing has been invalidated successfully in the batch, giving further
      // edits time to arrive so that their events find the object already handled and are skipped.
      if (mUpdatedObjects.isEmpty()) {
        setState("Waiting for things to stabilize: " + pEvent);

        if (mLogger.isDebugEnabled()) {
          mLogger.debug("Waiting for "
              + getWaitMilliSecsBeforeUpdating()
              + "ms...");
        }

        Thread.sleep(getWaitMilliSecsBeforeUpdating());
      }

      updateWebCache(pEvent);
    } finally {
      // Runs even when the sleep or the update throws, so the state never stays on a finished
      // event.
      setState("Waiting");
    }
  }

  public void clearRetryTable() {
    mLogger.debug("Clearing retry table");
    mRetry.clear();
    mLastRetryClear = System.currentTimeMillis();
  }

  public int getForcePort() {
    return mForcePort;
  }

  public long getRetryClearInterval() {
    return mRetryClearInterval;
  }

  public int getRetryLimit() {
    return mRetryLimit;
  }

  /**
   * Return state.
   * 
   * @return the state
   */
  public String getState() {
    return mState;
  }

  public boolean isEnabled() {
    return isServiceEnabled();
  }

  public void setEnabled(boolean pEnabled) {
    super.setServiceEnabled(pEnabled);
  }

  public void setForcePort(int pPort) {
    mForcePort = pPort;
  }

  public void setRetryClearInterval(long pInterval) {
    mRetryClearInterval = pInterval;
  }

  public void setRetryLimit(int pLimit) {
    mRetryLimit = pLimit;
  }

  /**
   * Sets the state
   * 
   * @param pState the state.
   */
  protected void setState(String pState) {
    mState = Thread.currentThread().getName() + ": " + pState;
  }

  protected void startEventListener() throws IllegalStateException,
      IllegalArgumentException, Exception {
    // Checked before the superclass starts listening, so a missing injection fails at start-up
    // rather than at the first virtual section.
    Validate.notNull(mObjectLoader, "ObjectLoader may not be null");
    super.startEventListener();

    setState("Initialized");
  }

  public long getWaitMilliSecsBeforeUpdating() {
    return mWaitMilliSecsBeforeUpdating;
  }

  public void setWaitMilliSecsBeforeUpdating(long pMilliSecs) {
    mWaitMilliSecsBeforeUpdating = pMilliSecs;
  }

  /**
   * Clears the table once more than the interval has passed since the last clear: with the
   * one-hour default, 3,600,001 ms gives diff = -1 and clears it, while exactly 3,600,000 ms gives
   * 0 and keeps it.
   */
  protected void checkClearRetry() {
    long diff = mRetryClearInterval
        - (System.currentTimeMillis() - mLastRetryClear);
    if (diff < 0) {
      clearRetryTable();
    }
  }

  protected void updateWebCache(IOEvent event) {
    // Retry counts expire here, so an object skipped for reaching the limit is tried again after
    // the next clear.
    checkClearRetry();

    // see if the object has already been handled
    if (mUpdatedObjects.contains(event.getObjectKey())) {
      if (mLogger.isDebugEnabled()) {
        mLogger.debug("Skipping event " + event + ". Already handled.");
      }
    } else {

      // do not handle events for this object if we have retried do many times
      // already
      if (mRetry.containsKey(event.getObjectKey())
          && ((Integer) mRetry.get(event.getObjectKey())).intValue() > mRetryLimit) {
        // The event is dropped here without being counted or handed back.
        mLogger.warn("Skipping invalidation of web cache for event "
            + event
            + ". Retry limit reached. Retry table will be cleared in "
            + (mRetryClearInterval - (System.currentTimeMillis() - mLastRetryClear))
            + " ms.");

      } else {
        int objectType = event.getObjectKey().getObjectType();

        try {
          Section[] additionalSections = null;
          List<InvalidationObject> objects = new ArrayList<InvalidationObject>();
          // Holds the event key plus each section key invalidated below; it joins mUpdatedObjects
          // only if the whole batch succeeds.
          Set<IOHashKey> tmpObjects = new HashSet<IOHashKey>();
          tmpObjects.add(event.getObjectKey());

          // pool
          if (objectType == IOAtom.OBJECTTYPE_POOL) {

            Pool pool = (Pool) event.getObject();
            Section section = pool.getSection();

            mLogger.debug("Pool, section URL=" + section.getUrl());

            objects.add(createInvalidationObject(fixURL(section.getUrl()
                + INDEX_JSP)));

            objects.add(createInvalidationObject(fixURL(section.getUrl())));

            // The pool's section also counts as handled, so a later event for that section in the
            // same batch is skipped.
            tmpObjects.add(section.getHashKey());

            // Virtual sections fed by this section are invalidated below through
            // additionalSections.
            if (section.isVirtualSource()) {
              // fetch all dependent sections and clear those too
              additionalSections = mObjectLoader.getVirtualSections(section
                  .getId());
            }

          // section
          } else if (objectType == IOAtom.OBJECTTYPE_SECTION) {

            Section section = (Section) event.getObject();

            mLogger.debug("Section, URL=" + section.getUrl());

            objects.add(createInvalidationObject(fixURL(section.getUrl()
                + INDEX_JSP)));

            objects.add(createInvalidationObject(fixURL(section.getUrl())));

            if (section.isVirtualSource()) {
              // fetch all dependent sections and clear those too
              additionalSections = mObjectLoader.getVirtualSections(section
                  .getId());
            }

          // article
          } else if (objectType == IOAtom.OBJECTTYPE_ARTICLE) {

            Article article = (Article) event.getObject();
            int[] pubIds = article.getPublicationIds();

            // Every local URL of the article in each of its publications is added.
            for (int pubId : pubIds) {

              mLogger.debug("Publication, ID=" + pubId);

              final Set<String> localUrls = article.getLocalUrls(pubId);

              for (String localUrl : localUrls) {
                mLogger.debug("Article, LocalURL=" + localUrl);

                objects.add(createInvalidationObject(fixURL(localUrl)));
              }
            }

            // The article's sections go through the same additional-section step as virtual
            // sections.
            additionalSections = article.getSections(true);
          } else {
            mLogger.debug("Object type is not handled: " + objectType);

            // Returns before invalidateObjects(), so nothing is sent, counted or marked handled.
            return;
          }

          // process the additional sections
          if (additionalSections != null) {
            for (int i = 0; i < additionalSections.length; i++) {
              // Sections already invalidated in this batch are not sent again.
              if (!mUpdatedObjects.contains(additionalSections[i].getHashKey())) {
                mLogger.debug("Adding additional section: "
                    + additionalSections[i].getUrl());
                objects.add(createInvalidationObject(fixURL(additionalSections[i]
                    .getUrl()
                    + INDEX_JSP)));
                objects.add(createInvalidationObject(fixURL(additionalSections[i]
                    .getUrl())));
                tmpObjects.add(additionalSections[i].getHashKey());
              }
            }
          }
          // All URLs go in a single call, and its one result decides both tmpObjects and the retry
          // count.
          boolean updated = invalidateObjects(objects
              .toArray(new InvalidationObject[objects.size()]));
          if (updated) {
            // only register objects if invalidation succeeded
            mUpdatedObjects.addAll(tmpObjects);
            mRetry.remove(event.getObjectKey());
          } else {
            if (mLogger.isInfoEnabled()) {
              mLogger.info("Web cache invalidation failed for event "
                  + event
                  + ". Will retry.");
            }
            Integer retry = (Integer) mRetry.get(event.getObjectKey());
            if (retry == null) {
              retry = new Integer(0);
            }
            int old = retry.intValue();
            // Counts the failure (a missing entry starts at 0, so the first failure stores 1) and
            // hands the event back to handleEvent().
            mRetry.put(event.getObjectKey(), old + 1);
            handleEvent(event);
          }
        } catch (Exception e) {
          // An exception, such as a malformed URL from fixURL(), ends the attempt without counting
          // a retry or handing the event back.
          mLogger.error("Could not update webcache: " + e.toString());
        }
      }
    }
  }

  private String fixURL(String urlString) throws MalformedURLException {
    String result = urlString;
    if (getForcePort() > 0) {
      URL url = new URL(urlString);
      url = new URL(url.getProtocol(),
                    url.getHost(),
                    getForcePort(),
                    url.getFile());
      result = url.toExternalForm();
    }
    return result;
  }

  public int getSoTimeout() {
    return mSoTimeout;
  }

  public void setSoTimeout(int pTimeout) {
    mSoTimeout = pTimeout;
  }

  /**
   * Logs each header as "name: value" at debug level; a null array logs nothing.
   */
  protected void dumpHeaders(Header[] responseHeaders) {
    if (responseHeaders != null) {
      for (int i = 0; i < responseHeaders.length; i++) {
        Header header = responseHeaders[i];

        mLogger.debug(header.getName() + ": " + header.getValue());
      }
    }
  }
}

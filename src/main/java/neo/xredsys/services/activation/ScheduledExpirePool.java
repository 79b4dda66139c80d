/*
 * Schedules a one-off expiry with the alarm manager, ten seconds after a given time, and when the
 * alarm fires it expires an index-page pool and posts change events. The constructor registers
 * this instance as the alarm's listener straight away. If an article id is set through
 * setArticleID before the alarm fires, the article path is used; otherwise the section passed to
 * the constructor is expired. handleAlarm picks one of these two paths from mArticleID, posts
 * IOEvents through the event manager, and then passes the resulting hash key to the observers.
 * removeAlarm cancels the pending entry.
 */
package neo.xredsys.services.activation;

import java.sql.Timestamp;

import neo.services.schedule.AlarmEntry;
import neo.services.schedule.AlarmListener;
import neo.services.schedule.AlarmManager;
import neo.services.schedule.ScheduleException;
import neo.xredsys.api.Article;
import neo.xredsys.api.EventManager;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Pool;
import neo.xredsys.api.Section;
import neo.xredsys.content.pool.PoolManager;

import org.apache.log4j.Logger;

/**
 * Class for scheduling a pool to expire at a given time
 * 
 * 
 */
public class ScheduledExpirePool implements AlarmListener {

    protected final Logger mLogger = Logger.getLogger(getClass());

    private int sectionID;
    /**
     * -1 means no article, and handleAlarm then expires by section id instead.
     */
    private int mArticleID = -1;

    private Timestamp timestamp;

    /**
     * Kept so that removeAlarm can cancel the pending alarm; it is set to null once removed.
     */
    private AlarmEntry alarmEntry;
    private ActivationObserver[] mObservers;

    private AlarmManager mAlarmManager;
    private EventManager mEventManager;
    private ObjectLoader mObjectLoader;
    private PoolManager mPoolManager;

    /**
     * @return The section id to expire
     */
    public int getSectionID() {

        return sectionID;
    }

    /**
     * @param pSectionID
     *            The section id to expire
     */
    public void setSectionID(final int pSectionID) {

        sectionID = pSectionID;
    }

    /**
     * 
     * @return the article id
     */
    public int getArticleID() {

        return mArticleID;
    }

    /**
     * 
     * @param pArticleID
     *            the article id
     */
    public void setArticleID(final int pArticleID) {

        mArticleID = pArticleID;
    }

    /**
     * Gets the timestamp of the scheduled expire
     * 
     * @return The timestamp of the scheduled expire
     */
    public Timestamp getTimestamp() {

        return timestamp;
    }

    /**
     * Sets the timestamp of the scheduled expire
     * 
     * @param pTimestamp
     *            The timestamp of the scheduled expire
     */
    public void setTimestamp(final Timestamp pTimestamp) {

        timestamp = pTimestamp;
    }

    public ScheduledExpirePool(final Timestamp date,
                               final int sectionID,
                               final String message,
                               final ActivationObserver[] pObservers,
                               final AlarmManager pAlarmManager,
                               final EventManager pEventManager,
                               final ObjectLoader pObjectLoader,
                               final PoolManager pPoolManager ) {

        this.sectionID = sectionID;
        mAlarmManager = pAlarmManager;
        mEventManager = pEventManager;
        mObjectLoader = pObjectLoader;
        mPoolManager = pPoolManager;

        // add a 10 second delay
        date.setTime(date.getTime() + 10000);

        // The caller's Timestamp object is shifted in place, so the caller's reference and the
        // stored timestamp both hold the delayed time, e.g. 1000 ms becomes 11000 ms.
        setTimestamp(date);

        // schedule the expire
        try {

            // The alarm manager calls handleAlarm on this instance at the delayed time; the
            // message serves both as the alarm name and as the warning text.
            alarmEntry = new AlarmEntry(date, this);
            alarmEntry.setName(message);

            mAlarmManager.addAlarm(alarmEntry);

        } catch (final ScheduleException e) {

            // A scheduling failure is only logged: the constructor still completes and the
            // observers are still set.
            mLogger.warn("Alarm was not scheduled for section id " + sectionID + ". (" + message + ")", e);
        }

        // Set the observers
        mObservers = pObservers;
    }

    /**
     * Scheduled execution of this class
     */
    @Override
    public void handleAlarm(final AlarmEntry alarmEntry) {

        // A null entry means nothing is expired and no observer is notified.
        if (alarmEntry != null) {

            IOHashKey key;
            
            if (mArticleID != -1) {

                if (mLogger.isDebugEnabled()) {

                    mLogger.debug("Expire article with id=" + mArticleID);
                }

                // Article path: the article's own state change is posted first. Then, for each
                // section holding the article, a relation-change event is posted, and the
                // section's pool is expired only when the article sits in that section's active
                // index page.
                final Article article = mObjectLoader.getArticle(mArticleID);
                final Section[] sections = article.getSections();
                
                key = article.getHashKey();
                mEventManager.postEvent(new IOEvent(this, IOEvent.OBJECT_STATE_CHANGED, key), true, false);

                for (final Section section : sections) {

                    if (mLogger.isDebugEnabled()) {

                        mLogger.debug("Expire pool from section with id=" + section.getId());
                    }

                    mEventManager.postEvent(new IOEvent(this, IOEvent.OBJECT_RELATION_CHANGED, section.getHashKey(), key), true, false);

                    try {

                        // A section without an active index page throws NoSuchObjectException,
                        // which is logged at debug level and skipped, so the remaining sections
                        // are still processed.
                        final Pool pool = section.getActiveIndexPage();

                        if (article.inPool(pool)) {

                            // Expiry is keyed by section id, while the modified event carries the
                            // pool's own key.
                            mPoolManager.expirePool(section.getId());
                            mEventManager.postEvent(new IOEvent(this, IOEvent.OBJECT_MODIFIED, pool.getHashKey()), true, false);
                        }
                    }
                    catch (NoSuchObjectException nsoe) {

                        if (mLogger.isDebugEnabled()) {

                            mLogger.debug("The section '" + section + "' don't have any pool", nsoe);
                        }
                    }
                }
            }
            else {

                if (mLogger.isDebugEnabled()) {

                    mLogger.debug("Expire pool from section with id=" + sectionID);
                }

                // Section path: the pool is expired before the section is loaded, and both the
                // event and the observers receive the active index page's key rather than the
                // section's.
                mPoolManager.expirePool(sectionID);
    
                final Section section = mObjectLoader.getSection(sectionID);
    
                key = section.getActiveIndexPage().getHashKey();
                mEventManager.postEvent(new IOEvent(this, IOEvent.OBJECT_MODIFIED, key), true, false);
            }

            // In the article path observers get the article key; in the section path they get the
            // pool key.
            notifyListeners(key);
        }
    }

    /**
     * Each observer is called in its own try block, so one that throws, even an Error, is logged
     * and the rest are still notified.
     */
    void notifyListeners(final IOHashKey pKey) {

        if (mObservers != null) {

            for (final ActivationObserver mObserver : mObservers) {
                try {

                    mObserver.notify(pKey);

                } catch (final Throwable t) {

                    mLogger.warn("Exception in ActivationObserver", t);
                }
            }
        }
    }

    /**
     * 
     * Removes the scheduled alarm
     */
    public void removeAlarm() {

        if (alarmEntry != null) {

            mAlarmManager.removeAlarm(alarmEntry);
        }
        // Clearing the field makes repeated calls do nothing after the first.
        alarmEntry = null;
    }
}

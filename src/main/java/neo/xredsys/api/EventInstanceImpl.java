package neo.xredsys.api;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import neo.xredsys.persistent.PersistentEventInstance;

/**
 * Wraps a PersistentEventInstance without copying it. Every getter reads from it and every setter
 * writes to it, so anyone holding the same persistent object sees the changes.
 */
public class EventInstanceImpl implements EventInstance {
    
    /**
     * Not checked for null. A null here makes every accessor throw NullPointerException.
     */
    PersistentEventInstance eventInstance;
    
    public EventInstanceImpl(PersistentEventInstance eventInstance){
        this.eventInstance = eventInstance;
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.EventInstance#getId()
     */
    public int getId() {
        // -1 stands in for a null stored id. intValue keeps only the int part of the stored
        // number.
        return getEventInstance().getEventInstanceId() != null ? getEventInstance().getEventInstanceId().intValue() : -1;
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.EventInstance#getArticleId()
     */
    public int getArticleId() {
        // Returns -1 when no article id is stored.
        return getEventInstance().getArticleId() != null ? getEventInstance().getArticleId().intValue() : -1;
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.EventInstance#getArticle()
     */
    public Article getArticle() {
        // Looks up the article through IOAPI on every call, with no caching here. Without a stored
        // article id, -1 is passed to the loader.
        return IOAPI.getAPI().getObjectLoader().getArticle(getArticleId());        
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.EventInstance#getStartTime()
     */
    public Date getStartTime() {
        return getEventInstance().getStartTime();
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.EventInstance#getEndTime()
     */
    public Date getEndTime() {
        return getEventInstance().getEndTime();
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.EventInstance#getStatus()
     */
    public int getStatus() {
        // A null stored status is reported as STATUS_UNDEFINED, so callers always get an int.
        return getEventInstance().getStatus() != null ? getEventInstance().getStatus().intValue() : STATUS_UNDEFINED;
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.EventInstance#getNote()
     */
    public String getNote() {
        return getEventInstance().getNote();
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.EventInstance#getExternalId()
     */
    public String getExternalId() {
        return getEventInstance().getExternalId();
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.EventInstance#getScheduleId()
     */
    public String getScheduleId() {
        return getEventInstance().getScheduleId();
    }
    
    private PersistentEventInstance getEventInstance(){
        return eventInstance;
    }
    
    /**
     * Set the article id attached to this event instance
     * @param articleId
     */
    public void setArticleId(int articleId){
        // The int is stored as a BigDecimal with scale 0, for example 42 becomes 42.
        getEventInstance().setArticleId(BigDecimal.valueOf(articleId));
    }
    
    /**
     * Set an ID for event instances generated from a schedule import
     * @param scheduleId
     */
    public void setScheduleId(String scheduleId){
        getEventInstance().setScheduleId(scheduleId);
    }

    /**
     * Set event instance status
     * @param status, see EventInstance.STATUS_UNDEFINED etc.
     */
    public void setStatus(int status){
        // The value is not checked against the STATUS_ constants.
        getEventInstance().setStatus(BigDecimal.valueOf(status));
    }
    
    /**
     * Set note for this event instance
     * @param note
     */
    public void setNote(String note){
        getEventInstance().setNote(note);
    }
    
    /**
     * Set id for external reference
     * @param externalId
     */
    public void setExternalId(String externalId){
        getEventInstance().setExternalId(externalId);
    }

    /**
     * Set start time for this event instance
     * @param t
     */
    public void setStartTime(Timestamp t){
         // Takes a Timestamp, while getStartTime returns it as a Date.
         getEventInstance().setStartTime(t);
    }
    
    /**
     * Set end time for this event instance
     * @param t
     */
    public void setEndTime(Timestamp t){
        getEventInstance().setEndTime(t);
    }
}

package neo.xredsys.api;

import java.util.Date;

/**
 * The <code>EventInstance</code> class represents an event occurance
 */

public interface EventInstance {
    
    /**
     * Possible values of getStatus. EventInstanceImpl reports STATUS_UNDEFINED when no status is
     * stored.
     */
    int STATUS_UNDEFINED   = 0;
    int STATUS_FULL        = 1; // event is full, off sale
    int STATUS_ALMOST_FULL = 2;
    int STATUS_CANCELLED   = 3;   // event is cancelled
    

    /**
     * EventInstanceImpl returns -1 when the stored id is null.
     */
    public int getId();
    
    /**
     * Retrieves the articleId for this event instance
     * @return
     */
    public int getArticleId();
    
    /**
     * Retrieves the Article object for this event instance
     * @return an Article element
     */
    public Article getArticle();
    
    /**
     * Retrieves the startTime as a Date
     * @return the startTime
     */
    public Date getStartTime();
    
    /**
     * Retrieves the endTime as a Date
     * @return the endTime
     */
    public Date getEndTime();
    
    /**
     * Retrieves the status, one of the STATUS_ constants
     * @return the status
     */
    public int getStatus();

    /**
     * Retrieves the note 
     * @return the note
     */
    public String getNote();
    
    /*
    * Connector id for this event instance
    * @return an id from a CMS or similar
    */    
    public String getExternalId();
    
    /**
    * Schedule id for this event instance
    * @return an id from an underlying system
    */
    public String getScheduleId();
    

}

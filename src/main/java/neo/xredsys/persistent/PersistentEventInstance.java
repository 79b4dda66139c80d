package neo.xredsys.persistent;

import java.math.BigDecimal;
import java.sql.Timestamp;

import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

/**
 * Behaves like a struct - holding (persistent) data for EventInstance.
 */
public class PersistentEventInstance implements FossilFactory {

    /**
     * Unlike the other persistent classes, this class has no int mirrors. Every field may be null,
     * and the getters return exactly what was set.
     */
    private BigDecimal eventInstanceId;
    private BigDecimal articleId;
    private BigDecimal status;
    private Timestamp startTime;
    private Timestamp endTime;
    private String note;
    private String externalId;
    private String scheduleId;

    /**
     * All fields start null until set.
     */
    public PersistentEventInstance() {
        // empty constructor
    }

    /**
     * @return Returns the eventInstanceId.
     */
    public BigDecimal getEventInstanceId() {
        return eventInstanceId;
    }
    /**
     * @param id The id EventInstance to set.
     */
    public void setEventInstanceId(BigDecimal id) {
        eventInstanceId = id;
    }

    /**
     * @return Returns the articleId.
     */
    public BigDecimal getArticleId() {
        return articleId;
    }
    /**
     * @param articleId The articleId to set.
     */
    public void setArticleId(BigDecimal articleId) {
        this.articleId = articleId;
    }

    /**
     * @return Returns the status.
     */
    public BigDecimal getStatus() {
        return status;
    }
    /**
     * @param status The status to set.
     */
    public void setStatus(BigDecimal status) {
        this.status = status;
    }

    /**
     * @return Returns the startTime.
     */
    public Timestamp getStartTime() {
        return startTime;
    }
    /**
     * @param startTime The startTime to set.
     */
    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    /**
     * @return Returns the endTime.
     */
    public Timestamp getEndTime() {
        return endTime;
    }
    /**
     * @param endTime The endTime to set.
     */
    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    /**
     * @return Returns the note.
     */
    public String getNote() {
        return note;
    }
    /**
     * @param note The note to set.
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * @return Returns the externalId.
     */
    public String getExternalId() {
        return externalId;
    }
    /**
     * @param externalId The externalId to set.
     */
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * @return Returns the scheduleId.
     */
    public String getScheduleId() {
        return scheduleId;
    }
    /**
     * @param scheduleId The scheduleId to set.
     */
    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * The single source of the table name for every column mapping in createFossil.
     */
    private String getTableName() {
        return "EventInstance";
    }

    /**
     * @see neo.xredsys.services.fossil.FossilFactory#createFossil()
     */
    public Fossil createFossil() {
        Fossil fossil = new Fossil();

        fossil.addColumnProperty(new ColumnProperty(getClass(), "articleId", getTableName(), "articleID"));
        fossil.addColumnProperty(new ColumnProperty(getClass(), "status", getTableName(), "status"));
        fossil.addColumnProperty(new ColumnProperty(getClass(), "startTime", getTableName(), "startTime"));
        fossil.addColumnProperty(new ColumnProperty(getClass(), "endTime", getTableName(), "endTime"));
        // The property eventInstanceId maps to the column instanceID. The key below names the
        // property, not the column.
        fossil.addColumnProperty(new ColumnProperty(getClass(), "eventInstanceId", getTableName(), "instanceID"));
        fossil.addColumnProperty(new ColumnProperty(getClass(), "note", getTableName(), "note"));
        fossil.addColumnProperty(new ColumnProperty(getClass(), "externalId", getTableName(), "externalID"));
        fossil.addColumnProperty(new ColumnProperty(getClass(), "scheduleId", getTableName(), "scheduleID"));

        // Rows are identified by eventInstanceId alone.
        fossil.addKey("eventInstanceId");

        return fossil;
    }

}

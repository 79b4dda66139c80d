package neo.services.schedule;

import java.util.Date;

/**
 * An alarm for an {@link AlarmManager}: at a date, or a number of minutes after
 * it is added to the manager, once or again every that many minutes. When it
 * goes off, the manager calls its listener.
 */
public class AlarmEntry {

    /** Whether the alarm goes off again every interval */
    public final boolean isRepetitive;

    private final AlarmListener mListener;

    /** The date of a dated alarm, or null */
    private final Date mDate;

    /** The interval of an alarm in minutes, in milliseconds, or 0 */
    private final long mInterval;

    private String mName;

    /** When the alarm goes off next, set by the manager */
    private long mAlarmTime;

    /**
     * An alarm that goes off once, at the given date.
     *
     * @throws ScheduleException if the date or the listener is null
     */
    public AlarmEntry(Date pDate, AlarmListener pListener) throws ScheduleException {
        if (pDate == null) {
            throw new ScheduleException("An alarm needs a date");
        }
        mDate = new Date(pDate.getTime());
        mInterval = 0;
        isRepetitive = false;
        mListener = checkListener(pListener);
        mName = pListener.getClass().getName();
    }

    /**
     * An alarm that goes off the given number of minutes after it is added to the
     * manager and, if repetitive, again every that many minutes.
     *
     * @throws ScheduleException if the minutes are less than 1 or the listener is null
     */
    public AlarmEntry(int pMinutes, boolean pRepetitive, AlarmListener pListener) throws ScheduleException {
        this(toMillis(pMinutes), pRepetitive, pListener);
    }

    /**
     * An alarm that goes off the given number of milliseconds after it is added
     * and, if repetitive, again every that many milliseconds.
     */
    AlarmEntry(long pInterval, boolean pRepetitive, AlarmListener pListener) throws ScheduleException {
        if (pInterval < 1) {
            throw new ScheduleException("'" + pInterval + "' ms is not a valid interval for an alarm");
        }
        mDate = null;
        mInterval = pInterval;
        isRepetitive = pRepetitive;
        mListener = checkListener(pListener);
        mName = pListener.getClass().getName();
    }

    private static long toMillis(int pMinutes) throws ScheduleException {
        if (pMinutes < 1) {
            throw new ScheduleException("'" + pMinutes + "' is not a valid number of minutes for an alarm");
        }
        return pMinutes * 60L * 1000L;
    }

    private static AlarmListener checkListener(AlarmListener pListener) throws ScheduleException {
        if (pListener == null) {
            throw new ScheduleException("An alarm needs a listener");
        }
        return pListener;
    }

    /**
     * Answers the name of the alarm; by default the class name of its listener.
     */
    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    AlarmListener getListener() {
        return mListener;
    }

    /**
     * Sets the time of the first alarm, counted from the given time.
     */
    void scheduleFirst(long pNow) {
        mAlarmTime = mDate != null ? mDate.getTime() : pNow + mInterval;
    }

    /**
     * Sets the time of the next alarm of a repetitive entry, counted from the given time.
     */
    void scheduleNext(long pNow) {
        mAlarmTime = pNow + mInterval;
    }

    long getAlarmTime() {
        return mAlarmTime;
    }

    public String toString() {
        return "AlarmEntry [" + mName + ", " + (mDate != null ? "at " + mDate : "every " + mInterval + " ms")
                + (isRepetitive ? ", repetitive" : "") + "]";
    }
}

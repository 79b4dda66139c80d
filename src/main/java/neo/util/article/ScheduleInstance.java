package neo.util.article;

import java.util.Date;

/**
 * One occurrence of a {@link Schedule}: when it starts and ends.
 */
public class ScheduleInstance
{
    private final Date mStartTime;
    private final Date mEndTime;

    ScheduleInstance(Date pStartTime, Date pEndTime)
    {
        mStartTime = pStartTime;
        mEndTime = pEndTime;
    }

    public Date getStartTime()
    {
        return mStartTime;
    }

    /**
     * @return the end, or null when the schedule has no end time
     */
    public Date getEndTime()
    {
        return mEndTime;
    }

    public String toString()
    {
        return mStartTime + " - " + mEndTime;
    }
}

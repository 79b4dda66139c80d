package neo.util;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Static helpers for time stamps.
 */
public final class TimeUtil
{
    private TimeUtil()
    {
        // not for instantiation
    }

    /**
     * Returns a new time stamp of the current time. Each call gives a new object, so the caller
     * may change it.
     *
     * @return the current time
     */
    public static Timestamp getCurrentTimestamp()
    {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Returns the current time moved by a number of days: -1 gives this time yesterday.
     *
     * @param pDays the days to add; negative values go back in time
     * @return the moved time
     */
    public static Timestamp getModifiedTimestamp(int pDays)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, pDays);
        return new Timestamp(calendar.getTimeInMillis());
    }
}

/*
 * Holds one dated occurrence of a schedule and gives occurrences a sort order. The time zone is
 * shown in toString and takes no part in compareTo, so two occurrences that differ only in zone
 * compare as equal.
 */
package com.drasatia.domain.schedule;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * One time a schedule occurs: a date, with a start and end time in the schedule's time zone.
 * Occurrences order by date, then start time, then end time; a missing time comes first.
 */
public class Occurrence implements Comparable<Occurrence> {
    private final LocalTime mStartTime;
    private final LocalTime mEndTime;
    private final LocalDate mDate;
    private final DateTimeZone mTimeZone;

    public Occurrence(final LocalTime pStartTime, final LocalTime pEndTime, final LocalDate pDate,
            final DateTimeZone pTimeZone) {
        mStartTime = pStartTime;
        mEndTime = pEndTime;
        mDate = pDate;
        mTimeZone = pTimeZone;
    }

    public LocalDate getDate() {
        return mDate;
    }

    public LocalTime getStartTime() {
        return mStartTime;
    }

    public LocalTime getEndTime() {
        return mEndTime;
    }

    public int compareTo(final Occurrence pOccurrence) {
        // The date is compared directly and must not be null on either side; times are looked at
        // only when the dates are equal.
        int result = mDate.compareTo(pOccurrence.mDate);
        if (result == 0) {
            result = compare(mStartTime, pOccurrence.mStartTime);
        }
        if (result == 0) {
            result = compare(mEndTime, pOccurrence.mEndTime);
        }
        return result;
    }

    /**
     * Orders null before any time, so an occurrence without a start time sorts ahead of one
     * starting at 09:00 on the same date. Two nulls compare equal and fall through to the end
     * times.
     */
    private static int compare(final LocalTime pTime1, final LocalTime pTime2) {
        if (pTime1 == null || pTime2 == null) {
            return pTime1 == pTime2 ? 0 : (pTime1 == null ? -1 : 1);
        }
        return pTime1.compareTo(pTime2);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("date", mDate).append("startTime", mStartTime)
                .append("endTime", mEndTime).append("timeZone", mTimeZone).toString();
    }
}

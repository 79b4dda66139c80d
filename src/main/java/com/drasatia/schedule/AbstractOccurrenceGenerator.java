/*
 * Shared base for the occurrence generators. It maps week days to the 1 to 7 numbers that
 * Joda-Time uses for day of week, and gives subclasses three helpers they use together. A
 * subclass's supports() is a type check through isSupportedType. Its generate loop calls
 * isFinished before each new occurrence and createOccurrence to build it.
 */
package com.drasatia.schedule;

import com.drasatia.domain.schedule.AbstractRecurrence;
import com.drasatia.domain.schedule.Occurrence;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.WeekDay;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

abstract class AbstractOccurrenceGenerator implements OccurrenceGenerator
{
    /**
     * Monday is 1 through Sunday 7, the numbering that LocalDate.dayOfWeek() uses;
     * MonthlyWeekDayOccurrenceGenerator passes these values to dayOfWeek().setCopy.
     */
    protected static final Map<WeekDay, Integer> weekDayMapping = new EnumMap<WeekDay, Integer>(
            WeekDay.class)
    {
        private static final long serialVersionUID = 1L;

        {
            put(WeekDay.MONDAY, 1);
            put(WeekDay.TUESDAY, 2);
            put(WeekDay.WEDNESDAY, 3);
            put(WeekDay.THURSDAY, 4);
            put(WeekDay.FRIDAY, 5);
            put(WeekDay.SATURDAY, 6);
            put(WeekDay.SUNDAY, 7);
        }
    };

    /**
     * The day of week mapping that also used inside <code>LocalDate</code>.
     */
    protected static final Map<Integer, WeekDay> dayOfWeekMapping = new HashMap<Integer, WeekDay>()
    {

        {
            // The inverse of weekDayMapping, turning a day-of-week number back into a WeekDay.
            put(1, WeekDay.MONDAY);
            put(2, WeekDay.TUESDAY);
            put(3, WeekDay.WEDNESDAY);
            put(4, WeekDay.THURSDAY);
            put(5, WeekDay.FRIDAY);
            put(6, WeekDay.SATURDAY);
            put(7, WeekDay.SUNDAY);
        }

    };

    protected static final int LAST_WEEK = 5;
    protected static final int FIRST_WEEK = 1;

    /**
     * Utility method to decide whether a recurrence is a supported type,
     * subclass use this method to implement <code>supports()</code>.
     *
     * @param pRecurrence
     * @param pRecurrenceType
     * @return true if type of the <code>pRecurrence</code> is equal to the <code>pRecurrenceType</code>,
     * false otherwise.
     */
    protected boolean isSupportedType(final AbstractRecurrence pRecurrence,
            final RecurrenceType pRecurrenceType)
    {
        return pRecurrence != null && pRecurrenceType == pRecurrence.getRecurrenceType();
    }

    protected boolean isFinished(final int pMaxOccurrence, final int pGeneratedOccurrence,
            final LocalDate pCurrentOccurrenceDate, final LocalDate pRangeEndDate)
    {
        // Turns true once the count reaches the maximum or the date passes the range end. A date
        // equal to the end still gets an occurrence. A null end leaves only the count limit, and a
        // maximum of zero or less yields none.
        return pGeneratedOccurrence >= pMaxOccurrence
                || (pRangeEndDate != null && pCurrentOccurrenceDate.isAfter(pRangeEndDate));
    }

    protected Occurrence createOccurrence(final LocalDate pDate, final LocalTime pStartTime,
            final LocalTime pEndTime, final DateTimeZone pTimeZone)
    {
        return new Occurrence(pStartTime, pEndTime, pDate, pTimeZone);
    }

}

/*
 * Generates monthly occurrences on a fixed day of the month, taken from the DATE_OF_MONTH
 * attribute, for both regular recurrences and exceptions. Both generate methods share
 * generateOccurrence. It finds the first matching date on or after the range start, then steps a
 * month at a time, skipping months too short to hold that day. Closed exceptions get null start
 * and end times, which OccurrenceHelper treats as removing those dates.
 */
package com.drasatia.schedule;

import com.drasatia.domain.schedule.AbstractRecurrence;
import com.drasatia.domain.schedule.ExceptionalRecurrence;
import com.drasatia.domain.schedule.Occurrence;
import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.RecurrenceRange;
import com.drasatia.domain.schedule.RecurrenceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class MonthlyDateOccurrenceGenerator extends AbstractOccurrenceGenerator
{

    @Override
    public boolean supports(final AbstractRecurrence pRecurrence)
    {
        return isSupportedType(pRecurrence, RecurrenceType.MONTHLY_DATE);
    }

    @Override
    public List<Occurrence> generate(final Recurrence pRecurrence, final int pMaxOccurrence,
            final DateTimeZone pTimeZone)
    {

        return generateOccurrence(pRecurrence, pMaxOccurrence, pRecurrence.getRecurrenceRange(),
                pTimeZone, false);
    }

    @Override
    public List<Occurrence> generate(final ExceptionalRecurrence pExceptionalRecurrence,
            final int pMaxOccurrence, final RecurrenceRange pRange, final DateTimeZone pTimeZone)
    {
        return generateOccurrence(pExceptionalRecurrence, pMaxOccurrence, pRange, pTimeZone,
                pExceptionalRecurrence.isClosed());
    }

    private List<Occurrence> generateOccurrence(final AbstractRecurrence pRecurrence,
            final int pMaxOccurrence, final RecurrenceRange pRange, final DateTimeZone pTimeZone,
            final boolean pIsClosed)
    {

        LocalTime startTime = null;
        LocalTime endTime = null;

        if (!pIsClosed)
        {
            startTime = pRecurrence.getStartTime();
            endTime = pRecurrence.getEndTime();
        }

        final LocalDate rangeStart = pRange.getStartDate();
        final LocalDate rangeEnd = pRange.getEndDate();
        LocalDate rangeDateStart = null;

        final Integer date = (Integer) pRecurrence.getAttributeValue(RecurrenceAttribute.DATE_OF_MONTH);
        // A missing day of month, or one outside 1..31, yields an empty list.
        if (date == null || date < 1 || date > 31)
        {
            return Collections.emptyList();
        }
        if (date != null)
        {
            // If the day falls before the range start in the start month, the search moves one
            // month on; a range starting on day 20 with day 10 gives day 10 of the next month.
            rangeDateStart = getMonthWithDate(rangeStart, date);
            if (rangeDateStart.isBefore(rangeStart))
            {
                rangeDateStart = getMonthWithDate(rangeDateStart.plusMonths(1), date);
            }
        }

        LocalDate currentDay = new LocalDate(rangeDateStart);
        final List<Occurrence> occurrences = new ArrayList<Occurrence>();
        int generated = 0;
        while (!isFinished(pMaxOccurrence, generated, currentDay, rangeEnd))
        {
            final Occurrence occurrence = createOccurrence(currentDay, startTime, endTime, pTimeZone);
            occurrences.add(occurrence);

            // prepare for the next Occurrence.
            currentDay = currentDay.plusMonths(1);
            // plusMonths clamps to the month's last day, so from day 31 one month later in a
            // 30-day month lands on day 30. getMonthWithDate then moves on to the next month that
            // has a day 31, so short months are skipped rather than shifted.
            if (currentDay.getDayOfMonth() != date)
            { // and check we got the right day.
                currentDay = getMonthWithDate(currentDay, date);
            }
            generated++;
        }

        return occurrences;
    }

    /**
     * Advances month by month until the month has at least pDay days, then sets that day; the 1 to
     * 31 check above keeps this loop finite.
     */
    private LocalDate getMonthWithDate(final LocalDate pDate, final int pDay)
    {
        LocalDate currentDate = new LocalDate(pDate);

        // find a month which have the correct day
        while (pDay > currentDate.dayOfMonth().getMaximumValue())
        {
            currentDate = currentDate.plusMonths(1);
        }
        currentDate = currentDate.withDayOfMonth(pDay);
        return currentDate;
    }

}

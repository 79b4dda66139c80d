/*
 * Generates monthly occurrences on the nth given week day of the month, such as the second Monday,
 * for regular recurrences and exceptions alike. The week number and day come from the
 * WEEK_OF_MONTH and WEEK_DAY attributes. generateOccurrences finds the first such day on or after
 * the range start. Each step then moves one month on and recomputes the day in that month through
 * getMonthWithWeekDay. Closed exceptions get null times.
 */
package com.drasatia.schedule;

import com.drasatia.domain.schedule.AbstractRecurrence;
import com.drasatia.domain.schedule.ExceptionalRecurrence;
import com.drasatia.domain.schedule.Occurrence;
import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.RecurrenceRange;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.WeekDay;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class MonthlyWeekDayOccurrenceGenerator extends AbstractOccurrenceGenerator
{

    @Override
    public boolean supports(final AbstractRecurrence pRecurrence)
    {
        return isSupportedType(pRecurrence, RecurrenceType.MONTHLY_WEEK_DAY);
    }

    @Override
    public List<Occurrence> generate(final Recurrence pRecurrence, final int pMaxOccurrence,
            final DateTimeZone pTimeZone)
    {
        return generateOccurrences(pRecurrence, pMaxOccurrence, pRecurrence.getRecurrenceRange(),
                pTimeZone, false);
    }

    @Override
    public List<Occurrence> generate(final ExceptionalRecurrence pExceptionalRecurrence,
            final int pMaxOccurrence, final RecurrenceRange pRange, final DateTimeZone pTimeZone)
    {
        return generateOccurrences(pExceptionalRecurrence, pMaxOccurrence, pRange, pTimeZone,
                pExceptionalRecurrence.isClosed());
    }

    private List<Occurrence> generateOccurrences(final AbstractRecurrence pRecurrence,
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

        Integer weekOfMonth = 1;
        WeekDay weekDay = WeekDay.MONDAY;

        weekOfMonth = (Integer) pRecurrence.getAttributeValue(RecurrenceAttribute.WEEK_OF_MONTH);
        weekDay = (WeekDay) pRecurrence.getAttributeValue(RecurrenceAttribute.WEEK_DAY);

        rangeDateStart = getMonthWithWeekDay(rangeStart, weekOfMonth, weekDay);
        // Together these mean rangeDateStart is before rangeStart: that month's match has already
        // passed, so the next month's is used.
        if (!rangeDateStart.isEqual(rangeStart) && !rangeDateStart.isAfter(rangeStart))
        {
            rangeDateStart = getMonthWithWeekDay(rangeDateStart.plusMonths(1), weekOfMonth, weekDay);
        }

        LocalDate currentDay = new LocalDate(rangeDateStart);
        final List<Occurrence> occurrences = new ArrayList<Occurrence>();

        int generated = 0;
        while (!isFinished(pMaxOccurrence, generated, currentDay, rangeEnd))
        {
            final Occurrence occurrence = createOccurrence(currentDay, startTime, endTime, pTimeZone);
            occurrences.add(occurrence);

            // prepare for next loop
            currentDay = currentDay.plusMonths(1);
            // plusMonths only selects the next month; getMonthWithWeekDay resets to its first day,
            // so the day of month carried over does not matter.
            currentDay = getMonthWithWeekDay(currentDay, weekOfMonth, weekDay);
            generated++;
        }

        return occurrences;
    }

    /**
     * Returns the pWeekOfMonth-th pWeekDay in pDate's month. Take a 30-day month starting on a
     * Wednesday, with Monday as the week day. Week 2 starts at day 1, falls back to the previous
     * month's Monday, moves forward to day 6, then reaches day 13. Week 5 goes past day 27 into
     * the next month and steps back to day 27.
     */
    private LocalDate getMonthWithWeekDay(final LocalDate pDate, final Integer pWeekOfMonth,
            final WeekDay pWeekDay)
    {
        LocalDate currentDate = new LocalDate(pDate);
        currentDate = currentDate.withDayOfMonth(1);
        // setCopy on dayOfWeek moves within the same Monday-to-Sunday week, so the result can fall
        // in the previous month and is then pushed a week forward.
        currentDate = currentDate.dayOfWeek().setCopy(weekDayMapping.get(pWeekDay));

        int weekCount = 1;

        if (currentDate.isBefore(pDate.dayOfMonth().setCopy(1)))
        {
            currentDate = currentDate.plusWeeks(1);
        }

        // Stops early if a step leaves the month; the step back below then yields the last
        // matching day, so a week number beyond the month's count means the last one.
        while (weekCount < pWeekOfMonth && currentDate.getMonthOfYear() == pDate.getMonthOfYear())
        {
            currentDate = currentDate.plusWeeks(1);
            weekCount++;
        }

        if (currentDate.getMonthOfYear() != pDate.getMonthOfYear())
        { // check that we didn't advance into another month
            currentDate = currentDate.minusWeeks(1);
        }

        return currentDate;
    }

}

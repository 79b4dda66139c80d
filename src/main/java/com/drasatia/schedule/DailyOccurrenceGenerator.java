/*
 * Generates one occurrence per calendar day, starting at the recurrence range's start date. Each
 * occurrence carries the recurrence's start and end times and the given time zone, and generation
 * stops at the range end or the occurrence limit. Exceptions of daily type are rejected.
 */
package com.drasatia.schedule;

import com.drasatia.domain.schedule.AbstractRecurrence;
import com.drasatia.domain.schedule.ExceptionalRecurrence;
import com.drasatia.domain.schedule.Occurrence;
import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceRange;
import com.drasatia.domain.schedule.RecurrenceType;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class DailyOccurrenceGenerator extends AbstractOccurrenceGenerator
{

    @Override
    public boolean supports(final AbstractRecurrence pRecurrence)
    {
        return isSupportedType(pRecurrence, RecurrenceType.DAILY);
    }

    @Override
    public List<Occurrence> generate(final Recurrence pRecurrence, final int pMaxOccurrence,
            final DateTimeZone pTimeZone)
    {

        final LocalTime startTime = pRecurrence.getStartTime();
        final LocalTime endTime = pRecurrence.getEndTime();
        final RecurrenceRange range = pRecurrence.getRecurrenceRange();

        final LocalDate rangeStart = range.getStartDate();
        final LocalDate rangeEnd = range.getEndDate();

        // Walks day by day. A range from day 1 to day 3 with a limit of 100 yields three
        // occurrences, and with no end date it yields exactly pMaxOccurrence.
        LocalDate currentDay = new LocalDate(rangeStart);
        final List<Occurrence> occurrences = new ArrayList<Occurrence>();
        while (!isFinished(pMaxOccurrence, occurrences.size(), currentDay, rangeEnd))
        {
            final Occurrence occurrence = createOccurrence(currentDay, startTime, endTime, pTimeZone);
            occurrences.add(occurrence);

            // prepare for the next Occurrence.
            currentDay = currentDay.plusDays(1);
        }

        return occurrences;
    }

    @Override
    public List<Occurrence> generate(final ExceptionalRecurrence pExceptionalRecurrence,
            final int pMaxOccurrence, final RecurrenceRange pRange, final DateTimeZone pTimeZone)
    {
        // OccurrenceHelper picks a generator by the exception's own type, so a daily exception in
        // a schedule makes generateOccurrences throw here.
        throw new UnsupportedOperationException("Daily exception is not supported.");
    }

}

/*
 * Turns a non-repeating recurrence into exactly one occurrence. supports accepts only a non-null
 * recurrence of type NONE. Both generate methods pass the recurrence and time zone to
 * createSimpleOccurrence, which reads the DATE attribute and pairs it with the recurrence's start
 * and end times.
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
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Generator for simple occurrences, such as single date occurrences.
 */
public class SimpleOccurrenceGenerator implements OccurrenceGenerator {

    /**
     * {@inheritDoc}
     */
    public boolean supports(AbstractRecurrence pRecurrence) {
        // The null check comes first, so a null recurrence yields false rather than a
        // NullPointerException.
        return (pRecurrence != null)
                && (pRecurrence.getRecurrenceType() == RecurrenceType.NONE);
    }

    /**
     * {@inheritDoc}
     */
    public List<Occurrence> generate(Recurrence pRecurrence,
            int pMaxOccurrence, DateTimeZone pTimeZone) {

        // pMaxOccurrence is ignored, because a single date produces one occurrence whatever the
        // limit.
        return createSimpleOccurrence(pRecurrence, pTimeZone);
    }

    /**
     * {@inheritDoc}
     */
    public List<Occurrence> generate(ExceptionalRecurrence pExceptionalRecurrence,
            int pMaxOccurrence, RecurrenceRange pRange, DateTimeZone pTimeZone) {

        // pRange is not consulted, so the one occurrence is returned even when its date lies
        // outside the range.
        return createSimpleOccurrence(pExceptionalRecurrence, pTimeZone);
    }

    private List<Occurrence> createSimpleOccurrence(
            AbstractRecurrence pRecurrence, DateTimeZone pTimeZone) {

        // The DATE attribute is cast to LocalDate, so a value of any other type fails here with a
        // ClassCastException.
        LocalDate date = (LocalDate) pRecurrence
                .getAttributeValue(RecurrenceAttribute.DATE);
        Occurrence occurrence = new Occurrence(pRecurrence.getStartTime(),
                pRecurrence.getEndTime(), date, pTimeZone);

        // A modifiable list: OccurrenceHelper adds and removes occurrences where exceptions apply.
        return new ArrayList<Occurrence>(Arrays.asList(occurrence));

    }
}

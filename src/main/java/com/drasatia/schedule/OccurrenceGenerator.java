package com.drasatia.schedule;

import com.drasatia.domain.schedule.AbstractRecurrence;
import com.drasatia.domain.schedule.ExceptionalRecurrence;
import com.drasatia.domain.schedule.Occurrence;
import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceRange;

import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * The base interface for all supported occurrence generators.
 */
public interface OccurrenceGenerator
{

    /**
     * @param pRecurrence
     * @return returns true if <code>generate()</code> method support the input <code>pRecurrence</code>.
     */
    boolean supports(final AbstractRecurrence pRecurrence);

    /**
     * Generate occurrences for the <code>pRecurrence</code>.
     * Number of occurrences should not exceed the <code>maxOccurrence</code>,
     * and should not exceed the range decided by the <code>pRecurrence</code>.
     *
     * @param pRecurrence
     *            The recurrence for which to generate occurrences.
     * @param pMaxOccurrence
     * @param pTimeZone
     *            TimeZone for the returned <code>Occurrence</code>s.
     *
     * @return a list of <code>Occurrence</code>s represent all possible times an event can occur.
     */
    List<Occurrence> generate(final Recurrence pRecurrence, final int pMaxOccurrence,
            final DateTimeZone pTimeZone);

    /**
     * Generate occurrences for the <code>pExceptionalRecurrence</code>.
     * Number of occurrences should not exceed the <code>maxOccurrence</code>,
     * and should be inside the <code>pRange</code>.
     *
     * @param pExceptionalRecurrence
     *            The recurrence for which to generate occurrences.
     * @param pMaxOccurrence
     * @param pRange
     *            The maximum time range for occurrence to be generated.
     * @param pTimeZone
     *            TimeZone for the returned <code>Occurrence</code>s.
     *
     * @return a list of <code>Occurrence</code>s represent all possible times an exception can occur.
     */
    List<Occurrence> generate(final ExceptionalRecurrence pExceptionalRecurrence,
            final int pMaxOccurrence, final RecurrenceRange pRange, final DateTimeZone pTimeZone);

}

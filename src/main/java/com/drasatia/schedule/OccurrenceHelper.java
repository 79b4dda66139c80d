/*
 * Nursery service that expands a Schedule into concrete occurrences. For each recurrence it asks
 * the first configured generator that supports it for up to mMaxOccurrences occurrences and sorts
 * them. It then applies the recurrence's exceptions date by date. An exception with both times
 * replaces whatever falls on its date, or is inserted if nothing does, and one without times
 * removes that date. Results are appended in recurrence order and the whole is cut to
 * mMaxOccurrences. startService checks the limit and generators, and generateOccurrences first
 * asserts the service is running.
 */
package com.drasatia.schedule;

import com.drasatia.domain.schedule.AbstractRecurrence;
import com.drasatia.domain.schedule.ExceptionalRecurrence;
import com.drasatia.domain.schedule.Occurrence;
import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceRange;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.domain.schedule.ScheduleValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import neo.nursery.AbstractNurseryService;

import org.apache.commons.lang.Validate;

public class OccurrenceHelper extends AbstractNurseryService {
    /**
     * Caps both each generator call and the combined result; startService requires it to be
     * positive.
     */
    private int mMaxOccurrences = 100;
    private OccurrenceGenerator[] mGenerators;

    private final OccurrenceDateComparator mOccurrenceDateComparator = new OccurrenceDateComparator();

    public int getMaxOccurrences() {
        return mMaxOccurrences;
    }

    public void setMaxOccurrences(final int pMaxOccurrences) {
        mMaxOccurrences = pMaxOccurrences;
    }

    public OccurrenceGenerator[] getGenerators() {
        return mGenerators;
    }

    public void setGenerators(final OccurrenceGenerator... pGenerators) {
        mGenerators = pGenerators;
    }

    @Override
    protected void startService() throws Exception {
        Validate.isTrue(mMaxOccurrences > 0, "maxOccurrences is not positive: ", mMaxOccurrences);
        Validate.notEmpty(mGenerators, "generator list is empty");
    }

    @Override
    protected void stopService() throws Exception {
    }

    /**
     * Generate all occurrences represented by the input <code>pSchedule</code>,
     * there is maximum number occurrence limit to prevent generating too many occurrencs.
     *
     * @param pSchedule
     *
     * @return List of <code>Occurrence</code>s that represent all possible
     *         times that an event in the <code>pSchedule</code> can occur.
     */
    public List<Occurrence> generateOccurrences(final Schedule pSchedule) {
        assertServiceRunning();
        Validate.notNull(pSchedule, "Schedule may not be null");
        if (!ScheduleValidator.isValid(pSchedule)) {
            mLogger.warn("Schedule is invalid, will return empty list: " + pSchedule);
            return Collections.emptyList();
        }

        final List<Occurrence> occurrences = new ArrayList<Occurrence>();
        final List<Recurrence> recurrences = pSchedule.getRecurrences();
        for (Recurrence recurrence : recurrences) {
            final OccurrenceGenerator generator = getOccurrenceGenerator(recurrence);
            final List<ExceptionalRecurrence> exceptionalRecurrenceList = recurrence.getExceptions();
            final List<Occurrence> occurrenceList = generator.generate(recurrence, mMaxOccurrences, pSchedule.getTimeZone());
            // The binary search below assumes this list is in date order.
            Collections.sort(occurrenceList);

            // Exceptions are generated within the parent recurrence's range, not a range of their
            // own.
            final RecurrenceRange range = recurrence.getRecurrenceRange();
            for (ExceptionalRecurrence exceptionalRecurrence : exceptionalRecurrenceList) {
                final OccurrenceGenerator exceptionGenerator = getOccurrenceGenerator(exceptionalRecurrence);
                final List<Occurrence> exceptionList = exceptionGenerator.generate(exceptionalRecurrence, mMaxOccurrences, range, pSchedule.getTimeZone());
                Collections.sort(exceptionList);

                for (Occurrence occurrence : exceptionList) {
                    int position = Collections.binarySearch(occurrenceList, occurrence, mOccurrenceDateComparator);
                    if (position >= 0) {
                        // found an Occurrence on the same date.

                        int next;
                        int previous;
                        // an exception with start and end time replaces the Occurrence, otherwise it removes it.
                        if (occurrence.getStartTime() != null && occurrence.getEndTime() != null) {

                            occurrenceList.set(position, occurrence);
                            // check all Occurrence following the index for possibly same Date.
                            next = position + 1;
                            previous = position - 1;
                        } else {
                            // remove the Occurrence with same date.
                            occurrenceList.remove(position);
                            // After a removal the next element has shifted into position, so the
                            // forward scan starts there rather than one later.
                            next = position;
                            previous = position - 1;
                        }


                        // remove all following Occurrences on the same date.
                        for (int i = next; i < occurrenceList.size() && mOccurrenceDateComparator.compare(occurrenceList.get(i), occurrence) == 0; ) {
                            // No increment: each removal shifts the next element into index i.
                            occurrenceList.remove(i);
                        }

                        // remove all previous Occurrences on the same date.
                        for (int i = previous; i >= 0 && mOccurrenceDateComparator.compare(occurrenceList.get(i), occurrence) == 0; i--) {
                            // Walking backwards, each removal leaves earlier indexes unchanged, so
                            // i-- reaches the next candidate.
                            occurrenceList.remove(i);
                        }

                    } else {
                        // didn't found occurrence with same date
                        if (occurrence.getStartTime() != null && occurrence.getEndTime() != null) {
                            // binarySearch returns minus the insertion point minus one, so -3
                            // inserts at index 2 and keeps date order; a timeless exception with
                            // no matching date changes nothing.
                            occurrenceList.add(-position - 1, occurrence);
                        }

                    }
                }
            }

            occurrences.addAll(occurrenceList);
        }

        // The list is not re-sorted across recurrences, so when the total exceeds the limit the
        // later recurrences lose occurrences. With a limit of 100 and two recurrences of 80 each,
        // the second keeps only 20.
        if (occurrences.size() > mMaxOccurrences) {
            occurrences.subList(mMaxOccurrences, occurrences.size()).clear();
        }
        return Collections.unmodifiableList(new ArrayList<Occurrence>(occurrences));

    }

    /**
     * Returns the first generator in array order whose supports() accepts the recurrence, so order
     * matters if more than one would match; if none matches, it throws IllegalArgumentException.
     */
    private OccurrenceGenerator getOccurrenceGenerator(
            AbstractRecurrence pRecurrence) {
        for (OccurrenceGenerator generator : mGenerators) {
            if (generator.supports(pRecurrence)) {
                return generator;
            }
        }
        throw new IllegalArgumentException(
                "No OccurrenceGenerator found for schedule: " + pRecurrence);
    }

    private static class OccurrenceDateComparator implements Comparator<Occurrence> {

        @Override
        public int compare(final Occurrence pOccurrence1, final Occurrence pOccurrence2) {
            // Ignores time of day, so two occurrences on one date compare equal; this lets a
            // single exception find and clear every occurrence on its date.
            return pOccurrence1.getDate().compareTo(pOccurrence2.getDate());
        }

    }

}

package com.drasatia.domain.schedule;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A recurrence of a schedule: it repeats by its type within its range, and its exceptions close or
 * change some of its occurrences or add others.
 */
public class Recurrence extends AbstractRecurrence {
    private RecurrenceRange mRecurrenceRange;
    private final List<ExceptionalRecurrence> mExceptions = new ArrayList<ExceptionalRecurrence>();

    public Recurrence(final RecurrenceType pRecurrenceType) {
        super(pRecurrenceType);
    }

    public RecurrenceRange getRecurrenceRange() {
        return mRecurrenceRange;
    }

    public void setRecurrenceRange(final RecurrenceRange pRecurrenceRange) {
        mRecurrenceRange = pRecurrenceRange;
    }

    /**
     * @return the exceptions, in the order they apply; add to this list to add one.
     */
    public List<ExceptionalRecurrence> getExceptions() {
        return mExceptions;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).appendSuper(super.toString()).append("range", mRecurrenceRange)
                .append("exceptions", mExceptions).toString();
    }
}

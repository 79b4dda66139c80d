package com.drasatia.domain.schedule;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * An exception to a recurrence, within the recurrence's range. On the dates it gives, a closed
 * exception removes the recurrence's occurrences; an open one gives its own times instead, and adds
 * an occurrence where the recurrence has none.
 */
public class ExceptionalRecurrence extends AbstractRecurrence {
    private boolean mClosed;

    public ExceptionalRecurrence(final RecurrenceType pRecurrenceType) {
        super(pRecurrenceType);
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void setClosed(final boolean pClosed) {
        mClosed = pClosed;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).appendSuper(super.toString()).append("closed", mClosed).toString();
    }
}

package com.drasatia.domain.schedule;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.joda.time.LocalDate;

/**
 * The dates between which a recurrence occurs, both included. A null end date leaves the range
 * open, so that only the cap on occurrences ends it.
 */
public class RecurrenceRange {
    private LocalDate mStartDate;
    private LocalDate mEndDate;

    public LocalDate getStartDate() {
        return mStartDate;
    }

    public void setStartDate(final LocalDate pStartDate) {
        mStartDate = pStartDate;
    }

    public LocalDate getEndDate() {
        return mEndDate;
    }

    public void setEndDate(final LocalDate pEndDate) {
        mEndDate = pEndDate;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("startDate", mStartDate).append("endDate", mEndDate).toString();
    }
}

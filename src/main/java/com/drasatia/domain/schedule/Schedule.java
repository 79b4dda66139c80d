package com.drasatia.domain.schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.joda.time.DateTimeZone;

/**
 * When something happens: one or more recurrences, whose dates and times are in the schedule's
 * time zone (the default time zone unless set).
 */
public class Schedule {
    private final List<Recurrence> mRecurrences = new ArrayList<Recurrence>();
    private DateTimeZone mTimeZone = DateTimeZone.getDefault();

    public void addRecurrence(final Recurrence pRecurrence) {
        Validate.notNull(pRecurrence, "Recurrence may not be null");
        mRecurrences.add(pRecurrence);
    }

    /**
     * @return the recurrences in the order they were added; read only.
     */
    public List<Recurrence> getRecurrences() {
        return Collections.unmodifiableList(mRecurrences);
    }

    public DateTimeZone getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(final DateTimeZone pTimeZone) {
        Validate.notNull(pTimeZone, "Time zone may not be null");
        mTimeZone = pTimeZone;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("timeZone", mTimeZone).append("recurrences", mRecurrences)
                .toString();
    }
}

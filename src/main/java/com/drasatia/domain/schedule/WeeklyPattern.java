package com.drasatia.domain.schedule;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.joda.time.LocalTime;

/**
 * The week days on which a weekly recurrence occurs, with the start and end time of each of
 * those occurrences.
 */
public class WeeklyPattern {
    private LocalTime mStartTime;
    private LocalTime mEndTime;
    private Set<WeekDay> mWeekDays = EnumSet.noneOf(WeekDay.class);

    public LocalTime getStartTime() {
        return mStartTime;
    }

    public void setStartTime(final LocalTime pStartTime) {
        mStartTime = pStartTime;
    }

    public LocalTime getEndTime() {
        return mEndTime;
    }

    public void setEndTime(final LocalTime pEndTime) {
        mEndTime = pEndTime;
    }

    /**
     * @return the week days, Monday first; never null, empty when none are set.
     */
    public Set<WeekDay> getWeekDays() {
        return Collections.unmodifiableSet(mWeekDays);
    }

    /**
     * Keeps a copy of the given days; null sets no days.
     */
    public void setWeekDays(final Set<WeekDay> pWeekDays) {
        final Set<WeekDay> weekDays = EnumSet.noneOf(WeekDay.class);
        if (pWeekDays != null) {
            weekDays.addAll(pWeekDays);
        }
        mWeekDays = weekDays;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("startTime", mStartTime).append("endTime", mEndTime)
                .append("weekDays", mWeekDays).toString();
    }
}

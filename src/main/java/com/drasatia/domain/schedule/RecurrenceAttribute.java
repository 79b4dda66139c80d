package com.drasatia.domain.schedule;

import java.util.List;

import org.joda.time.LocalDate;

/**
 * The attributes a recurrence may carry, each with the type of its value.
 */
public enum RecurrenceAttribute {
    /**
     * The date of a single occurrence ({@link RecurrenceType#NONE}), a <code>LocalDate</code>.
     */
    DATE(LocalDate.class),
    /**
     * The number of weeks between active weeks ({@link RecurrenceType#WEEKLY}), an
     * <code>Integer</code>; 1 when missing.
     */
    INTERVAL(Integer.class),
    /**
     * The week days and times of a weekly recurrence, a <code>List</code> of
     * {@link WeeklyPattern}s.
     */
    WEEKLY_PATTERNS(List.class),
    /**
     * The day of the month, 1 to 31 ({@link RecurrenceType#MONTHLY_DATE}), an <code>Integer</code>.
     */
    DATE_OF_MONTH(Integer.class),
    /**
     * The week of the month, 1 (the first) to 5 (the last) ({@link RecurrenceType#MONTHLY_WEEK_DAY}),
     * an <code>Integer</code>.
     */
    WEEK_OF_MONTH(Integer.class),
    /**
     * The day of the week ({@link RecurrenceType#MONTHLY_WEEK_DAY}), a {@link WeekDay}.
     */
    WEEK_DAY(WeekDay.class);

    private final Class<?> mValueType;

    private RecurrenceAttribute(final Class<?> pValueType) {
        mValueType = pValueType;
    }

    /**
     * @return the class every value of this attribute is an instance of.
     */
    public Class<?> getValueType() {
        return mValueType;
    }
}

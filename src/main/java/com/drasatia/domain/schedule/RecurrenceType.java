package com.drasatia.domain.schedule;

/**
 * How a recurrence repeats. Each type reads its own {@link RecurrenceAttribute}s.
 */
public enum RecurrenceType {
    /**
     * No repetition: one occurrence on the {@link RecurrenceAttribute#DATE}.
     */
    NONE,
    /**
     * Every day of the recurrence range.
     */
    DAILY,
    /**
     * On the week days of the {@link RecurrenceAttribute#WEEKLY_PATTERNS}, every
     * {@link RecurrenceAttribute#INTERVAL} weeks.
     */
    WEEKLY,
    /**
     * On the {@link RecurrenceAttribute#DATE_OF_MONTH} of each month.
     */
    MONTHLY_DATE,
    /**
     * On the {@link RecurrenceAttribute#WEEK_OF_MONTH}-th {@link RecurrenceAttribute#WEEK_DAY} of
     * each month.
     */
    MONTHLY_WEEK_DAY
}

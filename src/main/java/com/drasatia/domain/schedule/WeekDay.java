package com.drasatia.domain.schedule;

/**
 * The days of the week, Monday first, so that <code>EnumSet.range(MONDAY, FRIDAY)</code> gives the
 * working days.
 */
public enum WeekDay {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY
}

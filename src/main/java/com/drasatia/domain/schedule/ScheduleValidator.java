package com.drasatia.domain.schedule;

import java.util.List;

import org.joda.time.LocalDate;

/**
 * Tells whether a schedule has what its occurrences are computed from: each recurrence the
 * attributes its type reads, a range with a start date (not after the end date) for every
 * repeating recurrence or exception, and no daily exceptions.
 */
public final class ScheduleValidator {

    private static final int FIRST_WEEK = 1;
    private static final int LAST_WEEK = 5;
    private static final int LAST_DATE_OF_MONTH = 31;

    private ScheduleValidator() {
    }

    /**
     * @return true if occurrences can be generated for the schedule; false for null.
     */
    public static boolean isValid(final Schedule pSchedule) {
        if (pSchedule == null || pSchedule.getTimeZone() == null) {
            return false;
        }
        for (Recurrence recurrence : pSchedule.getRecurrences()) {
            if (!isValid(recurrence)) {
                return false;
            }
            boolean repeats = recurrence.getRecurrenceType() != RecurrenceType.NONE;
            for (ExceptionalRecurrence exception : recurrence.getExceptions()) {
                // Exceptions are generated within the recurrence's range, and daily ones not at all.
                if (exception == null || exception.getRecurrenceType() == RecurrenceType.DAILY
                        || !isValid(exception)) {
                    return false;
                }
                repeats |= exception.getRecurrenceType() != RecurrenceType.NONE;
            }
            if (repeats && !isValid(recurrence.getRecurrenceRange())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValid(final RecurrenceRange pRange) {
        if (pRange == null || pRange.getStartDate() == null) {
            return false;
        }
        return pRange.getEndDate() == null || !pRange.getEndDate().isBefore(pRange.getStartDate());
    }

    private static boolean isValid(final AbstractRecurrence pRecurrence) {
        if (pRecurrence == null) {
            return false;
        }
        switch (pRecurrence.getRecurrenceType()) {
            case NONE:
                return pRecurrence.getAttributeValue(RecurrenceAttribute.DATE) instanceof LocalDate;
            case DAILY:
                return true;
            case WEEKLY:
                return isValidWeekly(pRecurrence);
            case MONTHLY_DATE:
                return isBetween(pRecurrence.getAttributeValue(RecurrenceAttribute.DATE_OF_MONTH), 1,
                        LAST_DATE_OF_MONTH);
            case MONTHLY_WEEK_DAY:
                return isBetween(pRecurrence.getAttributeValue(RecurrenceAttribute.WEEK_OF_MONTH), FIRST_WEEK,
                        LAST_WEEK) && pRecurrence.getAttributeValue(RecurrenceAttribute.WEEK_DAY) != null;
            default:
                return false;
        }
    }

    /**
     * A weekly recurrence needs at least one pattern, each with at least one week day, and an
     * interval of at least one week when it has one.
     */
    private static boolean isValidWeekly(final AbstractRecurrence pRecurrence) {
        final Object interval = pRecurrence.getAttributeValue(RecurrenceAttribute.INTERVAL);
        if (interval != null && !isBetween(interval, 1, Integer.MAX_VALUE)) {
            return false;
        }
        final List<?> patterns = (List<?>) pRecurrence.getAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS);
        if (patterns == null || patterns.isEmpty()) {
            return false;
        }
        for (Object pattern : patterns) {
            if (!(pattern instanceof WeeklyPattern) || ((WeeklyPattern) pattern).getWeekDays().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBetween(final Object pValue, final int pMin, final int pMax) {
        return pValue instanceof Integer && (Integer) pValue >= pMin && (Integer) pValue <= pMax;
    }
}

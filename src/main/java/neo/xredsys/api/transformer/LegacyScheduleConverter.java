/*
 * Converts a legacy article schedule into a new Schedule that holds at most one Recurrence.
 * fromLegacySchedule maps the legacy numeric recurrence type to a RecurrenceType. The per-type
 * helpers read string keys from the legacy recurrence map into an EnumMap of attributes. The
 * method then builds the Recurrence and its range and copies those attributes onto it. Anything
 * the new model cannot hold is logged as a warning and dropped: daily or monthly intervals other
 * than 1, range occurrence counts, and yearly schedules.
 */
package neo.xredsys.api.transformer;

import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.RecurrenceRange;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.domain.schedule.WeekDay;
import com.drasatia.domain.schedule.WeeklyPattern;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Converts legacy schedule to new schedule. This is a best effort conversion that will log
 * conversion problems and may loose attributes that can't be mapped properly.
 *
 */
class LegacyScheduleConverter {
    private static final Logger mLogger = Logger.getLogger(LegacyScheduleConverter.class);

    /**
     * Monday through Friday inclusive, in WeekDay declaration order; used as the weekday set when
     * a legacy daily schedule's interval is "weekdays".
     */
    private static final Set<WeekDay> WEEK_DAYS = EnumSet.range(WeekDay.MONDAY, WeekDay.FRIDAY);

    /**
     * Convert legacy schedule.
     *
     * @param pSchedule Legacy schedule, may be null.
     * @return New schedule, or null if argument was null.
     */
    public static Schedule fromLegacySchedule(neo.util.article.Schedule pSchedule) {
        if (pSchedule == null) {
            return null;
        }

        Schedule schedule = new Schedule();

        // Each branch only adds entries here, because the Recurrence itself can be built only
        // after the switch has chosen its type. The EnumMap applies the entries in enum
        // declaration order at the end.
        Map<RecurrenceAttribute, Object> recurrenceAttributes = new EnumMap<RecurrenceAttribute, Object>(RecurrenceAttribute.class);
        RecurrenceType recurrenceType;

        Map<String, Object> recurrenceMap = pSchedule.getRecurrenceMap();

        // A schedule without recurrence becomes a NONE recurrence whose DATE is the calendar date
        // of the start time; start and end times are still set below.
        if (!pSchedule.hasRecurrence()) {
            recurrenceType = RecurrenceType.NONE;
            recurrenceAttributes.put(RecurrenceAttribute.DATE, toDate(pSchedule.getStartTime()));
        } else {
            switch (pSchedule.getRecurrenceType()) {
                case 1: // daily
                    Object interval = recurrenceMap.get("interval");
                    // Example: legacy daily with interval "weekdays" (any case) becomes WEEKLY
                    // every 1 week, Monday to Friday, with the legacy start and end times in the
                    // pattern. Any other interval, including a number, stays DAILY.
                    if (interval != null && "weekdays".equalsIgnoreCase(interval.toString())) {
                        recurrenceType = RecurrenceType.WEEKLY;
                        recurrenceAttributes.put(RecurrenceAttribute.INTERVAL, 1);
                        WeeklyPattern pattern = new WeeklyPattern();
                        pattern.setStartTime(toTime(pSchedule.getStartTime()));
                        pattern.setEndTime(toTime(pSchedule.getEndTime()));
                        pattern.setWeekDays(WEEK_DAYS);
                        recurrenceAttributes.put(RecurrenceAttribute.WEEKLY_PATTERNS, Collections.singletonList(pattern));
                    } else {
                        recurrenceType = RecurrenceType.DAILY;
                        // DAILY adds no attributes; the helper only warns, so a legacy "every 3
                        // days" is converted as every day.
                        convertDailyAttributes(recurrenceMap);
                    }
                    break;

                case 2: // weekly
                    recurrenceType = RecurrenceType.WEEKLY;
                    convertWeeklyAttributes(pSchedule, recurrenceAttributes, recurrenceMap);
                    break;

                case 3: // monthly
                    // A weekOfMonth key selects the week-day form, such as the 2nd Tuesday;
                    // without that key, the legacy date key gives a fixed day of the month.
                    if (recurrenceMap.get("weekOfMonth") == null) {
                        recurrenceType = RecurrenceType.MONTHLY_DATE;
                        convertMonthlyDateAttributes(recurrenceAttributes, recurrenceMap);
                    } else {
                        recurrenceType = RecurrenceType.MONTHLY_WEEK_DAY;
                        convertMonthlyWeekDayAttributes(recurrenceAttributes, recurrenceMap);
                    }
                    break;

                case 4: // yearly
                    mLogger.warn("Ignoring legacy yearly schedule");
                    // Returns the schedule with no recurrence added rather than null, so a yearly
                    // legacy schedule converts to an empty schedule.
                    return schedule;

                default:
                    // Codes outside 1 to 4 throw; StringScheduleTransformer catches this, logs it
                    // and yields null.
                    throw new IllegalArgumentException("Invalid recurrence type: " + pSchedule.getRecurrenceType());
            }
        }

        Recurrence recurrence = new Recurrence(recurrenceType);
        if (recurrenceType != RecurrenceType.WEEKLY) {
            // start/end times are part of weekly recurrence, so don't set them in general
            recurrence.setStartTime(toTime(pSchedule.getStartTime()));
            recurrence.setEndTime(toTime(pSchedule.getEndTime()));
        }

        int occurrences = pSchedule.getRangeOccurrences();
        if (occurrences > 0) {
            // Range occurrences are not converted, only logged
            mLogger.warn("Ignoring legacy range occurrences=" + occurrences);
        }

        RecurrenceRange recurrenceRange = new RecurrenceRange();
        // Each end of the range is converted on its own, and a null legacy value leaves that end
        // null.
        recurrenceRange.setStartDate(toDate(pSchedule.getRangeStart()));
        recurrenceRange.setEndDate(toDate(pSchedule.getRangeEnd()));
        recurrence.setRecurrenceRange(recurrenceRange);

        for (Map.Entry<RecurrenceAttribute, Object> entry : recurrenceAttributes.entrySet()) {
            recurrence.setAttributeValue(entry.getKey(), entry.getValue());
        }

        schedule.addRecurrence(recurrence);
        return schedule;
    }

    private static void convertDailyAttributes(Map<String, Object> pRecurrenceMap) {
        // Daily w/Interval: not supported, ignore
        Integer interval = toInteger(pRecurrenceMap.get("interval"), 1);
        // A missing interval defaults to 1 and raises no warning. A non-numeric string makes
        // toInteger throw, but the caller has already routed "weekdays" to the weekly branch.
        if (interval != 1) {
            mLogger.warn("Ignoring legacy daily schedule interval=" + interval);
        }
    }

    /**
     * Unlike the daily and monthly helpers, this one keeps the interval, so a weekly interval of 2
     * becomes INTERVAL 2. The pattern carries the start and end times that fromLegacySchedule
     * leaves off WEEKLY recurrences. A weekdays value such as "mo,fr" becomes {MONDAY, FRIDAY}.
     */
    private static void convertWeeklyAttributes(neo.util.article.Schedule pSchedule, Map<RecurrenceAttribute, Object> pRecurrenceAttributes, Map<String, Object> pRecurrenceMap) {
        // Weekly w/Interval: ok
        pRecurrenceAttributes.put(RecurrenceAttribute.INTERVAL, toInteger(pRecurrenceMap.get("interval"), 1));

        // Weekly w/Weekdays: Time Pattern is ok.
        WeeklyPattern pattern = new WeeklyPattern();
        pattern.setStartTime(toTime(pSchedule.getStartTime()));
        pattern.setEndTime(toTime(pSchedule.getEndTime()));
        pattern.setWeekDays(toWeekDays(pRecurrenceMap.get("weekdays")));
        pRecurrenceAttributes.put(RecurrenceAttribute.WEEKLY_PATTERNS, Collections.singletonList(pattern));
    }

    private static void convertMonthlyDateAttributes(Map<RecurrenceAttribute, Object> pRecurrenceAttributes, Map<String, Object> pRecurrenceMap) {
        Integer interval = toInteger(pRecurrenceMap.get("interval"), 1);
        if (interval != 1) {
            mLogger.warn("Ignoring legacy monthly schedule interval=" + interval);
        }
        // A missing date key stores null here, not a default.
        pRecurrenceAttributes.put(RecurrenceAttribute.DATE_OF_MONTH, toInteger(pRecurrenceMap.get("date")));
    }

    private static void convertMonthlyWeekDayAttributes(Map<RecurrenceAttribute, Object> pRecurrenceAttributes, Map<String, Object> pRecurrenceMap) {
        Integer interval = toInteger(pRecurrenceMap.get("interval"), 1);
        if (interval != 1) {
            mLogger.warn("Ignoring legacy monthly schedule interval=" + interval);
        }
        // The day key holds a two-letter code, so "tu" gives TUESDAY.
        pRecurrenceAttributes.put(RecurrenceAttribute.WEEK_OF_MONTH, toInteger(pRecurrenceMap.get("weekOfMonth")));
        pRecurrenceAttributes.put(RecurrenceAttribute.WEEK_DAY, toWeekDay(pRecurrenceMap.get("day")));
    }

    /**
     * The Long is read as epoch milliseconds in the default time zone, as Joda's LocalDate(long)
     * does; toTime below works the same way for LocalTime, and null stays null in both.
     */
    private static LocalDate toDate(Long pValue) {
        if (pValue == null) {
            return null;
        } else {
            return new LocalDate(pValue);
        }
    }

    private static LocalTime toTime(Long pValue) {
        if (pValue == null) {
            return null;
        } else {
            return new LocalTime(pValue);
        }
    }

    private static Integer toInteger(Object pValue) {
        return toInteger(pValue, null);
    }

    /**
     * Only null returns the default. Integers pass through, and anything else is parsed from its
     * toString, so "3" gives 3 and a non-numeric value throws NumberFormatException.
     */
    private static Integer toInteger(Object pValue, Integer pDefaultValue) {
        if (pValue == null) {
            return pDefaultValue;
        } else if (pValue instanceof Integer) {
            return (Integer) pValue;
        }
        return Integer.parseInt(pValue.toString());
    }

    /**
     * Matching is case-insensitive on exact two-letter codes: "MO" gives MONDAY, while "mon" or "
     * mo" throws IllegalArgumentException.
     */
    private static WeekDay toWeekDay(Object pValue) {
        if (pValue == null) {
            return null;
        }

        String stringValue = pValue.toString();
        if ("mo".equalsIgnoreCase(stringValue)) {
            return WeekDay.MONDAY;
        } else if ("tu".equalsIgnoreCase(stringValue)) {
            return WeekDay.TUESDAY;
        } else if ("we".equalsIgnoreCase(stringValue)) {
            return WeekDay.WEDNESDAY;
        } else if ("th".equalsIgnoreCase(stringValue)) {
            return WeekDay.THURSDAY;
        } else if ("fr".equalsIgnoreCase(stringValue)) {
            return WeekDay.FRIDAY;
        } else if ("sa".equalsIgnoreCase(stringValue)) {
            return WeekDay.SATURDAY;
        } else if ("su".equalsIgnoreCase(stringValue)) {
            return WeekDay.SUNDAY;
        } else {
            throw new IllegalArgumentException("Wrong weekday value: " + stringValue);
        }
    }

    private static Set<WeekDay> toWeekDays(Object pValue) {
        if (pValue == null) {
            return null;
        }

        // Parts are not trimmed, so "mo, we" throws on " we". Duplicates collapse in the set
        // before it is copied into an EnumSet.
        String[] parts = pValue.toString().split(",");
        Set<WeekDay> weekDays = new HashSet<WeekDay>(parts.length);
        for (String part : parts) {
            weekDays.add(toWeekDay(part));
        }
        return EnumSet.copyOf(weekDays);
    }
}

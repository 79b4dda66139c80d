/*
 * Each test builds schedules from recurrences and exceptions with the small builders, then
 * occurrences runs them through a helper and renders each occurrence as "date HH:mm-HH:mm". The
 * rendered occurrences are joined in the list's toString form, such as "[2011-05-01 10:00-12:00]",
 * and compared whole, so order and format both count. createHelper reuses the shipped service when
 * the cap matches and otherwise starts a copy with its generators.
 */
package com.drasatia.schedule;

import static org.junit.Assert.assertEquals;

import com.drasatia.domain.schedule.AbstractRecurrence;
import com.drasatia.domain.schedule.ExceptionalRecurrence;
import com.drasatia.domain.schedule.Occurrence;
import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.RecurrenceRange;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.domain.schedule.WeekDay;
import com.drasatia.domain.schedule.WeeklyPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import neo.nursery.TestEngine;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

/**
 * Occurrences of schedules through the program's OccurrenceHelper, configured with its generators.
 */
public class OccurrenceHelperTest {

    /**
     * The program's helper, or one with its generators and another cap.
     */
    private static OccurrenceHelper createHelper(int pMaxOccurrences) throws Exception {
        OccurrenceHelper shipped = TestEngine.lookup("/com/drasatia/schedule/OccurrenceHelper");
        // The shipped service is reused only when its cap already matches.
        if (pMaxOccurrences == shipped.getMaxOccurrences()) {
            return shipped;
        }
        OccurrenceHelper helper = new OccurrenceHelper();
        helper.setMaxOccurrences(pMaxOccurrences);
        helper.setGenerators(shipped.getGenerators());
        // The copy gets the shipped generators and is started before it is returned, since it is
        // not a looked-up service.
        helper.doStartService();
        return helper;
    }

    private static String occurrences(Schedule pSchedule, int pMaxOccurrences) throws Exception {
        List<String> result = new ArrayList<String>();
        for (Occurrence occurrence : createHelper(pMaxOccurrences).generateOccurrences(pSchedule)) {
            // Rendered as, for example, "2011-05-01 10:00-12:00".
            result.add(occurrence.getDate() + " " + occurrence.getStartTime().toString("HH:mm") + "-"
                    + occurrence.getEndTime().toString("HH:mm"));
        }
        return result.toString();
    }

    private static Schedule schedule(Recurrence pRecurrence) {
        Schedule schedule = new Schedule();
        schedule.addRecurrence(pRecurrence);
        return schedule;
    }

    private static <T extends AbstractRecurrence> T times(T pRecurrence, String pStart, String pEnd) {
        pRecurrence.setStartTime(new LocalTime(pStart));
        pRecurrence.setEndTime(new LocalTime(pEnd));
        return pRecurrence;
    }

    private static Recurrence recurrence(RecurrenceType pType, String pStart, String pEnd) {
        // Every recurrence built here runs 10:00-12:00; pStart and pEnd are the dates of the
        // range, not times.
        Recurrence recurrence = times(new Recurrence(pType), "10:00", "12:00");
        RecurrenceRange range = new RecurrenceRange();
        range.setStartDate(new LocalDate(pStart));
        // A null end gives an open range, as capHolds uses.
        range.setEndDate(pEnd == null ? null : new LocalDate(pEnd));
        recurrence.setRecurrenceRange(range);
        return recurrence;
    }

    private static ExceptionalRecurrence exception(String pDate, boolean pClosed) {
        // An exception is a single-date entry: closed removes the occurrence on that date, and
        // open with times gives that date those times.
        ExceptionalRecurrence exception = new ExceptionalRecurrence(RecurrenceType.NONE);
        exception.setAttributeValue(RecurrenceAttribute.DATE, new LocalDate(pDate));
        exception.setClosed(pClosed);
        return exception;
    }

    /**
     * Each recurrence type has its generator. 2011 begins on a Saturday, and February and March
     * on a Tuesday; the weekly recurrence is every second week from the week of Wednesday 5
     * January, on Monday and Thursday.
     */
    @Test
    public void eachRecurrenceTypeGivesItsOccurrencesInItsRange() throws Exception {
        Recurrence single = times(new Recurrence(RecurrenceType.NONE), "10:00", "12:00");
        single.setAttributeValue(RecurrenceAttribute.DATE, new LocalDate("2011-05-01"));
        // A recurrence of type NONE yields just its one date.
        assertEquals("[2011-05-01 10:00-12:00]", occurrences(schedule(single), 100));

        // Both ends of the range are included, across the month boundary: 30 and 31 January and 1
        // February.
        assertEquals("[2011-01-30 10:00-12:00, 2011-01-31 10:00-12:00, 2011-02-01 10:00-12:00]",
                occurrences(schedule(recurrence(RecurrenceType.DAILY, "2011-01-30", "2011-02-01")), 100));

        Recurrence weekly = recurrence(RecurrenceType.WEEKLY, "2011-01-05", "2011-01-31");
        WeeklyPattern pattern = new WeeklyPattern();
        pattern.setStartTime(new LocalTime("09:00"));
        pattern.setEndTime(new LocalTime("10:00"));
        pattern.setWeekDays(EnumSet.of(WeekDay.MONDAY, WeekDay.THURSDAY));
        weekly.setAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS, Collections.singletonList(pattern));
        weekly.setAttributeValue(RecurrenceAttribute.INTERVAL, 2);
        // The pattern's 09:00-10:00 replaces the recurrence's times. Monday 3 January comes before
        // the start, so the first week gives only the 6th. The week of the 10th is skipped, then
        // the 17th and 20th follow. The week of the 24th is skipped, and the 31st ends the range,
        // so Thursday 3 February is out.
        assertEquals("[2011-01-06 09:00-10:00, 2011-01-17 09:00-10:00, 2011-01-20 09:00-10:00, "
                + "2011-01-31 09:00-10:00]", occurrences(schedule(weekly), 100));

        Recurrence monthlyDate = recurrence(RecurrenceType.MONTHLY_DATE, "2011-01-20", "2011-04-15");
        monthlyDate.setAttributeValue(RecurrenceAttribute.DATE_OF_MONTH, 15);
        // 15 January comes before the start on the 20th, so February is first; 15 April equals the
        // end and is included.
        assertEquals("[2011-02-15 10:00-12:00, 2011-03-15 10:00-12:00, 2011-04-15 10:00-12:00]",
                occurrences(schedule(monthlyDate), 100));

        Recurrence monthlyWeekDay = recurrence(RecurrenceType.MONTHLY_WEEK_DAY, "2011-01-01", "2011-04-30");
        monthlyWeekDay.setAttributeValue(RecurrenceAttribute.WEEK_OF_MONTH, 2);
        monthlyWeekDay.setAttributeValue(RecurrenceAttribute.WEEK_DAY, WeekDay.TUESDAY);
        // The second Tuesdays: 11 January after the first on the 4th, then 8 February and 8 March,
        // and 12 April after the 5th, since April begins on a Friday.
        assertEquals("[2011-01-11 10:00-12:00, 2011-02-08 10:00-12:00, 2011-03-08 10:00-12:00, "
                + "2011-04-12 10:00-12:00]", occurrences(schedule(monthlyWeekDay), 100));
    }

    @Test
    public void exceptionsCloseChangeAndMoveOccurrences() throws Exception {
        Recurrence recurrence = recurrence(RecurrenceType.MONTHLY_DATE, "2011-01-01", "2011-04-30");
        recurrence.setAttributeValue(RecurrenceAttribute.DATE_OF_MONTH, 15);
        recurrence.getExceptions().add(exception("2011-02-15", true));
        recurrence.getExceptions().add(times(exception("2011-03-15", false), "14:00", "16:00"));
        // February is closed, March keeps its date with 14:00-16:00, and January and April are
        // unchanged.
        assertEquals("[2011-01-15 10:00-12:00, 2011-03-15 14:00-16:00, 2011-04-15 10:00-12:00]",
                occurrences(schedule(recurrence), 100));

        Recurrence single = times(new Recurrence(RecurrenceType.NONE), "10:00", "12:00");
        single.setAttributeValue(RecurrenceAttribute.DATE, new LocalDate("2011-05-01"));
        single.getExceptions().add(exception("2011-05-01", true));
        single.getExceptions().add(times(exception("2011-05-03", false), "10:00", "12:00"));
        // Closing 1 May removes the only date, and the open exception adds 3 May.
        assertEquals("[2011-05-03 10:00-12:00]", occurrences(schedule(single), 100));
    }

    /**
     * An open daily range is cut by the cap, and so is the whole schedule.
     */
    @Test
    public void capHolds() throws Exception {
        Schedule schedule = schedule(recurrence(RecurrenceType.DAILY, "2011-01-01", null));
        Recurrence single = times(new Recurrence(RecurrenceType.NONE), "10:00", "12:00");
        single.setAttributeValue(RecurrenceAttribute.DATE, new LocalDate("2010-12-31"));
        schedule.addRecurrence(single);
        // With a cap of 3, the single occurrence on 2010-12-31 is left out though it is the
        // earliest, so the cap does not keep the three earliest dates.
        assertEquals("[2011-01-01 10:00-12:00, 2011-01-02 10:00-12:00, 2011-01-03 10:00-12:00]",
                occurrences(schedule, 3));
    }

    /**
     * The legacy converter leaves out what a legacy schedule lacks, such as the date of the month.
     */
    @Test
    public void invalidScheduleHasNoOccurrences() throws Exception {
        Recurrence recurrence = recurrence(RecurrenceType.MONTHLY_DATE, "2011-01-01", "2011-04-30");
        // The missing date of the month yields an empty list rather than an exception.
        assertEquals("[]", occurrences(schedule(recurrence), 100));
    }
}

/*
 * Exercises StringScheduleTransformer in both directions: transforming an XML string gives a
 * Schedule, and transforming a Schedule gives the XML string. roundTrip requires the written form
 * to match its input character for character. The legacy test passes the older attribute-based
 * format through the helper legacy, which insists on exactly one recurrence. The third test
 * captures the log4j output for the transformer's class while the transformer rejects an unknown
 * recurrence type. millis parses ISO timestamps with Joda, so the expected local times and dates
 * depend on the default time zone in the same way.
 */
package neo.xredsys.api.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.domain.schedule.WeekDay;
import com.drasatia.domain.schedule.WeeklyPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import neo.nursery.TestEngine;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

/**
 * Schedule fields are stored as schedule XML and read through this transformer; fields written in
 * the legacy schedule XML are converted to the schedule model, with the times of day and dates of
 * the default time zone.
 */
public class StringScheduleTransformerTest {

    /**
     * The input must already be in the exact form the transformer writes, including attribute
     * order, times with milliseconds and the self-closing range element, because the final check
     * compares strings.
     */
    @Test
    public void roundTrip() {
        // Three recurrences: a monthly one on the 15th with a closed exception day and a week-day
        // exception, one every second week on Monday and Thursday, and a single date. This gives
        // the count of 3 checked below.
        String xml = "<schedule xmlns=\"http://xmlns.drasatia.com/2011/schedule\" time-zone=\"Europe/Oslo\">"
                + "<recurrence type=\"monthly-date\" start-time=\"10:00:00.000\" end-time=\"12:00:00.000\">"
                + "<range start-date=\"2011-01-01\" end-date=\"2011-12-31\" />"
                + "<date-of-month>15</date-of-month>"
                + "<exception type=\"none\" closed=\"true\"><date>2011-03-15</date></exception>"
                + "<exception type=\"monthly-week-day\" start-time=\"14:30:00.000\" end-time=\"16:00:00.000\">"
                + "<week-of-month>2</week-of-month><week-day>tuesday</week-day></exception></recurrence>"
                + "<recurrence type=\"weekly\"><range start-date=\"2011-01-05\" />"
                + "<interval>2</interval><weekly-patterns>"
                + "<weekly-pattern start-time=\"09:00:00.000\" end-time=\"10:00:00.000\">"
                + "<week-day>monday</week-day><week-day>thursday</week-day></weekly-pattern>"
                + "</weekly-patterns></recurrence>"
                + "<recurrence type=\"none\"><date>2011-05-01</date></recurrence></schedule>";
        StringScheduleTransformer transformer = new StringScheduleTransformer();
        Schedule schedule = (Schedule) transformer.transform(xml);
        // The time-zone attribute is expected back as a TimeZone with the same ID.
        assertEquals("Europe/Oslo", schedule.getTimeZone().getID());
        assertEquals(3, schedule.getRecurrences().size());
        assertEquals(xml, transformer.transform(schedule));
    }

    @Test
    public void legacyWeeklyAndMonthlyWeekDaySchedulesKeepTheirPatternsTimesAndRange() {
        // Legacy type '2' with weekdays 'mo,we' is expected to become WEEKLY with Monday and
        // Wednesday. The schedule's start and end become the pattern's times, and the range's
        // start and end become its dates.
        Recurrence weekly = legacy(
            "<schedule start='2008-05-05T16:00:00Z' end='2008-05-05T18:00:00Z'>"
            + "<recurrence type='2' interval='2' weekdays='mo,we'/>"
            + "<range start='2008-05-01T12:00:00Z' end='2008-06-30T12:00:00Z'/></schedule>");
        assertEquals(RecurrenceType.WEEKLY, weekly.getRecurrenceType());
        assertEquals(2, weekly.getAttributeValue(RecurrenceAttribute.INTERVAL));
        WeeklyPattern pattern = (WeeklyPattern)
            ((List<?>) weekly.getAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS)).get(0);
        assertEquals(EnumSet.of(WeekDay.MONDAY, WeekDay.WEDNESDAY), pattern.getWeekDays());
        // new LocalTime(long) uses the default time zone, so 16:00Z is expected as 16:00 only
        // where the offset is zero. In another zone the expected time shifts with that zone's
        // offset.
        assertEquals(new LocalTime(millis("2008-05-05T16:00:00Z")), pattern.getStartTime());
        assertEquals(new LocalTime(millis("2008-05-05T18:00:00Z")), pattern.getEndTime());
        assertEquals(new LocalDate(millis("2008-05-01T12:00:00Z")), weekly.getRecurrenceRange().getStartDate());
        assertEquals(new LocalDate(millis("2008-06-30T12:00:00Z")), weekly.getRecurrenceRange().getEndDate());

        // Legacy type '3' with weekOfMonth and day is expected to become MONTHLY_WEEK_DAY. The
        // schedule's start gives the recurrence's start time. This XML has no range element.
        Recurrence monthly = legacy(
            "<schedule start='2008-01-08T10:00:00Z'><recurrence type='3' weekOfMonth='2' day='tu'/></schedule>");
        assertEquals(RecurrenceType.MONTHLY_WEEK_DAY, monthly.getRecurrenceType());
        assertEquals(2, monthly.getAttributeValue(RecurrenceAttribute.WEEK_OF_MONTH));
        assertEquals(WeekDay.TUESDAY, monthly.getAttributeValue(RecurrenceAttribute.WEEK_DAY));
        assertEquals(new LocalTime(millis("2008-01-08T10:00:00Z")), monthly.getStartTime());
    }

    /**
     * The transformer logs through SLF4J, which the program binds to log4j.
     */
    @Test
    public void aScheduleOfAnUnknownTypeIsNoScheduleAndItsFailureIsLogged() throws Exception {
        // Uses the configured instance rather than a new one, so the program's own setup is
        // exercised.
        StringScheduleTransformer transformer = TestEngine.lookup("/com/drasatia/transformers/StringSchedule");
        final List<String> logged = new ArrayList<String>();
        // Collects each rendered message in a list. close and requiresLayout must be implemented;
        // no layout is needed because only the message text is read.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent pEvent) {
                logged.add(pEvent.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        // Attaches to the logger named after the transformer class, which receives the
        // transformer's SLF4J messages through the log4j binding.
        Logger logger = Logger.getLogger(StringScheduleTransformer.class);
        logger.addAppender(appender);
        // The appender is removed in finally, even when the assertion fails, so it does not keep
        // collecting messages in later tests in the same JVM.
        try {
            // "hourly" is not a known recurrence type: the transformer is expected to return null
            // rather than throw.
            assertNull(transformer.transform("<schedule xmlns=\"http://xmlns.drasatia.com/2011/schedule\">"
                    + "<recurrence type=\"hourly\"/></schedule>"));
        } finally {
            logger.removeAppender(appender);
        }
        // Exactly one message is expected, with this text.
        assertEquals(Collections.singletonList("Exception occurred while parsing schedule xml"), logged);
    }

    /**
     * Parses legacy XML with a new transformer and returns its single recurrence, failing if there
     * are none or several.
     */
    private static Recurrence legacy(String pXml) {
        Schedule schedule = (Schedule) new StringScheduleTransformer().transform(pXml);
        assertEquals(1, schedule.getRecurrences().size());
        return schedule.getRecurrences().get(0);
    }

    private static long millis(String pTime) {
        // DateTime parses the ISO string, and the trailing Z marks it as UTC, so the instant does
        // not depend on the default zone.
        return new DateTime(pTime).getMillis();
    }
}

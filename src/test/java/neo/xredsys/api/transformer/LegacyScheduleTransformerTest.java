package neo.xredsys.api.transformer;

import static org.junit.Assert.assertEquals;

import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.domain.schedule.WeekDay;
import com.drasatia.domain.schedule.WeeklyPattern;

import java.util.EnumSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

/**
 * Schedule fields written in the legacy schedule XML are read through the transformer and
 * converted to the schedule model; times of day and dates are those of the default time zone.
 */
public class LegacyScheduleTransformerTest {

    private static Recurrence transform(String pXml) {
        Schedule schedule = (Schedule) new StringScheduleTransformer().transform(pXml);
        assertEquals(1, schedule.getRecurrences().size());
        return schedule.getRecurrences().get(0);
    }

    private static long millis(String pTime) {
        return new DateTime(pTime).getMillis();
    }

    @Test
    public void weeklyScheduleKeepsIntervalDaysTimesAndRange() {
        Recurrence recurrence = transform(
            "<schedule start='2008-05-05T16:00:00Z' end='2008-05-05T18:00:00Z'>"
            + "<recurrence type='2' interval='2' weekdays='mo,we'/>"
            + "<range start='2008-05-01T12:00:00Z' end='2008-06-30T12:00:00Z'/></schedule>");

        assertEquals(RecurrenceType.WEEKLY, recurrence.getRecurrenceType());
        assertEquals(2, recurrence.getAttributeValue(RecurrenceAttribute.INTERVAL));
        WeeklyPattern pattern = (WeeklyPattern)
            ((List<?>) recurrence.getAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS)).get(0);
        assertEquals(EnumSet.of(WeekDay.MONDAY, WeekDay.WEDNESDAY), pattern.getWeekDays());
        assertEquals(new LocalTime(millis("2008-05-05T16:00:00Z")), pattern.getStartTime());
        assertEquals(new LocalTime(millis("2008-05-05T18:00:00Z")), pattern.getEndTime());
        assertEquals(new LocalDate(millis("2008-05-01T12:00:00Z")), recurrence.getRecurrenceRange().getStartDate());
        assertEquals(new LocalDate(millis("2008-06-30T12:00:00Z")), recurrence.getRecurrenceRange().getEndDate());
    }

    @Test
    public void monthlyScheduleOnAWeekDayKeepsWeekAndDay() {
        Recurrence recurrence = transform(
            "<schedule start='2008-01-08T10:00:00Z'><recurrence type='3' weekOfMonth='2' day='tu'/></schedule>");

        assertEquals(RecurrenceType.MONTHLY_WEEK_DAY, recurrence.getRecurrenceType());
        assertEquals(2, recurrence.getAttributeValue(RecurrenceAttribute.WEEK_OF_MONTH));
        assertEquals(WeekDay.TUESDAY, recurrence.getAttributeValue(RecurrenceAttribute.WEEK_DAY));
        assertEquals(new LocalTime(millis("2008-01-08T10:00:00Z")), recurrence.getStartTime());
    }
}

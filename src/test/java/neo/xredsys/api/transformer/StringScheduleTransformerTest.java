package neo.xredsys.api.transformer;

import static org.junit.Assert.assertEquals;

import com.drasatia.domain.schedule.Schedule;

import org.junit.Test;

/**
 * Schedule fields are stored as schedule XML and read through this transformer.
 */
public class StringScheduleTransformerTest {

    @Test
    public void roundTrip() {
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
        assertEquals("Europe/Oslo", schedule.getTimeZone().getID());
        assertEquals(3, schedule.getRecurrences().size());
        assertEquals(xml, transformer.transform(schedule));
    }
}

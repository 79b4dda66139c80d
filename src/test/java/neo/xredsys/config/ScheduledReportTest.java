/*
 * Checks ScheduledReport's two outputs: a JSON list with one entry per status source, and a text
 * report that can reset the figures. The first test fills a CompositeHitCollector by hand and
 * registers it as a source. The second uses the program's configured report: it captures the log4j
 * output for that class, fires handleAlarm and waits for the logged report.
 */
package neo.xredsys.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drasatia.common.util.JSONMap;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import neo.nursery.TestEngine;
import neo.util.stats.CompositeHitCollector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * The scheduled report gathers the figures of its status sources; a report with reset starts
 * the figures afresh, the JSON report leaves them.
 */
public class ScheduledReportTest {

    @Test
    public void reportShowsCollectedHitsAndResetStartsAfresh() {
        CompositeHitCollector alarms = new CompositeHitCollector();
        // Two hits lasting 30 and 10, with the second passed false, give hits=2 and failures=1,
        // totalTime=40, averageTime 40/2=20 and maxTime=30, as the text report expects.
        alarms.getHitCollector("PoolCleaner").hit(30, true);
        alarms.getHitCollector("PoolCleaner").hit(10, false);
        ScheduledReport report = new ScheduledReport();
        report.addStatusSource("alarms", alarms);

        // Reading the JSON report leaves the figures as they are, so the text report below still
        // shows them.
        JSONMap.JSONList json = report.getJSONReport();
        assertEquals(1, json.size());
        Map<?, ?> source = (Map<?, ?>) json.get(0);
        assertEquals("alarms", source.get("name"));
        Map<?, ?> poolCleaner = (Map<?, ?>) ((Map<?, ?>) source.get("status")).get("PoolCleaner");
        assertEquals(2L, ((Number) poolCleaner.get("hits")).longValue());
        assertEquals(1L, ((Number) poolCleaner.get("failures")).longValue());

        // getReport(true) reports and then resets, so the next report shows zero hits and
        // failures.
        String text = report.getReport(true);
        assertTrue(text, text.contains("alarms.PoolCleaner: hits=2, failures=1, totalTime=40, averageTime=20, maxTime=30"));
        assertTrue(report.getReport().contains("alarms.PoolCleaner: hits=0, failures=0"));
    }

    @Test
    public void theProgramsReportLogsItsConfiguredSourcesWhenItsAlarmGoesOff() throws Exception {
        ScheduledReport report = TestEngine.lookup("/neo/io/services/ScheduledReport");
        // A blocking queue lets the test wait for a message that may be logged from another
        // thread; poll returns null after 10 seconds if nothing arrives.
        final BlockingQueue<String> logged = new LinkedBlockingQueue<String>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent pEvent) {
                logged.add(pEvent.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        Logger logger = Logger.getLogger(ScheduledReport.class);
        logger.addAppender(appender);
        try {
            report.handleAlarm();
            String text = logged.poll(10, TimeUnit.SECONDS);
            assertNotNull(text);
            assertTrue(text, text.startsWith("Status report\n"));
            // the content manager counts its operations by class since the start
            assertTrue(text, text.matches("(?s).*\nContentManager\\.[^:]+: hits=[1-9].*"));
            assertTrue(text, text.contains("\nAlarmManager"));
            assertTrue(text, text.contains("\nEventsHandled"));
        } finally {
            // Removing the appender in finally keeps it off the shared logger if an assertion
            // fails.
            logger.removeAppender(appender);
        }
    }
}

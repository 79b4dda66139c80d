/*
 * Checks one run of the binary clean-up. Three binaries are stored, and two of them are backdated
 * in BinaryInfo over JDBC. One of those two is then tied to a content row in
 * ContentBinaryRelation, and the service's alarm handler is called directly. Afterwards only the
 * old binary with no relation may be gone, and the service's hit statistics must show no failures.
 */
package com.drasatia.storage;

import static com.drasatia.storage.StorageTestSupport.named;
import static com.drasatia.storage.StorageTestSupport.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import neo.nursery.TestEngine;
import neo.services.schedule.Schedule;
import neo.util.stats.HitCollector;

import org.junit.Test;

/**
 * The scheduled service that deletes the binaries no content refers to once they are older
 * than its hours.
 */
public class DeleteUnusedBinariesServiceTest {

    /** The content id of the relation this test writes; no article has it. */
    private static final int CONTENT_ID = -2020;

    @Test
    public void oldBinariesThatNoContentUsesAreDeleted() throws Exception {
        Storage storage = TestEngine.lookup("/com/drasatia/storage/Storage");
        URI unused = storage.create(stream("unused"), named("unused.txt"));
        URI used = storage.create(stream("used"), named("used.txt"));
        URI recent = storage.create(stream("recent"), named("recent.txt"));

        Connection connection = TestEngine.connect();
        try {
            PreparedStatement age = connection.prepareStatement(
                "UPDATE BinaryInfo SET lastModifiedDate = ? WHERE uri IN (?, ?)");
            // Sets the date to 48 hours ago (48 × 3600 × 1000 = 172,800,000 ms). The recent binary
            // is left out of the IN list and keeps its own date.
            age.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 48 * 3600 * 1000L));
            age.setString(2, unused.toString());
            age.setString(3, used.toString());
            // Two rows must change, which also checks that BinaryInfo.uri holds the URI string
            // exactly as create returned it.
            assertEquals(2, age.executeUpdate());
            // The subselect copies the binary's own identifier out of BinaryInfo, so the relation
            // needs no separate lookup.
            PreparedStatement refer = connection.prepareStatement("INSERT INTO ContentBinaryRelation "
                + "(contentIdentifier, binaryIdentifier) SELECT ?, binaryIdentifier FROM BinaryInfo WHERE uri = ?");
            refer.setInt(1, CONTENT_ID);
            refer.setString(2, used.toString());
            assertEquals(1, refer.executeUpdate());
        } finally {
            connection.close();
        }

        Schedule schedule = TestEngine.lookup("/com/drasatia/storage/DeleteUnusedBinariesSchedule");
        // The schedule only has to be running; on failure the assertion shows the schedule's own
        // service message.
        assertTrue(schedule.getServiceMessage(), schedule.isServiceRunning());
        DeleteUnusedBinariesService service = TestEngine.lookup("/com/drasatia/storage/DeleteUnusedBinariesService");
        assertTrue(service.getServiceMessage(), service.isServiceRunning());
        // Runs one pass at once instead of waiting for the schedule to fire.
        service.handleAlarm();

        assertFalse(storage.exists(unused));
        assertTrue(storage.exists(used));
        assertTrue(storage.exists(recent));
        HitCollector hits = TestEngine.lookup("/com/drasatia/storage/statistics/DeleteUnusedBinaries");
        assertEquals(0L, hits.getStatus(false).get("failures"));
    }
}

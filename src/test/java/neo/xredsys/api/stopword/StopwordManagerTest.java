/*
 * Checks that stop words an admin adds to a publication are returned by the manager and reported
 * when they occur in text, and that they stop being reported once deleted. Writes run as the admin
 * inside TestEngine.runAs, while reads and text checks run outside it. The single test depends on
 * its order of steps: add, read back, validate, delete, then validate again.
 */
package neo.xredsys.api.stopword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.drasatia.profile.util.StopwordUtil;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.xredsys.api.Publication;

import org.junit.Test;

/**
 * The stop words of a publication, kept in its resource by the admin and looked for in text.
 */
public class StopwordManagerTest {

    @Test
    public void theAdminsStopWordsAreFoundInTextUntilTheyAreDeleted() throws Exception {
        final Publication publication = TestEngine.createPublication("hcstopwords", "secret");
        final int id = publication.getId();
        Subject admin = TestEngine.login("hcstopwords_admin", "secret");
        final StopwordManager manager = StopwordUtil.getStopwordManager();
        // The two addStopwords calls add up: the second set joins the first rather than replacing
        // it, since all three words are expected at the next assertion.
        TestEngine.runAs(admin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                manager.addStopwords(new HashSet<String>(Arrays.asList("spam", "scam")), id);
                manager.addStopwords(Collections.singleton("søppel"), id);
                return null;
            }
        });
        // getStopwords is called here with the Publication and later with its id; both are
        // expected to give the same set.
        assertEquals(new HashSet<String>(Arrays.asList("spam", "scam", "søppel")), manager.getStopwords(publication));

        try {
            // validateStopwordOccurrences throws StopwordFoundException when a stop word occurs;
            // the exception's map is keyed by the checked text.
            StopwordUtil.validateStopwordOccurrences("Buy spam, more spam and a scam", id);
            fail("the stop words were not found");
        } catch (StopwordFoundException expected) {
            StopwordOccurrenceInfo found = (StopwordOccurrenceInfo) expected.getStopwordOccurrenceInfo()
                    .get("Buy spam, more spam and a scam");
            // "spam" occurs twice in the sentence and "scam" once, so two and one occurrences.
            assertEquals(2, found.getStopwordOccurrences("spam").size());
            assertEquals(1, found.getStopwordOccurrences("scam").size());
        }
        // "scamper" begins with "scam" yet is not a hit, so a stop word must match a whole word.
        assertFalse(StopwordUtil.getStopwordOccurrences("Spammers scamper", id).isStopwordFound());

        TestEngine.runAs(admin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                manager.deleteStopwords(new HashSet<String>(Arrays.asList("spam", "scam")), id);
                return null;
            }
        });
        // After the deletion the same text must not throw; reaching the next line is the check.
        StopwordUtil.validateStopwordOccurrences("Buy spam, more spam and a scam", id);
        // Only the word from the second add remains.
        assertEquals(Collections.singleton("søppel"), manager.getStopwords(id));
    }
}

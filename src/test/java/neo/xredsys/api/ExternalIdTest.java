package neo.xredsys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.URI;

import org.junit.Test;

/**
 * An external id is written as external://source/sourceid with both parts URI-encoded, and read
 * back from that form.
 */
public class ExternalIdTest {

    @Test
    public void partsWithReservedCharactersComeBackWhole() {
        URI uri = new ExternalId("news wire", "a/b+c#1?x%").toURI();
        assertEquals("external://news%20wire/a%2Fb+c%231%3Fx%25", uri.toString());

        ExternalId parsed = ExternalId.valueOf(uri);
        assertEquals("news wire", parsed.getSource());
        assertEquals("a/b+c#1?x%", parsed.getSourceId());
    }

    @Test
    public void malformedEscapesAreNoValidLink() {
        assertFalse(ExternalId.isValidExternalLink("external://wire/%zz"));
    }
}

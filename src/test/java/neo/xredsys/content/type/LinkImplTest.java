package neo.xredsys.content.type;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIME types a link field of a content type accepts, from its mime-type constraints.
 */
public class LinkImplTest {

    @Test
    public void testAllowedTypesAndRangesDecide() {
        LinkImpl link = new LinkImpl();
        link.addAllowedMimeType("image/*");
        link.addAllowedMimeType("application/pdf");

        assertTrue(link.isMimeTypeAllowed("image/jpeg"));
        assertTrue(link.isMimeTypeAllowed("IMAGE/PNG"));
        assertTrue(link.isMimeTypeAllowed("application/pdf; name=report.pdf"));
        assertFalse(link.isMimeTypeAllowed("text/plain"));
        assertFalse(link.isMimeTypeAllowed("imagejpeg"));
        assertFalse(link.isMimeTypeAllowed(" "));
    }

    @Test
    public void testNoRestrictionOrAllRangeTakesAnyParsableType() {
        LinkImpl open = new LinkImpl();
        assertTrue(open.isMimeTypeAllowed("video/mp4"));
        assertFalse(open.isMimeTypeAllowed("not a type"));

        LinkImpl all = new LinkImpl();
        all.addAllowedMimeType("text/html");
        all.addAllowedMimeType("*/*");
        assertTrue(all.isMimeTypeAllowed("video/mp4"));
    }
}

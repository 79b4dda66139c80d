package neo.xredsys.content.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drasatia.domain.Constraint;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * Parses a content type and turns it into the content descriptor that editors work from: labels
 * by locale, constraints and options.
 */
public class ArticleTypeTranslatorTest {

    private static final String XML = "<content-types xmlns='http://xmlns.drasatia.com/2008/content-type'"
            + " xmlns:ui='http://xmlns.drasatia.com/2008/ui'>"
            + "<content-type name='story'>"
            + "<ui:label>Story</ui:label><ui:label lang='no'>Sak</ui:label><ui:title-field>headline</ui:title-field>"
            + "<parameter name='com.drasatia.article.staging' value='false'/>"
            + "<panel name='main'>"
            + "<field name='headline' type='basic' mime-type='text/plain'>"
            + "<ui:label lang='no'>Tittel</ui:label>"
            + "<constraints><required>true</required><maxchars>10</maxchars></constraints></field>"
            + "<field name='tone' type='enumeration'>"
            + "<enumeration value='calm'><ui:label>Calm</ui:label><ui:label lang='no'>Rolig</ui:label></enumeration>"
            + "<enumeration value='loud'/></field>"
            + "<field name='image' type='link'><relation>com.drasatia.edit-media</relation>"
            + "<constraints><mime-type>image/*</mime-type></constraints></field>"
            + "</panel></content-type></content-types>";

    @Test
    public void testFieldsBecomeDescriptorsWithTheirConstraintsAndOptions() throws Exception {
        ContentTypeParser parser = new ContentTypeParser(new ByteArrayInputStream(XML.getBytes("UTF-8")), 1);
        parser.parseContentTypes();
        ArticleType story = parser.getContentTypes().get("STORY");

        ContentDescriptor descriptor = new ArticleTypeTranslator().toContentDescriptor(story,
                Arrays.asList(new Locale("no")), null, null);

        assertEquals("story", descriptor.getContentType());
        assertEquals("Sak", descriptor.getLabel());
        assertEquals("headline", descriptor.getTitleProperty().getName());
        assertEquals("image", descriptor.getBinaryProperty().getName());

        PropertyDescriptor headline = descriptor.getPropertyDescriptor("headline");
        assertEquals("Tittel", headline.getLabel());
        assertEquals(String.class, headline.getType());
        assertFalse(headline.isNullable());
        assertTrue(valid(headline, "Rain today"));
        assertFalse(valid(headline, "  "));
        assertFalse(valid(headline, "Rain all day"));

        SingleSelectionPropertyDescriptor tone = (SingleSelectionPropertyDescriptor) descriptor.getPropertyDescriptor("tone");
        List<EnumerationOption> options = tone.getOptions();
        assertNull(options.get(0));
        assertEquals(Arrays.asList("calm", "loud"), Arrays.asList(options.get(1).getValue(), options.get(2).getValue()));
        assertEquals(Arrays.asList("Rolig", "Loud"), Arrays.asList(options.get(1).getLabel(), options.get(2).getLabel()));
        assertTrue(tone.isNullable());

        PropertyDescriptor image = descriptor.getPropertyDescriptor("image");
        assertEquals(Link.class, image.getType());
        assertTrue(valid(image, new Link(URI.create("file:/a.png"), "edit-media", "image/png", "a")));
        assertFalse(valid(image, new Link(URI.create("file:/a.txt"), "edit-media", "text/plain", "a")));
        assertFalse(valid(image, null));
    }

    private static boolean valid(PropertyDescriptor pDescriptor, Object pValue) {
        for (Constraint constraint : pDescriptor.getConstraints()) {
            if (!constraint.isValid(pValue)) {
                return false;
            }
        }
        return true;
    }
}

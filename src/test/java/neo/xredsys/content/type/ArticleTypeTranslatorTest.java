/*
 * Checks that content-type XML read by ContentTypeParser and passed to ArticleTypeTranslator gives
 * a ContentDescriptor whose labels, property types, constraints and options match the XML, and
 * that the parser refuses a panel holding two fields of one name. Each test parses an in-memory
 * UTF-8 stream, calls parseContentTypes, and only then reads the type out of the parser's map. The
 * valid helper runs every constraint of a property against one value, so a value passes only when
 * no constraint rejects it.
 */
package neo.xredsys.content.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drasatia.domain.Constraint;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.Link;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import neo.util.stream.ValidationException;

import org.junit.Test;

/**
 * Parses a content type and turns it into the content descriptor that editors work from: labels
 * by locale, constraints and options.
 */
public class ArticleTypeTranslatorTest {

    /**
     * One type with a default and a Norwegian label, a title field and three fields: a required
     * plain-text headline of at most 10 characters with only a Norwegian label, an enumeration
     * with one labelled and one unlabelled value, and a link field limited to image MIME types.
     */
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
        // The type is declared as 'story' but looked up as "STORY"; the descriptor below still
        // reports the declared lower-case name.
        ArticleType story = parser.getContentTypes().get("STORY");

        // A locale list holding only "no" makes the translator pick the lang='no' labels wherever
        // they exist.
        ContentDescriptor descriptor = new ArticleTypeTranslator().toContentDescriptor(story,
                Arrays.asList(new Locale("no")), null, null);

        assertEquals("story", descriptor.getContentType());
        // "Sak" rather than "Story", because the Norwegian label matches the requested locale.
        assertEquals("Sak", descriptor.getLabel());
        assertEquals("headline", descriptor.getTitleProperty().getName());
        // The link field is the binary property here; it is the only link field in the type.
        assertEquals("image", descriptor.getBinaryProperty().getName());

        PropertyDescriptor headline = descriptor.getPropertyDescriptor("headline");
        // The headline declares only a Norwegian label, so "Tittel" is returned for the "no"
        // locale.
        assertEquals("Tittel", headline.getLabel());
        assertEquals(String.class, headline.getType());
        assertFalse(headline.isNullable());
        // "Rain today" has exactly 10 characters, which is still within maxchars 10.
        assertTrue(valid(headline, "Rain today"));
        // Only blanks fail the required constraint, so required means more than a non-null string.
        assertFalse(valid(headline, "  "));
        // "Rain all day" has 12 characters, two over maxchars.
        assertFalse(valid(headline, "Rain all day"));

        SingleSelectionPropertyDescriptor tone = (SingleSelectionPropertyDescriptor) descriptor.getPropertyDescriptor("tone");
        List<EnumerationOption> options = tone.getOptions();
        // The option list begins with a null entry, so the declared values sit at indexes 1 and 2.
        assertNull(options.get(0));
        assertEquals(Arrays.asList("calm", "loud"), Arrays.asList(options.get(1).getValue(), options.get(2).getValue()));
        // "loud" has no label at all, so its label is the value with a capital first letter.
        assertEquals(Arrays.asList("Rolig", "Loud"), Arrays.asList(options.get(1).getLabel(), options.get(2).getLabel()));
        // Tone declares no required constraint, and its descriptor is nullable.
        assertTrue(tone.isNullable());

        PropertyDescriptor image = descriptor.getPropertyDescriptor("image");
        assertEquals(Link.class, image.getType());
        assertTrue(valid(image, new Link(URI.create("file:/a.png"), "edit-media", "image/png", "a")));
        assertFalse(valid(image, new Link(URI.create("file:/a.txt"), "edit-media", "text/plain", "a")));
        // A null link fails at least one of the image constraints.
        assertFalse(valid(image, null));
    }

    @Test
    public void testArrayLinkFieldsBecomeListsOfLinksAndDefaultDatesKeepTheirHour() throws Exception {
        // A gallery type with a date field that has a value-if-unset and a link field marked as an
        // array.
        String xml = "<content-types xmlns='http://xmlns.drasatia.com/2008/content-type'"
                + " xmlns:ui='http://xmlns.drasatia.com/2008/ui'>"
                + "<content-type name='gallery'><ui:title-field>title</ui:title-field><panel name='main'>"
                + "<field name='title' type='basic' mime-type='text/plain'/>"
                + "<field name='shot' type='date'><ui:value-if-unset>2020-01-01T12:30:00Z</ui:value-if-unset></field>"
                + "<field name='images' type='link'><array/></field>"
                + "</panel></content-type></content-types>";
        ContentTypeParser parser = new ContentTypeParser(new ByteArrayInputStream(xml.getBytes("UTF-8")), 1);
        parser.parseContentTypes();

        ContentDescriptor descriptor = new ArticleTypeTranslator().toContentDescriptor(
                parser.getContentTypes().get("GALLERY"), Arrays.asList(Locale.ENGLISH), null, null);

        ListPropertyDescriptor images = (ListPropertyDescriptor) descriptor.getPropertyDescriptor("images");
        // The array element turns the link field into a list descriptor whose element type is
        // Link.
        assertEquals(Link.class, images.getElementDescriptor().getType());
        // The default keeps 12:30 UTC, so the value-if-unset is not cut down to the day.
        assertEquals(Date.from(Instant.parse("2020-01-01T12:30:00Z")),
                descriptor.getPropertyDescriptor("shot").getDefaultValue());
    }

    /**
     * The timeout makes the test fail if parsing does not end within 10 seconds.
     */
    @Test(timeout = 10000)
    public void testTwoFieldsNamedLikeTheirPanelAreReportedAsDuplicates() throws Exception {
        // The panel and both of its fields share the name body.
        String xml = "<content-types xmlns='http://xmlns.drasatia.com/2008/content-type'"
                + " xmlns:ui='http://xmlns.drasatia.com/2008/ui'>"
                + "<content-type name='story'><ui:title-field>body</ui:title-field><panel name='body'>"
                + "<field name='body' type='basic' mime-type='text/plain'/>"
                + "<field name='body' type='basic' mime-type='text/plain'/>"
                + "</panel></content-type></content-types>";
        ContentTypeParser parser = new ContentTypeParser(new ByteArrayInputStream(xml.getBytes("UTF-8")), 1);
        try {
            parser.parseContentTypes();
            fail("parsed");
        } catch (ValidationException expected) {
            // The message is compared exactly, including the error count prefix, the double spaces
            // and the closing newline, so any change to the error text breaks this test.
            assertEquals("1 errors : Duplicate field with name body (possible line number 1)  found in "
                    + " body (possible line number 1)  panel.\n", expected.getMessage());
        }
    }

    /**
     * Returns false at the first constraint that rejects the value and true when the property has
     * no constraints at all.
     */
    private static boolean valid(PropertyDescriptor pDescriptor, Object pValue) {
        for (Constraint constraint : pDescriptor.getConstraints()) {
            if (!constraint.isValid(pValue)) {
                return false;
            }
        }
        return true;
    }
}

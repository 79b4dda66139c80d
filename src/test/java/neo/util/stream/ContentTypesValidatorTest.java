package neo.util.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * The content-type validator checks /drasatia/content-type against the schema and then with the
 * content-type parser; the validators of the other resources get the streams after it.
 */
public class ContentTypesValidatorTest {

    private static final String CONTENT_TYPE = "/drasatia/content-type";

    private ContentTypesValidator mValidator;

    @Before
    public void setUp() {
        ImageVersionsValidator imageVersions = new ImageVersionsValidator();
        imageVersions.setSchemaResource("/neo/util/stream/image-version.rng");
        imageVersions.setResourceName("/drasatia/image-version");

        mValidator = new ContentTypesValidator();
        mValidator.setSchemaResource("/neo/util/stream/content-type.rng");
        mValidator.setResourceName(CONTENT_TYPE);
        mValidator.setNextValidator(imageVersions);
    }

    private static String contentType(String pTitleField, String pField) {
        return "<types xmlns='http://xmlns.drasatia.com/2008/content-type'"
               + " xmlns:ui='http://xmlns.drasatia.com/2008/ui'>\n"
               + "<content-type name='story'>\n"
               + "<ui:title-field>" + pTitleField + "</ui:title-field>\n"
               + "<panel name='main'>\n" + pField + "\n</panel>\n"
               + "</content-type>\n</types>";
    }

    private InputStream validate(String pName, String pXml) throws ValidationException {
        return mValidator.validate(pName, new ByteArrayInputStream(pXml.getBytes(StandardCharsets.UTF_8)));
    }

    private void assertRejected(String pName, String pXml, String pFault) {
        try {
            validate(pName, pXml);
            fail("accepted: " + pXml);
        } catch (ValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(pFault));
        }
    }

    @Test
    public void validDefinitionIsAcceptedWhole() throws Exception {
        String xml = contentType("title", "<field name='title' type='basic' mime-type='text/plain'/>");

        assertArrayEquals(xml.getBytes(StandardCharsets.UTF_8), IOUtils.toByteArray(validate(CONTENT_TYPE, xml)));
    }

    @Test
    public void schemaAndParserFaultsAreNamed() {
        assertRejected(CONTENT_TYPE, contentType("title", "<field name='title' type='basic'/>"),
                       "missing required attribute \"mime-type\"");
        assertRejected(CONTENT_TYPE, contentType("headline", "<field name='title' type='basic' mime-type='text/plain'/>"),
                       "title field is missing in content-type");
    }

    @Test
    public void eachResourceGoesToItsOwnValidator() throws Exception {
        assertRejected("/drasatia/image-version", "<versions><version><maxWidth pix='100'/></version></versions>",
                       "missing required attribute \"id\"");
        assertArrayEquals("key=value".getBytes(StandardCharsets.UTF_8),
                          IOUtils.toByteArray(validate("/drasatia/feature", "key=value")));
    }
}

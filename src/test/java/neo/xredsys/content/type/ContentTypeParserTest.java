package neo.xredsys.content.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

/**
 * A content type parsed from its XML: field types, enumeration options with their labels, and
 * the type's decorators.
 */
public class ContentTypeParserTest {

    private static final String XML =
        "<types xmlns='http://xmlns.drasatia.com/2008/content-type' xmlns:ui='http://xmlns.drasatia.com/2008/ui'>"
        + "<content-type name='story'><ui:title-field>TITLE</ui:title-field>"
        + "<ui:decorator name='teaser' class='com.example.TeaserDecorator'>"
        + "<ui:parameter name='size' value='2'/></ui:decorator>"
        + "<panel name='main'>"
        + "<field name='TITLE' type='basic' mime-type='text/plain'/>"
        + "<field name='PUBLISHED' type='date'/>"
        + "<field name='COLOR' type='enumeration'>"
        + "<enumeration value='dark red'/>"
        + "<enumeration value='BLUE'><ui:label>Navy</ui:label></enumeration>"
        + "</field></panel></content-type></types>";

    @Test
    public void fieldTypesOptionsAndDecoratorsAreParsed() throws Exception {
        ContentTypeParser parser = new ContentTypeParser(new ByteArrayInputStream(XML.getBytes("UTF-8")), 1);
        parser.parseContentTypes();
        ArticleType story = parser.getContentTypes().get("story");

        Field[] fields = story.getFields();
        assertEquals(new TypeImpl(Type.BASIC), fields[0].getType());
        assertNotEquals(fields[0].getType(), fields[1].getType());

        Option[] options = ((Enumeration) fields[2].getType()).getOptions();
        assertEquals(2, options.length);
        assertEquals("dark red", options[0].getValue());
        assertEquals("Dark red", options[0].getLabel());
        assertEquals("BLUE", options[1].getValue());
        assertEquals("Navy", options[1].getLabel());

        List<?> decorators = story.getDecorators();
        assertEquals(1, decorators.size());
        Decorator decorator = (Decorator) decorators.get(0);
        assertEquals("teaser", decorator.getName());
        assertEquals("com.example.TeaserDecorator", decorator.getClassName());
        assertEquals("2", decorator.getParameter("size"));
    }
}

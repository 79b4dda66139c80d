package neo.xredsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * A person's profile fields are stored as the JSON text of getAttributes and read back with
 * setAttributes, as PersonDao does.
 */
public class PersonAttributesTest {

    @Test
    public void attributesSurviveTheirJSONText() {
        Person person = new Person(7);
        person.setFirstName("Åse \"Bird\"");
        person.setSurName("Line\nBreak\\");
        person.setPostNumber("0150");
        person.setDescription(null);

        Person loaded = new Person(7);
        loaded.setAttributes(person.getAttributes());
        assertEquals("Åse \"Bird\"", loaded.getFirstName());
        assertEquals("Line\nBreak\\", loaded.getSurName());
        assertEquals("0150", loaded.getPostNumber());
        assertNull(loaded.getDescription());
        assertEquals(person.getAttributes(), loaded.getAttributes());
    }

    @Test
    public void missingOrNumericAttributesAreReadAsText() {
        Person person = new Person(8);
        // A person row without attributes gives null from the database.
        person.setAttributes(null);
        assertNull(person.getFirstName());
        assertEquals("{}", person.getAttributes());

        person.setAttributes("{\"zip-code\": 150, \"first-name\": \"Ola\"}");
        assertEquals("150", person.getPostNumber());
        assertEquals("Ola", person.getFirstName());
    }
}

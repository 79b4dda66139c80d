package neo.util.xml;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * Named and numeric entities are converted with the map built from the reverse-conversion
 * setting; unknown entities and preform blocks stay as they are.
 */
public class EntityConverterTest {

    @Test
    public void entitiesFromTheCharacterMapAreConvertedOutsidePreformBlocks() {
        Map map = EntityConverter.createCharacterMap("eacute=&#233;, Eacute=&#201;,amp=&#38;");

        assertEquals("233", map.get("eacute"));
        assertEquals("201", map.get("Eacute"));
        assertEquals("Caf\u00e9 \u00c9 & <preform>&eacute;</preform> &unknown;",
                EntityConverter.convertEntities("Caf&eacute; &#201; &amp; <preform>&eacute;</preform> &unknown;", map));
    }
}

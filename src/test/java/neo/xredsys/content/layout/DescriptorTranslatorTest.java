/*
 * Parses a layout-group XML snippet with XOM and turns the group element and its area element into
 * module containers through ModuleUtil. Hand-built descriptors for the group and the area map to
 * those containers. DescriptorTranslator is run for several locale lists, and the test checks
 * which label each list picks, the labels that fall back to names, the area description, the
 * allowed element and the option label.
 */
package neo.xredsys.content.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.ElementDescriptor;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.module.CanContainModules;
import com.drasatia.module.CanContainModulesSupport;
import com.drasatia.module.ModuleUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nu.xom.Builder;
import nu.xom.Element;

import org.junit.Test;

/**
 * Localizes layout groups and their areas from the UI modules of /drasatia/layout-group, read the
 * way LayoutGroupDefinitionParser reads them.
 */
public class DescriptorTranslatorTest {

    /**
     * Namespace of the layout-group elements, used both to find the area element and to read
     * modules.
     */
    private static final String LG = "http://xmlns.drasatia.com/2008/layout-group";

    /**
     * Three group labels (no language, lang='no', xml:lang='en-GB') and one Norwegian-only area
     * description.
     */
    private static final String XML = "<group xmlns='" + LG + "' xmlns:ui='" + ModuleUtil.UI_MODULE_NAMESPACE
            + "' name='front' root='true'>"
            + "<ui:label>Front page</ui:label><ui:label lang='no'>Forside</ui:label>"
            + "<ui:label xml:lang='en-GB'>Front page (GB)</ui:label>"
            + "<area name='main'><ui:description lang='no'>Hovedfelt</ui:description><ref-group name='box'/></area>"
            + "</group>";

    @Test
    public void testLabelsFollowTheLocalesWithFallbacks() throws Exception {
        Element group = new Builder().build(XML, null).getRootElement();
        Element area = group.getFirstChildElement("area", LG);

        // The descriptors are built by hand to match the XML's group "front", area "main" and
        // allowed group "box"; the unused constructor arguments are null.
        AreaDescriptor main = new AreaDescriptor("main", null, null, Collections.<ElementDescriptor>singletonList(
                new GroupDescriptor("box", null, null, false, null)), null);
        PropertyDescriptor columns = new PropertyDescriptor("columns", Integer.class);
        GroupDescriptor front = new GroupDescriptor("front", null, null, true, Arrays.asList(columns),
                Arrays.asList(main), null);

        // Keyed by descriptor object, so the translator finds each descriptor's modules through
        // these map entries.
        Map<Object, CanContainModules> modules = new HashMap<Object, CanContainModules>();
        modules.put(front, modules(group));
        modules.put(main, modules(area));
        Map<String, GroupDescriptor> groups = new LinkedHashMap<String, GroupDescriptor>();
        groups.put("front", front);

        // Locales are tried in order: nb_NO has no label of its own, so the "no" label "Forside"
        // is chosen.
        GroupDescriptor norwegian = translate(modules, groups, new Locale("nb", "NO"), new Locale("no"));
        assertEquals("Forside", norwegian.getLabel());
        AreaDescriptor localizedArea = norwegian.getAreaDescriptors().get(0);
        // The area has no label in the XML, so its label comes from its name: "main" gives "Main".
        assertEquals("Main", localizedArea.getLabel());
        assertEquals("Hovedfelt", localizedArea.getDescription());
        assertEquals("box", localizedArea.getAllowedElements().get(0).getName());
        MapPropertyDescriptor options = norwegian.getOptionsDescriptor();
        // The option is looked up under the upper-case key "COLUMNS" for the property named
        // "columns", and its label is "Columns".
        assertEquals("Columns", options.getChildPropertyDescriptor("COLUMNS").getLabel());

        // Locale.UK matches xml:lang en-GB, and plain English also gets the GB label rather than
        // the unmarked one.
        assertEquals("Front page (GB)", translate(modules, groups, Locale.UK).getLabel());
        assertEquals("Front page (GB)", translate(modules, groups, Locale.ENGLISH).getLabel());
        // German matches no label, so the label without a language is used, and the area gets no
        // description.
        GroupDescriptor german = translate(modules, groups, Locale.GERMAN);
        assertEquals("Front page", german.getLabel());
        assertNull(german.getAreaDescriptors().get(0).getDescription());
    }

    private static CanContainModules modules(Element pElement) {
        CanContainModulesSupport modules = new CanContainModulesSupport();
        ModuleUtil.addModules(modules, pElement, LG);
        return modules;
    }

    /**
     * The varargs become the ordered locale list; translate() gives a map by group name, from
     * which "front" is taken.
     */
    private static GroupDescriptor translate(Map<Object, CanContainModules> pModules,
            Map<String, GroupDescriptor> pGroups, Locale... pLocales) {
        List<Locale> locales = Arrays.asList(pLocales);
        return new DescriptorTranslator(pModules, pGroups, locales).translate().get("front");
    }
}

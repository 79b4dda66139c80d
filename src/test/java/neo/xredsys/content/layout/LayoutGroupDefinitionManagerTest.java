/*
 * A publication whose layout resource holds only layouts gets layout groups derived from them. Its
 * section layout "front" and grid layout "home" become root groups in file order, and the article
 * and element layouts give none. Grid elements become areas labelled by their label attribute or,
 * if they have none, by their capitalised name. The content descriptor factory's index-page
 * property then offers those groups as options.
 */
package neo.xredsys.content.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.GroupDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import neo.nursery.TestEngine;
import neo.xredsys.api.Publication;
import neo.xredsys.content.type.ContentDescriptorFactory;

import org.junit.Test;

/**
 * A publication with layouts and no layout groups gets its layout groups from its layouts through
 * the shipped style sheet: each section and grid layout a root group, which index pages offer.
 */
public class LayoutGroupDefinitionManagerTest {

    /**
     * No DTD and version 1; the grid declares elementCount 2 with two grid elements, and only the
     * first has a label.
     */
    private static final String LAYOUTS = "<templateDef version='1'><articleLayout name='story'/>"
            + "<sectionLayout name='front'/><elementLayout name='teaser'/>"
            + "<gridLayout name='home' elementCount='2' label='Home page'><desc>Two rows</desc>"
            + "<gridElement name='top' label='Top row'/><gridElement name='bottom'/></gridLayout></templateDef>";

    @Test
    public void theLayoutsGiveTheRootGroupsOfTheIndexPages() throws Exception {
        Publication publication = TestEngine.createPublication("pantry", "secret",
                Collections.<String, Object>singletonMap("/drasatia/layout", LAYOUTS.getBytes("UTF-8")));
        LayoutGroupDefinitionManager manager = TestEngine.lookup("/neo/io/managers/LayoutGroupDefinitionManager");
        Map<String, GroupDescriptor> groups = manager.getLayoutGroupDescriptors(publication.getId());

        // Keys follow file order, and story and teaser do not appear.
        assertEquals(Arrays.asList("front", "home"), new ArrayList<String>(groups.keySet()));
        GroupDescriptor home = groups.get("home");
        assertTrue(home.isRoot());
        assertEquals("Home page", home.getLabel());
        assertEquals("Two rows", home.getDescription());
        List<String> areas = new ArrayList<String>();
        for (AreaDescriptor area : home.getAreaDescriptors()) {
            areas.add(area.getName() + "=" + area.getLabel());
        }
        // "bottom" has no label, so its label falls back to "Bottom".
        assertEquals(Arrays.asList("top=Top row", "bottom=Bottom"), areas);
        // The section layout's group gets one area named "main", which the XML never mentions.
        assertEquals("main", groups.get("front").getAreaDescriptors().get(0).getName());

        ContentDescriptorFactory factory = TestEngine.lookup("/neo/io/content/ContentDescriptorFactory");
        // The index-page descriptor property is a single selection, hence the cast.
        SingleSelectionPropertyDescriptor layouts = (SingleSelectionPropertyDescriptor) factory
                .createContentDescriptorForIndexPage(publication.getId(), null)
                .getPropertyDescriptor("com.drasatia.indexPageDescriptor");
        List<String> options = new ArrayList<String>();
        for (EnumerationOption option : layouts.getOptions()) {
            options.add(option.getLabel());
        }
        // "Front" comes from the name "front", and "Home page" from the grid's label attribute.
        assertEquals(Arrays.asList("Front", "Home page"), options);
    }
}

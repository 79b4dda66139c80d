package neo.xredsys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.Property;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neo.nursery.Bus;
import neo.nursery.BusException;
import neo.nursery.GlobalBus;
import neo.xredsys.api.transformer.ElementAreaTransformer;
import neo.xredsys.api.transformer.ElementContentSummaryTransformer;
import neo.xredsys.api.transformer.ElementGroupTransformer;
import neo.xredsys.api.transformer.ElementTeaserTransformer;
import neo.xredsys.api.transformer.StringLinkTransformer;
import neo.xredsys.api.transformer.TransformerFactory;
import neo.xredsys.content.layout.LayoutGroupDefinitionManager;
import neo.xredsys.content.layout.LayoutGroupDefinitionParser;
import neo.xredsys.content.type.ContentDescriptorFactory;
import neo.xredsys.persistent.PersistentPool;

import org.apache.commons.collections.functors.NOPTransformer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sets the elements of a new index page through its transaction and reads them back through the
 * page, with the transformers and layout groups wired as the configuration wires them.
 */
public class IndexPageElementsTest {

    private static final String LAYOUT_GROUPS = "<layout-groups xmlns='http://xmlns.drasatia.com/2008/layout-group'>"
            + "<group name='front' root='true'><area name='top'><ref-group name='box'/></area><area name='main'/></group>"
            + "<group name='box'><area name='content'/></group></layout-groups>";

    private Map<String, GroupDescriptor> mGroups;

    private Bus mGlobalBus;

    @Before
    public void setUp() throws Exception {
        LayoutGroupDefinitionParser parser = new LayoutGroupDefinitionParser(
                new ByteArrayInputStream(LAYOUT_GROUPS.getBytes("UTF-8")), null);
        parser.parseLayoutGroupDefinitions();
        mGroups = parser.getAllLayoutGroups();
        LayoutGroupDefinitionManager manager = new LayoutGroupDefinitionManager() {
            public Map<String, GroupDescriptor> getLayoutGroupDescriptors(int pPublicationId) {
                return mGroups;
            }

            public Map<String, GroupDescriptor> getLayoutGroupDescriptors(int pPublicationId, List<Locale> pLocales) {
                return mGroups;
            }
        };
        TransformerFactory factory = new TransformerFactory();
        factory.addTransformer("link", new StringLinkTransformer());
        factory.addTransformer("basic", NOPTransformer.INSTANCE);
        ElementContentSummaryTransformer summaries = new ElementContentSummaryTransformer();
        summaries.setTransformerFactory(factory);
        summaries.setContentDescriptorFactory(new ContentDescriptorFactory());
        ElementTeaserTransformer teasers = new ElementTeaserTransformer();
        teasers.setElementContentSummaryTransformer(summaries);
        ElementAreaTransformer areas = new ElementAreaTransformer();
        areas.setTransformerFactory(factory);
        areas.setLayoutGroupDefinitionManager(manager);
        areas.setTeaserTransformer(teasers);
        ElementGroupTransformer groups = new ElementGroupTransformer();
        groups.setTransformerFactory(factory);
        groups.setLayoutGroupDefinitionManager(manager);
        groups.setElementAreaTransformer(areas);
        try {
            mGlobalBus = GlobalBus.getGlobalBus();
        } catch (BusException e) {
            mGlobalBus = null;
        }
        final Map<String, Object> components = new HashMap<String, Object>();
        components.put("/com/drasatia/transformers/ElementGroup", groups);
        components.put("/neo/io/managers/LayoutGroupDefinitionManager", manager);
        GlobalBus.setGlobalBus(new Bus() {
            public Object lookup(String pName) throws BusException {
                return components.get(pName);
            }

            public Object lookupSafe(String pName) {
                return components.get(pName);
            }

            public boolean isAvailable(String pName) {
                return components.containsKey(pName);
            }

            public String getComponentNameFor(Object pComponent) {
                return null;
            }

            public Iterator<String> getComponentNames() {
                return components.keySet().iterator();
            }

            public Bus[] getChildren() {
                return new Bus[0];
            }
        });
    }

    @After
    public void tearDown() {
        GlobalBus.setGlobalBus(mGlobalBus);
    }

    @Test
    public void testAreasAndTeasersKeepTheirOrder() throws Exception {
        PersistentPool stored = new PersistentPool();
        stored.setPoolID(-1);
        stored.setPublicationID(1);
        PoolImpl page = new PoolImpl(stored);

        Group front = new Group(mGroups.get("front"));
        front.setLabel("Today");
        Group box = new Group(mGroups.get("box"));
        set(box.getAreas().get(0), teaser("internal:/person/3", null));
        set(front.getAreas().get(0), box);
        set(front.getAreas().get(1), teaser("internal:/person/1", Boolean.TRUE),
                new ListTeaser(URI.create("internal:/pool/7")), teaser("internal:/person/2", Boolean.FALSE));
        ((IndexPageTransaction) page.getTransactionObjectImpl()).setElements(front);

        Group read = ((IndexPage) new PoolImpl(stored)).getElements();

        assertEquals("front", read.getDescriptor().getName());
        assertEquals("Today", read.getLabel());
        List<Element> top = elements(read.getAreas().get(0));
        assertEquals(1, top.size());
        Group readBox = (Group) top.get(0);
        assertEquals("box", readBox.getDescriptor().getName());
        assertEquals(URI.create("internal:/person/3"), href(elements(readBox.getAreas().get(0)).get(0)));
        List<Element> main = elements(read.getAreas().get(1));
        assertEquals(3, main.size());
        assertEquals(URI.create("internal:/person/1"), href(main.get(0)));
        assertEquals(Boolean.TRUE, ((Teaser) main.get(0)).isLive());
        assertEquals(URI.create("internal:/pool/7"), ((ListTeaser) main.get(1)).getListURI());
        assertEquals(URI.create("internal:/person/2"), href(main.get(2)));
        assertEquals(Boolean.FALSE, ((Teaser) main.get(2)).isLive());
    }

    @Test
    public void testAnElementTheAreaDoesNotAllowIsDropped() throws Exception {
        PersistentPool stored = new PersistentPool();
        stored.setPoolID(-1);
        PoolImpl page = new PoolImpl(stored);
        Group front = new Group(mGroups.get("front"));
        // "main" allows no groups; "top" allows only the box group.
        set(front.getAreas().get(1), new Group(mGroups.get("box")), teaser("internal:/person/1", null));
        set(front.getAreas().get(0), new Group(mGroups.get("front")));
        ((IndexPageTransaction) page.getTransactionObjectImpl()).setElements(front);

        Group read = ((IndexPage) new PoolImpl(stored)).getElements();

        assertTrue(elements(read.getAreas().get(0)).isEmpty());
        List<Element> main = elements(read.getAreas().get(1));
        assertEquals(1, main.size());
        assertEquals(URI.create("internal:/person/1"), href(main.get(0)));
    }

    private static Teaser teaser(String pHref, Boolean pLive) {
        ContentDescriptor person = new ContentDescriptorFactory().createContentDescriptorForPerson(null)
                .getSummaryDescriptor();
        Teaser teaser = new Teaser(new ContentSummary(person, new Link(URI.create(pHref), "edit", "application/atom+xml", "")));
        if (pLive != null) {
            teaser.setLive(pLive.booleanValue());
        }
        return teaser;
    }

    private static void set(Area pArea, Element... pElements) {
        List<Property<Element>> properties = new ArrayList<Property<Element>>();
        for (Element element : pElements) {
            properties.add(new Property<Element>(element, Collections.<String, Object>emptyMap()));
        }
        pArea.setElements(properties);
    }

    private static List<Element> elements(Area pArea) {
        List<Element> elements = new ArrayList<Element>();
        for (Property<Element> property : pArea) {
            elements.add(property.getValue());
        }
        return elements;
    }

    private static URI href(Element pTeaser) {
        return ((Teaser) pTeaser).getSummary().getContentLink().getHref();
    }
}

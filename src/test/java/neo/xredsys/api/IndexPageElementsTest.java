/*
 * Builds index page layouts in memory from the layout groups stored for a test publication, saves
 * them as new index pages and loads them back to compare. The XML defines a root group 'front'
 * with the areas 'top' and 'main', and a group 'box' with one area 'content'. The tests fetch the
 * group descriptors by name, fill areas through set with teasers, list teasers and nested groups,
 * and read them back through elements and href. The first test checks order, label, live flags and
 * that the page's article relations are exactly the teased articles; the second checks that
 * elements an area does not allow are left out.
 */
package neo.xredsys.api;

import static neo.xredsys.api.ArticleTestSupport.section;
import static neo.xredsys.api.PoolTestSupport.createArticle;
import static neo.xredsys.api.PoolTestSupport.createPool;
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

import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.xredsys.content.layout.LayoutGroupDefinitionManager;
import neo.xredsys.content.type.ContentDescriptorFactory;
import neo.xredsys.content.type.TypeManager;

import org.junit.Test;

/**
 * Sets the elements of a new index page through its transaction as the publication admin and
 * reads them back through the page, with the layout groups of the publication and the element
 * transformers of the program.
 */
public class IndexPageElementsTest {

    /**
     * The 'top' area of 'front' names 'box' as the one group it may hold; 'main' and 'content'
     * name none, which the second test relies on.
     */
    private static final String LAYOUT_GROUPS = "<layout-groups xmlns='http://xmlns.drasatia.com/2008/layout-group'>"
            + "<group name='front' root='true'><area name='top'><ref-group name='box'/></area><area name='main'/></group>"
            + "<group name='box'><area name='content'/></group></layout-groups>";

    @Test
    public void areasAndTeasersKeepTheirOrderAndTheTeasedArticlesAreThePagesArticles() throws Exception {
        final Publication publication = publication("hpindex");
        TestEngine.runAs(admin("hpindex"), new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                Section front = section(publication, "ece_frontpage");
                int first = createArticle(publication, "first", null);
                int second = createArticle(publication, "second", null);
                int boxed = createArticle(publication, "boxed", null);
                // A list pool in the front section, which the page references below by its
                // internal:/pool/ URI through a list teaser.
                int list = createPool(IOAPI.getAPI().getObjectFactory().createList(), front, "Latest", null);
                Map<String, GroupDescriptor> groups = groups(publication);

                // Areas follow the order the descriptor defines, so for the front group index 0 is
                // 'top' and index 1 is 'main'.
                Group page = new Group(groups.get("front"));
                page.setLabel("Today");
                Group box = new Group(groups.get("box"));
                set(box.getAreas().get(0), teaser(publication, boxed, null));
                set(page.getAreas().get(0), box);
                set(page.getAreas().get(1), teaser(publication, first, Boolean.TRUE),
                        new ListTeaser(URI.create("internal:/pool/" + list)), teaser(publication, second, Boolean.FALSE));
                // Saves the page in the front section and loads it through the object loader as a
                // pool of this publication, so everything checked below is read back, not the
                // objects built above.
                IndexPage read = (IndexPage) loader().getPool(createPage(front, page), publication.getId());
                Group elements = read.getElements();

                assertEquals("front", elements.getDescriptor().getName());
                assertEquals("Today", elements.getLabel());
                List<Element> top = elements(elements.getAreas().get(0));
                assertEquals(1, top.size());
                // The only element in 'top' is the nested box group, which holds the teaser of the
                // boxed article.
                Group readBox = (Group) top.get(0);
                assertEquals("box", readBox.getDescriptor().getName());
                assertEquals(article(boxed), href(elements(readBox.getAreas().get(0)).get(0)));
                List<Element> main = elements(elements.getAreas().get(1));
                assertEquals(3, main.size());
                assertEquals(article(first), href(main.get(0)));
                // The live flag comes back as set, TRUE here and FALSE on the third teaser; the
                // boxed teaser was given none.
                assertEquals(Boolean.TRUE, ((Teaser) main.get(0)).isLive());
                assertEquals(URI.create("internal:/pool/" + list), ((ListTeaser) main.get(1)).getListURI());
                assertEquals(article(second), href(main.get(2)));
                assertEquals(Boolean.FALSE, ((Teaser) main.get(2)).isLive());
                // Collects the left object ids of the page's article relations. The set must equal
                // the three teased articles, so the teaser inside the nested box counts too.
                Set<Integer> articles = new HashSet<Integer>();
                for (IORelation relation : read.getArticles()) {
                    articles.add(relation.getLeft().getObjectId());
                }
                assertEquals(new HashSet<Integer>(java.util.Arrays.asList(first, second, boxed)), articles);
                return null;
            }
        });
    }

    @Test
    public void anElementTheAreaDoesNotAllowIsDropped() throws Exception {
        final Publication publication = publication("hpindexdrop");
        TestEngine.runAs(admin("hpindexdrop"), new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                int article = createArticle(publication, "kept", null);
                Map<String, GroupDescriptor> groups = groups(publication);
                // Builds a page the groups do not allow: a box group and a teaser in 'main', and a
                // front group in 'top'.
                Group page = new Group(groups.get("front"));
                // "main" allows no groups; "top" allows only the box group.
                set(page.getAreas().get(1), new Group(groups.get("box")), teaser(publication, article, null));
                set(page.getAreas().get(0), new Group(groups.get("front")));

                // After saving and reloading, 'top' is empty and 'main' holds only the teaser, so
                // the disallowed groups are dropped while the rest of the page is stored.
                Group read = ((IndexPage) loader().getPool(createPage(section(publication, "ece_frontpage"), page),
                        publication.getId())).getElements();

                assertTrue(elements(read.getAreas().get(0)).isEmpty());
                List<Element> main = elements(read.getAreas().get(1));
                assertEquals(1, main.size());
                assertEquals(article(article), href(main.get(0)));
                return null;
            }
        });
    }

    /**
     * Creates the publication with the layout groups XML as UTF-8 bytes under the layout-group key
     * of the map, where the definition manager reads them from.
     */
    private static Publication publication(String pName) throws Exception {
        return TestEngine.createPublication(pName, "secret",
                Collections.<String, Object>singletonMap("/drasatia/layout-group", LAYOUT_GROUPS.getBytes("UTF-8")));
    }

    /**
     * Logs in as '<publication>_admin' with the publication's password; for example, 'hpindex'
     * gives 'hpindex_admin'.
     */
    private static Subject admin(String pPublication) throws Exception {
        return TestEngine.login(pPublication + "_admin", "secret");
    }

    private static ObjectLoader loader() {
        return IOAPI.getAPI().getObjectLoader();
    }

    /**
     * Descriptors for the publication's layout groups, keyed by group name, such as 'front' and
     * 'box'.
     */
    private static Map<String, GroupDescriptor> groups(Publication pPublication) throws Exception {
        LayoutGroupDefinitionManager manager = TestEngine.lookup("/neo/io/managers/LayoutGroupDefinitionManager");
        return manager.getLayoutGroupDescriptors(pPublication.getId());
    }

    /**
     * Locks a new index page, sets owner publication, section and elements, creates it and
     * releases the lock. The id is read after release, so create must already have assigned it.
     */
    private static int createPage(Section pSection, Group pElements) throws Exception {
        IndexPageTransaction page = (IndexPageTransaction) IOAPI.getAPI().getObjectFactory().createIndexPage().lock();
        page.setOwnerPublicationId(pSection.getOwnerPublicationId());
        page.setSectionId(pSection.getId());
        page.setElements(pElements);
        page.create();
        page.release();
        return page.getId();
    }

    private static URI article(int pId) {
        return URI.create("internal:/article/" + pId);
    }

    /**
     * The summary uses the summary descriptor of the publication's 'story' article type and links
     * to the article's internal URI. A null live flag leaves the teaser's default untouched.
     */
    private static Teaser teaser(Publication pPublication, int pArticle, Boolean pLive) throws Exception {
        ContentDescriptorFactory factory = TestEngine.lookup("/neo/io/content/ContentDescriptorFactory");
        ContentDescriptor story = factory.createContentDescriptorForArticle(
                TypeManager.getInstance().getArticleType(pPublication.getId(), "story"), ContentDescriptorFactory.Param.NULL)
                .getSummaryDescriptor();
        Teaser teaser = new Teaser(new ContentSummary(story, new Link(article(pArticle), "edit", "application/atom+xml", "")));
        if (pLive != null) {
            teaser.setLive(pLive.booleanValue());
        }
        return teaser;
    }

    /**
     * Replaces the area's elements with these, in argument order, each wrapped in a Property with
     * an empty attribute map.
     */
    private static void set(Area pArea, Element... pElements) {
        List<Property<Element>> properties = new ArrayList<Property<Element>>();
        for (Element element : pElements) {
            properties.add(new Property<Element>(element, Collections.<String, Object>emptyMap()));
        }
        pArea.setElements(properties);
    }

    /**
     * Unwraps the area's properties into their elements, keeping the area's order.
     */
    private static List<Element> elements(Area pArea) {
        List<Element> elements = new ArrayList<Element>();
        for (Property<Element> property : pArea) {
            elements.add(property.getValue());
        }
        return elements;
    }

    /**
     * Casts to Teaser and returns the href of its summary's content link, so only call it with
     * teasers.
     */
    private static URI href(Element pTeaser) {
        return ((Teaser) pTeaser).getSummary().getContentLink().getHref();
    }
}

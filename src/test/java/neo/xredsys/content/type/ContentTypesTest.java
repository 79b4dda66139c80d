/*
 * Checks that a publication started by the TestEngine gets its article types, teaser types, layout
 * groups and image versions from four resources, and that writing new resources through a
 * publication transaction replaces them. Resources that fail their schema or their parser are
 * refused with a PersistentStoreException, and the types parsed earlier stay in use. Two further
 * tests use ContentTypeParser directly for shared field groups, and the descriptor factory for the
 * unresolved type. The XML constants are the base resources; the tests derive changed or broken
 * versions from them by string replacement.
 */
package neo.xredsys.content.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.domain.index.TeaserDescriptor;

import java.io.ByteArrayInputStream;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Publication;
import neo.xredsys.api.PublicationTransaction;
import neo.xredsys.api.Type;
import neo.xredsys.content.layout.LayoutGroupDefinitionManager;
import neo.xredsys.content.multimedia.ImageVersionDef;
import neo.xredsys.content.multimedia.ImageVersionManager;

import org.junit.Test;

/**
 * The content types, teaser types, layout groups and image versions of a publication, read by the
 * started program from the publication's resources and read again when a resource changes.
 */
public class ContentTypesTest {

    /**
     * Namespace declarations shared by the content-type and teaser-type documents.
     */
    private static final String NS = "xmlns='http://xmlns.drasatia.com/2008/content-type'"
            + " xmlns:ui='http://xmlns.drasatia.com/2008/ui'";

    /**
     * A review type whose fields, in order, are TITLE and the enumeration SCORE, with TITLE as its
     * title field.
     */
    private static final String CONTENT_TYPES = "<types " + NS + "><content-type name='review'>"
            + "<ui:label>Review</ui:label><ui:title-field>TITLE</ui:title-field><panel name='main'>"
            + "<field name='TITLE' type='basic' mime-type='text/plain'/>"
            + "<field name='SCORE' type='enumeration'><enumeration value='good'/><enumeration value='bad'/></field>"
            + "</panel></content-type></types>";

    private static final String TEASER_TYPES = "<types " + NS + "><teaser-type name='small'><ui:label>Small</ui:label>"
            + "<field name='TITLE' type='basic' mime-type='text/plain'/></teaser-type></types>";

    /**
     * Front is the only root group; its main area allows the box group, which has one area of its
     * own.
     */
    private static final String LAYOUT_GROUPS = "<layout-groups xmlns='http://xmlns.drasatia.com/2008/layout-group'>"
            + "<group name='front' root='true'><area name='main'><ref-group name='box'/></area></group>"
            + "<group name='box'><area name='content'/></group></layout-groups>";

    /**
     * An original version plus one version with a maximum width of 100 pixels.
     */
    private static final String IMAGE_VERSIONS = "<image-versions><originalVersion id='original'/>"
            + "<version id='thumb'><maxWidth pix='100'/><label>Thumbnail</label></version></image-versions>";

    @Test
    public void theTypesOfAPublicationComeFromItsResourcesAndFollowTheirChanges() throws Exception {
        // The publication is created with all four base resources, so every manager below has data
        // for its id.
        final Publication publication = createPublication("hctypes");
        int id = publication.getId();
        ContentDescriptorFactory descriptors = TestEngine.lookup("/neo/io/content/ContentDescriptorFactory");
        TeaserTypeManager teasers = TestEngine.lookup("/neo/io/content/TeaserTypeManager");
        LayoutGroupDefinitionManager groups = TestEngine.lookup("/neo/io/managers/LayoutGroupDefinitionManager");
        ImageVersionManager images = ImageVersionManager.getImageVersionManager();

        // The type known to the API and the ArticleType held by the TypeManager must carry the
        // same id.
        Type review = IOAPI.getAPI().getTypeManager().getType(publication, Type.ArticleType, "review");
        ArticleType type = TypeManager.getInstance().getArticleType(id, "review");
        assertEquals(review.getId(), type.getId());
        assertTrue(TypeManager.getInstance().isTypeDefined(review.getId(), id));
        // Fields come back in the order the XML declares them.
        assertEquals(Arrays.asList("TITLE", "SCORE"), Arrays.asList(type.getFields()[0].getName(), type.getFields()[1].getName()));
        ContentDescriptor descriptor = descriptor(descriptors, type);
        assertEquals("Review", descriptor.getLabel());
        assertTrue(descriptor.getPropertyDescriptor("SCORE") instanceof SingleSelectionPropertyDescriptor);
        // the factory adds the sections, the state and the metadata to the type's fields
        assertTrue(descriptor.getPropertyGroup("main").hasProperty("com.drasatia.sections"));
        assertTrue(descriptor.getPropertyGroup("main").hasProperty("com.drasatia.contentState"));
        assertNotNull(descriptor.getPropertyGroup("COM.DRASATIA.METADATA"));
        assertEquals("review", descriptor.getSummaryDescriptor().getContentType());
        // Teaser descriptors are keyed by the teaser-type name.
        TeaserDescriptor small = teasers.getTeaserDescriptors(id).get("small");
        assertEquals("Small", small.getLabel());
        assertEquals("TITLE", small.getPropertyGroup().getPropertyDescriptors().get(0).getName());
        // Group descriptors are keyed by group name; the area's allowed elements come from its
        // ref-group entries.
        assertTrue(groups.getLayoutGroupDescriptors(id).get("front").isRoot());
        assertEquals("box", groups.getLayoutGroupDescriptors(id).get("front").getAreaDescriptors().get(0)
                .getAllowedElements().get(0).getName());
        ImageVersionDef[] versions = images.getImageVersionDefs(id);
        // Only one definition comes back, so the originalVersion is not among the defs and is
        // reported by getOriginal instead.
        assertEquals(1, versions.length);
        assertEquals(100, versions[0].getMaxWidth());
        assertEquals("original", images.getOriginal(id));

        // The writes below run as the admin login of this publication through runAs.
        Subject admin = TestEngine.login("hctypes_admin", "secret");
        TestEngine.runAs(admin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                Map<String, String> resources = new HashMap<String, String>();
                // The changed resources rename the label to Critique and append a BODY field,
                // rename the teaser type to large, the root group to home and the thumb version to
                // wide.
                resources.put("/drasatia/content-type", CONTENT_TYPES.replace(">Review<", ">Critique<")
                        .replace("</panel>", "<field name='BODY' type='basic' mime-type='text/plain'/></panel>"));
                resources.put("/drasatia/teaser-type", TEASER_TYPES.replace("'small'", "'large'"));
                resources.put("/drasatia/layout-group", LAYOUT_GROUPS.replace("'front'", "'home'"));
                resources.put("/drasatia/image-version", IMAGE_VERSIONS.replace("'thumb'", "'wide'"));
                write(publication, resources);
                return null;
            }
        });

        // The type is looked up again after the write so that the reloaded definition is the one
        // checked.
        type = TypeManager.getInstance().getArticleType(id, "review");
        assertEquals("BODY", type.getFields()[2].getName());
        assertEquals("Critique", descriptor(descriptors, type).getLabel());
        // Only the new teaser name is left, so a changed resource replaces the old set rather than
        // adding to it.
        assertEquals("[large]", teasers.getTeaserDescriptors(id).keySet().toString());
        // Home comes before box, the order in which the changed resource declares them.
        assertEquals("[home, box]", groups.getLayoutGroupDescriptors(id).keySet().toString());
        assertEquals("wide", images.getImageVersionDefs(id)[0].getId());
    }

    @Test
    public void aResourceThatFailsItsSchemaOrItsParserIsRefusedAndTheParsedTypesStay() throws Exception {
        final Publication publication = createPublication("hcbadtypes");
        Subject admin = TestEngine.login("hcbadtypes_admin", "secret");
        // Each pair is a resource path and a broken body: an unknown field type, a title field
        // naming no field, a non-numeric width, and an area without a name.
        String[][] refused = {
            {"/drasatia/content-type", CONTENT_TYPES.replace("type='basic'", "type='colour'")},
            {"/drasatia/content-type", CONTENT_TYPES.replace(">TITLE</ui:title-field>", ">HEADLINE</ui:title-field>")},
            {"/drasatia/image-version", IMAGE_VERSIONS.replace("'100'", "'wide'")},
            {"/drasatia/layout-group", LAYOUT_GROUPS.replace(" name='main'", "")}};
        // Each broken resource is written on its own, so every one of them must be refused by
        // itself.
        for (final String[] resource : refused) {
            try {
                TestEngine.runAs(admin, new PrivilegedExceptionAction<Void>() {
                    public Void run() throws Exception {
                        write(publication, java.util.Collections.singletonMap(resource[0], resource[1]));
                        return null;
                    }
                });
                // Reached only if the write was accepted, which fails the test.
                fail(resource[0] + " was stored");
            } catch (PersistentStoreException expected) {
            }
        }
        int id = publication.getId();
        // After all four refusals the base definitions still hold: two fields, width 100 and the
        // front group.
        assertEquals(2, TypeManager.getInstance().getArticleType(id, "review").getFields().length);
        assertEquals(100, ImageVersionManager.getImageVersionManager().getImageVersionDefs(id)[0].getMaxWidth());
        LayoutGroupDefinitionManager groups = TestEngine.lookup("/neo/io/managers/LayoutGroupDefinitionManager");
        assertNotNull(groups.getLayoutGroupDescriptors(id).get("front"));
    }

    @Test
    public void twoComplexFieldsReferringToOneFieldGroupBothHoldItsFields() throws Exception {
        // The same complex field body, referring to the credit field group, is used for two
        // fields.
        String complex = "type='complex'><complex><ref-field-group name='credit'/></complex></field>";
        // A credit field group is put before the content type, and PHOTO and QUOTE are appended to
        // the panel; this parser is given 0 as its second argument and the type is looked up as
        // lower-case "review".
        ContentTypeParser parser = new ContentTypeParser(new ByteArrayInputStream(CONTENT_TYPES
                .replace("<content-type", "<field-group name='credit'>"
                        + "<field name='BYLINE' type='basic' mime-type='text/plain'/></field-group><content-type")
                .replace("</panel>", "<field name='PHOTO' " + complex + "<field name='QUOTE' " + complex + "</panel>")
                .getBytes("UTF-8")), 0);
        parser.parseContentTypes();
        Field[] fields = parser.getContentTypes().get("review").getFields();
        // Fields 2 and 3 are PHOTO and QUOTE, after TITLE and SCORE; each must hold the group's
        // BYLINE field.
        assertEquals("BYLINE", ((Complex) fields[2].getType()).getFields()[0].getName());
        assertEquals("BYLINE", ((Complex) fields[3].getType()).getFields()[0].getName());
    }

    @Test
    public void theDescriptorFactoryKnowsTheUnresolvedTypeAndRefusesUnknownOnes() throws Exception {
        ContentDescriptorFactory descriptors = TestEngine.lookup("/neo/io/content/ContentDescriptorFactory");
        ArticleType unresolved = TypeManager.getInstance().getArticleType(4711, "com.drasatia.content.type.unresolved");
        // The unresolved type is the same object whatever publication id is asked for, here 4711
        // and -1.
        assertSame(unresolved, TypeManager.getInstance().getArticleType(-1, "com.drasatia.content.type.unresolved"));
        assertEquals("com.drasatia.content.type.unresolved",
                descriptors.createContentDescriptor("com.drasatia.content.type.unresolved", null).getContentType());
        // Both an unknown type name and a name with the section delete prefix make the factory
        // throw IllegalArgumentException.
        for (String contentType : new String[] {"com.drasatia.movie", "com.drasatia.section.delete.abc"}) {
            try {
                descriptors.createContentDescriptor(contentType, null);
                fail(contentType);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * The resources are passed as UTF-8 byte arrays keyed by resource path.
     */
    private static Publication createPublication(String pName) throws Exception {
        Map<String, Object> resources = new HashMap<String, Object>();
        resources.put("/drasatia/content-type", CONTENT_TYPES.getBytes("UTF-8"));
        resources.put("/drasatia/teaser-type", TEASER_TYPES.getBytes("UTF-8"));
        resources.put("/drasatia/layout-group", LAYOUT_GROUPS.getBytes("UTF-8"));
        resources.put("/drasatia/image-version", IMAGE_VERSIONS.getBytes("UTF-8"));
        return TestEngine.createPublication(pName, "secret", resources);
    }

    private static ContentDescriptor descriptor(ContentDescriptorFactory pFactory, ArticleType pType) {
        // Descriptors are built with English as the only locale and the first two parameters left
        // null.
        return pFactory.createContentDescriptorForArticle(pType,
                ContentDescriptorFactory.Param.of(null, null, Arrays.asList(Locale.ENGLISH)));
    }

    /**
     * Writes the resources through the publication's transaction, as the API does.
     */
    static void write(Publication pPublication, Map<String, String> pResources) throws Exception {
        // Locking the publication yields the transaction that all writes go through.
        PublicationTransaction transaction = (PublicationTransaction) pPublication.lock();
        try {
            for (Map.Entry<String, String> resource : pResources.entrySet()) {
                // Each key is a resource path; every resource is written before the single update.
                transaction.getResourceOutputStream(resource.getKey()).write(resource.getValue().getBytes("UTF-8"));
            }
            // The update is the step that stores the resources, and the step at which a broken
            // resource makes the write throw.
            transaction.update();
        } finally {
            // Releasing in finally frees the lock even when a write or the update throws, as in
            // the refused-resource test.
            transaction.release();
        }
    }
}

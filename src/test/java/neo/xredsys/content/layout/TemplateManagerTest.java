/*
 * A publication starts with default layouts, which have "story" but no "threecol" grid. Its admin
 * then overwrites the layout resource with the file below. After that, a PublicationTemplates made
 * before the change returns the new grid layout, element layout and layout group. Their layout ids
 * equal those of the LayoutManager rows of the matching type names.
 */
package neo.xredsys.content.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.security.PrivilegedExceptionAction;

import neo.nursery.TestEngine;
import neo.xredsys.api.Publication;
import neo.xredsys.api.PublicationTransaction;

import org.junit.Test;

/**
 * The layouts of a publication from its layouts.xml: layout rows and the templates built from
 * them, renewed when the admin changes the resource.
 */
public class TemplateManagerTest {

    /**
     * An internal DTD declares every element used; the body has one layout of each kind and a
     * group that refers to the element layout "box".
     */
    private static final String LAYOUTS = "<?xml version='1.0'?><!DOCTYPE templateDef ["
            + "<!ELEMENT templateDef (articleLayout|sectionLayout|gridLayout|elementLayout|layoutGroup)*>"
            + "<!ATTLIST templateDef version CDATA #IMPLIED>"
            + "<!ELEMENT articleLayout EMPTY><!ATTLIST articleLayout name CDATA #REQUIRED>"
            + "<!ELEMENT sectionLayout EMPTY><!ATTLIST sectionLayout name CDATA #REQUIRED>"
            + "<!ELEMENT gridLayout (gridElement*)>"
            + "<!ATTLIST gridLayout name CDATA #REQUIRED elementCount CDATA #REQUIRED label CDATA #IMPLIED>"
            + "<!ELEMENT gridElement EMPTY><!ATTLIST gridElement name CDATA #REQUIRED>"
            + "<!ELEMENT elementLayout EMPTY><!ATTLIST elementLayout name CDATA #REQUIRED label CDATA #IMPLIED>"
            + "<!ELEMENT layoutGroup (layout*)><!ATTLIST layoutGroup name CDATA #REQUIRED type CDATA #REQUIRED>"
            + "<!ELEMENT layout EMPTY><!ATTLIST layout name CDATA #REQUIRED>"
            + "]><templateDef version='1'><articleLayout name='story'/><sectionLayout name='front'/>"
            + "<gridLayout name='threecol' elementCount='1' label='Three columns'><gridElement name='left'/></gridLayout>"
            + "<elementLayout name='box' label='Box'/>"
            + "<layoutGroup name='boxes' type='element'><layout name='box'/></layoutGroup></templateDef>";

    @Test
    public void aChangedLayoutsFileGivesTheNewLayoutsAndTemplates() throws Exception {
        final Publication publication = TestEngine.createPublication("hclayouts", "secret");
        int id = publication.getId();
        LayoutManager layouts = LayoutManager.getLayoutManager();
        // Made before the resource changes and reused after it, so the asserts show these
        // templates follow the new file.
        PublicationTemplates templates = new PublicationTemplates(id);
        assertNotNull(layouts.getLayout("story", "article", id));
        // Baseline: the default layouts have no threecol grid.
        assertNull(templates.getGridLayout("threecol"));

        // Locking and updating the publication is done as its admin.
        TestEngine.runAs(TestEngine.login("hclayouts_admin", "secret"), new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                PublicationTransaction transaction = (PublicationTransaction) publication.lock();
                // Replaces the whole layout resource; it takes effect on update().
                transaction.getResourceOutputStream("/drasatia/layout").write(LAYOUTS.getBytes("UTF-8"));
                transaction.update();
                transaction.release();
                return null;
            }
        });

        GridLayout grid = templates.getGridLayout("threecol");
        assertEquals("Three columns", grid.getLabel());
        assertEquals("left", grid.getGridElements()[0].getName());
        // Grid layouts match layout rows of type "frontpage_content" and element layouts rows of
        // type "frontpage_element", by equal layout id.
        assertEquals(layouts.getLayout("threecol", "frontpage_content", id).getLayoutID(), grid.getLayoutID());
        assertEquals(layouts.getLayout("box", "frontpage_element", id).getLayoutID(),
                templates.getElementLayout("box").getLayoutID());
        // The group's single layout entry is the element layout "box".
        assertEquals("box", templates.getLayoutGroup("boxes").getLayouts()[0].getName());
    }
}

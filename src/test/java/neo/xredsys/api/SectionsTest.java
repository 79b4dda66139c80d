/*
 * Sections are exercised as the publication admin. Each test creates its own publication, runs
 * inside TestEngine.runAs and builds sections with create, which gives them the unique name hc_
 * plus the name. The first test covers inherited parameters, the section tree, virtual copies that
 * follow their source, moves and deletion. The second covers the checks on names, parents and
 * section URLs, the publication feature resource that allows duplicate URLs, and overriding and
 * removing inherited parameters. The third shows that a child's transaction reads an inherited
 * parameter without declaring it.
 */
package neo.xredsys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.xredsys.api.util.SectionTree;

import org.junit.Test;

/**
 * Sections and virtual sections as the publication admin creates, changes, moves and deletes them
 * through their transactions.
 */
public class SectionsTest {

    @Test
    public void theAdminKeepsTheSectionTreeAndTheVirtualCopiesFollowIt() throws Exception {
        final Publication publication = TestEngine.createPublication("hcsections", "secret");
        Subject admin = TestEngine.login("hcsections_admin", "secret");
        TestEngine.runAs(admin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
                // ece_frontpage is the unique name of the publication's front page, which the tree
                // below shows as its root.
                Section front = loader.getSectionByUniqueName(publication.getId(), "ece_frontpage");
                // news is made a virtual source and sport is not; sport later receives a virtual
                // copy of news.
                Section news = create(front, "news", true);
                Section sport = create(front, "sport", false);
                // color is set on news before world exists, and world, created below news, then
                // reads red by inheritance.
                SectionTransaction transaction = (SectionTransaction) news.lock();
                transaction.putParameter("color", "red");
                transaction.update();
                transaction.release();
                Section world = create(news, "world", true);
                assertEquals("red", loader.getSection(world.getId()).getParameter("color"));
                // create gave news the unique name hc_news, by which it is found again.
                assertEquals(news.getId(), loader.getSectionByUniqueName(publication.getId(), "hc_news").getId());

                SectionTree tree = new SectionTree(publication);
                assertEquals(front.getId(), tree.getRoot().getId());
                // The front page has the two children news and sport, and the first child of its
                // first child is world, so news comes before sport.
                assertEquals(2, tree.getChildCount(front));
                assertEquals("world", tree.getChildOf(tree.getChildOf(front, 0), 0).getName());

                // The copy of news placed under sport points back to news, and its first
                // subsection points back to world.
                VirtualSection copy = IOAPI.getAPI().getObjectUpdater().createVirtualSection(sport, news, true);
                assertEquals(news.getId(), copy.getVirtualSource());
                assertEquals(world.getId(), ((VirtualSection) copy.getSubSections()[0]).getVirtualSource());
                // Adding local to news must reach the copy; the loop polls up to 100 times at 100
                // ms, about 10 s, until the copy has two subsections, since the change may arrive
                // later.
                int local = create(news, "local", true).getId();
                for (int i = 0; i < 100 && loader.getSection(copy.getId()).getSubSections().length < 2; i++) {
                    Thread.sleep(100);
                }
                assertEquals(local, ((VirtualSection) loader.getSection(copy.getId()).getSubSections()[0]).getVirtualSource());

                // Moving world under sport changes its parent and URL, yet the old alias
                // news/world still resolves to it, and it no longer inherits red from news.
                transaction = (SectionTransaction) loader.getSection(world.getId()).lock();
                transaction.setParent(sport);
                transaction.update();
                transaction.release();
                assertEquals(sport.getId(), loader.getSection(world.getId()).getParentId());
                assertTrue(loader.getSection(world.getId()).getUrl().endsWith("/hcsections/sport/world/"));
                assertEquals(world.getId(), loader.getSectionIdByURIAlias(publication.getId(), URI.create("news/world")));
                assertNull(loader.getSection(world.getId()).getParameter("color"));

                // Once the section is deleted, getSection throws NoSuchObjectException.
                loader.getSection(local).lock().delete();
                try {
                    loader.getSection(local);
                    fail("the deleted section was loaded");
                } catch (NoSuchObjectException expected) {
                }
                return null;
            }
        });
    }

    @Test
    public void namesDirectoriesUrlsAndParentsAreCheckedAndParametersInherited() throws Exception {
        // The publication starts with its feature resource set to allowDuplicateSectionURIs=false,
        // so a second section with the same URL is refused.
        final Publication publication = TestEngine.createPublication("hcsectionrules", "secret",
                Collections.<String, Object>singletonMap("/drasatia/feature", "allowDuplicateSectionURIs=false\n".getBytes("ISO-8859-1")));
        Subject admin = TestEngine.login("hcsectionrules_admin", "secret");
        TestEngine.runAs(admin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
                Section front = loader.getSectionByUniqueName(publication.getId(), "ece_frontpage");
                Section news = create(front, "news", false);
                Section world = create(news, "world", false);
                // A second news below the front page must fail with IllegalOperationException,
                // while news below world must fail with PersistentStoreException.
                refuse(front, "news", IllegalOperationException.class);
                refuse(world, "news", PersistentStoreException.class);

                // Making world, a child of news, the parent of news would form a cycle, so update
                // refuses it; the transaction is still released afterwards.
                SectionTransaction transaction = (SectionTransaction) news.lock();
                transaction.setParent(world);
                try {
                    transaction.update();
                    fail("a section was moved below itself");
                } catch (IllegalOperationException expected) {
                }
                transaction.release();

                setUrl(news, "http://hc.example/news/");
                try {
                    // With duplicates disallowed, world cannot take the URL that news already has.
                    setUrl(world, "http://hc.example/news/");
                    fail("a section URL was taken twice");
                } catch (IllegalOperationException expected) {
                }
                // Rewriting the feature resource through a publication transaction to
                // allowDuplicateSectionURIs=true lets world take the same URL, and world keeps its
                // unique name hc_world.
                PublicationTransaction features = (PublicationTransaction) publication.lock();
                features.getResourceOutputStream("/drasatia/feature").write("allowDuplicateSectionURIs=true\n".getBytes("ISO-8859-1"));
                features.update();
                features.release();
                setUrl(world, "http://hc.example/news/");
                assertEquals(world.getId(), loader.getSectionByUniqueName(publication.getId(), "hc_world").getId());

                // Trace: news declares color=red and size=large, and world declares color=blue;
                // world reads blue, gets size from news, and reads red again once its own color is
                // removed.
                transaction = (SectionTransaction) loader.getSection(news.getId()).lock();
                transaction.putParameter("color", "red");
                transaction.putParameter("size", "large");
                transaction.update();
                transaction.release();
                transaction = (SectionTransaction) loader.getSection(world.getId()).lock();
                transaction.putParameter("color", "blue");
                transaction.update();
                transaction.release();
                assertEquals("blue", loader.getSection(world.getId()).getParameter("color"));
                assertEquals("large", loader.getSectionParameter(world.getId(), "size"));
                transaction = (SectionTransaction) loader.getSection(world.getId()).lock();
                transaction.removeParameter("color");
                transaction.update();
                transaction.release();
                assertEquals("red", loader.getSection(world.getId()).getParameter("color"));
                return null;
            }
        });
    }

    @Test
    public void aChildSectionsTransactionInheritsButDoesNotDeclareItsParentsParameters() throws Exception {
        final Publication publication = TestEngine.createPublication("hcsectionparams", "secret");
        Subject admin = TestEngine.login("hcsectionparams_admin", "secret");
        TestEngine.runAs(admin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
                Section news = create(loader.getSectionByUniqueName(publication.getId(), "ece_frontpage"), "news", false);
                SectionTransaction transaction = (SectionTransaction) news.lock();
                transaction.putParameter("color", "red");
                transaction.update();
                transaction.release();
                Section world = create(news, "world", false);

                // The transaction's getParameter answers the inherited red, while
                // getDeclaredParameter answers null because only news declares color.
                transaction = (SectionTransaction) loader.getSection(world.getId()).lock();
                assertEquals("red", transaction.getParameter("color"));
                assertNull(transaction.getDeclaredParameter("color"));
                transaction.release();
                return null;
            }
        });
    }

    /**
     * Passes when create throws an exception of the given class and prints the exception
     * otherwise; a created section ends in fail, whose AssertionError the catch of Exception does
     * not take.
     */
    private static void refuse(Section pParent, String pName, Class<? extends Exception> pRefusal) throws Exception {
        try {
            create(pParent, pName, false);
            fail(pName + " was created below " + pParent.getName());
        } catch (Exception e) {
            assertTrue(e.toString(), pRefusal.isInstance(e));
        }
    }

    /**
     * Reloads the section before locking so the transaction starts from the stored state, and
     * releases it in finally even when update throws, as in the refused duplicate URL.
     */
    private static void setUrl(Section pSection, String pUrl) throws Exception {
        SectionTransaction transaction = (SectionTransaction) IOAPI.getAPI().getObjectLoader()
                .getSection(pSection.getId()).lock();
        try {
            transaction.setSectionUrl(pUrl);
            transaction.update();
        } finally {
            transaction.release();
        }
    }

    /**
     * Creates a section with the unique name "hc_" + name, run as the admin.
     */
    static Section create(Section pParent, String pName, boolean pVirtualSource) throws Exception {
        // The new section's publication comes from the parent, and its directory name equals the
        // name; release runs in finally, and the id is read from the transaction afterwards to
        // load the stored section.
        SectionTransaction transaction = (SectionTransaction) IOAPI.getAPI().getObjectFactory().createSection().lock();
        try {
            transaction.setOwnerPublicationId(pParent.getOwnerPublicationId());
            transaction.setParent(pParent);
            transaction.setName(pName);
            transaction.setUniqueName("hc_" + pName);
            transaction.setDirectoryName(pName);
            transaction.setVirtualSource(pVirtualSource);
            transaction.create();
        } finally {
            transaction.release();
        }
        return IOAPI.getAPI().getObjectLoader().getSection(transaction.getId());
    }
}

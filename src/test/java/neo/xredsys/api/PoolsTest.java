/*
 * Pools are exercised as the publication admin. Each test creates its own publication, logs in its
 * admin and runs its steps inside TestEngine.runAs, so that the PoolTestSupport helpers act in
 * that access context. The first test builds and edits a list, the second checks the rules for
 * named inboxes, the default inbox and the active index page, and the third expires the section's
 * pools once a timed index page is due. Items are compared as the strings from
 * PoolTestSupport.items, where a pinned article shows as its id followed by an asterisk.
 */
package neo.xredsys.api;

import static neo.xredsys.api.ArticleTestSupport.section;
import static neo.xredsys.api.PoolTestSupport.articles;
import static neo.xredsys.api.PoolTestSupport.createArticle;
import static neo.xredsys.api.PoolTestSupport.createPool;
import static neo.xredsys.api.PoolTestSupport.handle;
import static neo.xredsys.api.PoolTestSupport.items;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.PrivilegedExceptionAction;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.pool.PoolManager;

import org.junit.Test;

/**
 * Pools as the publication admin makes and edits them: lists and inboxes with their content, and
 * the expiry of a section's pools.
 */
public class PoolsTest {

    @Test
    public void theAdminCreatesRenamesAndFillsAListAndPinsUnpinsAndRemovesItsItems() throws Exception {
        // Each test uses its own publication name, so its sections and pools do not meet those of
        // the other tests; the admin's login name is the publication name plus _admin.
        final Publication publication = TestEngine.createPublication("hplists", "secret");
        Subject admin = TestEngine.login("hplists_admin", "secret");
        TestEngine.runAs(admin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
                Section front = section(publication, "ece_frontpage");
                // The list gets the name Top in the front page section with no activate date; the
                // rename below changes that name.
                int id = createPool(IOAPI.getAPI().getObjectFactory().createList(), front, "Top", null);
                int a = createArticle(publication, "a", null);
                int b = createArticle(publication, "b", null);
                int c = createArticle(publication, "c", null);
                // Renaming goes through a locked transaction (lock, set the name, update,
                // release), and update must answer true.
                PoolTransaction rename = (PoolTransaction) loader.getPool(id, publication.getId()).lock();
                rename.setName("Top news");
                assertTrue(rename.update());
                rename.release();

                // The pool is loaded again after the release, so the checks see the stored name
                // and type rather than the transaction's.
                ListPool list = (ListPool) loader.getPool(id, publication.getId());
                assertEquals("Top news", list.getName());
                assertEquals("list", list.getType().getName());
                assertTrue(section(publication, "ece_frontpage").getLists().contains(list));
                EditableContentList content = list.getContentList();
                // Trace: appending a and b gives [a, b], and prepending c gives [c, a, b].
                content.append(articles(publication, a, b), null);
                content.prepend(articles(publication, c));
                assertEquals(Arrays.asList(c + "", a + "", b + ""), items(content));
                // Pinning b at position 1 is expected to put it first and mark it, giving [b*, c,
                // a].
                content.pin(handle(content, b), 1);
                assertEquals(Arrays.asList(b + "*", c + "", a + ""), items(content));
                // Unpinning leaves b first but drops the mark, and removing c's handle leaves [b,
                // a].
                content.unpin(handle(content, b));
                content.remove(Collections.singleton(handle(content, c)));
                assertEquals(Arrays.asList(b + "", a + ""), items(content));
                return null;
            }
        });
    }

    @Test
    public void namedInboxesShareNoArticleNamesAreUniquePerTypeAndTheDefaultInboxAndActivePageStay() throws Exception {
        final Publication publication = TestEngine.createPublication("hpinboxes", "secret");
        Subject admin = TestEngine.login("hpinboxes_admin", "secret");
        TestEngine.runAs(admin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
                ObjectFactory factory = IOAPI.getAPI().getObjectFactory();
                Section front = section(publication, "ece_frontpage");
                // The first inbox of the new front page is used as the default inbox, as the
                // refused delete below confirms.
                ListPool desk = front.getInboxes().iterator().next();
                int named = createPool(factory.createInbox(), front, "Sport", null);
                int article = createArticle(publication, "match", null);

                // The article goes to the default inbox first; appending it to the named Sport
                // inbox must then empty the default one.
                desk.getContentList().append(articles(publication, article), null);
                assertEquals(Arrays.asList(article + ""), items(desk.getContentList()));
                ((ListPool) loader.getPool(named, publication.getId())).getContentList()
                        .append(articles(publication, article), null);
                assertTrue(items(desk.getContentList()).isEmpty());

                // An inbox without a name is refused, and so is sport beside Sport, so names are
                // expected to be compared without regard to case.
                refused(factory.createInbox(), front, null, "Cannot create an inbox without a name");
                refused(factory.createInbox(), front, "sport", "already exists");
                PoolTransaction deleted = (PoolTransaction) desk.lock();
                try {
                    deleted.delete();
                    fail("the default inbox was deleted");
                } catch (IllegalOperationException expected) {
                    assertEquals("Default inbox cannot be deleted", expected.getMessage());
                }
                deleted.release();
                // The active index page is kept without an exception: delete just answers false.
                PoolTransaction active = (PoolTransaction) front.getActiveIndexPage().lock();
                assertFalse(active.delete());
                active.release();
                return null;
            }
        });
    }

    @Test
    public void anIndexPageWhoseTimeHasComeIsTheActivePageOnceTheSectionsPoolsAreExpired() throws Exception {
        final Publication publication = TestEngine.createPublication("hpexpire", "secret");
        Subject admin = TestEngine.login("hpexpire_admin", "secret");
        final Section front = TestEngine.runAs(admin, new PrivilegedExceptionAction<Section>() {
            public Section run() throws Exception {
                return section(publication, "ece_frontpage");
            }
        });
        // Activation lies 3 s ahead, so right after creation the page must not yet be the
        // section's active pool.
        final long activation = System.currentTimeMillis() + 3000;
        int page = TestEngine.runAs(admin, new PrivilegedExceptionAction<Integer>() {
            public Integer run() throws Exception {
                return createPool(IOAPI.getAPI().getObjectFactory().createIndexPage(), front, null,
                        new Timestamp(activation));
            }
        });
        SectionManager sections = SectionManager.getSectionManager();
        assertFalse(page == sections.getSection(front.getId()).getActivePoolId());
        // Waits until 100 ms past the activation; Math.max keeps the wait at zero if creating the
        // page already took longer than 3 s.
        Thread.sleep(Math.max(0, activation + 100 - System.currentTimeMillis()));

        // Expiry is called directly for the front section instead of waiting for a scheduled run;
        // only after it is the page expected to be active.
        PoolManager.getPoolManager().expirePool(front.getId());

        assertEquals(page, sections.getSection(front.getId()).getActivePoolId());
    }

    /**
     * Passes only when create throws IllegalOperationException with a message containing pMessage;
     * a successful create ends in fail, and a mismatch prints the full message.
     */
    private static void refused(Pool pNewPool, Section pSection, String pName, String pMessage) throws Exception {
        try {
            createPool(pNewPool, pSection, pName, null);
            fail("created " + pName);
        } catch (IllegalOperationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(pMessage));
        }
    }
}

/*
 * Each test creates its own publication, logs in as its admin and creates content whose activation
 * time is a few seconds ahead, then polls until the expected event or state arrives or a deadline
 * passes. A listener, registered before each test and removed after it, keeps every event whose
 * source is a ScheduledExpirePool, and await scans those. The first test waits for both the
 * article's state change and the front page's switch of active index page. The second rebuilds the
 * schedule and then moves the date an hour later, so that no event may come at the old time.
 */
package neo.xredsys.services.activation;

import static neo.xredsys.api.ArticleTestSupport.section;
import static neo.xredsys.api.PoolTestSupport.createArticle;
import static neo.xredsys.api.PoolTestSupport.createPool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.PrivilegedExceptionAction;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.EventManager;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOEventFilter;
import neo.xredsys.api.IOEventListener;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.Publication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Activation through the program's alarms: the activation service schedules a job for each future
 * activation date of an article or index page, and the job announces the activation and expires
 * the pools of the section. A job goes off ten seconds after its date.
 */
public class ActivationServiceTest {

    /**
     * A copy-on-write list, because the job's thread adds events while await iterates in the test
     * thread; a plain list could throw ConcurrentModificationException.
     */
    private final List<IOEvent> mActivations = new CopyOnWriteArrayList<IOEvent>();

    private final IOEventListener mListener = new IOEventListener() {
        public void handleEvent(IOEvent pEvent) {
            // Only events from the activation job are kept, so other object changes during the
            // test cannot satisfy await.
            if (pEvent.getSource() instanceof ScheduledExpirePool) {
                mActivations.add(pEvent);
            }
        }
    };

    @Before
    public void listen() throws Exception {
        // The filter takes every event; the listener does the selecting.
        TestEngine.<EventManager>lookup("/io/api/EventManager").registerListener(mListener, new IOEventFilter() {
            public boolean acceptEvent(IOEvent pEvent) {
                return true;
            }
        });
    }

    @After
    public void stopListening() throws Exception {
        // Unregistering keeps one test's listener from collecting events during later tests.
        TestEngine.<EventManager>lookup("/io/api/EventManager").unregisterListener(mListener);
    }

    @Test
    public void anArticleAndAnIndexPageAreActivatedWhenTheirTimeComes() throws Exception {
        final Publication publication = TestEngine.createPublication("hpactivate", "secret");
        Subject admin = admin("hpactivate");
        // Three seconds ahead; the job goes off ten seconds after that, about activation + 10000
        // ms, and the 25000 ms deadline leaves 15 s to spare.
        final long activation = System.currentTimeMillis() + 3000;
        final int[] ids = TestEngine.runAs(admin, new PrivilegedExceptionAction<int[]>() {
            public int[] run() throws Exception {
                Timestamp at = new Timestamp(activation);
                int page = createPool(IOAPI.getAPI().getObjectFactory().createIndexPage(),
                        section(publication, "ece_frontpage"), null, at);
                return new int[] {page, createArticle(publication, "later", at)};
            }
        });
        // Before its activation time, the new index page must not be the active one yet.
        assertFalse(ids[0] == activePage(admin, publication));

        assertTrue(await(IOEvent.OBJECT_STATE_CHANGED, new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, ids[1], publication.getId()), activation + 25000));
        // The page switch can lag the article's event, so the page is polled every 100 ms until it
        // matches or the deadline passes.
        while (activePage(admin, publication) != ids[0] && System.currentTimeMillis() < activation + 25000) {
            Thread.sleep(100);
        }
        assertEquals(ids[0], activePage(admin, publication));
    }

    @Test
    public void anArticleMovedToAnotherTimeAfterTheTableIsRebuiltIsNotActivatedAtItsOldTime() throws Exception {
        final Publication publication = TestEngine.createPublication("hpreschedule", "secret");
        Subject admin = admin("hpreschedule");
        final long activation = System.currentTimeMillis() + 2000;
        final int id = TestEngine.runAs(admin, new PrivilegedExceptionAction<Integer>() {
            public Integer run() throws Exception {
                return createArticle(publication, "moved", new Timestamp(activation));
            }
        });
        ActivationServiceAlarmListener rebuild = TestEngine.lookup("/neo/io/services/ActivationServiceAlarmListener");
        // The rebuild runs asynchronously; waiting until it stops executing ensures the job for
        // the old date is scheduled before the date is moved.
        rebuild.handleAlarm();
        while (rebuild.isExecuting()) {
            Thread.sleep(50);
        }
        TestEngine.runAs(admin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                ArticleTransaction article = (ArticleTransaction) IOAPI.getAPI().getObjectLoader()
                        .getArticle(id, publication.getId()).lock();
                // The date moves one hour (3600000 ms) later.
                article.setActivateDate(new Timestamp(activation + 3600000));
                article.update();
                article.release();
                return null;
            }
        });

        // The old job would go off at activation + 10000 ms; waiting until activation + 13000 ms
        // leaves 3 s for it to show.
        assertFalse(await(IOEvent.OBJECT_STATE_CHANGED, new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, id, publication.getId()), activation + 13000));
    }

    private static Subject admin(String pPublication) throws Exception {
        return TestEngine.login(pPublication + "_admin", "secret");
    }

    /**
     * Reads the id of the active index page of the ece_frontpage section, in the admin's name.
     */
    private static int activePage(Subject pAdmin, final Publication pPublication) throws Exception {
        return TestEngine.runAs(pAdmin, new PrivilegedExceptionAction<Integer>() {
            public Integer run() {
                return section(pPublication, "ece_frontpage").getActiveIndexPage().getId();
            }
        });
    }

    /**
     * Waits until a job posts an event of the type about the object, or the time has passed.
     */
    private boolean await(int pType, IOHashKey pKey, long pUntil) throws InterruptedException {
        // The whole list is scanned on each pass, so an event that arrived before the call counts
        // too; at the deadline the answer is false.
        while (System.currentTimeMillis() < pUntil) {
            for (IOEvent event : mActivations) {
                if (event.getType() == pType && pKey.equals(event.getObjectKey())) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}

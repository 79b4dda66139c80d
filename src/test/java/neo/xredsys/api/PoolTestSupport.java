package neo.xredsys.api;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import neo.nursery.TestEngine;
import neo.xredsys.api.services.SingleThreadedMutexExecutor;

/**
 * Makes the articles and pools that the pool tests work on through the API, in the access
 * context of the caller (run them as the publication admin).
 */
public final class PoolTestSupport {

    private PoolTestSupport() {
    }

    /**
     * Creates a published story in the publication's incoming section and answers its id.
     */
    public static int createArticle(Publication pPublication, String pTitle, Timestamp pActivateDate)
            throws Exception {
        return createArticle(pPublication, pTitle, "published", pActivateDate);
    }

    public static int createArticle(Publication pPublication, String pTitle, String pState, Timestamp pActivateDate)
            throws Exception {
        ArticleTransaction article = ArticleTestSupport.newArticle(pPublication, "story", pTitle);
        article.setState(IOAPI.getAPI().getTypeManager().getType(Type.ArticleStateType, pState));
        article.setActivateDate(pActivateDate);
        article.create();
        article.release();
        return article.getId();
    }

    /**
     * Creates the new pool (from the object factory) in the section and answers its id.
     */
    public static int createPool(Pool pNewPool, Section pSection, String pName, Timestamp pActivateDate)
            throws Exception {
        PoolTransaction pool = (PoolTransaction) pNewPool.lock();
        pool.setOwnerPublicationId(pSection.getOwnerPublicationId());
        pool.setSectionId(pSection.getId());
        if (pName != null) {
            pool.setName(pName);
        }
        pool.setActivateDate(pActivateDate);
        pool.create();
        pool.release();
        return pool.getId();
    }

    /**
     * Gives the configured executor an alarm, as its schedule does, and waits until it has handled it.
     */
    public static void handleAlarm(String pExecutor) throws Exception {
        SingleThreadedMutexExecutor executor = TestEngine.lookup(pExecutor);
        if (!executor.isServiceRunning()) {
            throw new AssertionError(executor.getServiceMessage());
        }
        while (executor.isExecuting()) {
            Thread.sleep(50);
        }
        executor.handleAlarm();
        while (executor.isExecuting()) {
            Thread.sleep(50);
        }
    }

    public static List<IOHashKey> articles(Publication pPublication, int... pIds) {
        List<IOHashKey> keys = new ArrayList<IOHashKey>();
        for (int id : pIds) {
            keys.add(new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, id, pPublication.getId()));
        }
        return keys;
    }

    /**
     * Answers the article ids of the list's items in their order, a pinned one as "id*".
     */
    public static List<String> items(EditableContentList pList) {
        List<String> items = new ArrayList<String>();
        for (EditableContentList.Handle handle : pList.getItems().getHandles()) {
            items.add(handle.getArticleId() + (handle.isPinned() ? "*" : ""));
        }
        return items;
    }

    public static EditableContentList.Handle handle(EditableContentList pList, int pArticleId) {
        for (EditableContentList.Handle handle : pList.getItems().getHandles()) {
            if (handle.getArticleId() == pArticleId) {
                return handle;
            }
        }
        throw new AssertionError("article " + pArticleId + " is not in the list");
    }
}

package neo.xredsys.content;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import neo.nursery.AbstractNurseryService;
import neo.nursery.GlobalBus;
import neo.xredsys.Pool;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.Type;
import neo.xredsys.content.article.ArticleManager;
import neo.xredsys.content.article.ListDBManager;
import neo.xredsys.content.entity.EntityManager;
import neo.xredsys.content.layout.LayoutManager;
import neo.xredsys.content.person.PersonManager;
import neo.xredsys.content.pool.PoolManager;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Base for the content managers: static lookups of the other managers on the GlobalBus, lazy IOAPI
 * access, pool event posting that skips preview objects, and logging helpers.
 */
public abstract class AbstractManager extends AbstractNurseryService {
    /**
     * Named after the runtime subclass, so each manager logs under its own category;
     * getLogCategory returns this logger.
     */
    protected final Logger LOGGER = Logger.getLogger(getClass());

    protected void startService() throws Exception {
        // no-op
    }

    protected void stopService() throws Exception {
        // no-op
    }

    /**
     * Each getter asks the bus on every call and keeps nothing, so it returns whatever is
     * registered at that path at call time.
     */
    public static ArticleManager getArticleManager() {
        return (ArticleManager) GlobalBus.lookupSafe(
            "/neo/io/managers/ArticleManager");
    }

    public static EntityManager getEntityManager() {
        return (EntityManager) GlobalBus.lookupSafe(
            "/neo/io/managers/EntityManager");
    }

    public static LayoutManager getLayoutManager() {
        return (LayoutManager) GlobalBus.lookupSafe(
            "/neo/io/managers/LayoutManager");
    }

    public static PersonManager getPersonManager() {
        return (PersonManager) GlobalBus.lookupSafe(
            "/neo/io/managers/PersonManager");
    }

    public static PoolManager getPoolManager() {
        return (PoolManager) GlobalBus.lookupSafe(
            "/neo/io/managers/PoolManager");
    }

    public static PublicationManager getPublicationManager() {
        return (PublicationManager) GlobalBus.lookupSafe(
            "/neo/io/managers/PublicationManager");
    }

    public static AgreementManager getAgreementManager() {
        return (AgreementManager) GlobalBus.lookupSafe(
            "/neo/io/managers/AgreementManager");
    }

    public static SectionManager getSectionManager() {
        return (SectionManager) GlobalBus.lookupSafe(
            "/neo/io/managers/SectionManager");
    }

    protected ContentManager getContentManager() {
        return (ContentManager) GlobalBus.lookupSafe(
            "/neo/io/managers/ContentManager");
    }

    public static ListDBManager getListDBManager() {
        return (ListDBManager) GlobalBus.lookupSafe(
            "/neo/io/managers/ListDBManager");
    }

    /**
     * The array is sized to the vector, so copyInto fills it exactly; a non-String element raises
     * ArrayStoreException.
     */
    public String[] asArray(Vector v) {
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    private final String IOAPI_COMPONENT = "/io/api/API";
    private IOAPI ioapi = null;

    /**
     * Lazily looked up and kept once non-null; a null lookup is retried on the next call. There is
     * no synchronization, so concurrent first calls may each do the lookup.
     */
    protected IOAPI getAPI() {
        if (ioapi == null) {
            ioapi = (IOAPI) GlobalBus.lookupSafe(IOAPI_COMPONENT);
        }
        return ioapi;
    }

    /**
     * triggerPoolDeletedEvent builds this same key from raw ids, so create, modify and delete
     * events for one pool carry equal keys.
     */
    protected IOHashKey createHashKey(Pool ioPool) {
        return new IOHashKey(IOAtom.OBJECTTYPE_POOL, ioPool.getPoolID(), ioPool
            .getPublicationID());
    }

    /**
     * True for an article whose state is named "preview", and for a pool whose type is missing or
     * named "frontpagePreview"; events about such objects are dropped.
     */
    private boolean checkPreview(final IOObject pObject) {
        if (pObject instanceof neo.xredsys.api.Article
            && "preview".equals(((neo.xredsys.api.Article) pObject).getState()
                             .getName())) {
            return true;
        }
        if (pObject instanceof neo.xredsys.api.Pool) {
            Type type = ((neo.xredsys.api.Pool) pObject).getType();
            if (type == null) {
                return true;
            }
            if ("frontpagePreview".equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Post the given event on the IOEventManager, unless it concerns a
     * preview object. Failures while posting are logged as warnings.
     * 
     * @param event  The event to trigger.
     */
    public void triggerEvent(final IOEvent event) {
        try {
            // Checked exceptions from the action arrive wrapped in PrivilegedActionException and
            // are only logged. Unchecked exceptions propagate to the caller.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                public Void run() throws SQLException, NoSuchObjectException {
                    try {
                        if (checkPreview(event.getObject())) {
                            return null;
                        }
                        // For relation events the related object is checked as well, except for
                        // event type 102, whose relation object is never inspected.
                        if (event.isRelationEvent()
                            && event.getType() != IOEvent.OBJECT_REMOVED_FROM
                            && checkPreview(event.getRelationObject())) {
                            return null;
                        }
                    } catch (NoSuchObjectException nsoe) {
                        // the object cannot be checked, so the event is posted anyway
                    }
                    getAPI().getEventManager().postEvent(event);
                    return null;
                }
            });
        } catch (PrivilegedActionException pae) {
            mLogger.warn("Exception occurred while sending event", pae.getCause());
        }
    }
    
    /**
     * Posts in list order. A checked failure is logged inside triggerEvent and the loop goes on.
     * Every element must be an IOEvent or the cast fails.
     */
    public void triggerEvents(List events) {
        Iterator iterator = events.iterator();
        while (iterator.hasNext()) {
            IOEvent event = (IOEvent) iterator.next();
            triggerEvent(event);
        }
    }

    protected void triggerObjectEvent(
        int eventType,
        IOHashKey key) {
        // nothing is posted when no event manager is available
        if (getAPI() == null || getAPI().getEventManager() == null) {
            return;
        }
        final IOEvent event = new IOEvent(this, eventType, key);
        triggerEvent(event);
    }

    /**
     * This should be called when creating a new pool. Does nothing if the IO event 
     * manager is null.
     */
    protected void triggerPoolCreatedEvent(Pool ioPool) {
        triggerObjectEvent(
            IOEvent.OBJECT_CREATED,
            createHashKey(ioPool));
    }

    /**
     * This should be called when modifying an existing pool. Does nothing if the IO event 
     * manager is null.
     */
    protected void triggerPoolModifiedEvent(Pool ioPool) {
        triggerObjectEvent(
            IOEvent.OBJECT_MODIFIED,
            createHashKey(ioPool));
    }

    /**
     * Same key shape as createHashKey, built from ids instead of a Pool object.
     */
    protected void triggerPoolDeletedEvent(int poolId, int pubId) {
        IOHashKey key = new IOHashKey(IOAtom.OBJECTTYPE_POOL, poolId, pubId);
        triggerObjectEvent(
            IOEvent.OBJECT_DELETED,
            key);
    }

    /*
     * Logging
     */
    protected final Category getLogCategory() {
        return LOGGER;
    }

    public boolean isLoggingDebug() {
        return getLogCategory().isDebugEnabled();
    }

    public boolean isLoggingError() {
        return getLogCategory().isEnabledFor(Priority.ERROR);
    }

    public boolean isLoggingInfo() {
        return getLogCategory().isEnabledFor(Priority.INFO);
    }

    public boolean isLoggingWarning() {
        return getLogCategory().isEnabledFor(Priority.WARN);
    }

    public void logError(String message, Throwable e) {
        getLogCategory().error(message, e);
    }

    public void logError(String message) {
        getLogCategory().warn(message);
    }

    public void logWarning(String message) {
        getLogCategory().warn(message);
    }

    public void logInfo(String message) {
        getLogCategory().info(message);
    }
}

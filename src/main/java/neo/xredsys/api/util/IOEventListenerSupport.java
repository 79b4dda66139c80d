package neo.xredsys.api.util;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.Pool;
import neo.xredsys.api.Section;
import neo.xredsys.api.Type;
import neo.xredsys.api.services.AsyncEventListenerService;

/**
 * This class supports the XRedSys IOEventListener framework in that it
 * provides support to ease custom implementations of the interface.
 * Please extend or implement the {@link neo.xredsys.api.IOEventListener IOEventListener}
 * interface directly.
 */
public class IOEventListenerSupport extends AsyncEventListenerService {
    /**
     * Resolved when the instance is constructed, so IOAPI must be available by then.
     */
    private IOAPI API = IOAPI.getAPI();
    private Type mArticleTypeSection;
    private Type mArticleStatePreview;

    /**
     * Default constructor... ensures that subclasses don't accidentally have the
     * Event Listener service started.
     */
    public IOEventListenerSupport() {
        super(false);
    }

    public boolean isEnabled() {
        return isServiceEnabled();
    }
    public void setEnabled(boolean pEnabled) {
        setServiceEnabled(pEnabled);
    }

    /**
     * Looked up once and kept. If the lookup returns null, it is tried again on the next call.
     */
    private Type getPreviewState() {
        if (mArticleStatePreview == null) {
            mArticleStatePreview = API.getTypeManager().getType(Type.ArticleStateType, "preview");
        }
        return mArticleStatePreview;
    }

    private Type getSectionArticleType() {
        if (mArticleTypeSection == null) {
            mArticleTypeSection = API.getTypeManager().getType(Type.ArticleType, "section");
        }
        return mArticleTypeSection;
    }

    /**
     * Overriding to be able to discard preview articles.
     */
    protected boolean accept(IOEvent event) throws Exception {
        // Types 201 to 204 and 4 are always dropped, before the event object is loaded.
        if (event == null
                || event.getType() == IOEvent.OBJECT_LOCKED
                || event.getType() == IOEvent.OBJECT_UNLOCKED
                || event.getType() == IOEvent.OBJECT_LOCK_BROKEN
                || event.getType() == IOEvent.OBJECT_LOCK_TAKEN
                || event.getType() == IOEvent.OBJECT_STATE_CHANGED) {
            return false;
        }

        try {
            IOObject object = event.getObject();
            if (object instanceof Section) {
                Section section = (Section)object;
                // A section event is dropped only when its related object is a pool whose type is
                // named frontpagePreview. Every other section event passes.
                if (event.isRelationEvent()) {
                    Object related = event.getRelationObject();
                    if (related instanceof Pool) {
                        Pool pool = (Pool)related;
                        if ("frontpagePreview".equals(pool.getType().getName())) {
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
                return true;
            } else if (object instanceof Pool) {
                Pool pool = (Pool)object;
                // Preview pool events are dropped whatever the event type.
                if ("frontpagePreview".equals(pool.getType().getName())) {
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Discarding a pool preview event");
                    }

                    return false;
                }

                // Pool relation events 101 to 103 are also dropped; other pool events pass.
                switch(event.getType()) {
                    case IOEvent.OBJECT_ADDED_TO:
                    case IOEvent.OBJECT_REMOVED_FROM:
                    case IOEvent.OBJECT_RELATION_CHANGED:
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("Discarded a pool event");
                        }
                        return false;
                }
                return true;
            } else if (object instanceof Article) {
                Article article = (Article)object;
                // Articles in the preview state are dropped, and so are articles of the section
                // type.
                if ( article.getState() == getPreviewState() ) {
                    // discarding preview articles
                    return false;
                }
                if (article.getType() != getSectionArticleType()) {
                    return true;
                }
                return false;
            }
            // Objects of any other class are accepted.
            return true;
        }
        catch (Exception e) {
            // Any failure while inspecting the event drops it. It is logged at warn level without
            // the stack trace.
            mLogger.warn("Exception in event handler: "+e.toString()+" when accepting event "+event+". Ignoring event.");
            return false;
        }
    }


    /**
     * A utility method for stripping the amount of effort made to see what
     * the event was all about.
     *
     * @see neo.xredsys.api.IOEventListener#handle(neo.xredsys.api.IOEvent)
     */
    protected void handle(IOEvent pEvent) throws Exception {
        try {
            // Type 2 is dispatched from the event key alone, and getObject is not called for it.
            // Only keys of object type 1 reach articleDeleted.
            if (pEvent.getType() == IOEvent.OBJECT_DELETED) {

                switch (pEvent.getObjectKey().getObjectType()) {
                    case IOAtom.OBJECTTYPE_ARTICLE :
                        articleDeleted(pEvent.getObjectKey(), pEvent);
                        break;

                    default :
                        break;
                }
            } else {
                IOObject object = pEvent.getObject();

                if (object instanceof Article) {
                    Article article = (Article)object;
                    // Article events other than 1 and 3 pass accept but reach no callback.
                    switch (pEvent.getType()) {
                        case IOEvent.OBJECT_CREATED :
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug("Article created");
                            }
                            articleCreated(article, pEvent);
                            break;

                        case IOEvent.OBJECT_MODIFIED :
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug("Article changed");
                            }
                            articleModified(article, pEvent);
                            break;
                    }
                } else if (object instanceof Section) {
                    Section section = (Section)object;
                    // The section and pool callbacks receive every accepted event type, not only
                    // modifications.
                    sectionModified(section, pEvent);
                } else if (object instanceof Pool) {
                    Pool p = (Pool)object;
                    frontpageModified(p, pEvent);
                } else {
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Received currently unhandled event: "+pEvent.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Errors from the callbacks are logged here and not rethrown to the caller of handle.
            mLogger.error("Exception in event handler: ", e);
        }
    }

    /**
     * This gets called whenever a new article is created.
     *
     * @param pArticle An instance of the new article.
     * @param pEvent A reference to the original event object.
     */
    protected void articleCreated(Article pArticle, IOEvent pEvent) {
        // TODO: Fire a call-back to the caller that will have to decide itself
        // what to do next.
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(
                "Article created "
                    + pArticle.getId()
                    + ": "
                    + pArticle.getTitle());
        }
    }

    /**
     * This gets called whenever an article has been modified.
     *
     * @param pArticle An instance of the article that has been modified.
     * @param pEvent A reference to the original event object.
     */
    protected void articleModified(Article pArticle, IOEvent pEvent) {
        // TODO: Fire a call-back to the caller that will have to decide itself
        // what to do next.
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(
                "Article modified " + pArticle.getId() + ": " + pArticle.getTitle());

            // The extra section and pool loads happen only when debug logging is on.
            Section[] sections = pArticle.getSections();
            for (int i = 0; i < sections.length; ++i) {
                mLogger.debug("--- article is published in section: " + sections[i].getId());
            }

            Pool[] pools = pArticle.getPools();
            for (int i = 0; i < pools.length; i++) {
                // Preview pools are left out of the listing.
                if (pools[i].isPreviewPool() == false) {
                    mLogger.debug("--- article is placed on frontpage of section: " + pools[i].getSectionId());
                }
            }

        }
    }

    /**
     * This gets called whenever an article has been deleted.
     * @param articleKey The key of the article that has been deleted.
     * @param pEvent A reference to the original event object.
     */
    protected void articleDeleted(IOHashKey articleKey, IOEvent pEvent) {
        // TODO: Fire a call-back to the caller that will have to decide itself
        // what to do next.
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Article deleted " + articleKey);
        }
    }

    /**
     * This gets called whenever a section has been modified. This includes
     * new sections.
     *
     * @param pSection An instance of the section that has been modified.
     * @param pEvent A reference to the original event object.
     */
    protected void sectionModified(Section pSection, IOEvent pEvent) {
        // TODO: Fire a call-back to the caller that will have to decide itself
        // what to do next.
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(
                "Section modified "
                    + pSection.getId()
                    + ": "
                    + pSection.getName());
        }
    }

    /**
     * This gets called whenever a section's frontpage has been modified.
     *
     * @param pFrontpagePool Which section's frontpage has been modified.
     * @param pEvent A reference to the original event object.
     */
    protected void frontpageModified(Pool pFrontpagePool, IOEvent pEvent) {
        // TODO: Fire a call-back to the caller that will have to decide itself
        // what to do next.
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(
                "Modified frontpage of section "
                    + pFrontpagePool.getSectionId()
                    + ": "
                    + pFrontpagePool.getSection().getName());
        }
    }
}

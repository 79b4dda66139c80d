package neo.xredsys.api;

import neo.xredsys.api.services.AsyncEventListenerService;

/**
 * Default implementation for event handling for registered IO listeners
 * (for instance the client.) The class follows the adapter design pattern,
 * i.e. it checks the incoming events automatically and calls the appropriate
 * callbacks, which do nothing by default and may be overridden by subclasses.<br><br>
 * Clients do not need to be aware of the client event listener interface --
 * it is handled completely by the class itself.<br><br>
 */

public abstract class IOEventAdapter extends AsyncEventListenerService {

    /**
     * Instantiates a new adapter for registered event listeners
     * @param pLocalOnly ignored; the super class is always created with <code>false</code>
     */
    protected IOEventAdapter(boolean pLocalOnly) {
        super(false);
    }

    /**
     * Callback for object creation
     * @param pEvent the event
     * @throws Exception
     */
    public void objectCreated(IOEvent pEvent) throws Exception {
        // dummy
    }

    /**
     * Callback for object deletion
     * @param pEvent the event
     * @throws Exception
     */
    public void objectDeleted(IOEvent pEvent) throws Exception {
        // dummy
    }

    /**
     * Callback for object modification
     * @param pEvent the event
     * @throws Exception
     */
    public void objectModified(IOEvent pEvent) throws Exception {
        // dummy
    }

    /**
     * Callback for an object state change
     * @param pEvent the event
     * @throws Exception
     */
    public void objectStateChanged(IOEvent pEvent) throws Exception {
        // dummy
    }

    /**
     * Callback for an object 'added to' event
     * @param pEvent the event
     * @throws Exception
     */
    public void objectAddedTo(IOEvent pEvent) throws Exception {
        // dummy
    }

    /**
     * Callback for an object 'removed from' event
     * @param pEvent the event
     * @throws Exception
     */
    public void objectRemovedFrom(IOEvent pEvent) throws Exception {
        // dummy
    }

    /**
     * Callback for an object relation change event
     * @param pEvent the event
     * @throws Exception
     */
    public void objectRelationChanged(IOEvent pEvent) throws Exception {
        // dummy
    }

    /**
     * Callback for an object locked event
     * @param pEvent the event
     * @throws Exception
     */
    public void
    objectLocked( IOEvent pEvent )
        throws Exception
    {
        // dummy
    }

    /**
     * Callback for an object unlocked event
     * @param pEvent the event
     * @throws Exception
     */
    public void
    objectUnlocked( IOEvent pEvent )
        throws Exception
    {
        // dummy
    }

    /**
     * Callback for an object lock broken event
     * @param pEvent the event
     * @throws Exception
     */
    public void
    objectLockBroken( IOEvent pEvent )
        throws Exception
    {
        // dummy
    }

    /**
     * Callback for an object lock taken event
     * @param pEvent the event
     * @throws Exception
     */
    public void
    objectLockTaken( IOEvent pEvent )
        throws Exception
    {
        // dummy
    }

    /* (non-Javadoc)
    * @see neo.xredsys.api.services.AsyncEventListenerService#accept(neo.xredsys.api.IOEvent)
    */
    protected boolean accept(IOEvent pEvent) throws Exception {
        // Every event is accepted; filtering happens only through which callbacks a subclass
        // overrides.
        return true;
    }

    /* (non-Javadoc)
    * @see neo.xredsys.api.services.AsyncEventListenerService#handle(neo.xredsys.api.IOEvent)
    */
    protected void handle(IOEvent ev) throws Exception {
        // Each legal IOEvent type maps to exactly one callback; adding a new type constant needs a
        // new case here, or it falls to the default branch.
        switch (ev.getType()) {
            case IOEvent.OBJECT_CREATED:
                objectCreated(ev);
                break;
            case IOEvent.OBJECT_DELETED:
                objectDeleted(ev);
                break;
            case IOEvent.OBJECT_MODIFIED:
                objectModified(ev);
                break;
            case IOEvent.OBJECT_STATE_CHANGED:
                objectStateChanged(ev);
                break;
            case IOEvent.OBJECT_ADDED_TO:
                objectAddedTo(ev);
                break;
            case IOEvent.OBJECT_REMOVED_FROM:
                objectRemovedFrom(ev);
                break;
            case IOEvent.OBJECT_RELATION_CHANGED:
                objectRelationChanged(ev);
                break;
            case IOEvent.OBJECT_LOCKED:
                objectLocked(ev);
                break;
            case IOEvent.OBJECT_UNLOCKED:
                objectUnlocked(ev);
                break;
            case IOEvent.OBJECT_LOCK_BROKEN:
                objectLockBroken(ev);
                break;
            case IOEvent.OBJECT_LOCK_TAKEN:
                objectLockTaken(ev);
                break;
            // Unknown types are only logged, at info level, and dropped without an exception;
            // exceptions from the callbacks themselves propagate to the caller of handle.
            default:
                if( mLogger.isInfoEnabled() ) {
                    mLogger.info( "Unrecognized event type in handleEvent '" + ev.getType() + "'" );
                }
                break;
        }
    }


}

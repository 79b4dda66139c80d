package neo.xredsys.api;

/**
 * Listens only to local events (i.e. origin is 0)
 */

public abstract class LocalEventListenerService extends EventListenerService {

    /**
     * Final, so subclasses cannot bypass the origin check. Any event with a non-zero origin is
     * rejected without calling the hook.
     */
    public final boolean acceptEvent( IOEvent pEvent ) throws Exception {
        // accept only events that are locally generated
        if ( IOEvent.ORIGIN_LOCAL == pEvent.getOrigin() ) {
            return acceptLocalEvent( pEvent );
        }
        return false;
    }
    
    /**
     * Hook where subclasses can accept events.
     * 
     * @param pEvent the local event to go through the filter
     * @return true if the event was accepted, else false
     */
    protected abstract boolean acceptLocalEvent( IOEvent pEvent ) throws Exception;
    
}

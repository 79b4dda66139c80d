package neo.xredsys.api;

/**
 * This event filter selects lock events.
 */

public class LockEventFilter implements IOEventFilter {

	public LockEventFilter() {
	}
	
    /*
     * (non-Javadoc)
     * 
     * @see neo.xredsys.api.IOEventFilter#acceptEvent(neo.xredsys.api.IOEvent)
     */
    public boolean acceptEvent(IOEvent event) {
        // event types 201, 202, 203 and 204 are the lock events
        if (event.getType() != IOEvent.OBJECT_LOCKED
            && event.getType() != IOEvent.OBJECT_UNLOCKED
            && event.getType() != IOEvent.OBJECT_LOCK_BROKEN
            && event.getType() != IOEvent.OBJECT_LOCK_TAKEN)
            return false;
        // Every other event type is rejected. The filter has no fields, so one instance can serve
        // many listeners.
        return true;
    }
}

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
        if (event.getType() != 201
            && event.getType() != 202
            && event.getType() != 203
            && event.getType() != 204)
            return false;
        // Every other event type is rejected. The filter has no fields, so one instance can serve
        // many listeners.
        return true;
    }
}

/*
 * Passes through only IO event types that change an object or its relations: deletion,
 * modification, state change, addition to or removal from a container, and relation change.
 */
package neo.xredsys.api;

public class CacheEventFilter implements IOEventFilter {

    // Accepts only the event types that affect cached objects.
    @Override
    public boolean acceptEvent(IOEvent event) {
	// Any other event type, including types added later, falls to the false branch.
	if (event.getType() == IOEvent.OBJECT_DELETED ||
	event.getType() == IOEvent.OBJECT_MODIFIED ||
	event.getType() == IOEvent.OBJECT_STATE_CHANGED ||
	event.getType() == IOEvent.OBJECT_ADDED_TO ||
	event.getType() == IOEvent.OBJECT_REMOVED_FROM ||
	event.getType() == IOEvent.OBJECT_RELATION_CHANGED) {
	    return true;
	} else {
	    return false;
	}
    }
}

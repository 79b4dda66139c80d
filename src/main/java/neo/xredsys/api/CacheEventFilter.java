package neo.xredsys.api;

public class CacheEventFilter implements IOEventFilter {

    // Accepts only the event types that affect cached objects.
    @Override
    public boolean acceptEvent(IOEvent event) {
	// Any type outside these six, including unknown ones, is rejected.
	if (event.getType() == 2 ||
	event.getType() == 3 ||
	event.getType() == 4 ||
	event.getType() == 101 ||
	event.getType() == 102 ||
	event.getType() == 103) {
	    return true;
	} else {
	    return false;
	}
    }
}

/*
 * Buffers IOEvents per thread between start and commit. While a holder is set, postEvent queues
 * each event, tagging it as staged if the holder was started that way. commit posts the queue in
 * order and empties it. Without start, events go straight to the event manager. close removes the
 * holder.
 */
package neo.xredsys.api;

import java.util.ArrayList;
import java.util.List;

public class ThreadLocalTransactionEvents
{
	private static ThreadLocal<EventHolder> mEvents = new ThreadLocal<EventHolder>();
	
	private static class EventHolder
	{
		private final boolean staged;
		private final List<IOEvent> eventList = new ArrayList<IOEvent>();
		
		private EventHolder(boolean pIsStagedChange)
		{
			staged = pIsStagedChange;
		}
	}

	public static void start()
    {
        start(false);
    }
	
	static void start(boolean pIsStagedChange)
	{
		mEvents.set(new EventHolder(pIsStagedChange));
	}
	
	public static void postEvent(IOEvent pEvent, EventManager pEventManager)
	{
		if (isInTransaction()) {
			final EventHolder events = mEvents.get();
			if (events.staged) {
				pEvent.setParameter("event-type-parameter", "staged");
			}
			events.eventList.add(pEvent);
		}
		else {
			pEventManager.postEvent(pEvent);
		}
	}
	
	private static boolean isInTransaction()
	{
		return mEvents.get() != null;
	}

    public static void commit(EventManager pEventManager)
    {
        final List<IOEvent> events;
        
        // Needs a prior start: with no holder, get returns null and this line throws
        // NullPointerException.
        events = mEvents.get().eventList;
        
        for (IOEvent event : events) {
            pEventManager.postEvent(event);
        }
        
        events.clear();
    }
    
    public static void close()
    {
    	mEvents.set(null);
    }

}

/*
 * IOEvent filter that accepts every event, shared through a lazily created single instance.
 */
package neo.xredsys.api.util;

import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOEventFilter;

public final class AllEventsFilter implements IOEventFilter
{
    private static AllEventsFilter instance = null;

    public static AllEventsFilter getInstance()
    {
        if (instance == null)
        {
            instance = new AllEventsFilter();
        }

        return instance;
    }

    private AllEventsFilter()
    {
    }

    public boolean acceptEvent(IOEvent e)
    {
        // No condition is checked; every event passes.
        return true;
    }

    public String toString()
    {
        return "Accepts all events";
    }
}

/*
 * Keeps named CallInfoCollectors in name order and creates one on first request. It routes each
 * finished call tree to the collector for its name and counts it as one invocation.
 */
package neo.util.callinfo;

import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import neo.util.StringUtil;

public final class Statistics
{
    private final SortedMap mCallInfoCollectors = new TreeMap();


    public synchronized CallInfoCollector getCallInfoCollectorCalled(String pName)
    {
        CallInfoCollector result = (CallInfoCollector)mCallInfoCollectors.get(pName);
        if(result == null) {
            result = new CallInfoCollector();
            mCallInfoCollectors.put(pName, result);
        }
        return result;
    }

    public synchronized SortedSet getNames()
    {
        return new TreeSet(mCallInfoCollectors.keySet());
    }

    public void assimilate(CallInfo pCallInfo, String pName)
    {
        // Names that StringUtil.isEmpty accepts are filed under the collector named other.
        CallInfoCollector c = getCallInfoCollectorCalled(StringUtil.isEmpty(pName) ? "other" : pName);
        c.assimilate(pCallInfo);
        c.invocation();
    }

    /**
     * Moves the collector to the name plus .old, replacing any earlier .old entry, so the next
     * request for the name starts a fresh collector. An unknown name changes nothing.
     */
    public synchronized void reset(String pName)
    {
        CallInfoCollector collector = (CallInfoCollector)mCallInfoCollectors.remove(pName);
        if(collector != null)
            mCallInfoCollectors.put(pName + ".old", collector);
    }
}

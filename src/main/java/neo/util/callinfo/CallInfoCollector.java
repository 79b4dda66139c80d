/*
 * Owns one AggregateCallInfo per URI, so every call tree assimilated here shares nodes by URI, and
 * separately counts invocations under its own lock.
 */
package neo.util.callinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CallInfoCollector
{
    private final ConcurrentMap<String, AggregateCallInfo> mAggregateCallInfos = new ConcurrentHashMap<String, AggregateCallInfo>();
    private int mInvocationCount;


    public synchronized int getInvocationCount()
    {
        return mInvocationCount;
    }

    public synchronized void invocation()
    {
        mInvocationCount++;
    }

    /**
     * The root's node comes from the same map the recursion uses, so a URI seen both as root and
     * as child is one node.
     */
    public void assimilate(CallInfo pRootCallInfo)
    {
        AggregateCallInfo aggregate = getAggregateCallInfoFor(pRootCallInfo.getUri());
        aggregate.assimilate(pRootCallInfo, this);
    }

    public AggregateCallInfo getAggregateCallInfoFor(String pUri)
    {
        // putIfAbsent then get ensures every caller receives the single stored node for a URI.
        mAggregateCallInfos.putIfAbsent(pUri, new AggregateCallInfo(pUri));
        return mAggregateCallInfos.get(pUri);
    }

    public List getAll()
    {
        return new ArrayList(mAggregateCallInfos.values());
    }

    public SortedSet getUris()
    {
        return new TreeSet(mAggregateCallInfos.keySet());
    }
}

/*
 * Aggregates stopped call trees into a graph with one node per distinct URI in a collector. Each
 * node keeps running per-key statistics (high, low, count, total) of the calls' own metrics, which
 * exclude their children's. assimilate folds one call into its node and recurses into the
 * children. It fetches each child node from the shared collector, so the same URI reached from
 * different parents or different trees lands on one node linked to all of them. Links are
 * URI-keyed maps guarded by the node's monitor, while metrics sit in a concurrent map whose Metric
 * values lock themselves.
 */
package neo.util.callinfo;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AggregateCallInfo
{
    private String mUri;
    /**
     * Keyed by child URI, so repeated calls from this node to the same child keep a single link.
     */
    private Map<String, AggregateCallInfo> mChildCalls = new HashMap<String, AggregateCallInfo>();
    private Map<String, AggregateCallInfo> mParentCalls = new HashMap<String, AggregateCallInfo>();
    private ConcurrentMap<String, Metric> mMetrics = new ConcurrentHashMap<String, Metric>();


    public AggregateCallInfo(String pUri)
    {
        mUri = pUri;
    }

    /**
     * pInfo must already be stopped, because getOwnMetric reads getMetric, which throws while the
     * call is running. Each key adds one sample of the call's own value: a metric of 500 with
     * children summing 300 adds 200.
     */
    public void assimilate(CallInfo pInfo, CallInfoCollector pCollector)
    {
        for(String key: pInfo.getMetricKeys()) {
            getMetrics(key).addMetric(pInfo.getOwnMetric(key));
        }

        // Each link takes only the lock of the node it writes, so no two locks are held together.
        // Each child is linked both ways before its own subtree is merged.
        for(CallInfo subInfo: pInfo.getChildCalls()) {
            AggregateCallInfo subAggregate = pCollector.getAggregateCallInfoFor(subInfo.getUri());
            addChild(subAggregate);
            subAggregate.addParent(this);
            subAggregate.assimilate(subInfo, pCollector);
        }
    }

    /**
     * putIfAbsent followed by get makes concurrent callers share whichever Metric won the insert,
     * and the spare instance built by a losing caller is discarded.
     */
    private Metric getMetrics(String pKey)
    {
        mMetrics.putIfAbsent(pKey, new Metric(pKey));
        return mMetrics.get(pKey);
    }

    /**
     * Float division of total by count, so a total of 7 over a count of 2 gives 3.5. With no
     * samples both are 0 and the result is NaN.
     */
    public float getAverage(String pKey)
    {
        return (float) getTotal(pKey) / getCount(pKey);
    }

    private synchronized void addParent(AggregateCallInfo pCallInfo)
    {
        mParentCalls.put(pCallInfo.getUri(), pCallInfo);
    }

    private synchronized void addChild(AggregateCallInfo pCallInfo)
    {
        mChildCalls.put(pCallInfo.getUri(), pCallInfo);
    }

    public long getTotal(String pKey)
    {
        Metric result = mMetrics.get(pKey);
        if(result == null)
            return 0;
        return result.getTotal();
    }

    /**
     * A missing key reports Long.MIN_VALUE, the same value an unfilled Metric holds, so it reads
     * like a key with no samples.
     */
    public long getHigh(String pKey)
    {
        Metric result = mMetrics.get(pKey);
        if(result == null)
            return Long.MIN_VALUE;
        return result.getHigh();
    }

    /**
     * A missing key reports Long.MAX_VALUE, matching an unfilled Metric's low.
     */
    public long getLow(String pKey)
    {
        Metric result = mMetrics.get(pKey);
        if(result == null)
            return Long.MAX_VALUE;
        return result.getLow();
    }

    /**
     * Sums the key's totals over direct children only, and a child lacking the key adds 0. Those
     * totals hold own metrics, so grandchildren count only on their own nodes. The monitor is
     * reentrant, so the nested synchronized calls do not block.
     */
    public synchronized long getSubTotal(String pKey)
    {
        long result = 0;
        for(String uri: getSubKeys()){
            result += getSubAggregateFor(uri).getTotal(pKey);
        }
        return result;
    }

    public long getCount(String pKey)
    {
        Metric result = mMetrics.get(pKey);
        if(result == null)
            return 0;
        return result.getCount();
    }

    public synchronized long getSubCount(String pKey)
    {
        long result = 0;
        for(String uri: getSubKeys()){
            result += getSubAggregateFor(uri).getCount(pKey);
        }
        return result;
    }

    public String getUri()
    {
        return mUri;
    }

    /**
     * Returns a sorted copy so callers can iterate without holding this node's lock while links
     * are being added.
     */
    public synchronized Set<String> getSubKeys()
    {
        return new TreeSet<String>(mChildCalls.keySet());
    }

    public synchronized Set<String> getParentUris()
    {
        return new TreeSet<String>(mParentCalls.keySet());
    }

    public Set<String> getMetricKeys()
    {
        return new TreeSet<String>(mMetrics.keySet());
    }

    public synchronized AggregateCallInfo getSubAggregateFor(String pUri)
    {
        return mChildCalls.get(pUri);
    }

    public synchronized AggregateCallInfo getParentAggregateFor(String pUri)
    {
        return mParentCalls.get(pUri);
    }

    /**
     * Orders nodes by one statistic of one metric key, and any unknown type code makes every pair
     * compare equal.
     */
    public static class GenericComparator
            implements Comparator<AggregateCallInfo>
    {
        public static final int HIGH = 1;
        public static final int LOW = 2;
        public static final int AVERAGE = 3;
        public static final int COUNT = 4;
        public static final int TOTAL = 5;
        public static final int URI = 6;
        private final String mKey;
        private final int mType;

        public GenericComparator(String pKey, int pType)
        {
            mKey = pKey;
            mType = pType;
        }

        @Override
        public int compare(AggregateCallInfo a, AggregateCallInfo b)
        {
            switch(mType)
            {
                case HIGH:
                    // compared directly: missing metrics yield Long.MIN_VALUE, so a difference could overflow
                    return Long.compare(a.getHigh(mKey), b.getHigh(mKey));

                case LOW:
                    // compared directly: missing metrics yield Long.MAX_VALUE, so a difference could overflow
                    return Long.compare(a.getLow(mKey), b.getLow(mKey));

                // Only the sign of the float difference is returned.
                case AVERAGE:
                    float diff3 = a.getAverage(mKey) - b.getAverage(mKey);
                    return diff3 != 0.0F ? diff3 <= 0.0F ? -1 : 1 : 0;

                case COUNT:
                    long diff5 = a.getCount(mKey) - b.getCount(mKey);
                    return diff5 != 0L ? diff5 <= 0L ? -1 : 1 : 0;

                case TOTAL:
                    long diff4 = a.getTotal(mKey) - b.getTotal(mKey);
                    return diff4 != 0L ? diff4 <= 0L ? -1 : 1 : 0;

                // The arguments are swapped, so URIs sort in descending order.
                case URI:
                    return b.getUri().compareTo(a.getUri());
            }
            return 0;
        }
    }
}

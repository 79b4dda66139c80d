/*
 * Records one call by snapshotting every statistic of a StatisticsSource at construction. stopped
 * or aborted then turns each snapshot into the amount the statistic grew during the call, after
 * which metrics may be read. Child calls are attached with addCall, and getOwnMetric subtracts
 * their summed metrics from this call's own. Every child must therefore be stopped before those
 * sums are first taken. relativeTo rewrites URIs down the tree so each one is absolute before
 * aggregation.
 */
package neo.util.callinfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.util.StatisticsSource;

public final class CallInfo
{
    private StatisticsSource mSource;
    private String mUri;
    private final List<CallInfo> mChildCalls = new ArrayList<CallInfo>();
    private Map<String, Number> mMetrics;
    private final Map<String, Long> mChildMetrics = new HashMap<String, Long>();


    public CallInfo(String pUri, StatisticsSource pSource)
    {
        mUri = pUri;
        mSource = pSource;
        mMetrics = calculateMetrics(pSource);
    }

    /**
     * Treated exactly like a normal stop.
     */
    public final void aborted()
    {
        stopped();
    }

    public void addCall(CallInfo pInfo)
    {
        mChildCalls.add(pInfo);
    }

    public String getUri()
    {
        return mUri;
    }

    List<CallInfo> getChildCalls()
    {
        return Collections.unmodifiableList(mChildCalls);
    }

    private static Map<String, Number> calculateMetrics(StatisticsSource pSource)
    {
        Map<String, Number> m = new HashMap<String, Number>();
        Iterator iter = pSource.getStatisticKeys().iterator();
        do
        {
            if(!iter.hasNext())
                break;
            String key = (String)iter.next();
            m.put(key, pSource.getStatistic(key));
        } while(true);
        return m;
    }

    long calculateMetricFor(String pKey) {
        return mSource.getStatistic(pKey).longValue();
    }

    /**
     * The source must report the same keys as at construction, since each key's start value is
     * looked up in mMetrics: a start value of 120 and a current value of 450 leave 330. Clearing
     * mSource makes a second call do nothing and allows getMetric.
     */
    public void stopped()
    {
        if(mSource != null) {
            // turn the start values into the difference to the current values
            for(Iterator iter = mSource.getStatisticKeys().iterator(); iter.hasNext();) {
                String key = (String)iter.next();
                long value = mMetrics.get(key).longValue();
                value = mSource.getStatistic(key).longValue() - value;
                mMetrics.put(key, value);
            }
        }
        mSource = null;
    }

    /**
     * Passing null treats this call as a root and forces a leading slash. Names starting with [, <
     * or # are appended to the parent's URI, and their children resolve against that parent. Any
     * other relative name is resolved like a URL against the parent, so parent /a/b and name c
     * give /a/c, while absolute names are kept.
     */
    public void relativeTo(CallInfo pInfo) {
        CallInfo resolveChildrenAgainst;
        if(pInfo == null) {
            if(!mUri.startsWith("/"))
                mUri = "/" + mUri;
            resolveChildrenAgainst = this;
        } else if(mUri.startsWith("[") || mUri.startsWith("<") || mUri.startsWith("#")) {
            resolveChildrenAgainst = pInfo;
            mUri = pInfo.getUri() + mUri;
        } else {
            if(!getUri().startsWith("/")) {
                if(!pInfo.getUri().startsWith("/"))
                    throw new IllegalArgumentException("relativeTo must have an absolutely resolveable parent. " + pInfo.getUri() + " is not absolute.");
                try {
                    // The file: prefix lets java.net.URL apply standard relative-path resolution,
                    // and getPath drops the scheme again.
                    mUri = new URL(new URL("file:" + pInfo.getUri()), getUri()).getPath();
                } catch(MalformedURLException e) {
                    throw new IllegalArgumentException("Call was started with an invalid path: " + getUri() + " and " + pInfo.getUri() + ": " + e.toString());
                }
            }
            resolveChildrenAgainst = this;
        }
        for(CallInfo info: getChildCalls()) {
            info.relativeTo(resolveChildrenAgainst);
        }
    }

    public long getMetric(String pKey)
    {
        if(mSource != null)
            throw new IllegalStateException("Cannot return the metric, since the call hasn't been stopped yet.");
        
        return mMetrics.get(pKey).longValue();
    }

    public long getChildMetric(String pKey)
    {
        return ((Number)getChildMetrics().get(pKey)).longValue();
    }

    /**
     * Metric 500 with child metrics 200 and 100 gives 200.
     */
    public long getOwnMetric(String pKey)
    {
        return getMetric(pKey) - getChildMetric(pKey);
    }

    /**
     * Sums each key over the direct children and caches the result on the first call, so children
     * added or stopped later are not reflected. A child that is still running makes getMetric
     * throw.
     */
    public Map<String, Long> getChildMetrics()
    {
        if(mChildMetrics.isEmpty()) {
            for(String s: mMetrics.keySet())
            {
                long childMetric = 0;
                for(CallInfo info: getChildCalls()) {
                    childMetric += info.getMetric(s);
                }
                mChildMetrics.put(s, childMetric);
            }
        }
        return mChildMetrics;
    }

    public Set<String> getMetricKeys()
    {
        return Collections.unmodifiableSet(mMetrics.keySet());
    }
}

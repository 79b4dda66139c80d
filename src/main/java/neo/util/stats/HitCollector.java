package neo.util.stats;

import java.util.LinkedHashMap;
import java.util.Map;

import neo.util.StatusSource;

/**
 * Counts hits, such as database operations, handled events or executed alarms, with the time
 * each took and whether it succeeded: the number of hits and of failures, and the total, average
 * and longest time.
 */
public class HitCollector implements StatusSource
{
    private long mHits;
    private long mFailures;
    private long mTotalTime;
    private long mMaxTime;

    /**
     * Counts a successful hit.
     *
     * @param pTime the time the hit took, in milliseconds
     */
    public void hit(long pTime)
    {
        hit(pTime, true);
    }

    /**
     * Counts a hit.
     *
     * @param pTime the time the hit took, in milliseconds
     * @param pSuccess whether the hit succeeded
     */
    public synchronized void hit(long pTime, boolean pSuccess)
    {
        mHits++;
        if (!pSuccess)
        {
            mFailures++;
        }
        mTotalTime += pTime;
        if (pTime > mMaxTime)
        {
            mMaxTime = pTime;
        }
    }

    /**
     * Starts counting afresh.
     */
    public synchronized void reset()
    {
        mHits = 0;
        mFailures = 0;
        mTotalTime = 0;
        mMaxTime = 0;
    }

    /**
     * Returns "hits", "failures", "totalTime", "averageTime" and "maxTime" (milliseconds).
     */
    public synchronized Map<String, Object> getStatus(boolean pReset)
    {
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        status.put("hits", mHits);
        status.put("failures", mFailures);
        status.put("totalTime", mTotalTime);
        status.put("averageTime", mHits == 0 ? 0 : mTotalTime / mHits);
        status.put("maxTime", mMaxTime);
        if (pReset)
        {
            reset();
        }
        return status;
    }
}

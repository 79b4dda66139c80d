/*
 * Thread-safe running statistics for one key: the highest and lowest sample, the sample count and
 * the sum.
 */
package neo.util.callinfo;

final class Metric
{
    private long mHigh;
    private long mLow;
    private long mCount;
    private long mTotal;
    private final String mKey;


    /**
     * High starts at Long.MIN_VALUE and low at Long.MAX_VALUE so that the first sample sets both.
     * Adding 5 then 3 leaves high 5, low 3, count 2 and total 8.
     */
    public Metric(String pKey)
    {
        mHigh = Long.MIN_VALUE;
        mLow = Long.MAX_VALUE;
        mCount = 0L;
        mTotal = 0L;
        mKey = pKey;
    }

    public String getKey()
    {
        return mKey;
    }

    public synchronized void addMetric(long pMetric)
    {
        if(pMetric > getHigh())
            mHigh = pMetric;
        if(pMetric < getLow())
            mLow = pMetric;
        mCount++;
        mTotal += pMetric;
    }

    public synchronized long getHigh()
    {
        return mHigh;
    }

    public synchronized long getLow()
    {
        return mLow;
    }

    public synchronized long getCount()
    {
        return mCount;
    }

    public synchronized long getTotal()
    {
        return mTotal;
    }
}

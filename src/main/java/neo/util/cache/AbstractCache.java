package neo.util.cache;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import neo.nursery.AbstractNurseryService;

/**
 * Base of the caches that hold their values themselves: the cache type, the
 * maximum number of values, how long a value stays valid, and the statistics
 * "size", "maxSize", "hits", "misses", "evictions" and "timeouts". Subclasses
 * count through {@link #countHit()}, {@link #countMiss()},
 * {@link #countEviction()} and {@link #countTimeout()}.
 */
public abstract class AbstractCache<K, V> extends AbstractNurseryService implements Cache<K, V> {

    public static final String STATISTIC_SIZE = "size";

    public static final String STATISTIC_MAX_SIZE = "maxSize";

    public static final String STATISTIC_HITS = "hits";

    public static final String STATISTIC_MISSES = "misses";

    public static final String STATISTIC_EVICTIONS = "evictions";

    public static final String STATISTIC_TIMEOUTS = "timeouts";

    private static final Set<String> STATISTIC_KEYS = Collections.unmodifiableSet(new LinkedHashSet<String>(
            Arrays.asList(STATISTIC_SIZE, STATISTIC_MAX_SIZE, STATISTIC_HITS, STATISTIC_MISSES, STATISTIC_EVICTIONS,
                    STATISTIC_TIMEOUTS)));

    private String mCacheType;

    /** Maximum number of values in the cache */
    private volatile int mMaxSize = 1000;

    /** Seconds a value stays valid after it is added; zero or less for ever */
    private volatile int mValidSeconds = -1;

    private final AtomicLong mHits = new AtomicLong();

    private final AtomicLong mMisses = new AtomicLong();

    private final AtomicLong mEvictions = new AtomicLong();

    private final AtomicLong mTimeouts = new AtomicLong();

    public String getCacheType() {
        return mCacheType;
    }

    public void setCacheType(String pCacheType) {
        mCacheType = pCacheType;
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    public void setMaxSize(int pMaxSize) {
        mMaxSize = pMaxSize;
    }

    public int getValidSeconds() {
        return mValidSeconds;
    }

    /**
     * Sets how many seconds a value stays valid after it is added. Zero or less
     * keeps values until they are evicted or expired.
     */
    public void setValidSeconds(int pValidSeconds) {
        mValidSeconds = pValidSeconds;
    }

    protected final void countHit() {
        mHits.incrementAndGet();
    }

    protected final void countMiss() {
        mMisses.incrementAndGet();
    }

    protected final void countEviction() {
        mEvictions.incrementAndGet();
    }

    protected final void countTimeout() {
        mTimeouts.incrementAndGet();
    }

    public Number getStatistic(String pStatisticKey) {
        if (STATISTIC_SIZE.equals(pStatisticKey)) {
            return Integer.valueOf(getSize());
        } else if (STATISTIC_MAX_SIZE.equals(pStatisticKey)) {
            return Integer.valueOf(getMaxSize());
        } else if (STATISTIC_HITS.equals(pStatisticKey)) {
            return Long.valueOf(mHits.get());
        } else if (STATISTIC_MISSES.equals(pStatisticKey)) {
            return Long.valueOf(mMisses.get());
        } else if (STATISTIC_EVICTIONS.equals(pStatisticKey)) {
            return Long.valueOf(mEvictions.get());
        } else if (STATISTIC_TIMEOUTS.equals(pStatisticKey)) {
            return Long.valueOf(mTimeouts.get());
        }
        return null;
    }

    public Set<String> getStatisticKeys() {
        return STATISTIC_KEYS;
    }

    public String getReport(String pType) {
        boolean html = "html".equalsIgnoreCase(pType);
        StringBuilder report = new StringBuilder();
        report.append(html ? "<table><caption>" : "").append(getCacheType()).append(html ? "</caption>" : ":");
        for (String key : getStatisticKeys()) {
            if (html) {
                report.append("<tr><th>").append(key).append("</th><td>").append(getStatistic(key)).append("</td></tr>");
            } else {
                report.append(' ').append(key).append('=').append(getStatistic(key));
            }
        }
        return report.append(html ? "</table>" : "").toString();
    }

    /**
     * Sets hits, misses, evictions and timeouts back to zero.
     */
    public void reset() {
        mHits.set(0);
        mMisses.set(0);
        mEvictions.set(0);
        mTimeouts.set(0);
    }

    public String toString() {
        return getClass().getName() + " [" + getReport("text") + "]";
    }
}

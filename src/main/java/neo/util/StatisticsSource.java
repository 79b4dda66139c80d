package neo.util;

import java.util.Set;

/**
 * Something that keeps counters, such as a cache's hits and misses, read by name. A caller may
 * read all counters before and after a call to measure what the call used.
 */
public interface StatisticsSource
{
    /**
     * @return the names of the counters this source keeps
     */
    Set<String> getStatisticKeys();

    /**
     * @param pStatisticKey the name of a counter
     * @return the counter's current value
     */
    Number getStatistic(String pStatisticKey);
}

package neo.util.stats;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import neo.util.StatusSource;

/**
 * A hit collector per name, such as one per class of database operation or per alarm. The
 * collector for a name is made when it is first asked for.
 */
public class CompositeHitCollector implements StatusSource
{
    private final Map<String, HitCollector> mCollectors = new TreeMap<String, HitCollector>();

    /**
     * @param pName the name of what is counted; null counts as "null"
     * @return the hit collector for the name, always the same one
     */
    public synchronized HitCollector getHitCollector(String pName)
    {
        String name = String.valueOf(pName);
        HitCollector collector = mCollectors.get(name);
        if (collector == null)
        {
            collector = new HitCollector();
            mCollectors.put(name, collector);
        }
        return collector;
    }

    /**
     * Returns the figures of each named collector, by name in alphabetical order.
     */
    public Map<String, Object> getStatus(boolean pReset)
    {
        Map<String, HitCollector> collectors;
        synchronized (this)
        {
            collectors = new TreeMap<String, HitCollector>(mCollectors);
        }
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, HitCollector> collector : collectors.entrySet())
        {
            status.put(collector.getKey(), collector.getValue().getStatus(pReset));
        }
        return status;
    }
}

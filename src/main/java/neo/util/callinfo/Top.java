/*
 * Samples which path each thread is working on within fixed two-second windows. start records a
 * thread's path change at a given time. Once a time reaches the window's end, reset archives the
 * current table, carries each thread's latest path into the new window and closes the old one with
 * a null marker. top sums, per path, the time threads spent on it in the last completed window.
 */
package neo.util.callinfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Top
{

    /**
     * Maps thread id to a time-ordered map of focus changes, where a null path marks where
     * tracking of that thread stopped in the window.
     */
    Map<Long, SortedMap<Long, String>> mCurrentTable;
    Map<Long, SortedMap<Long, String>> mOldTable;
    long mLastReset;
    public static final long SAMPLE_INTERVAL = 2000L;

    public Top()
    {
        mCurrentTable = Collections.emptyMap();
        mOldTable = Collections.emptyMap();
        mLastReset = 0L;
    }

    /**
     * A second path recorded for the same thread in the same millisecond replaces the first.
     */
    synchronized void start(String pPath, long pTime, long pThreadId)
    {
        java.util.Map<Long, String> currentMap = getCurrentMapForThread(pTime, pThreadId);
        currentMap.put(Long.valueOf(pTime), pPath);
    }

    public synchronized void start(String pPath)
    {
        start(pPath, System.currentTimeMillis(), Thread.currentThread().getId());
    }

    /**
     * mLastReset starts at 0, so the first call with a clock time resets and swaps the empty
     * initial table for a writable HashMap.
     */
    private synchronized java.util.Map<Long, String> getCurrentMapForThread(long pTime, long pThreadId)
    {
        if(pTime >= mLastReset + SAMPLE_INTERVAL)
            reset(pTime);
        Map result = mCurrentTable;
        Long threadId = Long.valueOf(pThreadId);
        java.util.SortedMap<Long, String> result2 = (java.util.SortedMap<Long, String>)result.get(threadId);
        if(result2 == null) {
            result2 = new TreeMap();
            mCurrentTable.put(threadId, result2);
        }
        return result2;
    }

    synchronized void reset()
    {
        reset(System.currentTimeMillis());
    }

    synchronized void reset(long pTime)
    {
        mLastReset = pTime;
        mOldTable = mCurrentTable;
        mCurrentTable = new HashMap();
        if(mOldTable != null) {
            // carry each thread's last focus over into the new sample window
            for(Map.Entry<Long, SortedMap<Long, String>> oldEntries: mOldTable.entrySet()) {
                // This pass must run before the closing markers below are added; otherwise every
                // old map's last entry would be null and no focus would carry over.
                if(!((SortedMap)oldEntries.getValue()).isEmpty()) {
                    Long lastKey = (Long)((SortedMap)oldEntries.getValue()).lastKey();
                    String lastPath = (String)((SortedMap)oldEntries.getValue()).get(lastKey);
                    if(lastPath != null) {
                        SortedMap<Long, String> newEntry = new TreeMap();
                        mCurrentTable.put(oldEntries.getKey(), newEntry);
                        newEntry.put(Long.valueOf(mLastReset), lastPath);
                    }
                }
            }

            // close the old window for every thread
            for(Map.Entry<Long, SortedMap<Long, String>> thread: mOldTable.entrySet()) {
                ((SortedMap)thread.getValue()).put(Long.valueOf(mLastReset), null);
            }
        }
    }

    public java.util.Map<String, Long> top()
    {
        return top(Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * Consecutive entries form intervals credited to the earlier entry's path, and intervals
     * starting at a null marker are skipped. For example, a reset at 10000 with an old map
     * {8000:/a, 9000:/b, 10000:null} gives a threshold of 8000, /a 1000 and /b 1000.
     */
    synchronized java.util.Map<String, Long> top(Long pTime)
    {
        if(pTime.longValue() >= mLastReset + SAMPLE_INTERVAL)
            reset(pTime.longValue());
        long threshold = Math.min(mLastReset, pTime.longValue()) - SAMPLE_INTERVAL;
        Map<Long, SortedMap<Long, String>> table = mOldTable;
        java.util.Map<String, Long> totals = new HashMap();
        for(java.util.SortedMap<Long, String> thread: table.values()) {
            boolean first = true;
            Map.Entry<Long, String> currentFocus = null;
            for(Map.Entry<Long, String> focusChange: thread.entrySet()) {
                if(first) {
                    currentFocus = focusChange;
                    first = false;
                } else {
                    if(currentFocus.getValue() == null) {
                        currentFocus = focusChange;
                        continue;
                    }
                    Long time = totals.get(currentFocus.getValue());
                    if(time == null)
                        time = Long.valueOf(0L);
                    // Both ends are clipped up to the threshold, so time before it adds nothing.
                    long start = Math.max(currentFocus.getKey().longValue(), threshold);
                    long end = Math.max(focusChange.getKey().longValue(), threshold);
                    time = Long.valueOf(time.longValue() + end - start);
                    totals.put(currentFocus.getValue(), time);
                    currentFocus = focusChange;
                }
            }
        }
        return totals;
    }
}

package neo.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.drasatia.common.util.JSONMap;

/**
 * Collects status sources by name and makes one report of their figures, as text or as JSON.
 */
public class StatusCollector implements StatusSourceCollector
{
    private final Map<String, StatusSource> mSources = new LinkedHashMap<String, StatusSource>();

    public synchronized void addStatusSource(String pName, StatusSource pSource)
    {
        mSources.put(pName, pSource);
    }

    /**
     * Reports the figures of all sources as text, one line per source and part, in the order the
     * sources were added: <code>name: hits=3, failures=0, ...</code>; a part of a source is
     * written as <code>name.part: ...</code>.
     *
     * @param pWithReset if true, every source starts collecting afresh
     * @return the report
     */
    public String getReport(boolean pWithReset)
    {
        StringBuilder report = new StringBuilder("Status report");
        for (Map.Entry<String, StatusSource> source : getSources())
        {
            appendLines(report, source.getKey(), source.getValue().getStatus(pWithReset));
        }
        return report.toString();
    }

    /**
     * Reports the figures of all sources as JSON without resetting them: a list with one map per
     * source, holding its name under "name" and its figures under "status".
     *
     * @return the report
     */
    public JSONMap.JSONList getJSONReport()
    {
        JSONMap.JSONList report = new JSONMap.JSONList();
        for (Map.Entry<String, StatusSource> source : getSources())
        {
            JSONMap entry = new JSONMap();
            entry.put("name", source.getKey());
            entry.put("status", new JSONMap(source.getValue().getStatus(false)));
            report.add(entry);
        }
        return report;
    }

    private synchronized List<Map.Entry<String, StatusSource>> getSources()
    {
        return new ArrayList<Map.Entry<String, StatusSource>>(mSources.entrySet());
    }

    private static void appendLines(StringBuilder pReport, String pName, Map<String, Object> pStatus)
    {
        StringBuilder figures = new StringBuilder();
        List<Map.Entry<String, Object>> parts = new ArrayList<Map.Entry<String, Object>>();
        for (Map.Entry<String, Object> figure : pStatus.entrySet())
        {
            if (figure.getValue() instanceof Map)
            {
                parts.add(figure);
            }
            else
            {
                if (figures.length() > 0)
                {
                    figures.append(", ");
                }
                figures.append(figure.getKey()).append('=').append(figure.getValue());
            }
        }
        if (figures.length() > 0 || parts.isEmpty())
        {
            pReport.append('\n').append(pName).append(": ").append(figures);
        }
        for (Map.Entry<String, Object> part : parts)
        {
            @SuppressWarnings("unchecked")
            Map<String, Object> status = (Map<String, Object>) part.getValue();
            appendLines(pReport, pName + "." + part.getKey(), status);
        }
    }
}

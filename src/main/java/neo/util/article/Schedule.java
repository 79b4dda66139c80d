package neo.util.article;

import java.io.StringReader;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;

import org.apache.commons.lang.StringUtils;

/**
 * A schedule in the legacy schedule XML of the schedule fields. The XML looks like
 * <pre>
 * &lt;schedule start="2008-05-05T16:00:00Z" end="2008-05-05T18:00:00Z"&gt;
 *   &lt;recurrence type="2" interval="1" weekdays="mo,we"/&gt;
 *   &lt;range start="2008-05-01T00:00:00Z" end="2008-06-30T00:00:00Z" occurrences="10"/&gt;
 * &lt;/schedule&gt;
 * </pre>
 * Times are written as by {@link FieldUtils#getDateString(java.util.Date)}. Without a
 * recurrence the schedule is the one event from start to end. With a recurrence, start and
 * end give the time of day of each occurrence, and the range limits the occurrences: from the
 * range start (else the start), up to the range end, at most <code>occurrences</code> of them.
 * <p>
 * The recurrence types are 1 (daily), 2 (weekly), 3 (monthly) and 4 (yearly). All other
 * attributes of the recurrence form the recurrence map:
 * <ul>
 * <li><code>interval</code>: every how many days, weeks, months or years (default 1); for a
 * daily recurrence, "weekdays" means every day from Monday to Friday.</li>
 * <li><code>weekdays</code>: for a weekly recurrence, the days as two-letter codes, e.g.
 * "mo,we,fr" (default the day of the start).</li>
 * <li><code>date</code>: for a monthly recurrence, the day of the month (default the one of the
 * start).</li>
 * <li><code>weekOfMonth</code> and <code>day</code>: for a monthly recurrence, the n-th day of
 * that week day, e.g. 2 and "tu" for the second Tuesday; the last one when the month has fewer
 * (<code>day</code> defaults to the week day of the start).</li>
 * </ul>
 * An empty string is a schedule without events.
 */
public class Schedule
{
    static final int DAILY = 1;
    static final int WEEKLY = 2;
    static final int MONTHLY = 3;
    static final int YEARLY = 4;

    private static final String START = "start";
    private static final String END = "end";
    private static final String RECURRENCE = "recurrence";
    private static final String TYPE = "type";
    private static final String RANGE = "range";
    private static final String OCCURRENCES = "occurrences";

    private Long mStartTime;
    private Long mEndTime;
    private int mRecurrenceType;
    private final Map<String, Object> mRecurrenceMap = new LinkedHashMap<String, Object>();
    private Long mRangeStart;
    private Long mRangeEnd;
    private int mRangeOccurrences;

    /**
     * @param pXml the schedule XML; null or blank for a schedule without events
     * @throws IllegalArgumentException if the XML is not a schedule
     */
    public Schedule(String pXml)
    {
        if (StringUtils.isBlank(pXml)) {
            return;
        }
        Element root;
        try {
            Document document = new Builder().build(new StringReader(pXml));
            root = document.getRootElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("The schedule is not well-formed XML: " + e.getMessage(), e);
        }
        mStartTime = getTime(root, START);
        mEndTime = getTime(root, END);

        Element recurrence = root.getFirstChildElement(RECURRENCE);
        if (recurrence != null) {
            mRecurrenceType = getInt(recurrence, TYPE);
            if (mRecurrenceType < DAILY || mRecurrenceType > YEARLY) {
                throw new IllegalArgumentException("Invalid recurrence type: " + mRecurrenceType);
            }
            for (int i = 0; i < recurrence.getAttributeCount(); i++) {
                Attribute attribute = recurrence.getAttribute(i);
                if (!TYPE.equals(attribute.getLocalName())) {
                    mRecurrenceMap.put(attribute.getLocalName(), attribute.getValue());
                }
            }
        }

        Element range = root.getFirstChildElement(RANGE);
        if (range != null) {
            mRangeStart = getTime(range, START);
            mRangeEnd = getTime(range, END);
            if (range.getAttribute(OCCURRENCES) != null) {
                mRangeOccurrences = getInt(range, OCCURRENCES);
            }
        }
    }

    private static Long getTime(Element pElement, String pName)
    {
        String value = pElement.getAttributeValue(pName);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return Long.valueOf(FieldUtils.getDate(value.trim()).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid time in " + pElement.getLocalName() + "/@"
                                               + pName + ": " + value, e);
        }
    }

    private static int getInt(Element pElement, String pName)
    {
        String value = pElement.getAttributeValue(pName);
        try {
            return Integer.parseInt(StringUtils.trim(value));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid number in " + pElement.getLocalName() + "/@"
                                               + pName + ": " + value, e);
        }
    }

    public boolean hasRecurrence()
    {
        return mRecurrenceType != 0;
    }

    /**
     * @return 1 (daily), 2 (weekly), 3 (monthly), 4 (yearly), or 0 without a recurrence
     */
    public int getRecurrenceType()
    {
        return mRecurrenceType;
    }

    /**
     * @return the attributes of the recurrence (interval, weekdays, date, weekOfMonth, day) as
     *         strings; empty without a recurrence
     */
    public Map<String, Object> getRecurrenceMap()
    {
        return Collections.unmodifiableMap(mRecurrenceMap);
    }

    /**
     * @return the start in milliseconds, or null
     */
    public Long getStartTime()
    {
        return mStartTime;
    }

    /**
     * @return the end in milliseconds, or null
     */
    public Long getEndTime()
    {
        return mEndTime;
    }

    /**
     * @return the first day of the recurrence in milliseconds, or null
     */
    public Long getRangeStart()
    {
        return mRangeStart;
    }

    /**
     * @return the last day of the recurrence in milliseconds, or null
     */
    public Long getRangeEnd()
    {
        return mRangeEnd;
    }

    /**
     * @return the largest number of occurrences, or 0 for no limit
     */
    public int getRangeOccurrences()
    {
        return mRangeOccurrences;
    }
}

package neo.util.article;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers for the string form of article field values.
 */
public final class FieldUtils
{
    /**
     * Dates are written in UTC, e.g. "2008-05-01T18:00:00Z".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private FieldUtils()
    {
    }

    /**
     * @return the date in the string form of date fields, e.g. "2008-05-01T18:00:00Z"
     */
    public static String getDateString(Date pDate)
    {
        return createDateFormat().format(pDate);
    }

    /**
     * Reads a date written by {@link #getDateString(Date)}.
     *
     * @throws ParseException if the string is not in that form
     */
    static Date getDate(String pDateString)
        throws ParseException
    {
        return createDateFormat().parse(pDateString);
    }

    /**
     * A new format each call, since SimpleDateFormat is not thread safe.
     */
    private static DateFormat createDateFormat()
    {
        DateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }
}

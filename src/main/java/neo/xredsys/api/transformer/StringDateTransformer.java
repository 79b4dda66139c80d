package neo.xredsys.api.transformer;

import java.util.Date;

import neo.util.collection.TwoWayTransformer;

import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A transformer which transforms from/to the text of a date field, an ISO 8601 date
 * or date and time, to a Date. Dates are written in UTC; empty text is no value.
 */
public class StringDateTransformer extends TwoWayTransformer<String, Date> {

    private static final DateTimeFormatter WRITER = ISODateTimeFormat.dateTime().withZoneUTC();

    public StringDateTransformer() {
        super(String.class, Date.class);
    }

    @Override
    protected Date fromAtoB(String pText) {
        return StringUtils.isBlank(pText) ? null
            : ISODateTimeFormat.dateTimeParser().parseDateTime(pText.trim()).toDate();
    }

    @Override
    protected String fromBtoA(Date pDate) {
        return WRITER.print(pDate.getTime());
    }
}

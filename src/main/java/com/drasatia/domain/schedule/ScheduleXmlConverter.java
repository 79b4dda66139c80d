/*
 * Reads and writes schedules as XOM documents in one namespace. toSchedule walks the recurrence
 * children of the root and builds each Recurrence in toRecurrence, which reads its range,
 * exceptions and attribute elements; exceptions and single values go through toException and
 * readAttributeValue. toXml goes the other way through the createElement overloads and
 * appendAttributeValues, writing the range first, then attribute values, then exceptions. Both
 * directions turn enum constants into text with toName and back with toEnum, so element names and
 * values stay in step. The converter keeps no state between calls.
 */
package com.drasatia.domain.schedule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

import org.apache.commons.lang.Validate;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Converts a schedule document to a {@link Schedule} and back. The document, in the namespace
 * {@value #NAMESPACE}, looks like this:
 *
 * <pre>
 * &lt;schedule xmlns="http://xmlns.drasatia.com/2011/schedule" time-zone="Europe/Oslo"&gt;
 *   &lt;recurrence type="monthly-date" start-time="10:00:00.000" end-time="12:00:00.000"&gt;
 *     &lt;range start-date="2011-01-01" end-date="2011-12-31"/&gt;
 *     &lt;date-of-month&gt;15&lt;/date-of-month&gt;
 *     &lt;exception type="none" closed="true"&gt;&lt;date&gt;2011-03-15&lt;/date&gt;&lt;/exception&gt;
 *   &lt;/recurrence&gt;
 *   &lt;recurrence type="weekly"&gt;
 *     &lt;range start-date="2011-01-01"/&gt;
 *     &lt;interval&gt;2&lt;/interval&gt;
 *     &lt;weekly-patterns&gt;
 *       &lt;weekly-pattern start-time="09:00:00.000" end-time="10:00:00.000"&gt;
 *         &lt;week-day&gt;monday&lt;/week-day&gt;&lt;week-day&gt;thursday&lt;/week-day&gt;
 *       &lt;/weekly-pattern&gt;
 *     &lt;/weekly-patterns&gt;
 *   &lt;/recurrence&gt;
 * &lt;/schedule&gt;
 * </pre>
 *
 * Recurrence types, attribute elements and week days are the names of {@link RecurrenceType},
 * {@link RecurrenceAttribute} and {@link WeekDay} in lower case with '-' for '_'; dates and times
 * are ISO-8601. Values that are not set are left out.
 */
public class ScheduleXmlConverter {
    /**
     * Every element read must be in this namespace, and every element written is put in it;
     * attributes are read and written without a namespace.
     */
    public static final String NAMESPACE = "http://xmlns.drasatia.com/2011/schedule";

    private static final String SCHEDULE = "schedule";
    private static final String RECURRENCE = "recurrence";
    private static final String EXCEPTION = "exception";
    private static final String RANGE = "range";
    private static final String WEEKLY_PATTERN = "weekly-pattern";
    private static final String WEEK_DAY = "week-day";

    private static final String TIME_ZONE = "time-zone";
    private static final String TYPE = "type";
    private static final String CLOSED = "closed";
    private static final String START_TIME = "start-time";
    private static final String END_TIME = "end-time";
    private static final String START_DATE = "start-date";
    private static final String END_DATE = "end-date";

    /**
     * @param pDocument a schedule document
     * @return the schedule it holds
     * @throws IllegalArgumentException if the document is not a schedule document or holds a
     *             value that is not understood.
     */
    public Schedule toSchedule(final Document pDocument) {
        Validate.notNull(pDocument, "Document may not be null");
        final Element root = pDocument.getRootElement();
        checkName(root, SCHEDULE);
        final Schedule schedule = new Schedule();
        // A missing time-zone attribute keeps the schedule's default zone; an unknown zone ID
        // makes DateTimeZone.forID throw IllegalArgumentException.
        final String timeZone = root.getAttributeValue(TIME_ZONE);
        if (timeZone != null) {
            schedule.setTimeZone(DateTimeZone.forID(timeZone));
        }
        final Elements children = root.getChildElements();
        // getChildElements skips text between elements, but any child element other than a
        // recurrence in the namespace fails the name check.
        for (int i = 0; i < children.size(); i++) {
            checkName(children.get(i), RECURRENCE);
            schedule.addRecurrence(toRecurrence(children.get(i)));
        }
        return schedule;
    }

    /**
     * @return the schedule as a schedule document, without an XML declaration.
     */
    public String toXml(final Schedule pSchedule) {
        Validate.notNull(pSchedule, "Schedule may not be null");
        final Element root = createElement(SCHEDULE);
        // The zone is always written, even when it is the default, so reading the output back
        // gives this zone instead of the reader's default.
        root.addAttribute(new Attribute(TIME_ZONE, pSchedule.getTimeZone().getID()));
        for (Recurrence recurrence : pSchedule.getRecurrences()) {
            // Writes the range, then the attribute values, then the exceptions; reading does not
            // depend on this order, since toRecurrence sorts each child by its name.
            final Element element = createElement(RECURRENCE, recurrence);
            final RecurrenceRange range = recurrence.getRecurrenceRange();
            if (range != null) {
                final Element rangeElement = createElement(RANGE);
                addAttribute(rangeElement, START_DATE, range.getStartDate());
                addAttribute(rangeElement, END_DATE, range.getEndDate());
                element.appendChild(rangeElement);
            }
            appendAttributeValues(element, recurrence);
            for (ExceptionalRecurrence exception : recurrence.getExceptions()) {
                final Element exceptionElement = createElement(EXCEPTION, exception);
                // closed is written only when true; when reading, a missing attribute parses as
                // false, so both directions agree.
                if (exception.isClosed()) {
                    exceptionElement.addAttribute(new Attribute(CLOSED, "true"));
                }
                appendAttributeValues(exceptionElement, exception);
                element.appendChild(exceptionElement);
            }
            root.appendChild(element);
        }
        // toXML serialises the element alone, so the string has no XML declaration.
        return root.toXML();
    }

    private Recurrence toRecurrence(final Element pElement) {
        // A missing or unknown type attribute fails in toEnum with IllegalArgumentException.
        final Recurrence recurrence = new Recurrence(toEnum(RecurrenceType.class, pElement.getAttributeValue(TYPE)));
        readTimes(pElement, recurrence);
        final Elements children = pElement.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            final Element child = children.get(i);
            // Only range and exception are matched by name here, and every other child is read as
            // an attribute element. A range element in another namespace therefore fails in
            // checkNamespace, and a second range replaces the first.
            if (isNamed(child, RANGE)) {
                final RecurrenceRange range = new RecurrenceRange();
                range.setStartDate(toDate(child.getAttributeValue(START_DATE)));
                range.setEndDate(toDate(child.getAttributeValue(END_DATE)));
                recurrence.setRecurrenceRange(range);
            } else if (isNamed(child, EXCEPTION)) {
                recurrence.getExceptions().add(toException(child));
            } else {
                readAttributeValue(child, recurrence);
            }
        }
        return recurrence;
    }

    private ExceptionalRecurrence toException(final Element pElement) {
        final ExceptionalRecurrence exception = new ExceptionalRecurrence(toEnum(RecurrenceType.class,
                pElement.getAttributeValue(TYPE)));
        // Boolean.parseBoolean ignores case, so True reads as closed and any other text, or none,
        // reads as open.
        exception.setClosed(Boolean.parseBoolean(pElement.getAttributeValue(CLOSED)));
        readTimes(pElement, exception);
        final Elements children = pElement.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            // Exceptions have no range or nested exceptions: every child is read as an attribute
            // element, so a range element here fails as an unknown attribute.
            readAttributeValue(children.get(i), exception);
        }
        return exception;
    }

    private void readTimes(final Element pElement, final AbstractRecurrence pRecurrence) {
        pRecurrence.setStartTime(toTime(pElement.getAttributeValue(START_TIME)));
        pRecurrence.setEndTime(toTime(pElement.getAttributeValue(END_TIME)));
    }

    /**
     * Reads an attribute element, such as <code>&lt;interval&gt;2&lt;/interval&gt;</code>, by the
     * value type of its attribute.
     */
    private void readAttributeValue(final Element pElement, final AbstractRecurrence pRecurrence) {
        checkNamespace(pElement);
        // The local name picks the attribute, so date-of-month becomes DATE_OF_MONTH; an unknown
        // name throws IllegalArgumentException.
        final RecurrenceAttribute attribute = toEnum(RecurrenceAttribute.class, pElement.getLocalName());
        final Class<?> type = attribute.getValueType();
        final Object value;
        // The value type picks the parser. List always means weekly patterns, and Integer is the
        // case left over, which covers interval, date-of-month and week-of-month.
        if (type == List.class) {
            final List<WeeklyPattern> patterns = new ArrayList<WeeklyPattern>();
            final Elements children = pElement.getChildElements();
            for (int i = 0; i < children.size(); i++) {
                checkName(children.get(i), WEEKLY_PATTERN);
                patterns.add(toWeeklyPattern(children.get(i)));
            }
            value = patterns;
        } else if (type == LocalDate.class) {
            value = toDate(pElement.getValue());
        } else if (type == WeekDay.class) {
            value = toEnum(WeekDay.class, pElement.getValue());
        } else {
            // Text that is not a whole number makes Integer.valueOf throw NumberFormatException, a
            // kind of IllegalArgumentException; ranges such as 1 to 31 are left to
            // ScheduleValidator.
            value = Integer.valueOf(pElement.getValue().trim());
        }
        // setAttributeValue checks the value against the attribute's type, and a repeated
        // attribute element overwrites the value read earlier.
        pRecurrence.setAttributeValue(attribute, value);
    }

    private WeeklyPattern toWeeklyPattern(final Element pElement) {
        final WeeklyPattern pattern = new WeeklyPattern();
        pattern.setStartTime(toTime(pElement.getAttributeValue(START_TIME)));
        pattern.setEndTime(toTime(pElement.getAttributeValue(END_TIME)));
        // Week days go into a set, so a repeated day is kept once, and days may be written back in
        // a different order from the one they were read in.
        final Set<WeekDay> weekDays = new HashSet<WeekDay>();
        final Elements children = pElement.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            checkName(children.get(i), WEEK_DAY);
            weekDays.add(toEnum(WeekDay.class, children.get(i).getValue()));
        }
        pattern.setWeekDays(weekDays);
        return pattern;
    }

    private void appendAttributeValues(final Element pElement, final AbstractRecurrence pRecurrence) {
        // Walks the attributes in declaration order, so values always come out as date, interval,
        // weekly-patterns, date-of-month, week-of-month, week-day, whatever order they were set
        // in.
        for (RecurrenceAttribute attribute : RecurrenceAttribute.values()) {
            final Object value = pRecurrence.getAttributeValue(attribute);
            if (value == null) {
                continue;
            }
            final Element element = createElement(toName(attribute));
            if (value instanceof List) {
                for (Object pattern : (List<?>) value) {
                    // Every list element must be a WeeklyPattern; anything else throws
                    // ClassCastException here.
                    element.appendChild(createElement((WeeklyPattern) pattern));
                }
            } else if (value instanceof WeekDay) {
                element.appendChild(toName((WeekDay) value));
            } else {
                // Integers and dates are written with toString; for a LocalDate that gives the ISO
                // form yyyy-MM-dd, which toDate parses back.
                element.appendChild(value.toString());
            }
            pElement.appendChild(element);
        }
    }

    private Element createElement(final WeeklyPattern pPattern) {
        final Element element = createElement(WEEKLY_PATTERN);
        // LocalTime.toString gives HH:mm:ss.SSS, as in the example above, and toTime parses it
        // back.
        addAttribute(element, START_TIME, pPattern.getStartTime());
        addAttribute(element, END_TIME, pPattern.getEndTime());
        final Set<WeekDay> weekDays = pPattern.getWeekDays();
        for (WeekDay weekDay : weekDays) {
            final Element weekDayElement = createElement(WEEK_DAY);
            weekDayElement.appendChild(toName(weekDay));
            element.appendChild(weekDayElement);
        }
        return element;
    }

    private Element createElement(final String pName, final AbstractRecurrence pRecurrence) {
        final Element element = createElement(pName);
        element.addAttribute(new Attribute(TYPE, toName(pRecurrence.getRecurrenceType())));
        addAttribute(element, START_TIME, pRecurrence.getStartTime());
        addAttribute(element, END_TIME, pRecurrence.getEndTime());
        return element;
    }

    private Element createElement(final String pName) {
        // The name has no prefix, so each written element takes the namespace as its default.
        return new Element(pName, NAMESPACE);
    }

    private void addAttribute(final Element pElement, final String pName, final Object pValue) {
        // Null values are left out rather than written empty, so reading the document gives null
        // for them again.
        if (pValue != null) {
            pElement.addAttribute(new Attribute(pName, pValue.toString()));
        }
    }

    private boolean isNamed(final Element pElement, final String pName) {
        // Both the local name and the namespace must match, and the prefix is ignored, so a
        // document may bind the namespace to any prefix.
        return pName.equals(pElement.getLocalName()) && NAMESPACE.equals(pElement.getNamespaceURI());
    }

    private void checkName(final Element pElement, final String pName) {
        Validate.isTrue(isNamed(pElement, pName), "Expected element " + pName + " in " + NAMESPACE + ", found "
                + pElement.getQualifiedName() + " in " + pElement.getNamespaceURI());
    }

    private void checkNamespace(final Element pElement) {
        Validate.isTrue(NAMESPACE.equals(pElement.getNamespaceURI()), "Unexpected element "
                + pElement.getQualifiedName() + " in " + pElement.getNamespaceURI());
    }

    private static String toName(final Enum<?> pValue) {
        return pValue.name().toLowerCase(Locale.ENGLISH).replace('_', '-');
    }

    /**
     * @throws IllegalArgumentException if pName is null or names no constant of pType.
     */
    private static <E extends Enum<E>> E toEnum(final Class<E> pType, final String pName) {
        Validate.notNull(pName, "Missing " + pType.getSimpleName());
        // Undoes toName: " monthly-week-day " is trimmed and upper-cased, and its hyphens become
        // underscores, giving MONTHLY_WEEK_DAY. Names therefore match in any letter case.
        return Enum.valueOf(pType, pName.trim().toUpperCase(Locale.ENGLISH).replace('-', '_'));
    }

    private static LocalDate toDate(final String pValue) {
        // A missing value maps to null; malformed text makes the Joda parser throw
        // IllegalArgumentException.
        return pValue == null ? null : LocalDate.parse(pValue.trim());
    }

    private static LocalTime toTime(final String pValue) {
        // Accepts shorter times such as 10:00 as well as the 10:00:00.000 form that toXml writes;
        // a missing value maps to null.
        return pValue == null ? null : LocalTime.parse(pValue.trim());
    }
}

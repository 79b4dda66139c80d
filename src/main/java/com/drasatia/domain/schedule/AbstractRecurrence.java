package com.drasatia.domain.schedule;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.joda.time.LocalTime;

/**
 * The part a recurrence and its exceptions share: how it repeats, the attributes that type reads,
 * and the start and end time of each occurrence (weekly recurrences keep their times on their
 * {@link WeeklyPattern}s instead).
 */
public abstract class AbstractRecurrence {
    private final RecurrenceType mRecurrenceType;
    private final Map<RecurrenceAttribute, Object> mAttributes = new EnumMap<RecurrenceAttribute, Object>(
            RecurrenceAttribute.class);
    private LocalTime mStartTime;
    private LocalTime mEndTime;

    protected AbstractRecurrence(final RecurrenceType pRecurrenceType) {
        Validate.notNull(pRecurrenceType, "Recurrence type may not be null");
        mRecurrenceType = pRecurrenceType;
    }

    public RecurrenceType getRecurrenceType() {
        return mRecurrenceType;
    }

    /**
     * @return the value of the attribute, or null when it is not set.
     */
    public Object getAttributeValue(final RecurrenceAttribute pAttribute) {
        return mAttributes.get(pAttribute);
    }

    /**
     * Sets the value of an attribute; null removes it.
     *
     * @throws IllegalArgumentException if the value is not of the attribute's
     *             {@link RecurrenceAttribute#getValueType() value type}.
     */
    public void setAttributeValue(final RecurrenceAttribute pAttribute, final Object pValue) {
        Validate.notNull(pAttribute, "Attribute may not be null");
        if (pValue == null) {
            mAttributes.remove(pAttribute);
        } else {
            Validate.isTrue(pAttribute.getValueType().isInstance(pValue), "Wrong value type for " + pAttribute
                    + ": " + pValue.getClass().getName());
            mAttributes.put(pAttribute, pValue);
        }
    }

    public LocalTime getStartTime() {
        return mStartTime;
    }

    public void setStartTime(final LocalTime pStartTime) {
        mStartTime = pStartTime;
    }

    public LocalTime getEndTime() {
        return mEndTime;
    }

    public void setEndTime(final LocalTime pEndTime) {
        mEndTime = pEndTime;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("type", mRecurrenceType).append("startTime", mStartTime)
                .append("endTime", mEndTime).append("attributes", mAttributes).toString();
    }
}

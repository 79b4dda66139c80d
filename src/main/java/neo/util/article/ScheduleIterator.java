package neo.util.article;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Iterates, in time order, over the occurrences of a {@link Schedule} that fall between a start
 * and an end date: those that end at or after the start (start, when they have no end) and begin
 * at or before the end. The days and times are those of the default time zone.
 * <p>
 * Occurrences are counted from the first one of the schedule, so a limited number of
 * occurrences holds whatever the start date. Without an end date, a range end or a number of
 * occurrences, a recurring schedule never runs out.
 */
public class ScheduleIterator
    implements Iterator<ScheduleInstance>
{
    private static final String WEEKDAYS = "weekdays";

    private final Schedule mSchedule;
    private final ZoneId mZone = ZoneId.systemDefault();
    private final Date mStart;
    private final Date mEnd;

    /** The occurrences of the periods looked at, not yet handed out. */
    private final LinkedList<ScheduleInstance> mPending = new LinkedList<ScheduleInstance>();
    private boolean mFinished;
    private int mCount;
    private int mPeriod;

    private LocalTime mStartTime;
    private LocalTime mEndTime;
    private LocalDate mFirstDay;
    private LocalDate mLastDay;
    private int mInterval = 1;
    private boolean mWorkDays;
    private Set<DayOfWeek> mWeekDays;
    private int mDayOfMonth;
    private int mWeekOfMonth;
    private DayOfWeek mDay;
    private LocalDate mStartDay;

    /**
     * @param pSchedule the schedule
     * @param pStart the earliest time of interest, or null for no limit
     * @param pEnd the latest time of interest, or null for no limit
     * @throws IllegalArgumentException if the recurrence map holds a value that is not valid
     */
    public ScheduleIterator(Schedule pSchedule, Date pStart, Date pEnd)
    {
        mSchedule = pSchedule;
        mStart = pStart;
        mEnd = pEnd;
        if (pSchedule.getStartTime() == null) {
            mFinished = true;
        } else if (!pSchedule.hasRecurrence()) {
            // The one event; it is handed out below if it falls between start and end.
            Date end = pSchedule.getEndTime() == null ? null : new Date(pSchedule.getEndTime().longValue());
            mPending.add(new ScheduleInstance(new Date(pSchedule.getStartTime().longValue()), end));
            mFinished = true;
        } else {
            readRecurrence();
        }
    }

    private void readRecurrence()
    {
        Instant start = Instant.ofEpochMilli(mSchedule.getStartTime().longValue());
        mStartDay = start.atZone(mZone).toLocalDate();
        mStartTime = start.atZone(mZone).toLocalTime();
        if (mSchedule.getEndTime() != null) {
            mEndTime = Instant.ofEpochMilli(mSchedule.getEndTime().longValue()).atZone(mZone).toLocalTime();
        }
        mFirstDay = mSchedule.getRangeStart() == null ? mStartDay : toDay(mSchedule.getRangeStart());
        if (mSchedule.getRangeEnd() != null) {
            mLastDay = toDay(mSchedule.getRangeEnd());
        }

        Map<String, Object> map = mSchedule.getRecurrenceMap();
        Object interval = map.get("interval");
        if (mSchedule.getRecurrenceType() == Schedule.DAILY && interval != null
            && WEEKDAYS.equalsIgnoreCase(interval.toString().trim())) {
            mWorkDays = true;
        } else if (interval != null) {
            mInterval = toInt(interval, "interval", 1, Integer.MAX_VALUE);
        }

        mWeekDays = EnumSet.noneOf(DayOfWeek.class);
        if (map.get(WEEKDAYS) != null) {
            for (String code : map.get(WEEKDAYS).toString().split(",")) {
                mWeekDays.add(toDayOfWeek(code));
            }
        }
        if (mWeekDays.isEmpty()) {
            mWeekDays.add(mStartDay.getDayOfWeek());
        }

        mDayOfMonth = map.get("date") == null ? mStartDay.getDayOfMonth() : toInt(map.get("date"), "date", 1, 31);
        if (map.get("weekOfMonth") != null) {
            mWeekOfMonth = toInt(map.get("weekOfMonth"), "weekOfMonth", 1, 5);
        }
        mDay = map.get("day") == null ? mStartDay.getDayOfWeek() : toDayOfWeek(map.get("day").toString());
    }

    private LocalDate toDay(Long pTime)
    {
        return Instant.ofEpochMilli(pTime.longValue()).atZone(mZone).toLocalDate();
    }

    private static int toInt(Object pValue, String pName, int pMin, int pMax)
    {
        int value;
        try {
            value = Integer.parseInt(pValue.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid " + pName + " in schedule: " + pValue, e);
        }
        if (value < pMin || value > pMax) {
            throw new IllegalArgumentException("Invalid " + pName + " in schedule: " + pValue);
        }
        return value;
    }

    /**
     * Reads a two-letter week day code such as "mo" or "Tu".
     */
    private static DayOfWeek toDayOfWeek(String pCode)
    {
        String code = pCode.trim();
        for (DayOfWeek day : DayOfWeek.values()) {
            if (day.name().substring(0, 2).equalsIgnoreCase(code)) {
                return day;
            }
        }
        throw new IllegalArgumentException("Invalid week day in schedule: " + pCode);
    }

    public boolean hasNext()
    {
        while (true) {
            while (!mPending.isEmpty()) {
                ScheduleInstance instance = mPending.getFirst();
                if (mEnd != null && instance.getStartTime().after(mEnd)) {
                    mPending.clear();
                    mFinished = true;
                    break;
                }
                Date last = instance.getEndTime() != null ? instance.getEndTime() : instance.getStartTime();
                if (mStart != null && last.before(mStart)) {
                    mPending.removeFirst();
                    continue;
                }
                return true;
            }
            if (mFinished) {
                return false;
            }
            nextPeriod();
        }
    }

    public ScheduleInstance next()
    {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return mPending.removeFirst();
    }

    public void remove()
    {
        throw new UnsupportedOperationException("The occurrences of a schedule can not be removed");
    }

    /**
     * Adds the occurrences of the next period (day, week, month or year) of the recurrence, and
     * notes when the range is used up.
     */
    private void nextPeriod()
    {
        List<LocalDate> days = getDays(mPeriod++);
        for (LocalDate day : days) {
            if (day.isBefore(mFirstDay)) {
                continue;
            }
            if ((mLastDay != null && day.isAfter(mLastDay))
                || (mSchedule.getRangeOccurrences() > 0 && mCount >= mSchedule.getRangeOccurrences())) {
                mFinished = true;
                return;
            }
            mCount++;
            mPending.add(createInstance(day));
        }
    }

    /**
     * @return the days of the recurrence in the given period, in order
     */
    private List<LocalDate> getDays(int pPeriod)
    {
        List<LocalDate> days = new ArrayList<LocalDate>();
        long step = (long) pPeriod * mInterval;
        switch (mSchedule.getRecurrenceType()) {
            case Schedule.DAILY:
                LocalDate day = mFirstDay.plusDays(step);
                if (!mWorkDays || day.getDayOfWeek().compareTo(DayOfWeek.FRIDAY) <= 0) {
                    days.add(day);
                }
                break;
            case Schedule.WEEKLY:
                LocalDate monday = mFirstDay.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(step);
                for (DayOfWeek weekDay : mWeekDays) {
                    days.add(monday.with(TemporalAdjusters.nextOrSame(weekDay)));
                }
                break;
            case Schedule.MONTHLY:
                LocalDate month = mFirstDay.withDayOfMonth(1).plusMonths(step);
                if (mWeekOfMonth > 0) {
                    LocalDate nth = month.with(TemporalAdjusters.dayOfWeekInMonth(mWeekOfMonth, mDay));
                    days.add(nth.getMonth() == month.getMonth() ? nth : month.with(TemporalAdjusters.lastInMonth(mDay)));
                } else if (mDayOfMonth <= month.lengthOfMonth()) {
                    days.add(month.withDayOfMonth(mDayOfMonth));
                }
                break;
            default:
                int year = mFirstDay.getYear() + (int) step;
                if (mStartDay.getMonthValue() != 2 || mStartDay.getDayOfMonth() != 29 || Year.isLeap(year)) {
                    days.add(LocalDate.of(year, mStartDay.getMonth(), mStartDay.getDayOfMonth()));
                }
                break;
        }
        return days;
    }

    /**
     * The occurrence on the day, at the times of day of the schedule; an end time before the
     * start time falls on the next day.
     */
    private ScheduleInstance createInstance(LocalDate pDay)
    {
        Date start = Date.from(pDay.atTime(mStartTime).atZone(mZone).toInstant());
        Date end = null;
        if (mEndTime != null) {
            LocalDate endDay = mEndTime.isBefore(mStartTime) ? pDay.plusDays(1) : pDay;
            end = Date.from(endDay.atTime(mEndTime).atZone(mZone).toInstant());
        }
        return new ScheduleInstance(start, end);
    }
}

/*
 * Expands a weekly recurrence into dated occurrences. Both generate methods lead into
 * generateOccurrence, which reads the interval and the weekly patterns from the recurrence's
 * attributes. For each pattern it drives a fresh WeeklyScheduleCalculator, which walks day by day
 * from the range start and returns each day whose weekday the pattern lists. Occurrences from all
 * patterns go into one list, which is sorted at the end. For an exceptional recurrence the caller
 * supplies the range, and a closed exception drops the pattern times.
 */
package com.drasatia.schedule;

import com.drasatia.domain.schedule.AbstractRecurrence;
import com.drasatia.domain.schedule.ExceptionalRecurrence;
import com.drasatia.domain.schedule.Occurrence;
import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.RecurrenceRange;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.WeekDay;
import com.drasatia.domain.schedule.WeeklyPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Generator for weekly recurrent occurrences.
 */
public class WeeklyOccurrenceGenerator extends AbstractOccurrenceGenerator {

	/**
	 * Determines if the recurrence type is WEEKLY.
	 */
	public boolean supports(AbstractRecurrence pRecurrence) {
		return isSupportedType(pRecurrence, RecurrenceType.WEEKLY);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Occurrence> generate(Recurrence pRecurrence, int pMaxOccurrence, DateTimeZone pTimeZone) {
		// A plain recurrence uses its own range, while the exceptional variant receives the range
		// as a parameter.
		RecurrenceRange range = pRecurrence.getRecurrenceRange();
		return generateOccurrence(pRecurrence, pMaxOccurrence, range, pTimeZone, false);
	}

	private List<Occurrence> generateOccurrence(AbstractRecurrence pRecurrence, int pMaxOccurrence,
			RecurrenceRange pRange, DateTimeZone pTimeZone, boolean pIsClosed) {

		LocalDate rangeStart = pRange.getStartDate();
		LocalDate rangeEnd = pRange.getEndDate();

		List<Occurrence> occurrences = new ArrayList<Occurrence>();
		Integer interval = getInterval(pRecurrence);
		@SuppressWarnings("unchecked")
		List<WeeklyPattern> patterns = (List<WeeklyPattern>) pRecurrence
				.getAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS);
		// Each pattern gets its own calculator and counter, so the limit applies per pattern. Two
		// patterns with pMaxOccurrence 10 can yield up to 20 occurrences.
		for (WeeklyPattern pattern : patterns) {
			Set<WeekDay> weekdays = pattern.getWeekDays();
			LocalTime startTime = null;
			LocalTime endTime = null;
			// For a closed exception both times stay null, so createOccurrence receives no start
			// or end time.
			if (!pIsClosed) {
				startTime = pattern.getStartTime();
				endTime = pattern.getEndTime();
			}
			WeeklyScheduleCalculator calculator = new WeeklyScheduleCalculator(pMaxOccurrence, rangeStart, rangeEnd,
					interval, weekdays);
			for (;;) {
				LocalDate nextDay = calculator.getNextValid();
				if (nextDay == null)
					break;
				Occurrence occurrence = createOccurrence(nextDay, startTime, endTime, pTimeZone);
				occurrences.add(occurrence);
			}
		}

		// Each pattern's run is in date order, but runs from different patterns interleave, so the
		// combined list is sorted here.
		Collections.sort(occurrences);
		return occurrences;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Occurrence> generate(ExceptionalRecurrence pExceptionalRecurrence, int pMaxOccurrence,
			RecurrenceRange pRange, DateTimeZone pTimeZone) {

		return generateOccurrence(pExceptionalRecurrence, pMaxOccurrence, pRange, pTimeZone,
				pExceptionalRecurrence.isClosed());
	}

	private Integer getInterval(AbstractRecurrence pRecurrence) {
		Integer interval = (Integer) pRecurrence.getAttributeValue(RecurrenceAttribute.INTERVAL);
		// A missing INTERVAL attribute defaults to 1, which means every week.
		if (interval == null) {
			interval = 1;
		}
		return interval;
	}

	protected int getPatternStartSeconds(WeeklyPattern pPattern) {
		LocalTime time = pPattern.getStartTime();
		// Gives seconds since midnight: 09:30 is 34200000 ms, and 34200000 / 1000 = 34200. A
		// pattern with no time gives -1.
		return time == null ? -1 : time.getMillisOfDay() / 1000;
	}

	protected int getPatternEndSeconds(WeeklyPattern pPattern) {
		LocalTime time = pPattern.getEndTime();
		return time == null ? -1 : time.getMillisOfDay() / 1000;
	}

	private static class WeeklyScheduleCalculator {

		private final int mMaxOccurrence;
		private final LocalDate mStart;
		private final LocalDate mEnd;
		private int mInterval = 1;
		private int mGenerated = 0;
		private LocalDate mCurrent;
		private final Set<WeekDay> weekDays = new HashSet<WeekDay>();

		public WeeklyScheduleCalculator(int pMaxOccurrence, LocalDate pStart, LocalDate pEnd, int pInterval,
				Set<WeekDay> pWeekDays) {
			this.mMaxOccurrence = pMaxOccurrence;
			this.mStart = pStart;
			this.mEnd = pEnd;
			this.mInterval = pInterval;
			// The weekdays are copied into the calculator's own set. A null set throws a
			// NullPointerException here.
			weekDays.addAll(pWeekDays);
			mCurrent = mStart;
		}

		private void increment() {

			if (isLastDayOfWeek(mCurrent)) {
				/*
				 * On Sunday, skip the weeks between intervals: move to the
				 * Monday of the next week in the interval, i.e. one day plus
				 * (interval - 1) whole weeks.
				 */
				int weeklyIncrement = ((mInterval - 1) * 7) + 1;

				// With interval 2, a Sunday advances (1 * 7) + 1 = 8 days to the Monday of the
				// week after next. With interval 1 it advances one day.
				mCurrent = mCurrent.plusDays(weeklyIncrement);
			} else {
				mCurrent = mCurrent.plusDays(1);
			}
		}

		private boolean finished() {
			return generationFinished() || startDateExceeded();
		}

		private boolean startDateExceeded() {
			// A null end date leaves the walk unbounded, so only the occurrence limit stops it.
			// Only isAfter ends the walk, so the end date itself is still included.
			return mEnd != null && mCurrent.isAfter(mEnd);
		}

		private boolean generationFinished() {
			return mGenerated >= mMaxOccurrence;
		}

		public boolean isLastDayOfWeek(LocalDate pCurrent) {
			// TODO make sure this is consistent with dayOfWeekMapping
			return pCurrent.getDayOfWeek() == 7;
		}

		/**
		 * Recurses once per skipped day. finished is checked at the start of every call, so a date
		 * past the end or beyond the limit is never returned, and the count rises only when a day
		 * matches.
		 */
		public LocalDate getNextValid() {
			if (finished()) {
				return null;
			}
			// Joda day numbers run from 1 for Monday to 7 for Sunday. dayOfWeekMapping turns the
			// number into a WeekDay.
			final int dayOfWeek = mCurrent.getDayOfWeek();
			WeekDay weekDay = dayOfWeekMapping.get(dayOfWeek);
			if (weekDays.contains(weekDay)) {
				mGenerated++;
				LocalDate result = mCurrent;
				increment();
				return result;
			} else {
				// wrong day, no interest. Increase and get the next valid date
				increment();
				return getNextValid();
			}

		}
	}
}

/*
 * Computes when a time-based scenario trigger should fire, and builds the fire once that moment
 * comes. TemporalTriggerParams holds the schedule (frequency, repeat count, optional start date,
 * hour and minute, timezone, weekdays, monthly mode). Its nextSlot method turns the current time
 * and the last fired start into a window that runs from the slot start to the slot start plus a
 * margin. run reads that last start from the trigger state and fires only when now falls inside
 * the window and the slot is at a later minute than the stored one; it then hands back the slot
 * start as the new state. META uses the same slot computation for the digest text, the expected
 * next run and the polling delay, with the static nowProvider as the clock for run and the delay.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.IllegalFieldValueException;
import com.daltetra.dss.shadelib.org.joda.time.IllegalInstantException;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.Seconds;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TemporalTriggerRunner implements TriggerRunner {

	/**
	 * A timezone equal to this value, or a blank one, makes getStartDate use the JVM default zone.
	 */
	public static final String SERVER_TIMEZONE = "SERVER";
	
    /**
     * Clock used by run and getForcedTriggerLoopDelay; reassigning the package-visible static
     * nowProvider changes it for both at once.
     */
    public interface NowProvider {
        DateTime now();
    }

	public enum Frequency {
		/**
		 * Wait times only feed getMargin, which takes a tenth of them: Daily gives 8640 s, Hourly
		 * 360 s, Minutely 6 s, Weekly 60480 s, Monthly (31 days) 267840 s.
		 */
		Daily(86400), Hourly(3600), Minutely(60), Weekly(86400*7), Monthly(86400*31);

		private final int waitTime;

		/** Construct a Frequency
		 * @param wait Time to wait (in seconds)
		 */
		Frequency(int wait) {
			this.waitTime = wait;
		}
		/** Time between execution (in seconds)
		 * @return Time to wait between runs, in seconds
		 */
		public int getWaitTime() {
			return waitTime;
		}
	}

	public enum DayOfWeek {
		Monday,Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday;

		/**
		 * Joda numbers Monday as 1 through Sunday as 7, so ordinal()+1 matches only while the
		 * constants stay in this order.
		 */
		public int toJodaDay() {
			return ordinal()+1;
		}
	}

	public enum MonthlyRunOn {
		ON_THE_DAY,FIRST_WEEK,SECOND_WEEK,THIRD_WEEK,FOURTH_WEEK,LAST_WEEK,LAST_DAY_OF_THE_MONTH;
	}

	public static class TemporalTriggerParams implements TriggerParams{
		private static final String DATE_FORMAT = "yyyy-MM-dd";
		private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern(DATE_FORMAT);

        // Running every X months, days, minutes, etc...
		public final int repeatFrequency;

		public final Frequency frequency;
		/**
		 * A yyyy-MM-dd date that anchors the schedule; when blank, the current instant is the
		 * anchor instead.
		 */
		public String startingFrom;
		public final List<DayOfWeek> daysOfWeek = Lists.newArrayList();
		public final MonthlyRunOn monthlyRunOn;

		// Trigger run time
		public final int minute;
		public final int hour;
		/**
		 * Read only when startingFrom is set; any other value is passed to DateTimeZone.forID,
		 * which throws for an unknown ID.
		 */
		public final String timezone;

		/**
		 * Epoch millis of construction or of the last update; getNextWeeklySlot never returns a
		 * weekday slot earlier than this.
		 */
		public long lastUpdate;

		TemporalTriggerParams(int repeatFrequency, Frequency frequency, DateTime startingFrom,
                int hour, int minute, String timezone,
                MonthlyRunOn monthlyRunOn, DayOfWeek... dayOfWeeks) {
			// Keeps only the calendar date of startingFrom, in that DateTime's own zone; its time
			// of day is dropped.
			this(repeatFrequency, frequency, FORMATTER.print(startingFrom), hour, minute, timezone, monthlyRunOn, dayOfWeeks);
		}

		TemporalTriggerParams(int repeatFrequency, Frequency frequency, String startingFrom,
                int hour, int minute, String timezone,
                MonthlyRunOn monthlyRunOn, DayOfWeek... dayOfWeeks) {
            this.repeatFrequency = repeatFrequency;
            this.frequency = frequency;
            this.startingFrom = startingFrom;
            daysOfWeek.addAll(Arrays.asList(dayOfWeeks));
            this.monthlyRunOn = monthlyRunOn;
            this.hour = hour;
            this.minute = minute;
            this.timezone = timezone;
            this.lastUpdate = DateTime.now().getMillis();
		}

		@Override
		public void notifyUpdate() {
			this.lastUpdate = DateTime.now().getMillis();
        }

        void setLastUpdate(DateTime now) {
            this.lastUpdate = now.getMillis();
        }

		public String getMinutes() {
			// Pads to two digits: minute 5 gives "05", minute 30 gives "30".
			return (minute < 10 ? "0" : "") + minute;
		}

		public String getHoursAndMinutes() {
			return (hour < 10 ? "0" : "") + hour + ":" + getMinutes();
		}

		public String getFrequencyDescription() {
			if (frequency != null) {
				switch (frequency) {
				case Monthly:
					if (MonthlyRunOn.LAST_DAY_OF_THE_MONTH.equals(monthlyRunOn)) {
						return "Every month on the last day at " + getHoursAndMinutes();
					}
					// Without startingFrom the start date is null here, so a day or week based
					// monthly trigger is described as "Never".
					DateTime startDate = getStartDate(null);
					if (startDate != null) {
						if (monthlyRunOn != null && !MonthlyRunOn.ON_THE_DAY.equals(monthlyRunOn)) {
							// Names the weekday of the start date in that week of the month, e.g.
							// a Tuesday start with SECOND_WEEK reads "Every month on the Tuesday
							// of the second week at 09:05".
							return "Every month on the " + DayOfWeek.values()[startDate.getDayOfWeek() - 1].name()
									+ " of the " + monthlyRunOn.name().toLowerCase().replace('_', ' ')
									+ " at " + getHoursAndMinutes();
						}
						return "Every month on the " + startDate.getDayOfMonth() + " at " + getHoursAndMinutes();
					}
					break;
				case Weekly:

					List<String> days = Lists.newArrayList();
					for (DayOfWeek dayOfWeek : daysOfWeek) {
						if (dayOfWeek != null) {
							days.add(dayOfWeek.name());
						}
					}
					// An empty weekday list reads as "Never", which matches getNextWeeklySlot
					// returning no slot for it.
					return
							daysOfWeek.isEmpty() ?
									"Never" : "Every " + String.join(", ", days)
									+ " at " + getHoursAndMinutes();
				case Daily:
					return "Every day at " + getHoursAndMinutes();
				case Hourly:
					// Only the minute is shown, yet the hour field still sets the starting point
					// that getNextHourlySlot steps from.
					return "Every hour at :" + getMinutes();
				case Minutely:
					return "Every " + repeatFrequency + " minute";
				}
			}
			return "Never";
		}

		protected int getMargin(){
			// The margin is how long a slot stays valid after its start, and how late a slot may
			// be while the slot loops still keep it.
			return frequency != null ? (frequency.getWaitTime()/10) : 0;
		}

		/**
		 * On a day when clocks spring forward, the requested local hour may not exist and Joda
		 * throws; the hour after it is used instead, e.g. hour 2 on a day that jumps from 2:00 to
		 * 3:00 becomes 3:00. Any other field error is rethrown.
		 */
		private DateTime getDateTimeWithHourHandlesDST(DateTime t, int hour) {
			try {
				return t.withHourOfDay(hour);
			} catch (IllegalFieldValueException e) { // Case when the DST time change at the date and we get (Invalid hour of day) because hour does not exists in local time
				if (e.getCause() instanceof IllegalInstantException) {
					return t.withHourOfDay(hour + 1);
				} else throw e;
			} catch (IllegalInstantException e) {  // Case when the DST time change at the date and the hour does not exist in local time
				return t.withHourOfDay(hour + 1);
			}
		}

		/**
		* @return A pair representing the moment of the next execution, and after which point the execution is not valid anymore.
		* Any of the element of the pair can be null: then there's no execution possible and the trigger should never be "fired". This may happen if the parameters are incorrect in any kind, for example "daysOfWeek" being empty.
		*/
		protected Pair<DateTime,DateTime> nextSlot(DateTime now, DateTime scheduledStartDate) {
			// Each helper starts from the anchor and steps forward by the repeat count until the
			// window end is not before now and the slot is strictly after the last fired start.
			if (frequency != null) {
				switch(frequency){
				case Monthly:
					if (monthlyRunOn == null || MonthlyRunOn.ON_THE_DAY.equals(monthlyRunOn)) {
						return getNextMonthlySlot(getStartDate(now), now, scheduledStartDate);
					} else if (MonthlyRunOn.LAST_DAY_OF_THE_MONTH.equals(monthlyRunOn)) {
						return getLastDayOfMonths(getStartDate(now), now, scheduledStartDate);
					} else {
						return getNextWeekOnMonthlySlot(getStartDate(now), now, scheduledStartDate);
					}
				case Weekly: return getNextWeeklySlot(getStartDate(now), now, scheduledStartDate);
				case Daily:  return getNextDailySlot(getStartDate(now), now, scheduledStartDate);
				case Hourly: return getNextHourlySlot(getStartDate(now), now, scheduledStartDate);
				// Minutely ignores startingFrom, hour and minute; it only counts from the last
				// fired start.
				case Minutely: return getNextMinutelySlot(now, scheduledStartDate);
				}
			}
			// A null frequency yields no slot, so run returns null and the loop delay falls back
			// to 30 seconds.
			return new Pair<DateTime,DateTime>(null,null);
		}

		private DateTime getStartDate(DateTime now) {
			// With a blank startingFrom the anchor is now itself, with its seconds and millis;
			// these survive the hour and minute setters, and run's minute-level comparison makes
			// them harmless. A null now with a blank startingFrom gives null.
			if (StringUtils.isBlank(startingFrom)) {
				return now;
			} else {

				LocalDate dt = ISODateTimeFormat.date().parseLocalDate(startingFrom);
				DateTimeZone zone = StringUtils.isNotBlank(timezone) && !"SERVER".equals(timezone) ? DateTimeZone.forID(timezone) : DateTimeZone.getDefault();
				// A set startingFrom gives midnight of that date in the trigger's zone.
				return new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), 0, 0, 0, 0, zone);
			}
		}

		/**
		 * No stored start fires now. A stored start older than twice the repeat also fires now, so
		 * missed runs are not replayed. Otherwise the slot is the stored start plus the repeat.
		 * With a repeat of 5, stored 10:00 and now 10:07, the slot is 10:05; at 10:11 it is 10:11.
		 * With no end in the window, run never skips such a slot as expired.
		 */
		private Pair<DateTime,DateTime> getNextMinutelySlot(DateTime now, DateTime scheduledStartDate){
			if(scheduledStartDate == null){
				return new Pair<DateTime,DateTime>(now,null);
			}else{
				if(now.minusMinutes(2*repeatFrequency).isAfter(scheduledStartDate)){
					return new Pair<DateTime,DateTime>(now,null);
				}
				return new Pair<DateTime,DateTime>(scheduledStartDate.plusMinutes(repeatFrequency),null);
			}
		}

		private Pair<DateTime,DateTime> getNextHourlySlot(DateTime startDate, DateTime now, DateTime scheduledStartDate){
			// Example: hour 9, minute 15, repeat 2 and now 12:00. The anchor is 9:15 and its
			// window ends at 9:21, already past. One step gives 11:15, whose window ends at 11:21,
			// also past. The next gives 13:15, so the result is 13:15 to 13:21.
			DateTime slotStart = getDateTimeWithHourHandlesDST(startDate,hour).withMinuteOfHour(minute);

			int margin = getMargin();
			int hourRepeatFrequency = getRepeatFrequency();
			while(slotStart.plusSeconds(margin).isBefore(now) || isScheduledLater(slotStart, scheduledStartDate)){
				slotStart = ensureIncremented(slotStart, slotStart.plusHours(hourRepeatFrequency));
			}

			return new Pair<DateTime,DateTime>(slotStart,slotStart.plusSeconds(margin));
		}

		private Pair<DateTime,DateTime> getNextDailySlot(DateTime startDate, DateTime now, DateTime scheduledStartDate){
			DateTime slotStart = getDateTimeWithHourHandlesDST(startDate,hour).withMinuteOfHour(minute);

			// The hour actually used after the DST adjustment; after each step the slot is checked
			// against it.
			int slotStartHour = slotStart.getHourOfDay();
			boolean crossedDstTransition = false;
			int repeatFrequency = getRepeatFrequency();

			while(slotStart.plusSeconds(getMargin()).isBefore(now) ||  isScheduledLater(slotStart, scheduledStartDate)){
				slotStart = ensureIncremented(slotStart, slotStart.plusDays(repeatFrequency));
				// We're just bumping up the hour to jump over the non existing DST one, but
				// at some point we need to re-align our slot start.
				if(crossedDstTransition) {
					slotStart = slotStart.withHourOfDay(slotStartHour);
					crossedDstTransition = false;
				} else {
					if(slotStartHour != slotStart.getHourOfDay()){
						// The hour shifted across a DST transition: re-align it on the next iteration.
						crossedDstTransition = true;
					}
				}
			}
			return new Pair<DateTime,DateTime>(slotStart,slotStart.plusSeconds(getMargin()));
		}

		/**
		 * Each weekday starts in the anchor's Monday-to-Sunday week, so withDayOfWeek may move it
		 * back before the anchor. It then steps by the repeat in weeks on its own, keeping its
		 * phase, and the earliest result wins.
		 */
		private Pair<DateTime,DateTime> getNextWeeklySlot(DateTime startDate, DateTime now, DateTime scheduledStartDate){
			if(daysOfWeek.isEmpty()){
				return new Pair<DateTime,DateTime>(null,null);
			}
			List<DateTime> datetimes = Lists.newArrayList();

			int margin = getMargin();
			for(DayOfWeek dayOfWeek : daysOfWeek){
				if (dayOfWeek == null) {
					continue;
				}
				DateTime datetime = getDateTimeWithHourHandlesDST(startDate,hour).withMinuteOfHour(minute).withDayOfWeek(dayOfWeek.toJodaDay());
				int weekRepeatFrequency = getRepeatFrequency();

				DateTime updated = new DateTime(lastUpdate);
				// Skips weekday slots before the last update, so they never fire even while their
				// margin is still open.
				while(datetime.isBefore(updated)){
					datetime = ensureIncremented(datetime, datetime.plusWeeks(weekRepeatFrequency));
				}

				while(datetime.plusSeconds(margin).isBefore(now) || isScheduledLater(datetime, scheduledStartDate)){
					datetime = ensureIncremented(datetime, datetime.plusWeeks(weekRepeatFrequency));
				}

				datetimes.add(datetime);
			}

			datetimes.sort(Comparator.naturalOrder());
			// Reached when every listed weekday is null.
			if (datetimes.isEmpty()) {
				return new Pair<DateTime,DateTime>(null,null);
			}
			// The margin is shared among the weekdays: three days give 60480 / 3 = 20160 s.
			margin /= datetimes.size();
			DateTime slotStart = datetimes.get(0);
			return new Pair<DateTime,DateTime>(slotStart,slotStart.plusSeconds(margin));
		}

		private Pair<DateTime,DateTime> getNextMonthlySlot(DateTime startDate, DateTime now, DateTime scheduledStartDate){
			DateTime slotStart = getDateTimeWithHourHandlesDST(startDate,hour).withMinuteOfHour(minute);
			// The day comes from the anchor, and each month reclamps from it: day 31 becomes 30 in
			// a 30-day month and returns to 31 in the next 31-day month.
			int dayOfMonth =  startDate.getDayOfMonth();

			// Need this to avoid landing to an invalid date in the next month (i.e. 31st) withDayOfMonth is unsafe
			slotStart =  slotStart.withDayOfMonth(Math.min(dayOfMonth,slotStart.dayOfMonth().getMaximumValue()));

			int margin = getMargin();
			int monthRepeatFrequency = getRepeatFrequency();
			while(slotStart.plusSeconds(margin).isBefore(now) || isScheduledLater(slotStart, scheduledStartDate)){
				DateTime newSlotStart = slotStart.plusMonths(monthRepeatFrequency);
				// Reclamps from the anchor's day rather than the clamped one, or one short month
				// would pull every later slot to its length.
				newSlotStart = newSlotStart.withDayOfMonth(Math.min(dayOfMonth,newSlotStart.dayOfMonth().getMaximumValue()));
				slotStart = ensureIncremented(slotStart, newSlotStart);
			}

			return new Pair<DateTime,DateTime>(slotStart,slotStart.plusSeconds(margin));

		}

		private Pair<DateTime,DateTime> getNextWeekOnMonthlySlot(DateTime startDate, DateTime now, DateTime scheduledStartDate){
			// The weekday of the anchor date decides which weekday is used in every month.
			int dayOfWeek = startDate.getDayOfWeek();
			DateTime slotStart = findDayInSpecifiedWeek(startDate.dayOfMonth().withMinimumValue(), dayOfWeek);
			slotStart = getDateTimeWithHourHandlesDST(slotStart,hour).withMinuteOfHour(minute);

			int margin = getMargin();
			int monthRepeatFrequency = getRepeatFrequency();
			// With a startingFrom, the computed week can fall before the start date itself and
			// must be skipped; without one the anchor is now, and the now check already covers it.
			while((StringUtils.isNotBlank(startingFrom) && slotStart.isBefore(startDate))
					|| slotStart.plusSeconds(margin).isBefore(now) || isScheduledLater(slotStart, scheduledStartDate)){
				// Each step restarts from the first day of the target month, so the weekday is
				// found again in that month's week.
				DateTime nextMonth = slotStart.plusMonths(monthRepeatFrequency).dayOfMonth().withMinimumValue();
				slotStart = ensureIncremented(slotStart, findDayInSpecifiedWeek(nextMonth, dayOfWeek));
			}

			return new Pair<DateTime,DateTime>(slotStart,slotStart.plusSeconds(margin));
		}

		/**
		 * Finds the dateTime matching the weekDay in the specified week of the month
		 * @param fromMonth starting month
		 * @param dayOfWeek joda day of week
		 */
		private DateTime findDayInSpecifiedWeek(DateTime fromMonth, int dayOfWeek) {
			// Takes the weekday in the week holding the month's last day. If the last day is a
			// Wednesday and the weekday is Friday, that Friday lies in the next month, so the
			// Friday a week earlier is used.
			if (MonthlyRunOn.LAST_WEEK.equals(monthlyRunOn)) {
				DateTime lastWeek = fromMonth.dayOfMonth().withMaximumValue();
				if (lastWeek.getMonthOfYear() == lastWeek.withDayOfWeek(dayOfWeek).getMonthOfYear()) {
					return lastWeek.withDayOfWeek(dayOfWeek);
				} else {
					return fromMonth.dayOfMonth().withMaximumValue().withDayOfWeek(dayOfWeek).minusWeeks(1);
				}
			} else {
				// If the requested weekday of the first week falls in the previous month, start from the next week
				DateTime weekInMonth = fromMonth.getMonthOfYear() == fromMonth.withDayOfWeek(dayOfWeek).getMonthOfYear() ? fromMonth : fromMonth.plusWeeks(1);
				// nextSlot sends only FIRST_WEEK to FOURTH_WEEK and LAST_WEEK here, so it never
				// reaches the default branch. The first match falls on day 7 at the latest, so
				// adding three weeks for FOURTH_WEEK stays within day 28.
				switch (monthlyRunOn) {
					case FIRST_WEEK:
						break;
					case SECOND_WEEK:
						weekInMonth = weekInMonth.plusWeeks(1);
						break;
					case THIRD_WEEK:
						weekInMonth = weekInMonth.plusWeeks(2);
						break;
					case FOURTH_WEEK:
						weekInMonth = weekInMonth.plusWeeks(3);
						break;
					default:
						throw new IllegalStateException("Invalid week property.");
				}
				return weekInMonth.withDayOfWeek(dayOfWeek);
			}
		}

		private boolean isScheduledLater(DateTime slotStart, DateTime scheduledStartDate) {
			// The check is inclusive and compares full instants, so a slot equal to the last fired
			// start is stepped past.
			return scheduledStartDate != null && (scheduledStartDate.isEqual(slotStart) || scheduledStartDate.isAfter(slotStart));
		}

		protected DateTime calculateNextFire(DateTime now, DateTime scheduledStartDate) {
			// Gives only the slot start; the end of the window is dropped.
			return nextSlot(now, scheduledStartDate).first;
		}

		private int getRepeatFrequency(){
			// Zero or negative repeats count as 1, so a zero step never trips ensureIncremented;
			// getNextMinutelySlot reads repeatFrequency directly instead.
			return repeatFrequency > 0 ? repeatFrequency : 1;
		}

		private Pair<DateTime, DateTime> getLastDayOfMonths(DateTime startDate, DateTime now, DateTime scheduledStartDate) {
			DateTime slotStart = startDate.dayOfMonth().withMaximumValue();
			slotStart =  getDateTimeWithHourHandlesDST(slotStart,hour).withMinuteOfHour(minute);

			int margin = getMargin();
			int monthRepeatFrequency = getRepeatFrequency();
			while(slotStart.plusSeconds(margin).isBefore(now) || isScheduledLater(slotStart, scheduledStartDate)) {
				// Moving to the month's maximum day after plusMonths undoes the shortening that a
				// month with fewer days would cause.
				DateTime lastDayOfMonth = slotStart.plusMonths(monthRepeatFrequency).dayOfMonth().withMaximumValue();
				slotStart = ensureIncremented(slotStart, lastDayOfMonth);
			}

			return new Pair<DateTime,DateTime>(slotStart,slotStart.plusSeconds(margin));
		}

	    private static DateTime ensureIncremented(DateTime currentDate, DateTime newDate) {
			// Throws instead of looping forever when a step fails to move forward, for example
			// when a DST adjustment yields the same instant.
			if (newDate.getMillis() <= currentDate.getMillis()) {
				throw new IllegalStateException("Stalled loop: " + currentDate + " => " + newDate);
			}
			return newDate;
		}

	}

	public static final TriggerMeta META = new TriggerMeta() {

		@Override public Class<? extends TriggerParams> paramsClass() { return TemporalTriggerParams.class; }
		@Override public String getType() { return "temporal"; }
		@Override public TriggerRunner buildRunner(Scenario scenario, Trigger trigger) {
			return new TemporalTriggerRunner(scenario, trigger, trigger.getParamsAs(TemporalTriggerParams.class));
		}
		// Temporal triggers are not held back when the scenario is already running.
		@Override public boolean delayIfScenarioAlreadyRuns() { return false; }
		@Override public String getDigest(Trigger trigger) {
			return trigger.getParamsAs(TemporalTriggerParams.class).getFrequencyDescription();
		}
		@Override public DateTime getExpectedNextRun(Trigger trigger, String stateString){
            // The state is the ISO string that run stores, parsed back to the last fired start.
            DateTime scheduledStartDate = (stateString == null)  ? null : parser.parseDateTime(stateString);
			return trigger.getParamsAs(TemporalTriggerParams.class).calculateNextFire(DateTime.now(), scheduledStartDate);
		}

		@Override public int getForcedTriggerLoopDelay(Trigger trigger, String stateString, boolean loopStarting) {
			try {
	            DateTime scheduledStartDate = (stateString == null)  ? null : parser.parseDateTime(stateString);
	            DateTime now = nowProvider.now();
	            Pair<DateTime,DateTime> slot = trigger.getParamsAs(TemporalTriggerParams.class).nextSlot(now, scheduledStartDate);
	            if (slot.first == null) {
	            	logger.warn("No next trigger slot, just polling");
	            	return 30;
	            }
	            // Seconds until the slot plus one, never below one, so the loop wakes just after
	            // the slot opens: a slot 40.5 s away gives 40 + 1 = 41.
	            return Math.max(0, Seconds.secondsBetween(now, slot.first).getSeconds()) + 1;
			} catch (Exception e) {
				logger.warn("unable to compute delay to next execution, using default", e);
				return 30;
			}
		}
	};

    private static final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
    private static final DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
    private final TemporalTriggerParams params;
    private final Trigger trigger;
    private final Scenario scenario;
    /**
     * A static shared by all runners and by META.
     */
    static NowProvider nowProvider = DateTime::now;

	public TemporalTriggerRunner(Scenario scenario, Trigger trigger, TemporalTriggerParams params) {
		this.trigger = trigger;
		this.params = params;
		this.scenario = scenario;
	}

	@Override
	public TriggerFire run(ScenariosTriggerService triggerService, AuthCtx authCtx) throws Exception {
		// The stored state is the start of the last fired slot, or null if none was stored.
		final String stateString = triggerService.getTriggerState(scenario, trigger);
		final DateTime scheduledStartDate = (stateString == null)  ? null : parser.parseDateTime(stateString);

		final DateTime now = nowProvider.now();
		final Pair<DateTime, DateTime> slot = params.nextSlot(now, scheduledStartDate);
		if (slot.first == null) { // No new execution possible with the parameters of the trigger
		    return null;
		}

        // A slot still in the future means nothing is due yet.
        if (slot.first.isAfter(now)) {
            return null;
        } else if (slot.second != null && slot.second.isBefore(now)) {
            return null;
        }
        final DateTime expectedStart = slot.first;

		// Compare only up to minutes
		if(scheduledStartDate != null){
			// Seconds and millis are zeroed on both sides: a stored 10:00:30 and an expected
			// 10:00:05 both become 10:00, so no second fire happens.
			DateTime comparableExpected = expectedStart.withSecondOfMinute(0).withMillisOfSecond(0);
			DateTime comparableLast = scheduledStartDate.withSecondOfMinute(0).withMillisOfSecond(0);
			if(comparableExpected.equals(comparableLast) || comparableExpected.isBefore(comparableLast)){
				return null;
			}
		}

		// The state passed on is the slot start rather than now; it is read back on the next call
		// so the same slot is not fired twice.
		final String newTriggerState = formatter.print(expectedStart);

		TriggerFire triggerFire = new TriggerFire().withProjectKey(scenario.getProjectKey()).withScenarioId(scenario.getId()).withTrigger(trigger);
		triggerFire = triggerFire.withTriggerState(newTriggerState);
		// The parameter carries the scheduled slot start, not the actual fire time.
		triggerFire = triggerFire.withParam("expectedStart",
				DKUtils.isoFormatReadableByDateFormat(expectedStart.getMillis()));
		return triggerFire;
	}

	private static final Logger logger = Logger.getLogger("dip.scenario.temporal");
}

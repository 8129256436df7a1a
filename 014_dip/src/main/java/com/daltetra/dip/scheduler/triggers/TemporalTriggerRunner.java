/*
 * Decides when a time-based scenario trigger should fire, from a schedule made of a frequency, a
 * repeat count, a time of day, weekdays or a monthly rule, optional start and end dates and a
 * timezone. TemporalTriggerParams searches forward from the start date, or from now, for the next
 * slot: a window running from a start instant to that instant plus a tenth of the frequency's
 * period, later than the last slot already fired. The runner reads the stored trigger state, which
 * is the ISO start of the last fired slot, asks for the next slot, and fires only while now falls
 * inside its window. When it fires, it saves that slot start as the new state. META registers the
 * trigger type and derives the description, expected next run and polling delay from the same
 * params, all reading the time through the replaceable static clock.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.utils.DKULogger;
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
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class TemporalTriggerRunner implements TriggerRunner {

    /**
     * A blank value or the SERVER code selects the JVM default zone; any other value must be an id
     * accepted by DateTimeZone.forID.
     */
    public static DateTimeZone resolveTimezone(String timezone) {
        return StringUtils.isNotBlank(timezone) && !SERVER_TIMEZONE.equals(timezone) ? DateTimeZone.forID(timezone)
                                                                                    : DateTimeZone.getDefault();
    }

    /**
     * Each wait time is the period length in seconds. It feeds only getMargin, while the real
     * stepping of slots uses calendar arithmetic.
     */
    public enum Frequency {
        Daily(86400),

        Hourly(3600),

        Minutely(60),

        Weekly(604800),

        // Approximation is used for such a period
        Monthly(2678400); // 31 * 86400

        private final int waitTime;

        Frequency(int wait) {
            this.waitTime = wait;
        }

        public int getWaitTime() {
            return waitTime;
        }
    }

    public enum DayOfWeek {
        Monday,     Tuesday,    Wednesday,
        Thursday,   Friday,     Saturday,   Sunday;

        /**
         * Monday maps to 1 through Sunday to 7, matching the numbering Joda uses in withDayOfWeek
         * and getDayOfWeek, so the constant order must not change.
         */
        public int toJodaDay() {
            return ordinal() + 1;
        }

    }

    /**
     * FIRST_WEEK to LAST_WEEK pick the start date's weekday in that week of the month. ON_THE_DAY
     * repeats the start date's day of month, and LAST_DAY_OF_THE_MONTH uses the month's final day.
     */
    public enum MonthlyRunOn {
        ON_THE_DAY,
        FIRST_WEEK,
        SECOND_WEEK,
        THIRD_WEEK,
        FOURTH_WEEK,
        LAST_WEEK,
        LAST_DAY_OF_THE_MONTH
    }

    public static final String SERVER_TIMEZONE = "SERVER"; // Codes for the server timezone

    public static class TemporalTriggerParams implements TriggerParams {
        private static final String DATE_FORMAT = "yyyy-MM-dd";
        private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern(DATE_FORMAT);

        public final int repeatFrequency;

        public final Frequency frequency;
        /**
         * The start and end dates are stored as text, parsed on each use through their first ten
         * characters, and read as midnight in the trigger timezone.
         */
        public String startingFrom;
        public String endDate;
        public final List<DayOfWeek> daysOfWeek = Lists.newArrayList();
        public final MonthlyRunOn monthlyRunOn;

        public final int minute;
        public final int hour;

        // The timezone used to compute hours and days
        public final String timezone;

        // Last update of the trigger
        public long lastUpdate;

        /**
         * Prints both dates as yyyy-MM-dd text; a null end date stays null, which leaves the
         * schedule unbounded.
         */
        TemporalTriggerParams(int repeatFrequency, Frequency frequency, DateTime startingFrom, DateTime endDate,
                              int hour, int minute,
                              String timezone,
                              MonthlyRunOn monthlyRunOn, DayOfWeek... daysOfWeek) {
            this(repeatFrequency, frequency, FORMATTER.print(startingFrom), endDate == null ? null : FORMATTER.print(endDate), hour, minute, timezone, monthlyRunOn, daysOfWeek);
        }

        TemporalTriggerParams(int repeatFrequency, Frequency frequency, DateTime startingFrom,
                              int hour, int minute,
                              String timezone,
                              MonthlyRunOn monthlyRunOn, DayOfWeek... daysOfWeek) {
            this(repeatFrequency, frequency, startingFrom, null, hour, minute, timezone, monthlyRunOn, daysOfWeek);
        }

        TemporalTriggerParams(int repeatFrequency, Frequency frequency, String startingFrom,
                              int hour, int minute,
                              String timezone,
                              MonthlyRunOn monthlyRunOn, DayOfWeek... daysOfWeek) {
            this(repeatFrequency, frequency, startingFrom, null, hour, minute, timezone, monthlyRunOn, daysOfWeek);
        }

        TemporalTriggerParams(int repeatFrequency, Frequency frequency, String startingFrom, String endDate,
                              int hour, int minute,
                              String timezone,
                              MonthlyRunOn monthlyRunOn, DayOfWeek... daysOfWeek) {
            this.repeatFrequency = repeatFrequency;
            this.frequency = frequency;
            this.startingFrom = startingFrom;
            this.endDate = endDate;
            this.daysOfWeek.addAll(Arrays.asList(daysOfWeek));
            this.monthlyRunOn = monthlyRunOn;
            this.hour = hour;
            this.minute = minute;
            this.timezone = timezone;
            this.lastUpdate = DateTime.now().getMillis();
        }

        /**
         * With no starting date, slot searches start from the current day, and with no monthly
         * rule and no weekdays only the daily hour and minute matter.
         */
        public static TemporalTriggerParams daily(int hour, int minute, String timezone) {
            return new TemporalTriggerParams(
                    1,
                    Frequency.Daily,
                    (String) null,
                    hour,
                    minute,
                    timezone,
                    null);
        }

        @Override
        public void notifyUpdate() {
            this.lastUpdate = DateTime.now().getMillis();
        }

        void setLastUpdate(DateTime now) {
            this.lastUpdate = now.getMillis();
        }

        /**
         * Pads to two digits, so minute 7 gives "07" and hour 9 with minute 5 gives "09:05".
         */
        public String getMinutes() {
            return (this.minute < 10 ? "0" : "") + this.minute;
        }

        public String getHoursAndMinutes() {
            return (this.hour < 10 ? "0" : "") + this.hour + ":" + getMinutes();
        }

        /**
         * Builds the human-readable digest shown for the trigger. An unknown or null frequency, or
         * a weekly schedule with no days, yields "Never".
         */
        public String getFrequencyDescription() {
            if (frequency != null) {
                switch (frequency) {
                    case Monthly:
                        if (MonthlyRunOn.LAST_DAY_OF_THE_MONTH.equals(monthlyRunOn)) {
                            return "Every month on the last day at " + getHoursAndMinutes();
                        }
                        // With no startingFrom, getStartDate(null) returns null, so the day and
                        // week based monthly descriptions fall through to "Never".
                        DateTime startDate = getStartDate(null);
                        if (startDate != null) {
                            if (monthlyRunOn != null && !MonthlyRunOn.ON_THE_DAY.equals(monthlyRunOn)) {
                                // The weekday comes from the start date, as in the slot
                                // computation, so a start date on a Tuesday with THIRD_WEEK reads
                                // "Tuesday of the third week".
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
                        return daysOfWeek.isEmpty()
                                ? "Never"
                                : "Every " + String.join(", ", days) + " at " + getHoursAndMinutes();

                    case Daily:
                        return "Every day at " + getHoursAndMinutes();

                    case Hourly:
                        return "Every hour at :" + getMinutes();

                    case Minutely:
                        return "Every " + repeatFrequency + " minute";
                }
            }
            return "Never";
        }

        // 10% of the wait time
        //
        // If the scheduler checks the slot too late after its start, we don't want it to start that slot but wait
        //  for the next
        //
        protected int getMargin() {
            return frequency != null ? frequency.getWaitTime() / 10 : 0;
        }

        /**
         * When the requested hour does not exist on that day because clocks jump forward, the next
         * hour is used instead, so a 02:00 slot on such a day runs at 03:00. Any other invalid
         * hour is rethrown.
         */
        private DateTime getDateTimeWithHourHandlesDST(DateTime t, int hour) {
            try {
                return t.withHourOfDay(hour); // typical

            } catch (IllegalFieldValueException e) {
                // Joda can report the gap either wrapped inside an IllegalFieldValueException or
                // directly, so both shapes are handled.
                if (e.getCause() instanceof IllegalInstantException) {
                    return t.withHourOfDay(hour + 1); // typical DST
                } else {
                    throw e;
                }
            } catch (IllegalInstantException e) {
                return t.withHourOfDay(hour + 1); // typical DST
            }
        }

        /**
         * @param windowStart Inclusive start boundary of the next eligible slot.
         * @param windowEnd   Inclusive end boundary of the next eligible slot, or null when unbounded.
         */
        protected record NextSlot(@Nullable DateTime windowStart, @Nullable DateTime windowEnd, boolean hasNextSlot) {

            private static NextSlot from(Pair<DateTime, DateTime> slot) {
                return slot != null && slot.first != null
                                                          ? new NextSlot(slot.first, slot.second, true)
                                                          : noFutureSlot();
            }

            private static NextSlot noFutureSlot() {
                return new NextSlot(null, null, false);
            }
        }

        /**
         * Returns the earliest slot whose window has not yet closed and that starts after
         * scheduledStartDate. The end date is exclusive from the midnight that follows it: the
         * check is made once before searching and again on the found slot's start.
         */
        protected NextSlot nextSlot(DateTime now, DateTime scheduledStartDate) {
            Optional<DateTime> exclusiveEndBoundary = getExclusiveEndBoundary();
            // Once now reaches the midnight after the end date, no search is attempted at all.
            if (exclusiveEndBoundary.map(boundary -> !now.isBefore(boundary)).orElse(false)) {
                return NextSlot.noFutureSlot();
            }

            Pair<DateTime, DateTime> slot = null;
            if (frequency != null) {
                switch (frequency) {
                    case Monthly:
                        if (monthlyRunOn != null && !MonthlyRunOn.ON_THE_DAY.equals(monthlyRunOn)) {
                            if (MonthlyRunOn.LAST_DAY_OF_THE_MONTH.equals(monthlyRunOn)) {
                                slot = getLastDayOfMonths(getStartDate(now), now, scheduledStartDate);
                            } else {
                                slot = getNextWeekOnMonthlySlot(getStartDate(now), now, scheduledStartDate);
                            }
                        } else {
                            slot = getNextMonthlySlot(getStartDate(now), now, scheduledStartDate);
                        }
                        break;

                    case Weekly:
                        // Weekly passes the optional start date, not a fallback to now, because
                        // its loop must tell apart a configured start from no start.
                        slot = getNextWeeklySlot(getOptionalStartDate(), now, scheduledStartDate);
                        break;

                    case Daily:
                        slot = getNextDailySlot(getStartDate(now), now, scheduledStartDate);
                        break;

                    case Hourly:
                        slot = getNextHourlySlot(getStartDate(now), now, scheduledStartDate);
                        break;

                    case Minutely:
                        slot = getNextMinutelySlot(now, scheduledStartDate);
                        break;
                }
            }
            // A slot is rejected when its start falls on or after the exclusive boundary, even if
            // the search itself found one.
            if (slot != null && slot.first != null && exclusiveEndBoundary.isPresent()) {
                var boundary = exclusiveEndBoundary.get();
                if (!slot.first.isBefore(boundary)) {
                    return NextSlot.noFutureSlot();
                }
            }
            return NextSlot.from(slot);
        }

        /**
         * With no startingFrom the supplied now is returned. getFrequencyDescription passes null
         * here, so it gets null back.
         */
        private DateTime getStartDate(DateTime now) {
            return getOptionalStartDate().orElse(now);
        }

        private Optional<DateTime> getOptionalStartDate() {
            return toDateTimeAtStartOfDay(startingFrom);
        }

        /**
         * An end date of day D becomes midnight at the start of day D+1 in the trigger timezone,
         * so slots on day D itself remain eligible.
         */
        private Optional<DateTime> getExclusiveEndBoundary() {
            return toDateTimeAtStartOfDay(endDate).map(date -> date.plusDays(1));
        }

        /**
         * Blank text means no date. Unparseable text makes the ISO parser throw, and that
         * exception propagates to the caller.
         */
        private Optional<DateTime> toDateTimeAtStartOfDay(String rawDate) {
            if (StringUtils.isBlank(rawDate)) {
                return Optional.empty();
            }
            return Optional.of(
                parseLocalDate(rawDate)
                    .toDateTimeAtStartOfDay(resolveTimezone(timezone))
                              );
        }

        /**
         * Only the first ten characters are parsed, so a value that carries a time or zone suffix
         * after yyyy-MM-dd is read as its calendar date alone.
         */
        private LocalDate parseLocalDate(String rawDate) {
            String date = rawDate;
            if (date.length() > DATE_FORMAT.length()) {
                date = date.substring(0, DATE_FORMAT.length());
            }
            return ISODateTimeFormat.date().parseLocalDate(date);
        }

        /**
         * Minutely slots have no window end, so run never treats them as too late. They are
         * stepped from the last scheduled start rather than aligned to the clock.
         */
        private Pair<DateTime, DateTime> getNextMinutelySlot(DateTime now, DateTime scheduledStartDate) {
            if (scheduledStartDate == null) {
                // If never run, that means it's a new trigger !
                return new Pair<>(now, null);
            }

            // The next slot should be the next frequency.
            // But if we have missed a lot of planned slots, don't schedule and
            //   start now
            if (now.minusMinutes(2 * repeatFrequency).isAfter(scheduledStartDate)) {
                return new Pair<>(now, null);
            }
            return new Pair<>(scheduledStartDate.plusMinutes(this.repeatFrequency), null);
        }

        /**
         * Starts at the configured hour and minute on the start date and steps by the repeat count
         * in hours. A slot is kept while its margin has not expired: with minute 15, the 10:15
         * slot is still chosen at 10:20, because its window ends at 10:21.
         */
        private Pair<DateTime, DateTime> getNextHourlySlot(DateTime startDate, DateTime now, DateTime scheduledStartDate) {
            DateTime slotStart = getDateTimeWithHourHandlesDST(startDate, hour).withMinuteOfHour(minute);
            int margin = getMargin();
            int hourRepeatFrequency = getRepeatFrequency();
            while (slotStart.plusSeconds(margin).isBefore(now) || isCandidateSlotAlreadyScheduled(slotStart, scheduledStartDate)) {
                slotStart = ensureIncremented(slotStart, slotStart.plusHours(hourRepeatFrequency));
            }

            return new Pair<>(slotStart, slotStart.plusSeconds(margin));
        }

        /**
         * Works like the hourly search, stepping in days. When a step lands on a different hour
         * than the first slot, because of a DST shift, that slot keeps the shifted hour, and the
         * following step restores the original hour.
         */
        private Pair<DateTime, DateTime> getNextDailySlot(DateTime startDate, DateTime now, DateTime scheduledStartDate) {
            DateTime slotStart = getDateTimeWithHourHandlesDST(startDate, hour).withMinuteOfHour(minute);
            int slotStartHour = slotStart.getHourOfDay();
            boolean crossedDstTransition = false;
            int repeatFrequency = getRepeatFrequency();
            while (slotStart.plusSeconds(getMargin()).isBefore(now) || isCandidateSlotAlreadyScheduled(slotStart, scheduledStartDate)) {
                slotStart = ensureIncremented(slotStart, slotStart.plusDays(repeatFrequency));
                if (crossedDstTransition) {
                    slotStart = slotStart.withHourOfDay(slotStartHour);
                    crossedDstTransition = false;
                } else if (slotStartHour != slotStart.getHourOfDay()) {
                    crossedDstTransition = true;
                }
            }

            return new Pair<>(slotStart, slotStart.plusSeconds(getMargin()));
        }

        /**
         * Computes, for each non-null configured weekday, the first acceptable occurrence in the
         * first matching week, then returns the earliest of these. The shared margin is split
         * across the days, so three days give 60480 / 3 = 20160 seconds each.
         */
        private Pair<DateTime, DateTime> getNextWeeklySlot(Optional<DateTime> triggerStartDate, DateTime now, @Nullable DateTime lastScheduledSlotStart) {
            List<DateTime> datetimes = Lists.newArrayList();
            int configuredDays = (int) daysOfWeek.stream().filter(Objects::nonNull).count();
            if (configuredDays == 0) {
                return new Pair(null, null);
            }
            int margin = getMargin() / configuredDays;
            for (DayOfWeek dayOfWeek : daysOfWeek) {
                if (dayOfWeek == null) {
                    continue;
                }
                // withDayOfWeek stays inside the ISO Monday-to-Sunday week of the base date, so
                // the first candidate may be earlier than the base date, and the loop below moves
                // it forward.
                DateTime datetime = getDateTimeWithHourHandlesDST(triggerStartDate.orElse(now), hour).withMinuteOfHour(minute).withDayOfWeek(dayOfWeek.toJodaDay());
                int weekRepeatFrequency = getRepeatFrequency();
                DateTime triggerLastUpdate = new DateTime(this.lastUpdate);
                // A candidate is skipped while it is before the trigger's start date, before its
                // last edit, past its margin, or not after the last scheduled slot. It advances by
                // the repeat count in weeks.
                while (triggerStartDate.map(datetime::isBefore).orElse(false)
                        || datetime.isBefore(triggerLastUpdate) // Candidate precedes the last edition of this trigger
                        || datetime.plusSeconds(margin).isBefore(now) // Candidate is too old
                        || isCandidateSlotAlreadyScheduled(datetime, lastScheduledSlotStart)) {
                    datetime = ensureIncremented(datetime, datetime.plusWeeks(weekRepeatFrequency));
                }
                datetimes.add(datetime);
            }

            datetimes.sort(Comparator.naturalOrder());
            if (datetimes.isEmpty()) {
                return new Pair(null, null);
            }
            DateTime slotStart = datetimes.get(0);
            return new Pair<>(slotStart, slotStart.plusSeconds(margin));
        }

        /**
         * Repeats the start date's day of month, clamped to each month's length. A start on the
         * 31st gives the 30th in a 30-day month and returns to the 31st afterwards, because the
         * clamp is redone from the original day after each step.
         */
        private Pair<DateTime, DateTime> getNextMonthlySlot(DateTime startDate, DateTime now, DateTime scheduledStartDate) {
            DateTime slotStart = getDateTimeWithHourHandlesDST(startDate, hour).withMinuteOfHour(minute);
            int dayOfMonth = startDate.getDayOfMonth();
            slotStart = slotStart.withDayOfMonth(Math.min(dayOfMonth, slotStart.dayOfMonth().getMaximumValue()));
            int margin = getMargin();
            int monthRepeatFrequency = getRepeatFrequency();
            while (slotStart.plusSeconds(margin).isBefore(now) || isCandidateSlotAlreadyScheduled(slotStart, scheduledStartDate)) {
                DateTime newSlotStart = slotStart.plusMonths(monthRepeatFrequency);
                newSlotStart = newSlotStart.withDayOfMonth(Math.min(dayOfMonth, newSlotStart.dayOfMonth().getMaximumValue()));
                slotStart = ensureIncremented(slotStart, newSlotStart);
            }

            return new Pair<>(slotStart, slotStart.plusSeconds(margin));
        }

        /**
         * The weekday comes from the start date, and each candidate is rebuilt from the first of a
         * month. Candidates earlier than the configured start date are skipped, since the first
         * one can fall before it in the start month.
         */
        private Pair<DateTime, DateTime> getNextWeekOnMonthlySlot(DateTime startDate, DateTime now, DateTime scheduledStartDate) {
            int dayOfWeek = startDate.getDayOfWeek();
            DateTime slotStart = findDayInSpecifiedWeek(startDate.dayOfMonth().withMinimumValue(), dayOfWeek);
            slotStart = getDateTimeWithHourHandlesDST(slotStart, hour).withMinuteOfHour(minute);
            int margin = getMargin();
            int monthRepeatFrequency = getRepeatFrequency();
            while (getOptionalStartDate().map(slotStart::isBefore).orElse(false)
                    || slotStart.plusSeconds(margin).isBefore(now) || isCandidateSlotAlreadyScheduled(slotStart, scheduledStartDate)) {
                DateTime nextMonth = slotStart.plusMonths(monthRepeatFrequency).dayOfMonth().withMinimumValue();
                slotStart = ensureIncremented(slotStart, findDayInSpecifiedWeek(nextMonth, dayOfWeek));
            }

            return new Pair<>(slotStart, slotStart.plusSeconds(margin));
        }

        /**
         * For the numbered weeks, the base is the first occurrence of the weekday in the month: if
         * the 1st is a Wednesday and the target is Monday, the Monday of that week lies in the
         * prior month. In that case the base moves a week, so FIRST_WEEK gives the 6th. LAST_WEEK
         * takes the weekday in the final day's ISO week, or the week before when that spills into
         * the next month.
         */
        private DateTime findDayInSpecifiedWeek(DateTime fromMonth, int dayOfWeek) {
            DateTime weekInMonth;
            if (MonthlyRunOn.LAST_WEEK.equals(monthlyRunOn)) {
                DateTime lastWeek = fromMonth.dayOfMonth().withMaximumValue();
                if (lastWeek.getMonthOfYear() == lastWeek.withDayOfWeek(dayOfWeek).getMonthOfYear()) {
                    return lastWeek.withDayOfWeek(dayOfWeek);
                } else {
                    return fromMonth.dayOfMonth().withMaximumValue().withDayOfWeek(dayOfWeek).minusWeeks(1);
                }
            } else if (fromMonth.getMonthOfYear() == fromMonth.withDayOfWeek(dayOfWeek).getMonthOfYear()) {
                weekInMonth = fromMonth;
            } else {
                weekInMonth = fromMonth.plusWeeks(1);
            }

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
                // Only the four numbered weeks reach this switch, since LAST_WEEK returned above
                // and nextSlot sends the other rules elsewhere.
                default:
                    throw new IllegalStateException("Invalid week property.");
            }

            weekInMonth = weekInMonth.withDayOfWeek(dayOfWeek);
            return weekInMonth;
        }

        /**
         * A candidate counts as already scheduled when it is equal to or earlier than the last
         * fired slot start; a null last start excludes nothing.
         */
        private boolean isCandidateSlotAlreadyScheduled(DateTime candidateSlotStart, DateTime lastScheduledSlotStart) {
            return lastScheduledSlotStart != null
                    && (lastScheduledSlotStart.isEqual(candidateSlotStart)
                    || lastScheduledSlotStart.isAfter(candidateSlotStart));
        }

        /**
         * When the current slot's window is already open, it is treated as fired and the search is
         * repeated past it, so the reported next run is the slot after the one running now.
         */
        protected DateTime calculateNextFire(DateTime now, DateTime scheduledStartDate) {
            DateTime nextFire = nextSlot(now, scheduledStartDate).windowStart();
            if (nextFire != null && !nextFire.isAfter(now)) {
                return nextSlot(now, nextFire)
                    .windowStart();
            }
            return nextFire;
        }

        /**
         * A repeat count of zero or less behaves as 1, which keeps every stepping loop moving
         * forward.
         */
        public int getRepeatFrequency() {
            return this.repeatFrequency > 0 ? this.repeatFrequency : 1;
        }

        /**
         * Begins on the last day of the start month at the configured time, steps by the repeat
         * count in months, and re-snaps to that month's last day, so the 30th moves to the 31st in
         * a longer month.
         */
        private Pair<DateTime, DateTime> getLastDayOfMonths(DateTime startDate, DateTime now, DateTime scheduledStartDate) {
            DateTime slotStart = startDate.dayOfMonth().withMaximumValue();
            slotStart = getDateTimeWithHourHandlesDST(slotStart, this.hour).withMinuteOfHour(minute);
            int margin = getMargin();
            int monthRepeatFrequency = getRepeatFrequency();
            while (slotStart.plusSeconds(margin).isBefore(now) || isCandidateSlotAlreadyScheduled(slotStart, scheduledStartDate)) {
                DateTime nextMonth = slotStart.plusMonths(monthRepeatFrequency).dayOfMonth().withMaximumValue();
                slotStart = ensureIncremented(slotStart, nextMonth);
            }

            return new Pair<>(slotStart, slotStart.plusSeconds(margin));
        }

        /**
         * Guards every search loop: if a step fails to move strictly forward, for example through
         * a DST adjustment, it throws instead of looping forever.
         */
        private static DateTime ensureIncremented(DateTime currentDate, DateTime newDate) {
            if (newDate.getMillis() <= currentDate.getMillis()) {
                throw new IllegalStateException("Stalled loop: " + currentDate + " => " + newDate);
            }

            return newDate;
        }
    }

    /**
     * Source of the current time, read by both the runner and META, so every computation sees the
     * same clock.
     */
    public interface NowProvider {
        DateTime now();
    }

    public static final TriggerMeta META = new TriggerMeta() {

        @Override
        public Class<? extends TriggerParams> paramsClass() {
            return TemporalTriggerParams.class;
        }

        @Override
        public String getType() {
            return "temporal";
        }

        @Override
        public TriggerRunner buildRunner(Scenario scenario, Trigger trigger) {
            // The runner works with the params already typed from the trigger, and META keeps no
            // state of its own.
            return new TemporalTriggerRunner(scenario, trigger, trigger.getParamsAs(TemporalTriggerParams.class));
        }

        @Override
        public boolean delayIfScenarioAlreadyRuns() {
            return false;
        }

        @Override
        public String getDigest(Trigger trigger) {
            return trigger.getParamsAs(TemporalTriggerParams.class).getFrequencyDescription();
        }

        // The state string is the ISO start of the last fired slot, or null when the trigger has
        // never fired.
        @Override
        public DateTime getExpectedNextRun(Trigger trigger, String stateString) {
            DateTime scheduledStartDate = stateString == null ? null : parser.parseDateTime(stateString);
            DateTime now = nowProvider.now();
            return trigger.getParamsAs(TemporalTriggerParams.class).calculateNextFire(now, scheduledStartDate);
        }

        // Returns the seconds until the next window opens, plus one, with zero as the floor, so
        // 90.4 seconds away gives 91. No future slot gives null. Any failure, such as an
        // unparseable state or date, is logged and gives 30.
        @Override
        public Integer getForcedTriggerLoopDelay(Trigger trigger, String stateString, boolean loopStarting) {
            try {
                DateTime scheduledStartDate = stateString == null ? null : parser.parseDateTime(stateString);
                DateTime now = nowProvider.now();

                TemporalTriggerParams params = trigger.getParamsAs(TemporalTriggerParams.class);
                TemporalTriggerParams.NextSlot slot = params.nextSlot(now, scheduledStartDate);
                if (!slot.hasNextSlot()) {
                    logger.infoV("(triggerId: %s) This temporal trigger has no future run scheduled", trigger.id);
                    return null;
                }

                return Math.max(0, Seconds.secondsBetween(now, slot.windowStart()).getSeconds()) + 1;

            } catch (Exception e) {
                logger.warnV(e, "(triggerId: %s) Unable to compute delay to next execution, using default", trigger.id);
                return 30;
            }
        }
    };

    /**
     * The parser accepts the ISO form that formatter writes, so a saved state parses back into the
     * same instant.
     */
    private static final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
    private static final DateTimeFormatter formatter = ISODateTimeFormat.dateTime();

    private final TemporalTriggerParams params;
    private final Trigger trigger;
    private final Scenario scenario;

    /**
     * Static and non-final so the clock can be replaced, and it is shared by every runner.
     */
    static NowProvider nowProvider = DateTime::now;

    public TemporalTriggerRunner(Scenario scenario, Trigger trigger, TemporalTriggerParams params) {
        this.trigger = trigger;
        this.params = params;
        this.scenario = scenario;
    }


    /**
     * Fires at most once per slot. It returns null when no slot exists, when the slot has not
     * opened, or when its window has closed; otherwise it returns a fire carrying the slot start
     * as the new state.
     */
    @Override
    public TriggerFire run(ScenariosTriggerService triggerService, AuthCtx authCtx) throws Exception {
        String stateString = triggerService.getTriggerState(scenario, trigger);
        DateTime scheduledStartDate = stateString == null ? null : parser.parseDateTime(stateString);
        DateTime now = nowProvider.now();

        TemporalTriggerParams.NextSlot slot = params.nextSlot(now, scheduledStartDate);
        if (slot.windowStart() == null) {
            return null;
        }

        if (slot.windowStart().isAfter(now)) {
            return null;
        }

        if (slot.windowEnd() != null && slot.windowEnd().isBefore(now)) {
            return null;
        }

        DateTime expectedStart = slot.windowStart();

        // Don't fire again for a slot that is not after the last scheduled one (minute precision)
        if (scheduledStartDate != null) {
            DateTime comparableExpected = expectedStart.withSecondOfMinute(0).withMillisOfSecond(0);
            DateTime comparableLast = scheduledStartDate.withSecondOfMinute(0).withMillisOfSecond(0);
            if (
                comparableExpected.equals(comparableLast)
                    || comparableExpected.isBefore(comparableLast)
            ) {
                return null;
            }
        }

        // The state saved is the slot's own start, not the time of firing, so the next search
        // steps forward from the planned slot.
        String newTriggerState = formatter.print(expectedStart);
        TriggerFire triggerFire = new TriggerFire()
            .withProjectKey(scenario.getProjectKey())
            .withScenarioId(scenario.getId())
            .withTrigger(trigger);

        triggerFire = triggerFire.withTriggerState(newTriggerState);
        // The expectedStart parameter lets the fired run know which planned slot it stands for,
        // even when it runs within the margin after that start.
        triggerFire = triggerFire.withParam("expectedStart", DKUtils.isoFormatReadableByDateFormat(expectedStart.getMillis()));
        return triggerFire;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.temporal");
}

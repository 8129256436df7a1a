/*
 * Decides whether a temporal trigger can fire on the same day as a candidate trigger and, if so,
 * lists the trigger's firing times as minutes of day in the candidate's timezone.
 * getSameDayOccurrenceTimes drives the flow. It first rejects date ranges that do not overlap. It
 * then turns each schedule's frequency settings into ScheduleDayConstraints (allowed weekdays and
 * month-day pairs) and shifts the trigger's constraints by the day offset that the timezone
 * difference causes at its configured time. Only when both constraint sets intersect does it
 * compute the execution moments; TriggerScheduleSpec carries the trigger's settings, with its
 * dates parsed from strings.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.scheduler.triggers.TemporalTriggerRunner;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

final class TemporalTriggerScheduleUtils {
    private static final int MINUTES_PER_DAY = 24 * 60;
    /**
     * Month lengths 28 to 31 are enumerated wherever the actual month is unknown, so a month-day
     * constraint is stored once per possible length.
     */
    private static final int MIN_DAYS_PER_MONTH = 28;
    private static final int MAX_DAYS_PER_MONTH = 31;

    private TemporalTriggerScheduleUtils() {
    }

    /**
     * Returns an empty array when the date ranges are disjoint or no common weekday or month day
     * survives the shift; otherwise returns the trigger's distinct firing minutes (0 to 1439),
     * sorted ascending and already shifted into the candidate's timezone.
     */
    static int[] getSameDayOccurrenceTimes(
            ScenariosTriggerService.CandidateTriggerParams candidateTriggerParams,
            TriggerScheduleSpec triggerParams) {
        String candidateTimezone = normalizeTimezone(candidateTriggerParams.timezone);
        String triggerTimezone = normalizeTimezone(triggerParams.timezone);

        if (!overlapsDateRange(candidateTriggerParams, triggerParams, candidateTimezone, triggerTimezone)) {
            return new int[0];
        }

        // The candidate times are expressed in the candidate trigger's timezone, while the current trigger's moments
        // must be shifted into that same timezone before comparing them.
        int shiftMinutes = getShiftMinutes(candidateTimezone, triggerTimezone);

        ScheduleDayConstraints candidateConstraints = buildScheduleDayConstraints(candidateTriggerParams);
        // A trigger at 23:30 with a +60 minute shift fires at 00:30 on the next candidate-local
        // day, so getDayShift gives 1 and its allowed weekdays and month days move forward one
        // day.
        ScheduleDayConstraints triggerConstraints = buildScheduleDayConstraints(triggerParams)
                .shiftBy(getDayShift(triggerParams.hour, triggerParams.minute, shiftMinutes));

        if (!candidateConstraints.overlaps(triggerConstraints)) {
            return new int[0];
        }

        // Both triggers can run on a common day: return the trigger's moments in the candidate's timezone.
        return getExecutionMoments(triggerParams, shiftMinutes);
    }

    private static String normalizeTimezone(String timezone) {
        // A blank timezone is treated as SERVER.
        return StringUtils.isBlank(timezone) ? "SERVER" : timezone;
    }

    private static ScheduleDayConstraints buildScheduleDayConstraints(ScenariosTriggerService.CandidateTriggerParams params) {
        return buildScheduleDayConstraints(params.frequency, params.startingFrom, params.monthlyRunOn, params.daysOfWeek);
    }

    private static ScheduleDayConstraints buildScheduleDayConstraints(TriggerScheduleSpec params) {
        return buildScheduleDayConstraints(params.frequency, params.startingFrom, params.monthlyRunOn, params.daysOfWeek);
    }

    /**
     * An empty set means no constraint in that dimension (see overlapsOrUnconstrained), so Weekly
     * leaves month days free, and frequencies other than Weekly and Monthly leave both free.
     */
    private static ScheduleDayConstraints buildScheduleDayConstraints(TemporalTriggerRunner.Frequency frequency,
                                                                      LocalDate startDate,
                                                                      TemporalTriggerRunner.MonthlyRunOn monthlyRunOn,
                                                                      List<TemporalTriggerRunner.DayOfWeek> daysOfWeek) {
        if (frequency == TemporalTriggerRunner.Frequency.Weekly) {
            return new ScheduleDayConstraints(getWeekDays(daysOfWeek), Collections.emptySet());
        }
        if (frequency == TemporalTriggerRunner.Frequency.Monthly) {
            return buildMonthlyScheduleDayConstraints(startDate, monthlyRunOn, daysOfWeek);
        }
        // Other frequencies cover every day.
        return new ScheduleDayConstraints(new HashSet<>(), Collections.emptySet());
    }

    private static ScheduleDayConstraints buildMonthlyScheduleDayConstraints(LocalDate startDate,
                                                                             TemporalTriggerRunner.MonthlyRunOn monthlyRunOn,
                                                                             List<TemporalTriggerRunner.DayOfWeek> daysOfWeek) {
        Set<Integer> weekDays = new HashSet<>();
        Set<MonthDayConstraint> monthDays = new HashSet<>();

        // A null monthlyRunOn is handled as ON_THE_DAY; without a start date no month day is
        // recorded, which leaves the monthly schedule unconstrained.
        if (monthlyRunOn == null || monthlyRunOn == TemporalTriggerRunner.MonthlyRunOn.ON_THE_DAY) {
            if (startDate != null) {
                addPossibleMonthlyDays(monthDays, startDate.getDayOfMonth());
            }
        } else if (monthlyRunOn == TemporalTriggerRunner.MonthlyRunOn.LAST_DAY_OF_THE_MONTH) {
            // Stores (28,28), (29,29), (30,30) and (31,31): the last day for each possible month
            // length.
            for (int monthLength = MIN_DAYS_PER_MONTH; monthLength <= MAX_DAYS_PER_MONTH; monthLength++) {
                addMonthDay(monthDays, monthLength, monthLength);
            }
        } else {
            // For the week-based options the weekday comes from the start date when present (Joda
            // numbering, 1 = Monday to 7 = Sunday), otherwise from the configured days. The
            // day-of-month window comes from addMonthlyWeekRange.
            if (startDate != null) {
                weekDays.add(startDate.getDayOfWeek());
            } else {
                addWeekDays(weekDays, daysOfWeek);
            }
            addMonthlyWeekRange(monthDays, monthlyRunOn);
        }

        return new ScheduleDayConstraints(weekDays, monthDays);
    }

    /**
     * For configured day 30 this adds (28,28), (29,29), (30,30) and (31,30).
     */
    private static void addPossibleMonthlyDays(Set<MonthDayConstraint> monthDays, int configuredDay) {
        for (int monthLength = MIN_DAYS_PER_MONTH; monthLength <= MAX_DAYS_PER_MONTH; monthLength++) {
            // A trigger configured on the 31st degrades to the last available day in shorter months.
            addMonthDay(monthDays, monthLength, Math.min(configuredDay, monthLength));
        }
    }

    private static void addMonthDay(Set<MonthDayConstraint> monthDays, int monthLength, int day) {
        monthDays.add(new MonthDayConstraint(monthLength, day));
    }

    private static Set<Integer> getWeekDays(List<TemporalTriggerRunner.DayOfWeek> daysOfWeek) {
        Set<Integer> weekDays = new HashSet<>();
        // A null or empty list allows all seven days, whereas addWeekDays alone would add nothing.
        if (daysOfWeek == null || daysOfWeek.isEmpty()) {
            for (int day = 1; day <= 7; day++) {
                weekDays.add(day);
            }
            return weekDays;
        }
        addWeekDays(weekDays, daysOfWeek);
        return weekDays;
    }

    private static void addWeekDays(Set<Integer> weekDays, List<TemporalTriggerRunner.DayOfWeek> daysOfWeek) {
        if (daysOfWeek == null) {
            return;
        }
        for (TemporalTriggerRunner.DayOfWeek dayOfWeek : daysOfWeek) {
            if (dayOfWeek != null) {
                weekDays.add(dayOfWeek.toJodaDay());
            }
        }
    }

    /**
     * The windows are 1-7, 8-14, 15-21 and 22-28; LAST_WEEK spans 22-31 and is clipped per month
     * length, so a 28-day month gets 22-28 and a 31-day month gets 22-31. Any other value adds
     * nothing, leaving month days unconstrained.
     */
    private static void addMonthlyWeekRange(Set<MonthDayConstraint> monthDays, TemporalTriggerRunner.MonthlyRunOn monthlyRunOn) {
        int fromDay;
        int toDay;
        switch (monthlyRunOn) {
            case FIRST_WEEK:
                fromDay = 1;
                toDay = 7;
                break;
            case SECOND_WEEK:
                fromDay = 8;
                toDay = 14;
                break;
            case THIRD_WEEK:
                fromDay = 15;
                toDay = 21;
                break;
            case FOURTH_WEEK:
                fromDay = 22;
                toDay = 28;
                break;
            case LAST_WEEK:
                fromDay = 22;
                toDay = 31;
                break;
            default:
                return;
        }

        for (int monthLength = MIN_DAYS_PER_MONTH; monthLength <= MAX_DAYS_PER_MONTH; monthLength++) {
            for (int day = fromDay; day <= Math.min(toDay, monthLength); day++) {
                addMonthDay(monthDays, monthLength, day);
            }
        }
    }

    /**
     * Only the first ten characters (an ISO yyyy-MM-dd prefix) are parsed, so any time part is
     * ignored; blank or unparseable input yields null, which endsBefore treats as an open end or
     * start.
     */
    private static LocalDate parseDate(String rawDate) {
        if (StringUtils.isBlank(rawDate)) {
            return null;
        }
        try {
            String dayPart = rawDate.length() > 10 ? rawDate.substring(0, 10) : rawDate;
            return ISODateTimeFormat.date().parseLocalDate(dayPart);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean overlapsDateRange(ScenariosTriggerService.CandidateTriggerParams candidateParams,
                                             TriggerScheduleSpec triggerParams,
                                             String candidateTimezone,
                                             String triggerTimezone) {
        // The ranges overlap unless one ends before the other starts, checked in both directions.
        return !endsBefore(candidateParams.endDate, candidateTimezone, triggerParams.startingFrom, triggerTimezone)
                && !endsBefore(triggerParams.endDate, triggerTimezone, candidateParams.startingFrom, candidateTimezone);
    }

    private static boolean endsBefore(LocalDate endDate,
                                      String endTimezone,
                                      LocalDate startDate,
                                      String startTimezone) {
        // True only when both dates are set and the start of the day after endDate, in the end's
        // timezone, is not after the start of startDate in the start's timezone. So an end and a
        // start on the same local day in one timezone still overlap.
        return endDate != null
                && startDate != null
                && !endDate.toDateTimeAtStartOfDay(TemporalTriggerRunner.resolveTimezone(endTimezone))
                .plusDays(1)
                .isAfter(startDate.toDateTimeAtStartOfDay(TemporalTriggerRunner.resolveTimezone(startTimezone)));
    }

    private static Set<Integer> shiftCyclicValues(Set<Integer> values, int maxValue, int shift) {
        Set<Integer> shiftedValues = new HashSet<>(values.size());
        for (Integer value : values) {
            // Values are 1-based, so they move to 0-based before the modulo: with maxValue 7, day
            // 7 shifted by +1 becomes 1, and day 1 shifted by -1 becomes 7.
            shiftedValues.add(Math.floorMod(value - 1 + shift, maxValue) + 1);
        }
        return shiftedValues;
    }

    private static Set<MonthDayConstraint> shiftMonthDays(Set<MonthDayConstraint> monthDays, int shift) {
        // An empty set stays empty, so an unconstrained schedule remains unconstrained after
        // shifting.
        if (monthDays.isEmpty()) {
            return Collections.emptySet();
        }

        Set<MonthDayConstraint> shiftedDays = new HashSet<>();
        for (MonthDayConstraint monthDay : monthDays) {
            // A day shifted out of its month wraps into the previous or next month, whose length is unknown:
            // every possible month length is added.
            int shiftedDay = monthDay.day + shift;
            // Example: (30,1) shifted by -1 gives day 0, which becomes the last day of every
            // possible previous month, (28,28) to (31,31).
            if (shiftedDay < 1) {
                for (int previousMonthLength = MIN_DAYS_PER_MONTH; previousMonthLength <= MAX_DAYS_PER_MONTH; previousMonthLength++) {
                    addMonthDay(shiftedDays, previousMonthLength, previousMonthLength + shiftedDay);
                }
            } else if (shiftedDay > monthDay.monthLength) {
                for (int nextMonthLength = MIN_DAYS_PER_MONTH; nextMonthLength <= MAX_DAYS_PER_MONTH; nextMonthLength++) {
                    addMonthDay(shiftedDays, nextMonthLength, shiftedDay - monthDay.monthLength);
                }
            } else {
                addMonthDay(shiftedDays, monthDay.monthLength, shiftedDay);
            }
        }
        return shiftedDays;
    }

    private static boolean overlapsOrUnconstrained(Set<?> left, Set<?> right) {
        // An empty side means that dimension is unconstrained, so it matches anything.
        return left.isEmpty() || right.isEmpty() || !Collections.disjoint(left, right);
    }

    /**
     * The result is positive when the candidate timezone is ahead of the trigger's. Offsets are
     * read at the current instant, so they reflect each zone's daylight-saving state now.
     */
    private static int getShiftMinutes(String candidateTimezone, String triggerTimezone) {
        long nowMillis = DateTime.now().getMillis();
        return getOffsetMinutes(candidateTimezone, nowMillis) - getOffsetMinutes(triggerTimezone, nowMillis);
    }

    private static int getOffsetMinutes(String timezone, long nowMillis) {
        // getOffset returns milliseconds; dividing by 60 000 gives minutes.
        return TemporalTriggerRunner.resolveTimezone(timezone).getOffset(nowMillis) / 60_000;
    }

    private static int getDayShift(int hour, int minute, int shiftMinutes) {
        // Counts the whole days crossed when the firing time moves by shiftMinutes. floorDiv makes
        // earlier days negative: 00:30 with -60 gives -30 minutes and a shift of -1.
        return Math.floorDiv(Math.floorMod(hour, 24) * 60 + minute + shiftMinutes, MINUTES_PER_DAY);
    }

    private static int[] getExecutionMoments(TriggerScheduleSpec params, int shiftMinutes) {
        Set<Integer> executionMoments = new HashSet<>();
        int hour = Math.floorMod(params.hour, 24);
        int minute = params.minute;

        switch (params.frequency) {
            case Minutely:
                // Fires every repeatFrequency minutes from midnight; a step of 15 gives 96
                // moments, each shifted and wrapped into 0 to 1439.
                for (int minuteOfDay = 0; minuteOfDay < MINUTES_PER_DAY; minuteOfDay += params.repeatFrequency) {
                    executionMoments.add(Math.floorMod(minuteOfDay + shiftMinutes, MINUTES_PER_DAY));
                }
                break;
            case Hourly:
                // The step is reduced modulo 24, so a step of 24 or any multiple of it means a
                // single daily firing at the start hour.
                int hourStep = params.repeatFrequency % 24;
                int startHour = Math.floorMod(params.hour, 24);
                if (hourStep == 0) {
                    executionMoments.add(Math.floorMod(startHour * 60 + minute + shiftMinutes, MINUTES_PER_DAY));
                    break;
                }
                Set<Integer> seenHours = new HashSet<>();
                int currentHour = startHour;
                // Stops once an hour repeats: step 8 from hour 2 yields 2, 10 and 18, while step 5
                // visits all 24 hours.
                while (seenHours.add(currentHour)) {
                    executionMoments.add(Math.floorMod(currentHour * 60 + minute + shiftMinutes, MINUTES_PER_DAY));
                    currentHour = (currentHour + hourStep) % 24;
                }
                break;
            default:
                // Other frequencies fire once a day at hour:minute; 23:30 with a +60 shift becomes
                // 30.
                executionMoments.add(Math.floorMod(hour * 60 + minute + shiftMinutes, MINUTES_PER_DAY));
                break;
        }

        // The set drops duplicates that wrapping can create, and sorting gives ascending
        // minute-of-day order.
        return executionMoments.stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    /**
     * A day within a month of the given length; record equality over both fields lets sets of
     * these be intersected directly.
     */
    private record MonthDayConstraint(int monthLength, int day) {
    }

    /**
     * Holds a trigger's schedule settings; frequency is mandatory and a blank timezone is stored
     * as SERVER.
     */
    static final class TriggerScheduleSpec {
        final int repeatFrequency;
        final TemporalTriggerRunner.Frequency frequency;
        final LocalDate startingFrom;
        final LocalDate endDate;
        final List<TemporalTriggerRunner.DayOfWeek> daysOfWeek;
        final TemporalTriggerRunner.MonthlyRunOn monthlyRunOn;
        final int hour;
        final int minute;
        final String timezone;

        TriggerScheduleSpec(int repeatFrequency,
                            TemporalTriggerRunner.Frequency frequency,
                            LocalDate startingFrom,
                            LocalDate endDate,
                            int hour,
                            int minute,
                            String timezone,
                            TemporalTriggerRunner.MonthlyRunOn monthlyRunOn,
                            List<TemporalTriggerRunner.DayOfWeek> daysOfWeek) {
            this.repeatFrequency = repeatFrequency;
            this.frequency = Objects.requireNonNull(frequency, "frequency is mandatory");
            this.startingFrom = startingFrom;
            this.endDate = endDate;
            this.hour = hour;
            this.minute = minute;
            this.timezone = normalizeTimezone(timezone);
            this.monthlyRunOn = monthlyRunOn;
            this.daysOfWeek = daysOfWeek;
        }

        /**
         * Dates arrive as strings and go through parseDate, so malformed values become null rather
         * than failing.
         */
        static TriggerScheduleSpec from(TemporalTriggerRunner.TemporalTriggerParams params) {
            return new TriggerScheduleSpec(
                    params.getRepeatFrequency(),
                    params.frequency,
                    parseDate(params.startingFrom),
                    parseDate(params.endDate),
                    params.hour,
                    params.minute,
                    params.timezone,
                    params.monthlyRunOn,
                    params.daysOfWeek);
        }
    }

    /**
     * Holds a schedule's allowed days in two independent dimensions, weekdays and month-day pairs;
     * an empty set means no limit in that dimension.
     */
    private static final class ScheduleDayConstraints {
        private final Set<Integer> weekDays;
        private final Set<MonthDayConstraint> monthDays;

        private ScheduleDayConstraints(Set<Integer> weekDays, Set<MonthDayConstraint> monthDays) {
            this.weekDays = weekDays;
            this.monthDays = monthDays;
        }

        private ScheduleDayConstraints shiftBy(int dayShift) {
            return new ScheduleDayConstraints(
                    shiftCyclicValues(weekDays, 7, dayShift),
                    shiftMonthDays(monthDays, dayShift));
        }

        /**
         * Each dimension is compared separately, so overlap means some weekday and some month day
         * are shared, not that one concrete date satisfies both.
         */
        private boolean overlaps(ScheduleDayConstraints other) {
            return overlapsOrUnconstrained(weekDays, other.weekDays)
                    && overlapsOrUnconstrained(monthDays, other.monthDays);
        }
    }
}

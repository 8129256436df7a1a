/*
 * Checks nextSlot(now, lastFired) of temporal trigger params in UTC for each frequency. The result
 * gives the start of the slot that is due and the end of the window in which a late check still
 * fires it, or no slot at all. Every params object gets the same fixed last update through
 * params(), and null lastFired means the trigger has never fired.
 */
package com.daltetra.dip.scheduler.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.daltetra.dip.scheduler.triggers.TemporalTriggerRunner.DayOfWeek;
import com.daltetra.dip.scheduler.triggers.TemporalTriggerRunner.Frequency;
import com.daltetra.dip.scheduler.triggers.TemporalTriggerRunner.MonthlyRunOn;
import com.daltetra.dip.scheduler.triggers.TemporalTriggerRunner.TemporalTriggerParams;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

/** When a time trigger fires next: its slot and the window after it in which a late trigger loop still fires it. */
public class TemporalTriggerParamsTest {
    /**
     * Every time in these tests is read in UTC, the same zone the params use.
     */
    private static DateTime at(String iso) {
        return new DateTime(iso, DateTimeZone.UTC);
    }

    private static TemporalTriggerParams params(int repeat, Frequency frequency, String from, int hour, int minute, MonthlyRunOn on, DayOfWeek... days) {
        // The timezone is fixed to "UTC", so each slot below equals the hour and minute given.
        TemporalTriggerParams params = new TemporalTriggerParams(repeat, frequency, from, hour, minute, "UTC", on, days);
        params.setLastUpdate(at("2027-01-01T00:00"));
        return params;
    }

    @Test
    public void aDailySlotStaysDueForATenthOfTheDayUnlessItHasFired() {
        TemporalTriggerParams daily = params(1, Frequency.Daily, "2027-03-01", 10, 30, MonthlyRunOn.ON_THE_DAY);
        // From 09:00 the first slot due is the same day's 10:30.
        TemporalTriggerParams.NextSlot slot = daily.nextSlot(at("2027-03-10T09:00"), null);
        assertEquals(at("2027-03-10T10:30"), slot.windowStart());
        // 10:30 plus a tenth of 24 hours (2h24) ends the window at 12:54.
        assertEquals(at("2027-03-10T12:54"), slot.windowEnd());
        // late, but within the window: the same slot
        assertEquals(at("2027-03-10T10:30"), daily.nextSlot(at("2027-03-10T12:00"), null).windowStart());
        // fired already, or past the window: the next day
        assertEquals(at("2027-03-11T10:30"), daily.nextSlot(at("2027-03-10T10:31"), at("2027-03-10T10:30")).windowStart());
        // 13:00 is past 12:54, so even without a fire the day's slot is gone.
        assertEquals(at("2027-03-11T10:30"), daily.nextSlot(at("2027-03-10T13:00"), null).windowStart());
        // the end date is the last day with a slot
        daily.endDate = "2027-03-10";
        assertEquals(at("2027-03-10T10:30"), daily.nextSlot(at("2027-03-10T09:00"), null).windowStart());
        // With the last day's slot fired there is no later slot left.
        assertFalse(daily.nextSlot(at("2027-03-10T10:31"), at("2027-03-10T10:30")).hasNextSlot());
    }

    @Test
    public void hourlySlotsCountTheirRepeatFromTheStartDay() {
        TemporalTriggerParams everyTwoHours = params(2, Frequency.Hourly, "2027-03-01", 0, 15, MonthlyRunOn.ON_THE_DAY);
        // Slots fall every two hours from 00:15 of the start day (…, 08:15, 10:15, …); from 09:20
        // the next one due is 10:15.
        assertEquals(at("2027-03-10T10:15"), everyTwoHours.nextSlot(at("2027-03-10T09:20"), null).windowStart());
    }

    @Test
    public void weeklySlotsTakeTheNearestChosenDayAndShareTheWindow() {
        // The days are given out of order, Thursday before Monday; both must be used.
        TemporalTriggerParams twiceAWeek = params(1, Frequency.Weekly, "2027-03-01", 8, 0, MonthlyRunOn.ON_THE_DAY, DayOfWeek.Thursday, DayOfWeek.Monday);
        TemporalTriggerParams.NextSlot slot = twiceAWeek.nextSlot(at("2027-03-09T12:00"), null);
        // From Tuesday noon the coming Thursday is nearer than the coming Monday.
        assertEquals(at("2027-03-11T08:00"), slot.windowStart());
        // The weekly window is 8h24 long, past 08:00.
        assertEquals(at("2027-03-11T16:24"), slot.windowEnd());
        // no day chosen: never
        assertFalse(params(1, Frequency.Weekly, "2027-03-01", 8, 0, MonthlyRunOn.ON_THE_DAY).nextSlot(at("2027-03-09T12:00"), null).hasNextSlot());
    }

    @Test
    public void monthlySlotsKeepTheirDayOrWeekInShorterMonths() {
        TemporalTriggerParams on31st = params(1, Frequency.Monthly, "2027-01-31", 6, 0, MonthlyRunOn.ON_THE_DAY);
        // A start on the 31st falls on the last day of a 28-day month.
        assertEquals(at("2027-02-28T06:00"), on31st.nextSlot(at("2027-02-01T00:00"), at("2027-01-31T06:00")).windowStart());
        // The next month goes back to the 31st rather than staying on the 28th.
        assertEquals(at("2027-03-31T06:00"), on31st.nextSlot(at("2027-03-01T00:00"), at("2027-02-28T06:00")).windowStart());
        // LAST_DAY_OF_THE_MONTH takes April's last day, the 30th.
        assertEquals(at("2027-04-30T06:00"), params(1, Frequency.Monthly, "2027-01-31", 6, 0, MonthlyRunOn.LAST_DAY_OF_THE_MONTH)
                .nextSlot(at("2027-04-02T00:00"), at("2027-03-31T06:00")).windowStart());
        // the first Monday of April 2027 is the 5th: the week of April 1st starts in March
        assertEquals(at("2027-04-05T06:00"), params(1, Frequency.Monthly, "2027-03-01", 6, 0, MonthlyRunOn.FIRST_WEEK)
                .nextSlot(at("2027-03-02T00:00"), at("2027-03-01T06:00")).windowStart());
        // the first Saturday of March 2027 (the 6th) is before the start date: April 3rd
        assertEquals(at("2027-04-03T06:00"), params(1, Frequency.Monthly, "2027-03-20", 6, 0, MonthlyRunOn.FIRST_WEEK)
                .nextSlot(at("2027-03-02T00:00"), null).windowStart());
    }

    @Test
    public void aMinutelyTriggerCatchesUpOnlyWithinTwoPeriods() {
        TemporalTriggerParams everyFive = params(5, Frequency.Minutely, "2027-03-01", 0, 0, MonthlyRunOn.ON_THE_DAY);
        // Fired at 10:00 and now 10:04: the next slot is one period later, 10:05.
        assertEquals(at("2027-03-10T10:05"), everyFive.nextSlot(at("2027-03-10T10:04"), at("2027-03-10T10:00")).windowStart());
        // Eleven minutes after the last fire, more than two 5-minute periods, the missed 10:05 and
        // 10:10 are skipped and the slot is now itself.
        assertEquals(at("2027-03-10T10:11"), everyFive.nextSlot(at("2027-03-10T10:11"), at("2027-03-10T10:00")).windowStart());
        // Never fired: the slot is due at once, at the current time.
        assertEquals(at("2027-03-10T10:04"), everyFive.nextSlot(at("2027-03-10T10:04"), null).windowStart());
    }
}

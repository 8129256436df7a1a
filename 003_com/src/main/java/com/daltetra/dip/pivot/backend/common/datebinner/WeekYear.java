/*
 * Converts between UTC timestamps, ISO week-year/week pairs, and a 1-based week index counted from
 * the Monday of ISO week 1 of week-year 0. fromTimestamp and fromWeekNumberSinceOrigin are the
 * entry points, and both fill all three fields. The week start and the label are then derived from
 * year and week alone.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.Weeks;
import com.google.common.annotations.VisibleForTesting;

class WeekYear {
    int weekOfYear;
    int year;
    int weekNumberSinceOrigin;

    /**
     * Reference week numbered 1; all indexes are whole weeks after this Monday.
     */
    private static final DateTime ORIGIN = buildDateTime(0, 1);

    private WeekYear(int year, int weekOfYear) {
        this.weekOfYear = weekOfYear;
        this.year = year;
        this.weekNumberSinceOrigin = computeWeeksSinceOrigin();
    }

    @VisibleForTesting
    WeekYear(int year, int weekOfYear, int weekNumberSinceOrigin) {
        this.year = year;
        this.weekOfYear = weekOfYear;
        this.weekNumberSinceOrigin = weekNumberSinceOrigin;
    }

    /**
     * Uses the ISO week-year, not the calendar year, so a day in early January can fall in the
     * previous week-year's last week.
     */
    static WeekYear fromTimestamp(long timestamp) {
        final DateTime dt = new DateTime(timestamp, DateTimeZone.UTC);
        return new WeekYear(dt.getWeekyear(), dt.getWeekOfWeekyear());
    }

    static WeekYear fromWeekNumberSinceOrigin(int weekNumberSinceOrigin) {
        // Numbering is 1-based, so 0 has no week.
        if (weekNumberSinceOrigin == 0) {
            throw new IllegalArgumentException("Week number starts at 1.");
        }
        // Subtracting 1 because the origin itself is week 1; index 3 lands two weeks after the
        // origin.
        DateTime dateTime = ORIGIN.plusWeeks(weekNumberSinceOrigin - 1);
        return new WeekYear(dateTime.getWeekyear(), dateTime.getWeekOfWeekyear(), weekNumberSinceOrigin);
    }

    long getWeekStartTimestamp() {
        return buildDateTime(year, weekOfYear).getMillis();
    }

    String getWeekLabel() {
        return String.format("%s-W%s", year, weekOfYear);
    }

    private int computeWeeksSinceOrigin() {
        final DateTime dateTime = buildDateTime(year, weekOfYear);
        // Both dates are Mondays at midnight UTC, so weeksBetween is exact. Adding 1 makes the
        // origin week count as 1.
        return Weeks.weeksBetween(ORIGIN, dateTime).getWeeks() + 1;
    }

    // Monday of the given ISO week, in UTC
    private static DateTime buildDateTime(int weekYear, int weekOfWeekYear) {
        return new DateTime(0, 1, 1, 0, 0, 0, 0, DateTimeZone.UTC)
                .withWeekyear(weekYear)
                .withWeekOfWeekyear(weekOfWeekYear)
                .withDayOfWeek(1);
    }
}

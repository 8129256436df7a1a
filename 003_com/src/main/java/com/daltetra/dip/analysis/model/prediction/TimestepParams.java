/*
 * Holds the time-step settings for a prediction: how many time units make one step, which unit,
 * and how steps align to the calendar. Timeunit converts each unit into a ChronoUnit and a
 * multiplier. TimeUnitQuantity then reads a date's position within that unit. getEndOfWeekDay
 * turns the stored end-of-week value into an ISO day number.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class TimestepParams {

    public enum Timeunit {
        MILLISECOND,
        SECOND,
        MINUTE,
        HOUR,
        DAY,
        BUSINESS_DAY,
        WEEK,
        MONTH,
        QUARTER,
        HALF_YEAR,
        YEAR;

        /**
         * ChronoUnit has no quarter or half-year unit, so QUARTER and HALF_YEAR become 3 and 6
         * MONTHS. BUSINESS_DAY maps to plain DAYS, the same as DAY. The default branch cannot be
         * reached by the current constants.
         */
        public TimeUnitQuantity toTimeUnitQuantity() {
            switch (this) {
            case MILLISECOND:
                return new TimeUnitQuantity(ChronoUnit.MILLIS, 1);
            case SECOND:
                return new TimeUnitQuantity(ChronoUnit.SECONDS, 1);
            case MINUTE:
                return new TimeUnitQuantity(ChronoUnit.MINUTES, 1);
            case HOUR:
                return new TimeUnitQuantity(ChronoUnit.HOURS, 1);
            case BUSINESS_DAY:
            case DAY:
                return new TimeUnitQuantity(ChronoUnit.DAYS, 1);
            case WEEK:
                return new TimeUnitQuantity(ChronoUnit.WEEKS, 1);
            case MONTH:
                return new TimeUnitQuantity(ChronoUnit.MONTHS, 1);
            case QUARTER:
                return new TimeUnitQuantity(ChronoUnit.MONTHS, 3);
            case HALF_YEAR:
                return new TimeUnitQuantity(ChronoUnit.MONTHS, 6);
            case YEAR:
                return new TimeUnitQuantity(ChronoUnit.YEARS, 1);
            default:
                throw new IllegalArgumentException("Unhandled chrono unit conversion");
            }
        }
    }

    public static class TimeUnitQuantity {
        public ChronoUnit unit;
        public int quantity;

        public TimeUnitQuantity(ChronoUnit unit, int quantity) {
            this.unit = unit;
            this.quantity = quantity;
        }

        /**
         * For day-based units this returns the ISO day of week, from 1 (Monday) to 7 (Sunday). For
         * month-based units, including quarter and half-year, it returns the month, 1 to 12. Any
         * other unit throws, so SECONDS, HOURS, WEEKS or YEARS cannot be aligned.
         */
        public int getCurrentDateUnitAlignment(LocalDateTime currentDate) {
            switch (unit) {
            case DAYS:
                return currentDate.getDayOfWeek().getValue();
            case MONTHS:
                return currentDate.getMonthValue();
            default:
                throw new IllegalArgumentException("Unsupported alignment for " + unit);
            }
        }
    }

    public long numberOfTimeunits = 7;
    public Timeunit timeunit = Timeunit.DAY;
    /**
     * Stored one higher than ISO numbering with wrap-around, so the default 1 means Sunday (see
     * getEndOfWeekDay).
     */
    public int endOfWeekDay = 1;
    public int unitAlignment = 0;
    public int monthlyAlignment = 31;

    public int getEndOfWeekDay() {
        // Stored 1 wraps to ISO 7 (Sunday), and every other value shifts down by one. For example,
        // stored 6 returns 5 (Friday).
        if (endOfWeekDay == 1) {
            // iso value
            return 7;
        } else
            return endOfWeekDay - 1;
    }

}

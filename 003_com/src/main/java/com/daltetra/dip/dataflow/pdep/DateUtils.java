/*
 * Static helpers that move a Calendar in place to the first or last millisecond of its hour, day,
 * month or year, in the calendar's own time zone. Each coarser helper sets its own fields and then
 * delegates to the next finer one.
 */
package com.daltetra.dip.dataflow.pdep;

import java.util.Calendar;

public class DateUtils {
    public static void alignCalendarToEndOfYear(Calendar cal) {
        cal.set(Calendar.DAY_OF_MONTH, 31);
        cal.set(Calendar.MONTH, 11);
        alignCalendarToEndOfDay(cal);
    }

    /**
     * Goes to the next month, then to its first day, then back one day. This lands on the last day
     * of the original month whatever its length, such as 28 or 29 for February. Each step is
     * printed to standard output.
     */
    public static void alignCalendarToEndOfMonth(Calendar cal) {
        System.out.println("ALIGN " + cal.getTime() + " at end of month");
        cal.add(Calendar.MONTH, 1);
        System.out.println("2ALIGN " + cal.getTime() + " at end of month");
        cal.set(Calendar.DAY_OF_MONTH, 1);
        System.out.println("3ALIGN " + cal.getTime() + " at end of month");
        cal.add(Calendar.DAY_OF_MONTH, -1);
        System.out.println("4ALIGN " + cal.getTime() + " at end of month");
        alignCalendarToEndOfDay(cal);
        System.out.println("5ALIGN " + cal.getTime() + " at end of month");
    }

    public static void alignCalendarToEndOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        alignCalendarToEndOfHour(cal);
    }

    /**
     * The end of an hour is minute 59, second 59, millisecond 999, the last millisecond before the
     * next hour.
     */
    public static void alignCalendarToEndOfHour(Calendar cal) {
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
    }

    public static void alignCalendarToBegOfYear(Calendar cal) {
        cal.set(Calendar.MONTH, 0);
        alignCalendarToBegOfMonth(cal);
    }

    public static void alignCalendarToBegOfMonth(Calendar cal) {
        cal.set(Calendar.DAY_OF_MONTH, 1);
        alignCalendarToBegOfDay(cal);
    }

    public static void alignCalendarToBegOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        alignCalendarToBegOfHour(cal);
    }

    public static void alignCalendarToBegOfHour(Calendar cal) {
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}

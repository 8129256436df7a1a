/*
 * Turns TimestepParams settings into English phrases for generated documents: a step length with
 * its unit, the day that ends a week, and the day and period to which steps align. The methods are
 * static and independent. Unrecognised week-day, quarter and half-year codes raise IOException.
 */
package com.daltetra.dip.analysis.docgen.helpers;

import com.daltetra.dip.analysis.model.prediction.TimestepParams;

import java.io.IOException;
import java.time.Month;

public class TimeSeriesUtil {

    /**
     * Lower-cases the enum name, turns underscores into spaces and adds "s" for any count other
     * than 1. So (1, QUARTER) gives "1 quarter", (2, HALF_YEAR) gives "2 half years", and 0 also
     * takes the plural.
     */
    public static String prettyTimeStep(long numberOfTimeunits, TimestepParams.Timeunit timeunit) {
        String prettyTimeUnit = timeunit.name().toLowerCase().replace('_', ' ');
        if (numberOfTimeunits != 1) {
            prettyTimeUnit = prettyTimeUnit + "s";
        }
        return numberOfTimeunits + " " + prettyTimeUnit;
    }

    /**
     * Codes 1 to 7 map to Sunday through Saturday, so 2 is Monday; any other value raises
     * IOException.
     */
    public static String prettyEndOfWeekDay(TimestepParams timestepParams) throws IOException {
        switch (timestepParams.endOfWeekDay) {
            case 1: return "Sunday";
            case 2: return "Monday";
            case 3: return "Tuesday";
            case 4: return "Wednesday";
            case 5: return "Thursday";
            case 6: return "Friday";
            case 7: return "Saturday";
            default: throw new IOException("Unknown end of week day: " + timestepParams.endOfWeekDay);
        }
    }

    /**
     * Builds "<day> of <period>" from monthlyAlignment and, for quarter, half-year and year steps,
     * unitAlignment; other time units keep "the month". Example: QUARTER with monthlyAlignment 0
     * and unitAlignment 1 gives "Last day of the quarter ending in Jan, Apr, Jul, Oct".
     */
    public static String prettySelectedDate(TimestepParams timestepParams) throws IOException {
        String period = "the month"; // default period
        String day;

        int dayIndex = timestepParams.monthlyAlignment;
        // 0 and 31 both mean the last day, and 1 is spelled out. 2, 3, 21, 22 and 23 get their own
        // suffixes, and every other value, 11 to 13 included, takes "th", so 12 gives "12th".
        switch (dayIndex) {
            case 0:
            case 31:
                day = "Last day";
                break;
            case 1:
                day = "First day";
                break;
            case 2:
            case 22:
                day = dayIndex + "nd";
                break;
            case 3:
            case 23:
                day = dayIndex + "rd";
                break;
            case 21:
                day = dayIndex + "st";
                break;
            default:
                day = dayIndex + "th";
        }

        if (timestepParams.timeunit == TimestepParams.Timeunit.QUARTER) {
            String quarter;
            // Values 1 to 3 pick the first quarter-end month and 0 is treated like 3; anything
            // else raises IOException.
            switch (timestepParams.unitAlignment) {
                case 0:
                case 3:
                    quarter = "Mar, Jun, Sep, Dec";
                    break;
                case 1:
                    quarter = "Jan, Apr, Jul, Oct";
                    break;
                case 2:
                    quarter = "Feb, May, Aug, Nov";
                    break;
                default:
                    throw new IOException("Unknown month for quarter of selected date: " + timestepParams.unitAlignment);
            }
            period = "the quarter ending in " + quarter;
        } else if (timestepParams.timeunit == TimestepParams.Timeunit.HALF_YEAR) {
            String halfYear;
            // Same scheme over 0 to 6, with 0 treated like 6: unitAlignment 2 gives "February and
            // August".
            switch (timestepParams.unitAlignment) {
                case 0:
                case 6:
                    halfYear = "June and December";
                    break;
                case 1:
                    halfYear = "January and July";
                    break;
                case 2:
                    halfYear = "February and August";
                    break;
                case 3:
                    halfYear = "March and September";
                    break;
                case 4:
                    halfYear = "April and October";
                    break;
                case 5:
                    halfYear = "May and November";
                    break;
                default:
                    throw new IOException("Unknown month for half year of selected date: " + timestepParams.unitAlignment);
            }
            period = "the half year ending in " + halfYear;
        } else if (timestepParams.timeunit == TimestepParams.Timeunit.YEAR) {
            // 0 is read as December. Month.of throws DateTimeException outside 1 to 12, and name()
            // yields the upper-case constant, so unitAlignment 3 with monthlyAlignment 1 gives
            // "First day of MARCH".
            int monthIndex = timestepParams.unitAlignment;
            if (monthIndex == 0)
                monthIndex = 12;
            period = Month.of(monthIndex).name();
        }

        return day + " of " + period;
    }
}

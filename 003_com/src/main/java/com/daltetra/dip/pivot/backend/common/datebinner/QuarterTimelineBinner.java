/*
 * Month-based binner that splits a year into 4 units of 3 months each, maps to quarter rounding,
 * and labels bins as the year followed by "-Q" and the quarter.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DateRounding;

public class QuarterTimelineBinner extends AbstractMonthBasedTimelineBinner {
    @Override
    int numberOfUnitInYear() {
        return 4;
    }

    @Override
    int numberOfElementInUnit() {
        return 3;
    }

    @Override
    String format(int year, int value) {
        // For value 3 this gives the year followed by "-Q3".
        return String.format("%s-Q%s", year, value);
    }

    @Override
    DateRounding dateRounding() {
        return DateRounding.QUARTER;
    }
}

/*
 * Month bins on the month-based timeline, with DateBinnerConstants.NUMBER_OF_MONTH_IN_YEAR units
 * per year, one month per unit, and month rounding in SQL.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DateRounding;

public class MonthTimelineBinner extends AbstractMonthBasedTimelineBinner {
    @Override
    int numberOfUnitInYear() {
        return DateBinnerConstants.NUMBER_OF_MONTH_IN_YEAR;
    }

    @Override
    int numberOfElementInUnit() {
        return 1;
    }

    @Override
    String format(int year, int value) {
        // Puts the zero-padded month before a four-digit year, e.g. value 3 and year 5 give
        // 03/0005.
        return String.format("%02d/%04d", value, year);
    }

    @Override
    DateRounding dateRounding() {
        return DateRounding.MONTH;
    }
}

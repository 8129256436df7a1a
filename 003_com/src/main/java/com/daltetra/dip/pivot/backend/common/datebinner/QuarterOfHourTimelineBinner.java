/*
 * Fifteen-minute periods through the floor-based SQL expression. 900000 ms is 15 minutes, four per
 * hour. Labels show hour and minute, and rounding is to the minute.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DateRounding;

public class QuarterOfHourTimelineBinner extends AbstractQuarterOfDateTimelineBinner {

    @Override
    DateRounding dateRounding() {
        return DateRounding.MINUTE;
    }

    @Override
    int durationInMillis() {
        return 900000;
    }

    @Override
    String dateTemplate() {
        return "yyyy-MM-dd HH:mm";
    }
}

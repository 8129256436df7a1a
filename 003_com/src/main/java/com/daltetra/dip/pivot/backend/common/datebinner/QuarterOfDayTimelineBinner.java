/*
 * Six-hour periods through the floor-based SQL expression. 21600000 ms is 6 hours, so a day splits
 * into four. Labels show the hour with minutes as 00.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DateRounding;

public class QuarterOfDayTimelineBinner extends AbstractQuarterOfDateTimelineBinner {

    @Override
    DateRounding dateRounding() {
        return DateRounding.HOUR;
    }

    @Override
    int durationInMillis() {
        return 21600000;
    }

    @Override
    String dateTemplate() {
        return "yyyy-MM-dd HH:00";
    }
}

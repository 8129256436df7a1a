/*
 * Minute-long timeline bins: 60000 ms is one minute. Labels go down to hour and minute, and SQL
 * rounds to the minute.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DateRounding;

public class MinuteTimelineBinner extends AbstractDateTimelineBinner {
    @Override
    DateRounding dateRounding() {
        return DateRounding.MINUTE;
    }

    @Override
    int durationInMillis() {
        return 60000;
    }

    @Override
    String dateTemplate() {
        return "yyyy-MM-dd HH:mm";
    }
}

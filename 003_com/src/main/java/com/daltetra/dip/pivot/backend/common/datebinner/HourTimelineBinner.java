/*
 * Hour-long timeline bins: 3600000 ms is 60 minutes. Labels keep the hour with minutes shown as
 * 00, and SQL rounds to the hour.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DateRounding;

public class HourTimelineBinner extends AbstractDateTimelineBinner {
    @Override
    int durationInMillis() {
        return 3600000;
    }

    @Override
    String dateTemplate() {
        return "yyyy-MM-dd HH:00";
    }

    @Override
    DateRounding dateRounding() {
        return DateRounding.HOUR;
    }
}

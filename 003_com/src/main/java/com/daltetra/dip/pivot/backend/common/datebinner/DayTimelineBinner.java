/*
 * Day-long timeline bins: 86400000 ms is 24 hours. Labels use yyyy-MM-dd and SQL rounds to the
 * day.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DateRounding;

public class DayTimelineBinner extends AbstractDateTimelineBinner {
    @Override
    int durationInMillis() {
        return 86400000;
    }

    @Override
    String dateTemplate() {
        return "yyyy-MM-dd";
    }

    @Override
    DateRounding dateRounding() {
        return DateRounding.DAY;
    }
}

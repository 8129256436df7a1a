/*
 * Groups dates by hour of day in UTC into 24 fixed bins. The offset is 0 because Joda hours
 * already run from 0 to 23, so bin id, hour and SQL value are the same number.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DatePart;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeFieldType;

public class HourOfDayGroupedBinner extends NumericLabelGroupedBinner {

    @Override
    DateTimeFieldType timeField() {
        return DateTimeFieldType.hourOfDay();
    }

    @Override
    int offset() {
        return 0;
    }

    @Override
    public int getFixedNbBins() {
        return 24;
    }

    @Override
    DatePart datePart() {
        return DatePart.HOUR_OF_DAY;
    }
}

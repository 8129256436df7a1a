/*
 * Groups dates by day of month in UTC into 31 fixed bins. Offset 1 maps day 1 to bin 0 and day 31
 * to bin 30, and SQL values convert back by adding 1.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DatePart;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeFieldType;

public class DayOfMonthGroupedBinner extends NumericLabelGroupedBinner {

    @Override
    DateTimeFieldType timeField() {
        return DateTimeFieldType.dayOfMonth();
    }

    @Override
    int offset() {
        return 1;
    }

    @Override
    public int getFixedNbBins() {
        return 31;
    }

    @Override
    DatePart datePart() {
        return DatePart.DAY_OF_MONTH;
    }
}

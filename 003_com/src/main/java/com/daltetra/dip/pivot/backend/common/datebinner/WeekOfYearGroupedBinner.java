/*
 * Groups dates into 53 fixed week-of-year bins and takes the week number from WeekYear instead of
 * from a Joda field.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DatePart;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeFieldType;

public class WeekOfYearGroupedBinner extends NumericLabelGroupedBinner {

    /**
     * Not used, because getBinId does not call getUnitValue; calling getUnitValue here would
     * throw.
     */
    @Override
    DateTimeFieldType timeField() {
        throw new IllegalStateException("This method should never be called.");
    }

    @Override
    int offset() {
        return 1;
    }

    /**
     * Week 1 becomes bin 0.
     */
    @Override
    public long getBinId(long timestamp) {
        return (long)WeekYear.fromTimestamp(timestamp).weekOfYear - offset();
    }

    @Override
    public int getFixedNbBins() {
        return 53;
    }

    @Override
    DatePart datePart() {
        return DatePart.WEEK_OF_YEAR;
    }

}

/*
 * Groups dates by day of the week in UTC and labels bins from the shared day-of-week list.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DatePart;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeFieldType;

import java.util.List;

public class DayOfWeekGroupedBinner extends LabelledGroupedBinner {

    @Override
    DateTimeFieldType timeField() {
        return DateTimeFieldType.dayOfWeek();
    }

    @Override
    List<String> labels() {
        return DateBinnerConstants.DAY_OF_WEEK_LABELS;
    }

    /**
     * Joda numbers Monday as 1, so Monday becomes bin 0 and the later days follow in order.
     */
    @Override
    public long getBinId(long timestamp) {
        return (getUnitValue(timestamp) - 1) % getFixedNbBins();
    }

    @Override
    public int getFixedNbBins() {
        return DateBinnerConstants.NUMBER_OF_DAYS_IN_WEEK;
    }

    @Override
    DatePart datePart() {
        return DatePart.DAY_OF_WEEK;
    }
}

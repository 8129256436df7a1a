/*
 * Groups dates by month of year in UTC into fixed bins labelled from the shared month list.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DatePart;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeFieldType;

import java.util.List;

public class MonthOfYearGroupedBinner extends LabelledGroupedBinner {

    @Override
    DateTimeFieldType timeField() {
        return DateTimeFieldType.monthOfYear();
    }

    @Override
    List<String> labels() {
        return DateBinnerConstants.MONTH_OF_YEAR_LABELS;
    }

    /**
     * Joda months start at 1, so January is bin 0 and December is bin 11.
     */
    @Override
    public long getBinId(long timestamp) {
        return getUnitValue(timestamp) - 1;
    }

    @Override
    public int getFixedNbBins() {
        return DateBinnerConstants.NUMBER_OF_MONTH_IN_YEAR;
    }

    @Override
    DatePart datePart() {
        return DatePart.MONTH_OF_YEAR;
    }

}

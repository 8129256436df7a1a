/*
 * Groups dates by quarter of the year in UTC into four fixed bins with numeric labels.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DatePart;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeFieldType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class QuarterOfYearGroupedBinner extends NumericLabelGroupedBinner{

    /**
     * Fixed English symbols make 3 print as 3.0 with a dot in any default locale, which keeps the
     * SQL division fractional.
     */
    private static final DecimalFormat DECIMAL_FORMATTER = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance( Locale.ENGLISH ));

    @Override
    DateTimeFieldType timeField() {
        return DateTimeFieldType.monthOfYear();
    }

    @Override
    int offset() {
        return 1;
    }

    /**
     * Month 8 gives (8 - 1) / 3 = 2, the third quarter.
     */
    @Override
    public long getBinId(long timestamp) {
        return (getUnitValue(timestamp) - 1) / numberOfElementInUnit();
    }

    @Override
    public int getFixedNbBins() {
        return 4;
    }

    @Override
    DatePart datePart() {
        return DatePart.MONTH_OF_YEAR;
    }

    /**
     * SQL extracts the month, divides by 3.0 and rounds up. Month 8 gives 2.67, then 3, and offset
     * 1 turns that back into bin 2, matching getBinId.
     */
    @Override
    String buildExpression(String input, SQLDialect dialect) {
        return EBF.expr(super.buildExpression(input, dialect) + String.format("/%s", DECIMAL_FORMATTER.format(numberOfElementInUnit()))).ceil().toSQL(dialect);
    }

    private int numberOfElementInUnit() {
        return 3;
    }
}

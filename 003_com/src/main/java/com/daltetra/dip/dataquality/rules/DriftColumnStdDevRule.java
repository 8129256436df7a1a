/*
 * Column drift rule whose metric id is "col_stats:STDDEV:" plus the column name, e.g. price gives
 * col_stats:STDDEV:price.
 */
package com.daltetra.dip.dataquality.rules;

public class DriftColumnStdDevRule extends AbstractColumnDriftRule {

    public static final String TYPE = "DriftColumnStdDevRule";

    @Override
    protected String getMetricIdForOneColumn(String column) {
        return "col_stats:STDDEV:" + column;
    }
}

/*
 * Column drift rule whose metric id is "col_stats:SUM:" plus the column name, e.g. price gives
 * col_stats:SUM:price.
 */
package com.daltetra.dip.dataquality.rules;

public class DriftColumnSumRule extends AbstractColumnDriftRule {

    public static final String TYPE = "DriftColumnSumRule";

    @Override
    protected String getMetricIdForOneColumn(String column) {
        return "col_stats:SUM:" + column;
    }
}

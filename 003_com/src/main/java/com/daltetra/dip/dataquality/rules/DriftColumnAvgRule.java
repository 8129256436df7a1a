/*
 * Column drift rule whose metric id is "col_stats:MEAN:" plus the column name, e.g. price gives
 * col_stats:MEAN:price.
 */
package com.daltetra.dip.dataquality.rules;

public class DriftColumnAvgRule extends AbstractColumnDriftRule {

    public static final String TYPE = "DriftColumnAvgRule";

    @Override
    protected String getMetricIdForOneColumn(String column) {
        return "col_stats:MEAN:" + column;
    }
}

/*
 * Column drift rule whose metric id is "col_stats:MAX:" plus the column name, e.g. price gives
 * col_stats:MAX:price.
 */
package com.daltetra.dip.dataquality.rules;

public class DriftColumnMaxRule extends AbstractColumnDriftRule {

    public static final String TYPE = "DriftColumnMaxRule";

    @Override
    protected String getMetricIdForOneColumn(String column) {
        return "col_stats:MAX:" + column;
    }
}

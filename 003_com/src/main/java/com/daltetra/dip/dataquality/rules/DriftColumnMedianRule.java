/*
 * Column drift rule whose metric id is "percentile_stats:P50:" plus the column name, e.g. age
 * gives percentile_stats:P50:age.
 */
package com.daltetra.dip.dataquality.rules;

public class DriftColumnMedianRule extends AbstractColumnDriftRule {

    public static final String TYPE = "DriftColumnMedianRule";

    @Override
    protected String getMetricIdForOneColumn(String column) {
        return "percentile_stats:P50:" + column;
    }
}

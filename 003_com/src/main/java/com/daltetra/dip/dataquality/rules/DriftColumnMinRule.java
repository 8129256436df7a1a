/*
 * Column drift rule whose metric id is "col_stats:MIN:" plus the column name, e.g. price gives
 * col_stats:MIN:price.
 */
package com.daltetra.dip.dataquality.rules;

public class DriftColumnMinRule extends AbstractColumnDriftRule {

    public static final String TYPE = "DriftColumnMinRule";

    @Override
    protected String getMetricIdForOneColumn(String column) {
        return "col_stats:MIN:" + column;
    }
}

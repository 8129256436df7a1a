/*
 * Applies the in-range check to the mean of each selected column.
 */
package com.daltetra.dip.dataquality.rules;

public class ColumnAvgInRangeRule extends AbstractColumnsInRangeRule {

    public static final String TYPE = "ColumnAvgInRangeRule";

    @Override
    public String getMetricsIdForOneColumn(String column) {
        // Builds the metric id by joining the fixed prefix with the column name.
        return "col_stats:MEAN:" + column;
    }
}

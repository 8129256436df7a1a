/*
 * Applies the in-range check to the maximum of each selected column.
 */
package com.daltetra.dip.dataquality.rules;

public class ColumnMaxInRangeRule extends AbstractColumnsInRangeRule {

    public static final String TYPE = "ColumnMaxInRangeRule";

    @Override
    public String getMetricsIdForOneColumn(String column) {
        // Builds the metric id by joining the fixed prefix with the column name.
        return "col_stats:MAX:" + column;
    }
}

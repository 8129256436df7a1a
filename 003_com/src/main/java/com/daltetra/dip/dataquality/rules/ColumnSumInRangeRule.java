/*
 * Gives the base range rule, for each column, the id of its SUM statistic, e.g.
 * "col_stats:SUM:price".
 */
package com.daltetra.dip.dataquality.rules;

public class ColumnSumInRangeRule extends AbstractColumnsInRangeRule {
    public static final String TYPE = "ColumnSumInRangeRule";

    public String getMetricsIdForOneColumn(String column) {
        return "col_stats:SUM:" + column;
    }
}

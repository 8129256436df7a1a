/*
 * Gives the base range rule, for each column, the id of its P50 statistic, e.g.
 * "percentile_stats:P50:price".
 */
package com.daltetra.dip.dataquality.rules;

public class ColumnMedianInRangeRule extends AbstractColumnsInRangeRule {
    public static final String TYPE = "ColumnMedianInRangeRule";

    public String getMetricsIdForOneColumn(String column) {
        return "percentile_stats:P50:" + column;
    }
}

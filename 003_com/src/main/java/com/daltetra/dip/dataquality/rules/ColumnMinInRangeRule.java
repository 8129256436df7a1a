/*
 * Gives the base range rule, for each column, the id of its MIN statistic, e.g.
 * "col_stats:MIN:price".
 */
package com.daltetra.dip.dataquality.rules;

public class ColumnMinInRangeRule extends AbstractColumnsInRangeRule {
    public static final String TYPE = "ColumnMinInRangeRule";

    public String getMetricsIdForOneColumn(String column) {
        return "col_stats:MIN:" + column;
    }
}
